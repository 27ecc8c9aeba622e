/*
 * Robolectric tests that drive ActMain and the task editor ActTask together, checking the rows
 * stored in Main.db and the list ActMain shows. Most tests start ActMain, then call open, which
 * clicks the newTask button or a list row and builds ActTask from the intent ActMain started. They
 * then fill widgets or answer pickers, and call close, which hands the editor's result back to
 * ActMain. open must come before close, because close replies to the request field that open sets.
 * The static DatFilter is reset before each test, so a filter left by one test cannot hide rows in
 * the next.
 */
package com.zalsara.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Adapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The task editor as ActMain opens it: new tasks from its button, edits from a tap on the list.
 */
@RunWith(RobolectricTestRunner.class)
public class ActTaskTest {

    /**
     * Set by startMain; open, list and row all read it, so startMain must run first.
     */
    private ActMain main;
    /**
     * The intent of the editor opened last; close answers against it, so each close pairs with the
     * open before it.
     */
    private Intent request;

    @Before
    public void resetFilter() {
        DatFilter.clear();
        // clear leaves onlyFinished untouched, so it is reset here on its own.
        DatFilter.onlyFinished = false;
    }

    private void startMain() {
        main = Robolectric.buildActivity(ActMain.class).setup().get();
    }

    /** Opens the editor ActMain asked for; row -1 is the newTask button, else a tap on that row. */
    private ActTask open(int row) {
        if (row < 0)
            main.findViewById(R.id.newTask).performClick();
        else
            shadowOf(main.getListView()).performItemClick(row);
        // The editor is built from the very intent ActMain started, so it sees the same action and
        // extras.
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ActTask.class, request).setup().get();
    }

    /** Hands the editor's result back to ActMain, as Android does when it finishes. */
    private void close(ActTask t) {
        // Only a finished editor has a final result code and intent to hand back.
        assertTrue(t.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
    }

    /** Clicks a picker button and returns its answer; returns the picker's intent. */
    private Intent pick(ActTask t, int id, int rc, String key, String value) {
        t.findViewById(id).performClick();
        IntentForResult req = shadowOf(t).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, req.intent.getAction());
        // The value is returned under key whatever rc is; with RESULT_CANCELED the editor is
        // expected to ignore it.
        shadowOf(t).receiveResult(req.intent, rc, new Intent().putExtra(key, value));
        return req.intent;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void set(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    private static int date(LocalDate d) {
        // Packs the date as a yyyymmdd int: month 3 adds 300 and day 5 adds 5 to year times 10000.
        return d.getYear() * 10000 + d.getMonthValue() * 100 + d.getDayOfMonth();
    }

    private Vector<DatTask> list() {
        Vector<DatTask> v = new Vector<DatTask>();
        Adapter a = main.getListView().getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            v.add((DatTask) a.getItem(i));
        return v;
    }

    private int row(String title) {
        Vector<DatTask> v = list();
        for (int i = 0; i < v.size(); i++)
            if (v.get(i).task.equals(title))
                return i;
        // -1 when no listed task has the title, which lets tests assert that a task left the list.
        return -1;
    }

    /** A stored task of class Home, due in three days, repeating weekly. */
    private DatTask stored() {
        DatTask task = new DatTask();
        task.class1 = "Home";
        task.task = "Water";
        task.priority = 3;
        task.dueDate = date(LocalDate.now().plusDays(3));
        task.repUnit = 2;
        task.syncId = "g1";
        // insertTask returns 0 on success here.
        assertEquals(0, Main.db.insertTask(task, true));
        // Reads back the first stored row to get its rowid; that is the inserted task only while
        // the database holds no other task, so stored is called first.
        return Main.db.getTasksAll().get(0);
    }

    @Test
    public void createsTasksInTwoClassesThenEditsOneFromTheList() {
        startMain();
        int due = date(LocalDate.now().plusDays(2)), start = date(LocalDate.now().plusDays(1));
        ActTask t = open(-1);
        pick(t, R.id.textClass, Activity.RESULT_OK, "class", "Work");
        // The category picker's intent carries the class picked just before.
        assertEquals("Work", pick(t, R.id.textCategory, Activity.RESULT_OK, "category", "Ideas").getStringExtra("class"));
        pick(t, R.id.textClass, Activity.RESULT_OK, "class", "Home");
        // Picking another class clears the chosen category.
        assertEquals("", text(t, R.id.textCategory));
        pick(t, R.id.textCategory, Activity.RESULT_OK, "category", "Garden");
        set(t, R.id.textTitle, "Plant");
        ((Spinner) t.findViewById(R.id.spinnerPriority)).setSelection(4);
        set(t, R.id.textDueDate, Format.formatDate(due));
        set(t, R.id.textDueTime, "14:30");
        set(t, R.id.textStartDate, Format.formatDate(start));
        set(t, R.id.textDuration, "90");
        set(t, R.id.textNotes, "seeds");
        t.findViewById(R.id.buttonOk).performClick();
        assertEquals(t.getString(R.string.msgTaskInserted), ShadowToast.getTextOfLatestToast());
        close(t);

        // the next new task starts in the class and category used last; Back saves it
        t = open(-1);
        assertEquals("Home", text(t, R.id.textClass));
        assertEquals("Garden", text(t, R.id.textCategory));
        pick(t, R.id.textClass, Activity.RESULT_OK, "class", "Work");
        set(t, R.id.textTitle, "Report");
        // Back, not OK, ends this edit, and the task is still expected to be stored.
        t.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        close(t);

        Vector<DatTask> all = Main.db.getTasksAll();
        assertEquals(2, all.size());
        DatTask a = all.get(0), b = all.get(1);
        assertEquals("Home Garden Plant seeds", a.class1 + " " + a.category + " " + a.task + " " + a.notes);
        assertEquals(4, a.priority);
        assertEquals(due, a.dueDate);
        // 14:30 in the hhmmss00 form: 14, 30, 00 seconds, then two zero digits gives 14300000.
        assertEquals(14300000, a.dueTime);
        assertEquals(start, a.startDate);
        assertEquals(90, a.duration);
        // A local edit is newer than its last sync.
        assertTrue(a.modifTime > a.syncTime);
        // The category is empty, so the joined string has two spaces, and an untouched spinner
        // gives priority 2.
        assertEquals("Work  Report 2", b.class1 + " " + b.category + " " + b.task + " " + b.priority);
        assertTrue(row("Report") >= 0);

        t = open(row("Plant"));
        assertEquals(Format.formatDate(due), text(t, R.id.textDueDate));
        set(t, R.id.textTitle, "Plant roses");
        t.findViewById(R.id.buttonOk).performClick();
        assertEquals(t.getString(R.string.msgTaskUpdated), ShadowToast.getTextOfLatestToast());
        close(t);
        assertEquals("Plant roses", Main.db.getTask(a.rowid).task);
        assertEquals(2, Main.db.getTasksAll().size());
        assertEquals(-1, row("Plant"));
        assertEquals("Home", list().get(row("Plant roses")).class1);
    }

    @Test
    public void finishingARepeatingTaskAddsItsNextOccurrence() {
        DatTask old = stored();
        startMain();
        ActTask t = open(row("Water"));
        ((Spinner) t.findViewById(R.id.spinnerPriority)).setSelection(0);
        t.findViewById(R.id.buttonOk).performClick();
        close(t);

        DatTask done = Main.db.getTask(old.rowid);
        assertEquals(0, done.priority);
        assertEquals(date(LocalDate.now()), done.endDate);
        assertEquals("g1", done.syncId);
        Vector<DatTask> all = Main.db.getTasksAll();
        assertEquals(2, all.size());
        // getTasksAll's order is not relied on; the new row is whichever one lacks the old rowid.
        DatTask next = all.get(all.get(0).rowid == old.rowid ? 1 : 0);
        assertEquals("Water", next.task);
        assertEquals(3, next.priority);
        // Due in 3 days plus the weekly repeat gives 10 days from today.
        assertEquals(date(LocalDate.now().plusDays(10)), next.dueDate);
        assertEquals(0, next.endDate);
        // The new occurrence is not synced yet, while the finished task keeps g1.
        assertNull(next.syncId);
        assertEquals(next.dueDate, list().get(row("Water")).dueDate);
    }

    @Test
    public void deletesAfterConfirmation() {
        stored();
        startMain();
        ActTask t = open(row("Water"));
        // Item 2 asks for deletion, which waits for the dialog's positive button.
        shadowOf(t).clickMenuItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper, so the editor has finished before close
        // asserts it.
        shadowOf(Looper.getMainLooper()).idle();
        close(t);
        assertEquals(0, Main.db.getTasksAll().size());
        assertEquals(-1, row("Water"));
    }

    @Test
    public void refusesEmptyTitleAndMissingClassAndCancelSavesNothing() {
        startMain();
        ActTask t = open(-1);
        t.findViewById(R.id.buttonOk).performClick();
        assertEquals(t.getString(R.string.msgTitle), ShadowToast.getTextOfLatestToast());
        assertFalse(t.isFinishing());

        set(t, R.id.textTitle, "Orphan");
        // A cancelled pick must leave the class empty.
        pick(t, R.id.textClass, Activity.RESULT_CANCELED, "class", "Work");
        assertEquals("", text(t, R.id.textClass));
        t.findViewById(R.id.buttonOk).performClick();
        assertEquals(t.getString(R.string.msgClass), ShadowToast.getTextOfLatestToast());
        assertFalse(t.isFinishing());

        t.findViewById(R.id.buttonCancel).performClick();
        assertTrue(t.isFinishing());
        // Neither the refused OK clicks nor Cancel store a row.
        assertEquals(0, Main.db.getTasksAll().size());
    }

    @Test
    public void editOfAMissingRowReportsNotFound() {
        Intent intent = new Intent(Intent.ACTION_EDIT).putExtra("rowid", 12345L);
        // Only create is run, as the editor is expected to finish there when the rowid matches no
        // row.
        ActTask t = Robolectric.buildActivity(ActTask.class, intent).create().get();
        assertTrue(t.isFinishing());
        assertEquals(Main.RESULT_NOTFOUND, shadowOf(t).getResultCode());
    }
}
