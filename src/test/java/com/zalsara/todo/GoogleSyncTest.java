/*
 * Tests Google Calendar sync of classes against a GoogleServer that is created before each test
 * and stopped after it. The server holds accounts, calendars with access roles, and events stored
 * as arrays of title, description, start and end. Screens and direct calls queue SyncService work;
 * runSync runs the queued services, waits until SyncService's static startTime is back to 0, then
 * drains the main looper so toasts and list refreshes can be seen. The tests cover choosing a
 * calendar in ActClass by password or by device account, reading events into tasks, writing task
 * changes and deletions out, the sync-all pass and times in a half-hour zone.
 */
package com.zalsara.todo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import google.GoogleServer;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Google Calendar sync of a class (issue 7) against the stand-in google.GoogleServer. */
@RunWith(RobolectricTestRunner.class)
public class GoogleSyncTest {

    /**
     * DAY is the ISO date three days from today, so test events always lie ahead. DATE is the same
     * day with its dashes dropped, the integer form that a task's dueDate holds.
     */
    private static final String DAY = LocalDate.now().plusDays(3).toString();
    private static final int DATE = Integer.parseInt(DAY.replace("-", ""));
    /**
     * A fresh server per test, so accounts, calendars and events never carry over between tests.
     */
    private GoogleServer google;

    @Before
    public void startGoogle() throws Exception {
        google = new GoogleServer();
    }

    @After
    public void stopGoogle() {
        google.stop();
    }

