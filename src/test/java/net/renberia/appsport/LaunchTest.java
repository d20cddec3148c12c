/*
 * Launches SplashActivity and checks how it reacts to the server's maintenance answer. With
 * maintenance off it starts SplashSponsorActivity and finishes. With maintenance on it shows the
 * maintenance dialog carrying the server's message. When StandIns.server is never called it shows
 * the same dialog with the five-minute message. maintenanceMessage waits for the dialog, checks
 * its title and that nothing was started, and returns the message without pressing the button.
 */
package net.renberia.appsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import net.renberia.appsport.activities.SplashActivity;
import net.renberia.appsport.activities.SplashSponsorActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher asks the server for the maintenance mode. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @After
    public void tearDown() {
        StandIns.stop();
    }

    private SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void maintenanceOffOpensTheSponsorSplash() throws Exception {
        StandIns.server();
        final SplashActivity activity = launch();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below can
        // still take it.
        assertTrue(StandIns.until(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashSponsorActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** The maintenance dialog once shown; never pressed (its OK quits the process). */
    private String maintenanceMessage(SplashActivity activity) throws Exception {
        assertTrue(StandIns.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.title_maintenance), shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void maintenanceOnShowsTheServersMessage() throws Exception {
        // The extra arguments turn maintenance on and set its message text.
        StandIns.server("--maintenance", "--maintenance-message", "Retour à 18 h");
        assertEquals("Retour à 18 h", maintenanceMessage(launch()));
    }

    @Test
    public void serverStoppedShowsTheFiveMinutesMessage() throws Exception {
        // StandIns.server is not called here, so the request gets no answer. The app then falls
        // back to content_maintenance, formatted with "5 min".
        SplashActivity activity = launch();
        assertEquals(activity.getString(R.string.content_maintenance, "5 min"), maintenanceMessage(activity));
    }
}
