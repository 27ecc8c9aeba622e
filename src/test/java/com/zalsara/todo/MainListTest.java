/*
 * Tests ActMain's task list: rows built from Main.db under the static DatFilter, day and priority
 * headers, the short and finished views, paging through a More row, the menu and buttons, the HTML
 * export, and refreshes on the sync broadcast, on returning screens and in the widget. It also
 * holds the static helpers task, row, text and shown, which CategoriesTest and GoogleSyncTest
 * import to insert tasks and read a row's views through the list adapter. The setUp method resets
 * the filter and view statics, since they outlive each test.
 */
package com.zalsara.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The task list (ActMain): rows and headers from Database.getTasks under DatFilter, views, paging,
 * menu, refresh on SyncNotify, widget and filter persistence.
 */
@RunWith(RobolectricTestRunner.class)
public class MainListTest {

    static DatTask task(String class1, String category, String title, int priority, int dueDate) {
        DatTask t = new DatTask();
        t.class1 = class1;
        t.category = category;
        t.task = title;
        t.priority = priority;
        t.dueDate = dueDate;
        // insertTask must return 0. The caller gets back the object it built, without a rowid, so
        // tests that update a task look its row up first.
        assertEquals(0, Main.db.insertTask(t, true));
        return t;
    }

    static View row(ListActivity act, int i) {
        // Builds the view for position i fresh from the adapter, with no view to recycle, so it
        // reflects the adapter's current data.
        return act.getListView().getAdapter().getView(i, null, act.getListView());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The filter and the view are statics that outlive a test: each test starts from the defaults. */
    @Before
    public void setUp() {
        DatFilter.clear();
        // 20 is the page size that moreAndAllPageFinishedTasks counts on.
        DatFilter.maxTasks = 20;
        DatFilter.onlyFinished = false;
        DatFilter.allTasks = false;
        Main.shortView = false;
    }

    @Test
    public void rowsHeadersAndViews() {
        int today = Format.getDateNow(0);
        DatTask dated = task("Work", "Calls", "Report", 2, today);
        // The rowid is fetched so that updateTask can find the row to give it a time and notes.
        dated.rowid = Main.db.getTask(null, dated).rowid;
        dated.dueTime = 9300000;
        dated.notes = "call back";
        Main.db.updateTask(dated, dated, true);
        task("Home", "", "Garden", 3, 0);
        DatTask done = task("Home", "", "Taxes", 0, 0);
        // The end date marks Taxes as finished; it still appears in the full list, as the third
        // row headed by that date.
        done.endDate = 20240105;
        done.rowid = Main.db.getTask(null, done).rowid;
        Main.db.updateTask(done, done, true);

        ActivityController<ActMain> c = Robolectric.buildActivity(ActMain.class).setup();
        ActMain act = c.get();
        assertEquals(3, act.getListView().getAdapter().getCount());
        // pending rows first: the dated task moves into its day group above the undated one
        View first = row(act, 0);
        // The title joins category and task. The bar colour is colorBar[2], matching the task's
        // priority 2.
        assertEquals("Calls: Report", text(first, R.id.title));
        assertEquals("Work", text(first, R.id.class1));
        assertEquals(Format.formatDateLong(today), text(first, R.id.date));
        assertEquals(Format.formatDate(today) + " " + Format.formatTime(9300000), text(first, R.id.dates));
        assertEquals(Main.colorTitle[5], ((ColorDrawable) first.findViewById(R.id.titlebar).getBackground()).getColor());
        assertEquals(Main.colorBar[2], ((ColorDrawable) first.findViewById(R.id.bar).getBackground()).getColor());
        assertEquals("call back", text(first, R.id.notes));
        // The undated Garden row is headed by its priority name, strPriority[3] for priority 3.
        assertEquals(Main.strPriority[3], text(row(act, 1), R.id.date));
        assertEquals(Format.formatDateLong(20240105), text(row(act, 2), R.id.date));

        shadowOf(act).clickMenuItem(8); // short view
        assertTrue(Main.shortView);
        assertFalse(shown(row(act, 0), R.id.notes));
        shadowOf(act).clickMenuItem(9); // only finished
        // With only finished tasks shown, Taxes is the sole row.
        assertEquals(1, act.getListView().getAdapter().getCount());
        assertEquals("Taxes", text(row(act, 0), R.id.title));

        // the filter is saved when the list goes to the background and read at the next start
        DatFilter.class1 = "Ho";
        // Pausing saves the filter. Clearing it and then calling getSettings shows that the value
        // comes back from storage and not from memory.
        c.pause();
        DatFilter.clear();
        DatFilter.onlyFinished = false;
        Main.main.getSettings();
        assertEquals("Ho", DatFilter.class1);
        c.resume();
        shadowOf(act).clickMenuItem(10); // show all: a refresh under the restored filter
        // The restored class filter Ho still applies: 2 rows remain, which are the Home tasks
        // Garden and Taxes.
        assertEquals(2, act.getListView().getAdapter().getCount());
    }

    @Test
    public void moreAndAllPageFinishedTasks() {
        for (int i = 0; i < 25; i++)
            task("Home", "", "done " + i, 0, 0);
        ActMain act = Robolectric.buildActivity(ActMain.class).setup().get();
        // 25 finished tasks with a page of 20 give 20 rows plus the More row at position 20;
        // clicking that row lists all 25.
        assertEquals(21, act.getListView().getAdapter().getCount());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.more2), text(row(act, 20), R.id.title));
        shadowOf(act.getListView()).performItemClick(20);
        assertEquals(25, act.getListView().getAdapter().getCount());

