/*
 * Robolectric tests that drive the class list, class editor, filter, export and import, help and
 * widget screens through intents, clicks, typed text, context menus and dialog buttons, then check
 * views, the Main.db database, the static DatFilter fields and activity results. Robolectric
 * records the activities a screen starts but never runs them, so started builds the child from the
 * recorded intent, and back returns the child's result code and intent to the parent's
 * onActivityResult; a parent-child step is start, started, input on the child, then back. Each
 * test seeds rows with MainListTest's task helper, and a saved filter stays in DatFilter for the
 * rest of a test.
 */
package com.zalsara.todo;

import static com.zalsara.todo.MainListTest.row;
import static com.zalsara.todo.MainListTest.task;
import static com.zalsara.todo.MainListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The first commit's screens: classes, filter, export and import, help, widget.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Runs setup(), which takes the activity through create, start and resume, so its views are
     * ready. The action sets the mode: under ACTION_PICK a new class is handed back as the result,
     * while under ACTION_EDIT a row click leaves the list open.
     */
    static <T extends Activity> T start(Class<T> cls, String action) {
        return Robolectric.buildActivity(cls, new Intent(action)).setup().get();
    }

    /** Starts the activity that act started for a result, as Android would. */
    static <T extends Activity> T started(Activity act, Class<T> cls) {
        // Each call takes the oldest recorded start-for-result, so calls must follow the order in
        // which act started its children; with none recorded the test fails with an exception
        // here.
        Intent intent = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands the result of child back to parent, as Android would. */
    static void back(Activity parent, Activity child) {
        // The child must have called finish. receiveResult looks up the request code by matching
        // child.getIntent() with the intent act recorded, so the child must be built from that
        // same intent, as started does.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static void type(Activity act, int id, String text) {
        ((TextView) act.findViewById(id)).setText(text);
    }

    static void click(Activity act, int id) {
        // performClick runs the view's click listener at once, on the test thread.
        act.findViewById(id).performClick();
    }

    /** Opens the context menu of list row i and picks item. */
    static void contextItem(ListActivity act, int i, int item) {
        // RoboMenu collects the items the activity adds, but it is not a ContextMenu. The proxy
        // passes every ContextMenu call on to it, and answers the setHeader calls, which RoboMenu
        // lacks, with the proxy itself so that chained calls still work.
        RoboMenu menu = new RoboMenu(act);
        ContextMenu cm = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[] {ContextMenu.class},
                (p, m, a) -> m.getName().startsWith("setHeader") ? p : m.invoke(menu, a));
        // There is no view, and the menu info holds position i with id 0, as a long press on row i
        // gives. In the classes test, item 1 opens categories, 2 opens the editor and 3 deletes
        // after confirm.
        act.onCreateContextMenu(cm, null, new AdapterView.AdapterContextMenuInfo(null, i, 0));
        act.onContextItemSelected(menu.findItem(item));
    }

    static void confirm() {
        // Presses the positive button of the newest alert dialog, then runs whatever the click
        // posted to the main looper, so its effects are visible to the next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String latestMessage() {
        // String.valueOf turns a missing message into the text "null" instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Before
    public void setUp() {
        // Each test starts from the same preparation as MainListTest, whose task, row and text
        // helpers this class uses.
        new MainListTest().setUp();
    }

    @Test
    public void classesListNewRenameMergeDeleteAndPick() {
        int date = Format.getDateNow(2);
        task("Work", "", "Report", 4, date);
        task("Work", "", "Mail", 1, 0);
        task("Home", "", "Garden", 2, 0);
        ActClasses act = start(ActClasses.class, Intent.ACTION_PICK);
        // There are two classes and one last row; clicking that row, position 2, opens ActClass to
        // create a class.
        assertEquals(3, act.getListView().getAdapter().getCount());
        View work = row(act, 1);
        // Row 1 is Work, with its two tasks and the date of its only dated task; its bar takes the
        // colour at index 4 of Main.colorBar, the value Report was given.
        assertEquals("2", text(work, R.id.number));
        assertEquals(Format.formatDate(date), text(work, R.id.date));
        assertEquals(Main.colorBar[4], ((ColorDrawable) work.findViewById(R.id.bar).getBackground()).getColor());
        // the device's key map gives 'w' for the W key (Robolectric has none)
        act.onKeyDown(KeyEvent.KEYCODE_W, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W) {
            @Override public char getMatch(char[] chars) { return 'w'; }
        });
        // Typing w moves the selection to Work, position 1.
        assertEquals(1, act.getListView().getSelectedItemPosition());

        // "new class": an empty name is refused, a new one is returned straight away
        shadowOf(act.getListView()).performItemClick(2);
        ActClass edit = started(act, ActClass.class);
        // An empty name shows the msgClass toast, leaves the editor open and adds no class.
        click(edit, R.id.buttonOk);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msgClass), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertEquals(2, Main.db.getClasses().size());
        type(edit, R.id.textClass, "Shop");
        click(edit, R.id.buttonOk);
        back(act, edit);
        // In pick mode the new class is saved and handed back at once, as the "class" extra of
        // ActClasses's result.
        assertEquals("Shop", shadowOf(act).getResultIntent().getStringExtra("class"));
        assertNotNull(Main.db.getClass("Shop"));

        // rename Home onto Work merges them; "sync now" only for a class that syncs
        act = start(ActClasses.class, Intent.ACTION_EDIT);
        // Item 2 on row 0, Home, opens the editor for that class.
        contextItem(act, 0, 2);
        edit = started(act, ActClass.class);
        type(edit, R.id.textClass, "Work");
        click(edit, R.id.buttonOk);
        back(act, edit);
        // Home is gone, and all three tasks now belong to Work.
        assertNull(Main.db.getClass("Home"));
        assertEquals(3, Main.db.getTasksAll().size());
        assertEquals("Work", Main.db.getTasksAll().get(0).class1);
        // The minus one leaves out the last row, so Shop and Work remain, with Shop first.
        assertEquals(2, act.getListView().getAdapter().getCount() - 1);
        shadowOf(act.getListView()).performItemClick(1);
        assertFalse(act.isFinishing());

        // Item 1 on row 0, now Shop, starts ActCategories with that class as the "class" extra.
        contextItem(act, 0, 1);
        Intent view = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(ActCategories.class.getName(), view.getComponent().getClassName());
        assertEquals("Shop", view.getStringExtra("class"));

        // Item 3 on Work, row 1, asks for confirmation; confirming removes the class with its
        // three tasks, leaving Shop and the last row.
        contextItem(act, 1, 3);
        confirm();
        assertNull(Main.db.getClass("Work"));
        assertEquals(0, Main.db.getTasksAll().size());
        assertEquals(2, act.getListView().getAdapter().getCount());

        // a class synced to a task list saves the account typed for it
        DatClass list = new DatClass("Lists");
        list.syncService = 2;
        list.syncList = "Groceries";
        list.syncAccount = "ann@x.com";
        list.syncPassword = "pw";
        Main.db.insertClass(list);
        // Opened directly by rowid as an edit of an existing class, without going through the
        // list.
        edit = Robolectric.buildActivity(ActClass.class, new Intent(Intent.ACTION_EDIT)
            .putExtra("rowid", Main.db.getClass("Lists").rowid)).setup().get();
        type(edit, R.id.textAccount, "bob@x.com");
        click(edit, R.id.buttonOk);
        // Only the account is typed, so the stored password stays pw.
        assertEquals("bob@x.com/pw", Main.db.getClass("Lists").syncAccount + "/" + Main.db.getClass("Lists").syncPassword);
    }

    @Test
    public void filterPickersDatesClearAndCancel() {
        // Dates are yyyymmdd numbers, such as 20250210.
        task("Work", "Calls", "Report", 3, 20250210);
        task("Work", "", "Mail", 1, 20250301);
        task("Home", "Calls", "Mum", 5, 0);
        ActFilter act = start(ActFilter.class, Intent.ACTION_EDIT);
        click(act, R.id.textClass);
        ActClasses classes = started(act, ActClasses.class);
        // Position 1 picks Work, which then goes to ActCategories as the "class" extra.
        shadowOf(classes.getListView()).performItemClick(1);
        back(act, classes);
        click(act, R.id.textCategory);
        ActCategories categories = started(act, ActCategories.class);
        assertEquals("Work", categories.getIntent().getStringExtra("class"));
        // ActCategories is not driven; its result, category Calls, is handed back directly.
        shadowOf(act).receiveResult(categories.getIntent(), Activity.RESULT_OK, new Intent().putExtra("category", "Calls"));
        ((Spinner) act.findViewById(R.id.spinnerPriority)).setSelection(2);
        // The search text is trimmed, so " rep " is stored as "rep".
        type(act, R.id.textSearch, " rep ");
        click(act, R.id.textDueFrom);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so (2025, 1, 1) is 1 February 2025 and becomes dueFrom
        // 20250201.
        picker.updateDate(2025, 1, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(act, R.id.buttonOk);
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals("Work/Calls/rep/2/20250201", DatFilter.class1 + "/" + DatFilter.category + "/" + DatFilter.task
                + "/" + DatFilter.priority + "/" + DatFilter.dueFrom);
        // Only Report has class Work and category Calls, matches "rep", and has a due date,
        // 20250210, that is not before 20250201. The main list therefore shows it alone, titled
        // with its category first.
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        assertEquals(1, main.getListView().getAdapter().getCount());
        assertEquals("Calls: Report", text(row(main, 0), R.id.title));

        // a cancelled class pick clears class and category; Cancel keeps the filter, Clear empties it
        act = start(ActFilter.class, Intent.ACTION_EDIT);
        click(act, R.id.textClass);
        classes = started(act, ActClasses.class);
        // A cancelled pick with no result intent also empties the category field.
        shadowOf(act).receiveResult(classes.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals("", ((TextView) act.findViewById(R.id.textCategory)).getText().toString());
        click(act, R.id.textDueFrom);
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // 1 June (month 5) is picked, but Cancel drops it: category Calls and dueFrom 20250201
        // from the earlier save remain, because DatFilter outlives each screen.
        picker.updateDate(2025, 5, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(act, R.id.buttonCancel);
        assertEquals("Calls/20250201", DatFilter.category + "/" + DatFilter.dueFrom);
        act = start(ActFilter.class, Intent.ACTION_EDIT);
        // After Clear there is no class, category or search text, and dueFrom and priority add up
        // to 0.
        click(act, R.id.buttonClear);
        assertEquals("", DatFilter.class1 + DatFilter.category + DatFilter.task);
        assertEquals(0, DatFilter.dueFrom + DatFilter.priority);
    }

    /** Runs the export or import button and waits for the worker's result message. */
    static String runFileJob(Activity act, String name) throws Exception {
        // ActImport uses the same buttonExport id for its start button.
        type(act, R.id.textFileName, name);
        click(act, R.id.buttonExport);
        // The wait ends once the newest alert is no longer a ProgressDialog, which is when the
        // result dialog has taken its place. It also ends at once if there is no alert, and the
        // message then reads "null".
        Host.until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return latestMessage();
    }

    @Test
    public void exportThenImportIntoAFreshDatabase() throws Exception {
        task("Work", "Calls", "Report", 3, 20250210);
        // Taxes is kept in done so the test can check, after the export with checkItems set, that
        // it is no longer found.
        DatTask done = task("Home", "", "Taxes", 0, 0);
        DatClass home = Main.db.getClass("Home");
        home.syncPassword = "pw1";
        Main.db.updateClass(Main.db.getClass("Home"), home);
        ActExport export = start(ActExport.class, Intent.ACTION_SEND);
        assertEquals(View.GONE, export.findViewById(R.id.checkSync).getVisibility());
        // An empty name puts the focus back on the field and starts no job, so no dialog appears.
        type(export, R.id.textFileName, "");
        click(export, R.id.buttonExport);
        assertTrue(export.findViewById(R.id.textFileName).isFocused());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ((CheckBox) export.findViewById(R.id.checkItems)).setChecked(true);
        // "backup" is saved as backup.txt, and its path is kept in Main.exportPath.
        assertEquals("4 items exported", runFileJob(export, "backup"));
        File file = new File(Main.exportPath);
        assertEquals("backup.txt", file.getName());
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // Lines are tab-separated, with Home's line first, and Report's line carries its class and
        // category.
        assertTrue(text.startsWith("L\tHome\t") && text.contains("T\tWork\tCalls\tReport\t"));
        // the SD card is open to other apps: no sync password goes there
        assertFalse(text.contains("pw1"));
        // After that export, Taxes is no longer in the database.
        assertNull(Main.db.getTask(null, done));

        // email: refused from the data folder, a chooser with the file from the SD card
        ((CheckBox) export.findViewById(R.id.sendEmail)).setChecked(true);
        ((Spinner) export.findViewById(R.id.spinnerStorage)).setSelection(0);
        click(export, R.id.buttonExport);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msgSdcard), ShadowToast.getTextOfLatestToast());
        ((Spinner) export.findViewById(R.id.spinnerStorage)).setSelection(1);
        runFileJob(export, "mail.csv");
        Intent chooser = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file://" + new File(file.getParent(), "mail.csv")), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // import into a fresh database, twice: the second pass updates instead of doubling
        Main.db.deleteClass(Main.db.getClass("Home"));
        Main.db.deleteClass(Main.db.getClass("Work"));
        ActImport imp = start(ActImport.class, Intent.ACTION_GET_CONTENT);
        assertEquals(View.GONE, imp.findViewById(R.id.checkSync).getVisibility());
        ((CheckBox) imp.findViewById(R.id.checkItems)).setChecked(false);
        assertEquals("3 items imported", runFileJob(imp, "backup"));
        assertEquals(2, Main.db.getClasses().size());
        assertEquals(1, Main.db.getCategories("Work").size());
        assertEquals("Report", Main.db.getTasksAll().get(0).task);
        ((CheckBox) imp.findViewById(R.id.checkItems)).setChecked(true);
        // "backup.txt" names the same file; with checkItems set, this pass ends with two tasks in
        // all.
        runFileJob(imp, "backup.txt");
        assertEquals(2, Main.db.getTasksAll().size());
        // A file that does not exist gives a message that starts with msgFileRead.
        assertTrue(runFileJob(imp, "missing").startsWith(RuntimeEnvironment.getApplication().getString(R.string.msgFileRead)));
    }

    @Test
    public void helpPagesLicenceAndVersion() throws Exception {
        // open throws IOException for any missing page, which fails the test; close releases the
        // stream.
        for (String topic : new String[] {"index", "ActMain", "ActTask", "ActClasses", "ActClass", "ActCategories",
                "ActCategory", "ActFilter", "ActExport", "ActImport"})
            RuntimeEnvironment.getApplication().getAssets().open("help/" + topic + ".html").close();
        ActClass cls = start(ActClass.class, Intent.ACTION_INSERT);
        // Menu item 1 of ActClass starts ActHelp, which loads the page named after the calling
        // screen.
        shadowOf(cls).clickMenuItem(1);
        Intent intent = shadowOf(cls).getNextStartedActivity();
        ActHelp help = Robolectric.buildActivity(ActHelp.class, intent).setup().get();
        // The WebView is the first child of ActHelp's content view.
        WebView web = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/help/ActClass.html", shadowOf(web).getLastLoadedUrl());

        Menu menu = new RoboMenu(help);
        help.onCreateOptionsMenu(menu);
        // Item Menu.FIRST opens the licence, and Menu.FIRST + 1 opens ActIntro, which is built
        // here from that item's intent.
        assertEquals(ActLicense.class.getName(), menu.findItem(Menu.FIRST).getIntent().getComponent().getClassName());
        ActIntro info = Robolectric.buildActivity(ActIntro.class, menu.findItem(Menu.FIRST + 1).getIntent()).setup().get();
        assertEquals("Todo 1.0-1", ((TextView) info.findViewById(R.id.textVersion)).getText().toString());
        // Two seconds pass, yet the intro opened from help starts nothing, unlike the launcher
        // start in StartTest, which moves on after 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(info).getNextStartedActivity());
    }

    @Test
    public void widgetShowsTheNextDatedTaskAndOpensTheList() {
        AppWidgetManager awm = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int id = shadowOf(awm).createWidget(Widget.class, R.layout.widget);
        View view = shadowOf(awm).getViewFor(id);
        assertEquals("No task", text(view, R.id.date));

        int today = Format.getDateNow(0);
        task("Home", "", "Garden", 5, 0);
        task("Work", "", "Later", 2, Format.getDateNow(20));
        // Of Garden with no date, Later dated getDateNow(20) and Report dated getDateNow(0), the
        // widget shows Report, with its time 14300000 and its category before its name.
        DatTask next = task("Work", "Calls", "Report", 2, today);
        // Copies in the stored rowid so that updateTask writes the dueTime to that row.
        next.rowid = Main.db.getTask(null, next).rowid;
        next.dueTime = 14300000;
        Main.db.updateTask(next, next, true);
        Widget.update(RuntimeEnvironment.getApplication());
        // Runs anything Widget.update posted to the main looper before the views are read again.
        shadowOf(Looper.getMainLooper()).idle();
        view = shadowOf(awm).getViewFor(id);
        assertEquals(Format.formatDate(today), text(view, R.id.date));
        assertEquals(Format.formatTime(14300000), text(view, R.id.time));
        assertEquals("Calls: Report", text(view, R.id.message));
        assertEquals(Main.colorWidget[3], ((TextView) view.findViewById(R.id.date)).getCurrentTextColor());

        // The click fires the widget's pending intent, which Robolectric records as a start from
        // the application.
        view.findViewById(R.id.widget).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActMain.class.getName(), open.getComponent().getClassName());
    }
}
