/*
 * Robolectric tests of the first start. The app comes with the classes Home and Work. Launching
 * ActIntro with the launcher intent shows the version and, after the splash time, starts
 * ActLicense for a result, and the licence answer decides whether ActMain follows. The agreement
 * is stored: after the static Main.licenseAgreed is cleared, Main.main.getSettings reloads it, and
 * a second launch opens ActMain directly.
 */
package com.zalsara.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the launcher intent, the splash with the version, the licence both ways, and the
 * initial classes. README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts ActIntro as the launcher does and lets the splash time run out. */
    private ActIntro launch() {
        // Robolectric reads the manifest, so this is the launch intent the package declares.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zalsara.todo");
        ActIntro intro = Robolectric.buildActivity(ActIntro.class, launcher).setup().get();
        assertEquals("Todo 1.0-1", ((TextView) intro.findViewById(R.id.textVersion)).getText().toString());
        // After 1000 ms of main-looper time the intro has started its next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return intro;
    }

    @Test
    public void firstRunAsksForTheLicenceThenGoesStraightToTheList() {
        assertEquals(2, Main.db.getClasses().size());
        assertEquals("Home", Main.db.getClasses().get(0).class1);
        assertEquals("Work", Main.db.getClasses().get(1).class1);

        ActIntro intro = launch();
        Intent license = shadowOf(intro).getNextStartedActivityForResult().intent;
        assertEquals(ActLicense.class.getName(), license.getComponent().getClassName());
        ActivityController<ActLicense> lc = Robolectric.buildActivity(ActLicense.class, license).setup();
        lc.get().findViewById(R.id.buttonOk).performClick();
        assertTrue(lc.get().isFinishing());
        // Only the result code matters; the licence returns no intent here.
        shadowOf(intro).receiveResult(license, shadowOf(lc.get()).getResultCode(), null);
        assertEquals(ActMain.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

        // the agreement is kept: the next start skips the licence
        Main.licenseAgreed = false;
        Main.main.getSettings();
        intro = launch();
        assertEquals(ActMain.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void declinedLicenceEndsWithoutTheList() {
        ActIntro intro = launch();
        Intent license = shadowOf(intro).getNextStartedActivityForResult().intent;
        ActLicense act = Robolectric.buildActivity(ActLicense.class, license).setup().get();
        act.findViewById(R.id.buttonCancel).performClick();
        shadowOf(intro).receiveResult(license, shadowOf(act).getResultCode(), null);
        // Drains every recorded start; each one must be the licence, never ActMain.
        for (Intent next; (next = shadowOf(intro).getNextStartedActivity()) != null; )
            assertEquals(ActLicense.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());
        Main.main.getSettings();
        assertFalse(Main.licenseAgreed);
    }
}