        // Even with maxTasks back at 20, the show-all entry still lists all 25.
        DatFilter.maxTasks = 20;
        shadowOf(act).clickMenuItem(10);
        assertEquals(25, act.getListView().getAdapter().getCount());
    }

    @Test
    public void menuAndButtonsOpenTheirScreens() {
        ActMain act = Robolectric.buildActivity(ActMain.class).setup().get();
        // Menu ids 1 to 5 map by index onto these screens, and index 0 is unused.
        String[] screens = {null, "ActTask", "ActFilter", "ActClasses", "ActExport", "ActImport"};
        for (int id = 1; id <= 5; id++) {
            shadowOf(act).clickMenuItem(id);
            assertEquals("com.zalsara.todo." + screens[id], shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(act).clickMenuItem(11);
        // Item 11 starts a screen and passes ActMain as its topic.
        assertEquals("ActMain", shadowOf(act).getNextStartedActivity().getStringExtra("topic"));
        act.findViewById(R.id.newTask).performClick();
        assertEquals(Intent.ACTION_INSERT, shadowOf(act).getNextStartedActivity().getAction());

        // sync is offered only once a class syncs
        Menu menu = new RoboMenu(act);
        // The RoboMenu is filled by hand so that onPrepareOptionsMenu can run again after the
        // class is added and show the sync entry.
        act.onCreateOptionsMenu(menu);
        act.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(7).isVisible());
        DatClass cal = new DatClass("Cal");
        cal.syncService = Main.SYNC_SERVICE_CALENDAR;
        Main.db.insertClass(cal);
        act.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(7).isVisible());

        // the list as a web page
        task("Home", "", "Garden", 3, 0);
        act.refresh();
        // Item 6 writes the list as HTML to exportPath.
        shadowOf(act).clickMenuItem(6);
        assertTrue(Main.exportPath.endsWith(Main.exportFile + ".html"));
        assertTrue(new java.io.File(Main.exportPath).length() > 0);
    }

    @Test
    public void syncNotifyAndTaskChangesRefreshListAndWidget() throws Exception {
        AppWidgetManager awm = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // Host.WidgetHost passes provider-wide updates on to this widget, so its view can be read
        // further down.
        int widgetId = shadowOf(awm).createWidget(Widget.class, R.layout.widget);
        ActivityController<ActMain> c = Robolectric.buildActivity(ActMain.class).setup();
        ActMain act = c.get();
        assertEquals(0, act.getListView().getAdapter().getCount());

        task("Work", "", "Report", 2, Format.getDateNow(3));
        // The broadcast with count 1 makes the open list read the database again, show the synced
        // toast, and put the new task into the widget's message.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Main.ACTION_SYNC_NOTIFY).putExtra("count", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tasks synced: 1", ShadowToast.getTextOfLatestToast());
        assertEquals(1, act.getListView().getAdapter().getCount());
        assertEquals("Report", text(shadowOf(awm).getViewFor(widgetId), R.id.message));

        // a screen that returns refreshes the list
        Main.db.deleteTask(Main.db.getTasksAll().get(0));
        act.findViewById(R.id.newTask).performClick();
        // A returned RESULT_OK from the new-task screen refreshes the list, which drops the task
        // that was deleted directly in the database.
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(0, act.getListView().getAdapter().getCount());
    }
}
