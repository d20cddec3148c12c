/*
 * Checks how the sponsor splash reacts to the gap between the device clock and a time server. Each
 * test calls StandIns.server, optionally sets a time-server offset in seconds with StandIns.ntp,
 * builds SplashSponsorActivity and polls with StandIns.until. A 900-second gap must end in the
 * closing dialog with both splash views hidden and no activity started. A 120-second gap, or no
 * time server at all, must reach the sponsor image with no dialog. tearDown calls StandIns.stop
 * after every test.
 */
package net.renberia.appsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import net.renberia.appsport.activities.SplashSponsorActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The sponsor splash first compares the phone's clock with the time server's. */
@RunWith(RobolectricTestRunner.class)
public class ClockCheckTest {

    @After
    public void tearDown() {
        StandIns.stop();
    }

    /** Starts the sponsor splash; true once it has gone on to the sponsor lookup (sponsor image shown). */
    private boolean goesOnToSponsor(SplashSponsorActivity activity) throws Exception {
        // The view is looked up once, and until re-reads its visibility on each poll. The caller
        // asserts on the boolean returned, which stays false if the image is not VISIBLE within 15
        // seconds.
        final View image = activity.findViewById(R.id.splashscreen_img);
        return StandIns.until(() -> image.getVisibility() == View.VISIBLE, 15000);
    }

    @Test
    public void clockFifteenMinutesOffBlocksTheApp() throws Exception {
        StandIns.server();
        // 900 seconds are the fifteen minutes of the test name.
        StandIns.ntp(900);
        SplashSponsorActivity activity = Robolectric.buildActivity(SplashSponsorActivity.class).setup().get();
        assertTrue(StandIns.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fermeture de l'application", shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.isShowing());
        // Once the dialog is up, a further second passes, so any delayed navigation would already
        // have run before the checks that both splash views are GONE and nothing was started.
        StandIns.step(1000);
        assertEquals(View.GONE, activity.findViewById(R.id.splashscreen_img).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.splashscreen).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void clockTwoMinutesOffGoesOn() throws Exception {
        StandIns.server();
        StandIns.ntp(120);
        // With a 120-second offset, two minutes, the splash must carry on to the sponsor image and
        // show no dialog.
        assertTrue(goesOnToSponsor(Robolectric.buildActivity(SplashSponsorActivity.class).setup().get()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noTimeServerGoesOn() throws Exception {
        // No ntp call here, so there is no time server to ask, and the splash must still go on.
        StandIns.server();
        assertTrue(goesOnToSponsor(Robolectric.buildActivity(SplashSponsorActivity.class).setup().get()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
