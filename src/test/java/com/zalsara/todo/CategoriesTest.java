/*
 * Drives the category screens through Robolectric: ActClasses' context menu opens ActCategories
 * for a class, and clicking a row there opens ActCategory to create a category. A pick intent
 * lists one class's categories with their task counts. The helpers from MainListTest and
 * ScreensTest insert tasks, read rows and pass results back between screens. Every step goes
 * through the single Main.db, so each one sees the data the step before left behind. Renaming and
 * deleting are checked against the stored tasks, and the last part reaches the same list from
 * ActFilter.
 */
package com.zalsara.todo;

import static com.zalsara.todo.MainListTest.row;
import static com.zalsara.todo.MainListTest.task;
import static com.zalsara.todo.MainListTest.text;
import static com.zalsara.todo.ScreensTest.back;
import static com.zalsara.todo.ScreensTest.click;
import static com.zalsara.todo.ScreensTest.confirm;
import static com.zalsara.todo.ScreensTest.contextItem;
import static com.zalsara.todo.ScreensTest.start;
import static com.zalsara.todo.ScreensTest.started;
import static com.zalsara.todo.ScreensTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Categories (ActCategories, ActCategory) of two classes, reached from ActClasses and ActFilter.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    @Test
    public void createCountRenameDeleteAndPick() {
        // "view" of Work: a new category, an empty name refused first, is returned at once
        ActClasses classes = start(ActClasses.class, Intent.ACTION_EDIT);
        // The started list has one row while Work has no category; as the next steps show,
        // clicking it opens ActCategory for a new category.
        contextItem(classes, 1, 1);
        ActCategories list = started(classes, ActCategories.class);
        assertEquals(1, list.getListView().getAdapter().getCount());
        shadowOf(list.getListView()).performItemClick(0);
        ActCategory edit = started(list, ActCategory.class);
        assertEquals("Work", ((TextView) edit.findViewById(R.id.textClass)).getText().toString());
        // The first OK with the name still empty only raises the msgCategory toast and keeps the
        // screen open; the second press, after a name is typed, finishes it.
        click(edit, R.id.buttonOk);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msgCategory), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        type(edit, R.id.textName, "Calls");
        click(edit, R.id.buttonOk);
        // The new name comes back in the category extra, and the list sets it as its own result.
        back(list, edit);
        assertEquals("Calls", shadowOf(list).getResultIntent().getStringExtra("category"));

        Main.db.insertCategory(new DatCategory("Home", "Garden"));
        task("Work", "Calls", "Report", 2, 0);
        task("Work", "Calls", "Mum", 4, 20250301);
        task("Home", "Garden", "Roses", 3, 0);

        // counts of Work's categories only
        list = Robolectric.buildActivity(ActCategories.class,
                new Intent(Intent.ACTION_PICK).putExtra("class", "Work")).setup().get();
        // Only Work's categories are counted, so Home's Roses stays out. Calls has 2 tasks, and
        // Mum, the only dated one, also has the higher priority 4, which gives the shown date and
        // colorBar[4].
        assertEquals(2, list.getListView().getAdapter().getCount());
        View calls = row(list, 0);
        assertEquals("Calls", text(calls, R.id.name));
        assertEquals("2", text(calls, R.id.number));
        assertEquals(Format.formatDate(20250301), text(calls, R.id.date));
        assertEquals(Main.colorBar[4], ((ColorDrawable) calls.findViewById(R.id.bar).getBackground()).getColor());

        // rename: the tasks follow; delete after the confirmation: the tasks go too
        contextItem(list, 0, 2);
        // Context item 2 opens the category for renaming.
        edit = started(list, ActCategory.class);
        type(edit, R.id.textName, "Phone");
        click(edit, R.id.buttonOk);
        back(list, edit);
        assertEquals("Phone", text(row(list, 0), R.id.name));
        // A stored task must now carry Phone, so the rename reached the tasks and not only the
        // category row.
        assertEquals("Phone", Main.db.getTasksAll().get(1).category);
        contextItem(list, 0, 3);
        confirm();
        assertEquals(1, list.getListView().getAdapter().getCount());
        // Only Roses is left: deleting Phone after the confirmation removed both of its tasks.
        assertEquals(1, Main.db.getTasksAll().size());

        // the filter's picker lists the chosen class's categories and takes the tapped one
        DatFilter.class1 = "Home";
        // class1 is set before ActFilter starts, so its picker lists Home's categories and row 0
        // is Garden. DatFilter.clear then resets the static filter for later tests.
        ActFilter filter = start(ActFilter.class, Intent.ACTION_EDIT);
        click(filter, R.id.textCategory);
        list = started(filter, ActCategories.class);
        shadowOf(list.getListView()).performItemClick(0);
        back(filter, list);
        assertEquals("Garden", ((TextView) filter.findViewById(R.id.textCategory)).getText().toString());
        DatFilter.clear();
    }
}
