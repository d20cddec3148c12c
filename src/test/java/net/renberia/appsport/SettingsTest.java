/*
 * Tests the settings screen opened through MainActivityMenu by checking two things: what lands in
 * the default shared preferences, and which push-topic calls are logged under the
 * "FirebaseMessaging" tag. topicCalls drains that log, so each assertion sees only the calls made
 * since the previous drain, and both tests drain once before the step they check. row waits for a
 * shown Switch with an exact label. The first test covers a first run with no team followed; the
 * second presets teams and notification kinds, then toggles them.
 */
package net.renberia.appsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ExpandableListView;
import android.widget.Switch;

import net.renberia.appsport.activities.MainActivityMenu;
import net.renberia.appsport.fragments.HomeFragment;
import net.renberia.appsport.fragments.ParametersFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The followed teams and notification kinds, saved and turned into push topics. */
public class SettingsTest extends Screens {

    /**
     * This is the same default store that Screens.start writes "teamsSelected" into.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The push topics subscribed ("subscribe x") and unsubscribed ("unsubscribe x") since the last call. */
    private static List<String> topicCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseMessaging")) {
            calls.add(item.msg);
        }
        // Clearing after reading is what limits the next call to newer entries, so calling this
        // and ignoring the result resets the baseline.
        ShadowLog.clear();
        return calls;
    }

    /**
     * Returns whatever the second search finds, which is null if the 8 s wait timed out.
     */
    private static Switch row(MainActivityMenu activity, String name) throws Exception {
        StandIns.until(() -> withText(shown(activity).getView(), Switch.class, name) != null, 8000);
        return withText(shown(activity).getView(), Switch.class, name);
    }

    @Test
    public void firstRunFollowsATeamThenGoesHome() throws Exception {
        // Drops log entries from before this start, so the first topic assertion sees only the
        // calls the first run makes.
        topicCalls();
        MainActivityMenu activity = start();
        waitFor(activity, ParametersFragment.class);
        // No kinds are stored beforehand, so the first run is expected to store these three
        // defaults and, with no team yet, subscribe only notifications-1-info.
        assertEquals(new HashSet<>(Arrays.asList("notify_startend", "notify_score", "notify_info")),
                prefs().getStringSet("notificationsSelected", null));
        assertEquals(Arrays.asList("subscribe notifications-1-info"), topicCalls());
        assertFalse(row(activity, "Seniors A").isChecked());
        assertFalse(activity.findViewById(R.id.btnNext).isEnabled());

        row(activity, "Seniors B").performClick();
        // The expected topics pair the team id with each stored kind (notify_startend to
        // notifications-2-startend, notify_score to notifications-2-score) plus a
        // notifications-2-team topic.
        assertEquals(new HashSet<>(Arrays.asList("2")), prefs().getStringSet("teamsSelected", null));
        assertEquals(Arrays.asList("subscribe notifications-2-startend", "subscribe notifications-2-score",
                "subscribe notifications-2-team"), topicCalls());
        assertTrue(activity.findViewById(R.id.btnNext).isEnabled());

        activity.findViewById(R.id.btnNext).performClick();
        // Next asks for confirmation in an AlertDialog, and only its positive button leads on to
        // the HomeFragment tagged "home".
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity, HomeFragment.class);
        assertEquals("home", shown(activity).getTag());
    }

    @Test
    public void switchesSaveAndSubscribeTheirTopics() throws Exception {
        // Presets score and info as kinds; start("1", "3") then follows Seniors A and U19, which
        // the checks below expect as checked.
        prefs().edit().putStringSet("notificationsSelected", new HashSet<>(Arrays.asList("notify_score", "notify_info"))).commit();
        MainActivityMenu activity = start("1", "3");
        choose(activity, R.id.item_menu_5);
        assertTrue(row(activity, "Seniors A").isChecked());
        assertFalse(row(activity, "Seniors B").isChecked());
        assertTrue(row(activity, "U19").isChecked());
        // a recreated view lists each team once
        Fragment settings = shown(activity);
        // Detaching and reattaching rebuilds the view on the same fragment instance; group 0 must
        // still hold 3 teams, not its rows appended a second time.
        activity.getSupportFragmentManager().beginTransaction().detach(settings).attach(settings).commitNow();
        loaded(activity);
        assertEquals(3, ((ExpandableListView) activity.findViewById(R.id.AccordeonParams)).getExpandableListAdapter().getChildrenCount(0));
        topicCalls();

        row(activity, "U19").performClick();
        assertEquals(new HashSet<>(Arrays.asList("1")), prefs().getStringSet("teamsSelected", null));
        // Unfollowing U19 leaves only "1" and drops team 3's topics for its kinds.
        assertEquals(Arrays.asList("unsubscribe notifications-3-score", "unsubscribe notifications-3-team"), topicCalls());

        ((ExpandableListView) activity.findViewById(R.id.AccordeonParams)).expandGroup(1);
        assertFalse(row(activity, "Autres évènements de match").isChecked());
        row(activity, "Autres évènements de match").performClick();
        row(activity, "Evolution du score").performClick();
        // With team 1 the only one followed, each kind toggle subscribes or unsubscribes only that
        // team's topic.
        assertEquals(Arrays.asList("subscribe notifications-1-other", "unsubscribe notifications-1-score"), topicCalls());
        row(activity, "Informations communauté").performClick();
        // Turning info off removes notifications-1-team along with notifications-1-info, and
        // turning it on at 230 restores both, so in these expectations the team topic goes with
        // the info kind.
        assertEquals(Arrays.asList("unsubscribe notifications-1-info", "unsubscribe notifications-1-team"), topicCalls());
        assertEquals(new HashSet<>(Arrays.asList("notify_other")),
                prefs().getStringSet("notificationsSelected", null));
        row(activity, "Informations communauté").performClick();
        assertEquals(Arrays.asList("subscribe notifications-1-info", "subscribe notifications-1-team"), topicCalls());
    }
}
