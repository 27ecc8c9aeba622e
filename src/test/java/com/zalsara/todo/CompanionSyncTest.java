/*
 * Checks sync through a companion that SyncService.install sets up. Once it is installed,
 * Main.sync reports it available, export stores the export file at the companion and import
 * fetches it back. Saved rows travel as gzipped serialized batches, and batches from another
 * package are replayed into the database on a menu sync. Robolectric only records started
 * services, so Host.runServices runs them, and Host.until pumps the main looper while worker
 * threads wait for the companion's callback. Without the companion the sync boxes hide and nothing
 * is started.
 */
package com.zalsara.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.zalsara.sync.SyncService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompanionSyncTest {

    /**
     * Read again in boxesOff, so every test uses the current application.
     */
    private Application app;

    /** The boxes' states live on in statics: each test starts and ends as a fresh process, both off. */
    @Before
    @After
    public void boxesOff() {
        app = RuntimeEnvironment.getApplication();
        Main.toSync = false;
        Main.fromSync = false;
    }

    /** The companion app is installed; the app finds it and registers, as at its start-up. */
    private void installCompanion() throws Exception {
        SyncService.install(app);
        // The companion must be visible to Main.sync before anything runs; runServices then
        // carries out what the app started on finding it, as at start-up.
        assertTrue(Main.sync.isAvailable());
        Host.runServices();
    }

    /** Opens the screen, checks whether its sync box shows, sets it and starts; returns the progress. */
    private Dialog run(Class<? extends Activity> screen, boolean sync) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        CheckBox box = activity.findViewById(R.id.checkSync);
        // The box shows only when a companion is installed, so the expected visibility also checks
        // that state. Both screens use the checkSync and buttonExport ids.
        assertEquals(sync ? View.VISIBLE : View.GONE, box.getVisibility());
        box.setChecked(sync);
        activity.findViewById(R.id.buttonExport).performClick();
        // The latest dialog is the progress dialog opened by the click; callers wait for it to
        // close to know the job has ended.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void exportStoresFileAtCompanionAndImportGetsItBack() throws Exception {
        installCompanion();
        run(ActExport.class, true);
        // Export works on another thread. The test waits until that thread has started the service
        // that hands the file over, then runs it so the file lands under gbaTodo/files in the
        // companion's folder.
        Host.until(() -> shadowOf(app).peekNextStartedService() != null);
        Host.runServices();
        assertTrue(new File(SyncService.folder(app), "gbaTodo/files/gbaTodo.txt").isFile());

        // With Home deleted and the local export file removed, the final assertion can only pass
        // if import fetched the file back from the companion.
        Main.db.deleteClass(Main.db.getClass("Home"));
        assertTrue(Files.getImportFile("gbaTodo.txt").delete());
        Dialog progress = run(ActImport.class, true);
        // ActImport waits in Main.sync.getFile until the companion calls back
        Host.until(() -> Main.sync.waitCall);
        // Running services once waitCall holds delivers the companion's answer to the waiting
        // import thread, which then finishes and closes its dialog.
        Host.runServices();
        Host.until(() -> !progress.isShowing());
        assertNotNull(Main.db.getClass("Home"));
    }

    @Test
    public void savedClassReachesCompanionAsDataBatch() throws Exception {
        installCompanion();
        ActClass screen = Robolectric.buildActivity(ActClass.class, new Intent(Intent.ACTION_INSERT)).setup().get();
        ((EditText) screen.findViewById(R.id.textClass)).setText("Garden");
        screen.findViewById(R.id.buttonOk).performClick();
        Host.runServices();

        // One saved class yields exactly one batch file in the package folder. Its name ends in
        // the sync type d and the sender's package name.
        File[] batches = new File(SyncService.folder(app), "gbaTodo").listFiles(File::isFile);
        assertEquals(1, batches.length);
        assertTrue(batches[0].getName().endsWith("_d_com.zalsara.todo"));
        // Reads back the batch layout: an operation char, the table name, then the values in the
        // form Main.sync.readValues reads.
        ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(batches[0])));
        assertEquals('I', in.readChar());
        assertEquals("CLASSES", in.readObject());
        assertEquals("Garden", Main.sync.readValues(in).getAsString("CLASS1"));
    }

    @Test
    public void batchOfAnotherPackageIsReplayedOnSync() throws Exception {
        installCompanion();
        // Builds the same layout by hand: 'I', the table, the count 7, then 14 objects alternating
        // column name and value, so the count is the number of pairs.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes));
        out.writeChar('I');
        out.writeObject("TASKS");
        out.writeInt(7);
        for (Object value : new Object[] {"CLASS1", "Home", "CATEGORY", "", "TASK", "Water the plants",
                "NOTES", "", "SOLUTION", "", "PRIORITY", 3, "DURATION", 30.0})
            out.writeObject(value);
        out.close();
        // The intent goes to the companion's service and marks the data as coming from
        // com.zalsara.other on the app's main queue, so the next sync takes it as another
        // package's change.
        app.startService(new Intent(Intent.ACTION_SEND).setClassName(SyncClient.SYNC_PACKAGE, SyncClient.SYNC_CLASS)
            .putExtra("queueName", Main.mainQueue).putExtra("packageName", "com.zalsara.other")
            .putExtra("syncType", 'd').putExtra("syncData", bytes.toByteArray()));
        Host.runServices();

        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        shadowOf(main).clickMenuItem(7); // ActMain's sync entry
        Dialog progress = ShadowDialog.getLatestDialog();
        // The menu sync waits for the companion's call just as import does; running services then
        // delivers the stored batch.
        Host.until(() -> Main.sync.waitCall);
        Host.runServices();
        Host.until(() -> !progress.isShowing());

        ListView list = main.findViewById(android.R.id.list);
        // The replayed row is the list's first item, and its DURATION of 30.0 is stored as the
        // whole number 30; the toast counts one synced task.
        assertEquals("Water the plants", ((DatTask) list.getItemAtPosition(0)).task);
        assertEquals(30, ((DatTask) list.getItemAtPosition(0)).duration);
        assertEquals("Tasks synced: 1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutCompanionBoxesHideAndAllStaysLocal() throws Exception {
        // With no companion, run expects the boxes to be gone and leaves them unchecked, so export
        // and import use only the local file: Home comes back, and no service was ever started.
        Dialog progress = run(ActExport.class, false);
        Host.until(() -> !progress.isShowing());
        Main.db.deleteClass(Main.db.getClass("Home"));
        Dialog importing = run(ActImport.class, false);
        Host.until(() -> !importing.isShowing());
        assertNotNull(Main.db.getClass("Home"));
        assertEquals(0, shadowOf(app).getAllStartedServices().size());
    }
}
