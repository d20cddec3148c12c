/*
 * Covers how MainActivityMenu starts up. With no network it shows the closing dialog and finishes.
 * A server minimum version above the app's forces an update through a browser intent, while a
 * higher current version only offers one, which can be declined. Saved followed teams decide
 * between the parameters and home fragments, and notification extras open the news detail or a
 * match. The start helper turns alternating key/value strings into extras, shown waits for a
 * fragment by tag, and updateDialog waits for an alert titled UPDATE. The last test checks
 * Tools.Version ordering directly.
 */
package net.renberia.appsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import net.renberia.appsport.activities.MainActivityMenu;
import net.renberia.appsport.fragments.CommunityFragmentDetails;
import net.renberia.appsport.fragments.HomeFragment;
import net.renberia.appsport.fragments.LiveFragment;
import net.renberia.appsport.fragments.ParametersFragment;
import net.renberia.appsport.services.Tools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's start (connection, version check, first fragment, notification extras). */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

    private static final String UPDATE = "Mise à jour de l'application";

    @After
    public void tearDown() {
        StandIns.stop();
    }

    /**
     * Arguments come in key, value pairs: start("action", "goToFragmentLive", "id_match", "20")
     * puts two extras. An odd count throws ArrayIndexOutOfBoundsException on reading the missing
     * value.
     */
    private static MainActivityMenu start(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivityMenu.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(MainActivityMenu.class, intent).setup().get();
    }

    private static Fragment shown(MainActivityMenu activity, String tag) throws Exception {
        // The tag is the assertion message, so a timeout names the fragment that never appeared.
        assertTrue(tag, StandIns.until(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null, 10000));
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static AlertDialog updateDialog() throws Exception {
        // Other dialogs may be shown first, so the wait also requires the latest dialog to carry
        // the update title. String.valueOf keeps a null title from throwing.
        assertTrue(StandIns.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && UPDATE.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 10000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void offlineShowsTheClosingDialog() throws Exception {
        StandIns.server();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app find itself offline as it starts.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivityMenu activity = start();
        AlertDialog closing = null;
        // Every shown dialog is scanned and the last one with the closing title is kept, so other
        // dialogs shown around it do not matter.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && "Fermeture de l'application".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                closing = (AlertDialog) d;
            }
        }
        assertTrue(closing.isShowing());
        // The neutral button must finish the activity; step(100) lets the click's effects run
        // first.
        closing.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        StandIns.step(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void versionBelowTheMinimumForcesTheUpdate() throws Exception {
        // A minimum of 5.0 is above the app's version, so the update is mandatory. The message has
        // no "Vous pouvez" wording, and the neutral button opens the update page and finishes.
        StandIns.server("--min-version", "5.0");
        MainActivityMenu activity = start();
        AlertDialog dialog = updateDialog();
        assertFalse(String.valueOf(shadowOf(dialog).getMessage()).contains("Vous pouvez"));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        StandIns.step(100);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/mise-a-jour", browser.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void versionBelowTheCurrentOneOffersTheUpdate() throws Exception {
        // A current version of 5.0 with no minimum makes the update optional, and its negative
        // button continues.
        StandIns.server("--current-version", "5.0");
        MainActivityMenu activity = start();
        AlertDialog dialog = updateDialog();
        assertEquals("Continuer", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        StandIns.step(100);
        assertFalse(dialog.isShowing());
        // Declining dismisses the dialog without finishing or starting anything.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void followedTeamsDecideBetweenParametersAndHome() throws Exception {
        StandIns.server();
        // Nothing is saved under teamsSelected yet, so the first start must show the parameters
        // fragment.
        assertTrue(shown(start(), "parameters") instanceof ParametersFragment);
        // commit writes synchronously, so the second start already sees two followed teams and
        // opens home.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("teamsSelected", new HashSet<>(Arrays.asList("1", "2"))).commit();
        assertTrue(shown(start(), "home") instanceof HomeFragment);
    }

    @Test
    public void notificationExtrasOpenTheNewsItemOrTheMatch() throws Exception {
        StandIns.server();
        // Each notification action opens its fragment under its tag. The content comes from the
        // server, so the test waits for the text to fill in.
        Fragment news = shown(start("action", "goToFragmentNews", "id_notification", "1"), "community_details");
        assertTrue(news instanceof CommunityFragmentDetails);
        final TextView title = (TextView) news.getView().findViewById(R.id.text_title_news_details);
        assertTrue(StandIns.until(() -> "Assemblée générale du club".equals(title.getText().toString()), 10000));

        Fragment live = shown(start("action", "goToFragmentLive", "id_match", "20"), "live");
        assertTrue(live instanceof LiveFragment);
        final TextView opponent = (TextView) live.getView().findViewById(R.id.text_club_team_2);
        assertTrue(StandIns.until(() -> "Olympique Bellecombe".equals(opponent.getText().toString()), 10000));
    }

    /** The rule behind the version check: numbers compared part by part, missing parts as 0. */
    @Test
    public void versionsCompareNumberByNumber() {
        assertEquals(-1, new Tools.Version("4.1").compareTo(new Tools.Version("5.0")));
        // 4.10 ranks above 4.9 because the parts compare as numbers, not as text.
        assertEquals(1, new Tools.Version("4.10").compareTo(new Tools.Version("4.9")));
        // A missing third part counts as 0, so 4.1 equals 4.1.0.
        assertEquals(0, new Tools.Version("4.1").compareTo(new Tools.Version("4.1.0")));
        assertEquals(-1, new Tools.Version("4.1").compareTo(new Tools.Version("4.1.1")));
        // The first differing part decides: 2 beats 1, even though 4.1.9 has more parts.
        assertEquals(1, new Tools.Version("4.2").compareTo(new Tools.Version("4.1.9")));
    }
}