    /** Runs the started services as Android would and waits for SyncService's thread to end. */
    private static void runSync() throws Exception {
        // Idling first hands over work posted to the main looper before the started services are
        // looked for.
        shadowOf(Looper.getMainLooper()).idle();
        Host.runServices();
        // startTime is read by reflection with access forced, and its return to 0 is taken as the
        // end of the sync pass.
        Field running = SyncService.class.getDeclaredField("startTime");
        running.setAccessible(true);
        Host.until(() -> {
            try {
                return running.getLong(null) == 0;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // A last idle runs what the sync thread posted back, such as the result toast and the list
        // refresh.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String[] event(String title, String from, String to) {
        // Times are in UTC with milliseconds, the form the server's events carry; for example
        // 10:00 to 11:30 later becomes a task lasting 90 minutes.
        return new String[] {title, "about " + title, DAY + "T" + from + ":00.000+00:00", DAY + "T" + to + ":00.000+00:00"};
    }

    private static DatClass syncClass(String name, String account, String password, String calendarId, int syncType) {
        // Points the class at one calendar: account and password for sign-in, and the id returned
        // by addCalendar as syncListId. The caller chooses syncType.
        DatClass c = new DatClass(name);
        c.syncService = 1;
        c.syncType = syncType;
        c.syncAccount = account;
        c.syncPassword = password;
        c.syncList = name;
        c.syncListId = calendarId;
        c.syncPriority = 2;
        return c;
    }

    private static Vector<DatTask> tasks(String class1) {
        Vector<DatTask> list = new Vector<>();
        // Filters the whole task table by class and keeps the table's order.
        for (DatTask t : Main.db.getTasksAll())
            if (t.class1.equals(class1))
                list.add(t);
        return list;
    }

    private static void type(Activity act, int id, String text) {
        ((TextView) act.findViewById(id)).setText(text);
    }

    /** The list of the selection dialog shown last. */
    private static ListView dialogList() {
        // Takes the last child at each level of the dialog's view tree until it reaches a
        // ListView.
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        while (!(view instanceof ListView))
            view = ((ViewGroup) view).getChildAt(((ViewGroup) view).getChildCount() - 1);
        return (ListView) view;
    }

    /** A new class in ActClass with the calendar service chosen. */
    private static ActClass newCalendarClass(String name) {
        ActClass act = Robolectric.buildActivity(ActClass.class, new Intent(Intent.ACTION_INSERT)).setup().get();
        type(act, R.id.textClass, name);
        act.findViewById(R.id.textSyncService).performClick();
        // Row 1 of the service choice is the calendar service.
        dialogList().performItemClick(null, 1, 1);
        return act;
    }

    /** Clicks the calendar button and waits for the calendar list or the failure toast. */
    private static void listCalendars(ActClass act) throws Exception {
        act.findViewById(R.id.textSyncList).performClick();
        // Listing shows a ProgressDialog while it asks the server. The wait ends when the latest
        // dialog is no longer a progress dialog, meaning the calendar list is up, or when the
        // progress dialog has closed after a failure toast.
        Host.until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return !(d instanceof ProgressDialog) || !d.isShowing();
        });
    }

    @Test
    public void classScreenListsCalendarsAndSavingReadsEvents() throws Exception {
        google.addAccount("ann@x.com", "secret");
        google.addCalendar("ann@x.com", "Home", "owner");
        String holidays = google.addCalendar("ann@x.com", "Holidays", "read");
        google.events(holidays).put("X1", event("Beach", "10:00", "11:30"));
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();

        ActClass act = newCalendarClass("Trips");
        type(act, R.id.textAccount, "ann@x.com");
        type(act, R.id.textPassword, "wrong");
        // A wrong password makes listing fail with the msgAuthFailed toast and shows no calendar
        // list.
        listCalendars(act);
        assertEquals(act.getString(R.string.msgAuthFailed), ShadowToast.getTextOfLatestToast());

        type(act, R.id.textPassword, "secret");
        listCalendars(act);
        ListView list = dialogList();
        // Both calendars are listed, with Holidays at position 1 as added.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Holidays", list.getAdapter().getItem(1));
        Spinner syncType = act.findViewById(R.id.spinnerSyncType);
        // Sync type is set to 1 first so that the pick can be seen to reset it: the read-only
        // Holidays calendar gets type 0, while the editor calendar in the next test gets 1.
        syncType.setSelection(1);
        list.performItemClick(null, 1, 1);
        assertEquals(0, syncType.getSelectedItemPosition());

        act.findViewById(R.id.buttonOk).performClick();
        // Saving queues the first sync. The Beach event from 10:00 to 11:30 becomes a task due on
        // DATE lasting 90 minutes, with its description as notes and X1 as its syncId.
        runSync();
        Vector<DatTask> tasks = tasks("Trips");
        assertEquals(1, tasks.size());
        DatTask t = tasks.get(0);
        assertEquals("Beach", t.task);
        assertEquals("about Beach", t.notes);
        assertEquals(DATE, t.dueDate);
        assertEquals(90, t.duration);
        assertEquals(2, t.priority);
        assertEquals("X1", t.syncId);
        // The toast reports one synced change, and the ActMain that is already open shows the new
        // task on its first row.
        assertEquals(main.getString(R.string.msgSynced) + " 1", ShadowToast.getTextOfLatestToast());
        assertEquals("Beach", MainListTest.text(MainListTest.row(main, 0), R.id.title));

        // an event removed on the calendar: Sync from the menu drops its row from the open list
        google.events(holidays).remove("X1");
        ShadowToast.reset();
        shadowOf(main).clickMenuItem(7);
        runSync();
        // The removed event also counts as one synced change, and the open list ends up empty.
        assertEquals(main.getString(R.string.msgSynced) + " 1", ShadowToast.getTextOfLatestToast());
        assertEquals(0, main.getListView().getAdapter().getCount());
    }

    @Test
    public void deviceAccountClassSyncsNowAndDropsDeletedEvents() throws Exception {
        // The device-account route: the account is added to AccountManager with the token the
        // server issued for it, so no password is typed, and the first item of the account dialog
        // is chosen.
        Account account = new Account("dev@x.com", "com.google");
        AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(manager).addAccount(account);
        manager.setAuthToken(account, "cl", google.addAccount("dev@x.com", null));
        String team = google.addCalendar("dev@x.com", "Team", "editor");
        google.events(team).put("X2", event("Standup", "09:00", "09:15"));
        google.events(team).put("X3", event("Review", "15:00", "16:00"));

        ActClass act = newCalendarClass("Team");
        act.findViewById(R.id.textAccountList).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        listCalendars(act);
        dialogList().performItemClick(null, 0, 0);
        // Team gives editor access, so picking it sets sync type 1.
        assertEquals(1, ((Spinner) act.findViewById(R.id.spinnerSyncType)).getSelectedItemPosition());
        act.findViewById(R.id.buttonOk).performClick();
        runSync();
        assertEquals(2, tasks("Team").size());

        google.events(team).remove("X2");
        ActClasses classes = Robolectric.buildActivity(ActClasses.class, new Intent(Intent.ACTION_EDIT)).setup().get();
        ListView list = classes.getListView();
        int pos = 0;
        // Searches for Team's row, since other classes may come before it in the list.
        while (!((DatClass) list.getAdapter().getItem(pos)).class1.equals("Team"))
            pos++;
        // The context menu is built and used by hand; item 4 is the per-class entry that starts a
        // sync at once.
        ContextMenuBuilder menu = new ContextMenuBuilder(classes);
        classes.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, pos, pos));
        classes.onContextItemSelected(menu.findItem(4));
        runSync();
        Vector<DatTask> tasks = tasks("Team");
        // X2 was removed on the server, so its task goes and only Review stays.
        assertEquals(1, tasks.size());
        assertEquals("Review", tasks.get(0).task);
    }

    @Test
    public void taskScreenCreatesChangesAndDeletesEvents() throws Exception {
        google.addAccount("bob@x.com", "pw");
        String work = google.addCalendar("bob@x.com", "Work", "owner");
        // recentClass preselects Jobs in the new-task screen.
        Main.db.insertClass(syncClass("Jobs", "bob@x.com", "pw", work, 1));
        Main.recentClass = "Jobs";

        ActTask act = Robolectric.buildActivity(ActTask.class, new Intent(Intent.ACTION_INSERT)).setup().get();
        type(act, R.id.textTitle, "Report");
        type(act, R.id.textDueDate, Format.formatDate(DATE));
        type(act, R.id.textDueTime, Format.formatTime(14, 0));
        type(act, R.id.textDuration, "30");
        act.findViewById(R.id.buttonOk).performClick();
        // Due at 14:00 with a 30-minute duration gives an event from 14:00 to 14:30 on DAY. The
        // server's generated id is written back as the task's syncId, and getTasksSync afterwards
        // has nothing left to send.
        runSync();
        Map<String, String[]> events = google.events(work);
        assertEquals(1, events.size());
        String id = events.keySet().iterator().next();
        assertEquals("Report", events.get(id)[0]);
        assertTrue(events.get(id)[2].startsWith(DAY + "T14:00"));
        assertTrue(events.get(id)[3].startsWith(DAY + "T14:30"));
        DatTask row = tasks("Jobs").get(0);
        assertEquals(id, row.syncId);
        assertTrue(Main.db.getTasksSync(Main.db.getClass("Jobs")).isEmpty());

        Intent edit = new Intent(Intent.ACTION_EDIT).putExtra("rowid", row.rowid);
        act = Robolectric.buildActivity(ActTask.class, edit).setup().get();
        type(act, R.id.textTitle, "Final report");
        // Clearing the time turns the event into an all-day one, running from DAY to the next day
        // with an empty description.
        type(act, R.id.textDueTime, "");
        act.findViewById(R.id.buttonOk).performClick();
        runSync();
        assertArrayEquals(new String[] {"Final report", "", DAY, LocalDate.parse(DAY).plusDays(1).toString()}, events.get(id));

        act = Robolectric.buildActivity(ActTask.class, edit).setup().get();
        // Menu item 2 deletes the task once the alert's positive button is pressed, and the sync
        // then removes its event as well.
        shadowOf(act).clickMenuItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runSync();
        assertTrue(events.isEmpty());
        assertTrue(tasks("Jobs").isEmpty());
    }

    @Test
    public void syncAllAlarmReadsDueClassesAndSendsPendingTasks() throws Exception {
        google.addAccount("cy@x.com", "pw");
        String gym = google.addCalendar("cy@x.com", "Gym", "owner");
        google.events(gym).put("X4", event("Swim", "07:00", "08:00"));
        Main.db.insertClass(syncClass("Sport", "cy@x.com", "pw", gym, 1));
        // Both classes use the same calendar, but Locked has a wrong password and sync type 0,
        // while Sport signs in with type 1.
        Main.db.insertClass(syncClass("Locked", "cy@x.com", "bad", gym, 0));
        DatTask run = new DatTask();
        run.class1 = "Sport";
        run.task = "Run";
        run.priority = 2;
        run.dueDate = DATE;
        // Run is a local Sport task with a current modifTime, and the sync-all pass is expected to
        // send it to Gym.
        run.modifTime = System.currentTimeMillis();
        Main.db.insertTask(run, false);

        Application app = RuntimeEnvironment.getApplication();
        // ACTION_SYNC_ALL goes straight to SyncService. Afterwards Gym holds Swim and Run, and
        // Sport holds Run plus the Swim it read.
        app.startService(new Intent(Main.ACTION_SYNC_ALL).setClassName(app, SyncService.class.getName()));
        runSync();
        assertEquals(2, google.events(gym).size());
        assertEquals(2, tasks("Sport").size());
        assertTrue(Main.db.getClass("Sport").syncTime > 0);
        // a failed sign-in leaves the class due for the next pass
        assertEquals(0, Main.db.getClass("Locked").syncTime);

        // restarted by the system after its process was killed, the sticky service gets no intent
        Robolectric.buildService(SyncService.class).create().get().onStartCommand(null, 0, 1);
        // The null intent must not make the service fail; runSync only has to return.
        runSync();
    }

    @Test
    public void halfHourZoneReadsAndWritesTheMinutes() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Kolkata runs at +05:30. Format.init follows every change of the default zone, and the
        // finally block restores both so later tests keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        Format.init();
        try {
            google.addAccount("di@x.com", "pw");
            String yoga = google.addCalendar("di@x.com", "Yoga", "owner");
            google.events(yoga).put("X5", event("Sun salute", "04:00", "05:00"));
            Main.db.insertClass(syncClass("Yoga", "di@x.com", "pw", yoga, 1));
            // syncClass and insertTask are called directly, with null as their first argument,
            // instead of through a screen.
            SyncService.syncClass(null, Main.db.getClass("Yoga"));
            runSync();
            // 04:00 UTC is 09:30 at +05:30, so the task keeps the half hour and stores 9300000,
            // the same form in which 18000000 below is sent as 18:00.
            assertEquals(9300000, tasks("Yoga").get(0).dueTime);

            DatTask task = new DatTask();
            task.class1 = "Yoga";
            task.task = "Breathing";
            task.priority = 2;
            task.dueDate = DATE;
            task.dueTime = 18000000;
            SyncService.insertTask(null, task);
            runSync();
            // The written event carries the local offset +05:30, so the minutes survive in both
            // directions.
            assertTrue(google.events(yoga).values().stream().anyMatch(e -> e[2].equals(DAY + "T18:00:00.000+05:30")));
        } finally {
            TimeZone.setDefault(zone);
            Format.init();
        }
    }
}
