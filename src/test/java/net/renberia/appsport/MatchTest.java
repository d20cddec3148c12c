/*
 * Exercises LiveFragment inside MainActivityMenu, with teams 1 and 2 saved as followed before the
 * activity starts. open loads the fragment as the app does and waits until the followers text, the
 * hidden loader and at least one event row show it has loaded. topics counts identical
 * FirebaseMessaging log lines to track subscribe and unsubscribe calls for a match's refresh
 * topic. The tests cover header and event rendering, following only once, resubscribing on resume,
 * the clock across zones and after leaving, the end-of-match alert, and how each phase sets clock,
 * timeline progress, cursor margin, extra-time label and shoot-out scores.
 */
package net.renberia.appsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.renberia.appsport.activities.MainActivityMenu;
import net.renberia.appsport.fragments.HomeFragment;
import net.renberia.appsport.fragments.LiveFragment;
import net.renberia.appsport.models.Match;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

/** The match screen (LiveFragment) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class MatchTest {

    @After
    public void tearDown() {
        StandIns.stop();
    }

    /** The main screen with teams followed, as the app reaches it. */
    static ActivityController<MainActivityMenu> main() throws Exception {
        // commit is synchronous, so the activity built next already sees the teams; step(500) then
        // lets its startup requests run.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("teamsSelected", new HashSet<>(Arrays.asList("1", "2"))).commit();
        ActivityController<MainActivityMenu> c = Robolectric.buildActivity(MainActivityMenu.class).setup();
        StandIns.step(500);
        return c;
    }

    /** Opens match id as the app does and waits for its header and events. */
    static View open(final MainActivityMenu a, String id, int status) throws Exception {
        a.loadFragment(LiveFragment.newInstance(id, status), "live");
        assertTrue(StandIns.until(() -> {
            Fragment f = a.getSupportFragmentManager().findFragmentByTag("live");
            // All three conditions are required: the followers text arrives with the header, the
            // loader is GONE after loading, and event rows exist once the list is bound.
            return f != null && f.getView() != null && text(f.getView(), R.id.text_followers).length() > 0
                    && f.getView().findViewById(R.id.loader).getVisibility() == View.GONE
                    && ((RecyclerView) f.getView().findViewById(R.id.matchs_events)).getChildCount() > 0;
        }, 10000));
        return a.getSupportFragmentManager().findFragmentByTag("live").getView();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static int topics(String line) {
        int n = 0;
        // Each log entry whose message equals line exactly adds one. Callers compare counts before
        // and after, since other screens may log the same line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseMessaging")) {
            n += item.msg.equals(line) ? 1 : 0;
        }
        return n;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths, for the counters' room
    public void liveMatchShowsHeaderEventsFollowsOnceAndReloadsOnResume() throws Exception {
        StandIns.server();
        ActivityController<MainActivityMenu> c = main();
        MainActivityMenu a = c.get();
        // The count is taken before opening, because home's live rows may already have subscribed
        // to this topic.
        int subscribed = topics("subscribe match-20-refresh"); // the home's live rows subscribe too
        final View v = open(a, "20", 2);
        assertEquals("1", text(v, R.id.text_score_team_1));
        assertEquals("0", text(v, R.id.text_score_team_2));
        assertEquals("Seniors A", text(v, R.id.text_name_team_1));
        assertEquals("Olympique Bellecombe", text(v, R.id.text_club_team_2));
        assertEquals("Championnat - Journée 12", text(v, R.id.text_type_of_match));
        // The server reports 12 followers and opening the match follows it, so 13 shows and "20"
        // is saved in followedMatchs.
        assertEquals("13 e-supporters", text(v, R.id.text_followers)); // 12 on the server, plus this follower
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getStringSet("followedMatchs", null).contains("20"));
        assertEquals(subscribed + 1, topics("subscribe match-20-refresh"));
        assertEquals(20, MainActivityMenu.idMatchOnScreen);
        // Within 3 seconds the clock must read between 20:00 and 21:59.
        assertTrue(StandIns.until(() -> text(v, R.id.text_date_jour_match).matches("2[01]:\\d\\d"), 3000));

        // events, newest first: information, yellow card (team 2, right side), goal, kick-off
        RecyclerView list = (RecyclerView) v.findViewById(R.id.matchs_events);
        assertEquals(4, list.getAdapter().getItemCount());
        // In the newest-first list, position 2 is the goal.
        View goal = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("But : L. Martin", text(goal, R.id.text_name_event));
        assertEquals("8'", text(goal, R.id.text_time_event));
        assertEquals("Superbe frappe du gauche.", text(goal, R.id.text_comment_event));
        assertEquals("5", text(goal, R.id.text_like_counter));
        assertEquals("12", text(goal, R.id.text_applause_counter));
        assertEquals(View.VISIBLE, goal.findViewById(R.id.star).getVisibility());
        // Only the goal row shows the star; the yellow card at position 1 hides it.
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.star).getVisibility());
        assertEquals(R.drawable.debut_de_match_2, picto(list.findViewHolderForAdapterPosition(3).itemView, R.id.picto_event));
        assertEquals(R.drawable.but_2, picto(goal, R.id.picto_event));
        View card = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(R.drawable.carton_jaune_2, picto(card, R.id.picto_event));
        View dislikes = card.findViewById(R.id.text_not_like_counter);
        Rect onScreen = new Rect();
        // A visible rect as wide as the view means the dislike counter is not clipped; the native
        // graphics mode supplies real text widths for this.
        assertTrue(dislikes.getGlobalVisibleRect(onScreen) && onScreen.width() == dislikes.getWidth());

        // leaving unsubscribes; coming back follows no second time
        a.loadFragment(new HomeFragment(), "home");
        // Loading home must unsubscribe exactly once and reset idMatchOnScreen to 0.
        StandIns.step(300);
        assertEquals(1, topics("unsubscribe match-20-refresh"));
        assertEquals(0, MainActivityMenu.idMatchOnScreen);
        // Reopening must still show 13, so a match already followed is not followed a second time.
        final View again = open(a, "20", 2);
        assertEquals("13 e-supporters", text(again, R.id.text_followers));

        // resume reloads: another follower meanwhile shows on return
        MyAPI.init(a, Match.class, "basic").followMatch(20).execute();
        // The follow above goes through the API directly, not through the screen, so only a reload
        // can reveal the 14th follower.
        int before = topics("subscribe match-20-refresh");
        // The pause/stop then restart/start/resume cycle must reload the match, showing 14
        // followers and subscribing the refresh topic once more.
        c.pause().stop();
        c.restart().start().resume();
        assertTrue(StandIns.until(() -> text(again, R.id.text_followers).equals("14 e-supporters"), 5000));
        assertEquals(before + 1, topics("subscribe match-20-refresh")); // its refresh pushes come again
    }

    @Test
    public void clockKeepsTimeInAnyZoneAndStopsWithItsScreen() throws Exception {
        StandIns.server();
        MainActivityMenu a = main().get();
        TimeZone zone = TimeZone.getDefault();
        // Under GMT-01:00 the clock must still advance in real seconds: at least 2 within 4 s, and
        // under 10 in all.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-01:00"));
        final View v;
        try {
            v = open(a, "20", 2);
            StandIns.step(1100);
            final int first = Screens.seconds(text(v, R.id.text_date_jour_match));
            assertTrue(StandIns.until(() -> Screens.seconds(text(v, R.id.text_date_jour_match)) >= first + 2, 4000));
            assertTrue(Screens.seconds(text(v, R.id.text_date_jour_match)) < first + 10); // no shift piling up
        } finally {
            TimeZone.setDefault(zone);
        }

        // left while a refresh is on its way: its answer and the clock leave the old screen alone
        ((LiveFragment) a.getSupportFragmentManager().findFragmentByTag("live")).refresh();
        // refresh was started above; a second lets its answer arrive, and home then replaces the
        // screen before the callback runs. Two 1.1 s steps must leave the old view's clock text
        // unchanged.
        Thread.sleep(1000);
        a.loadFragment(new HomeFragment(), "home");
        a.getSupportFragmentManager().executePendingTransactions();
        String last = text(v, R.id.text_date_jour_match);
        StandIns.step(1100);
        StandIns.step(1100);
        assertEquals(last, text(v, R.id.text_date_jour_match));
    }

    @Test
    public void finishedLiveMatchAlertsAndGoesHome() throws Exception {
        StandIns.server();
        MainActivityMenu a = main().get();
        // Match 30 is finished although it is opened with status 2, so an end-of-match alert
        // appears, and its positive button must make home visible.
        open(a, "30", 2);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fin de Match", shadowOf(alert).getTitle().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIns.step(200);
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("home").isVisible());
    }

    /**
     * Reads, through Robolectric's shadow, the resource id the ImageView's drawable was created
     * from, so tests can compare it with R.drawable constants.
     */
    static int picto(View v, int id) {
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static int progress(View v) {
        return ((ProgressBar) v.findViewById(R.id.timeline)).getProgress();
    }

    /**
     * The cursor's position is the left margin of timeCursor in its RelativeLayout.
     */
    static int cursor(View v) {
        return ((RelativeLayout.LayoutParams) v.findViewById(R.id.timeCursor).getLayoutParams()).leftMargin;
    }

    @Test
    public void phasesDriveClockCursorAndHeader() throws Exception {
        StandIns.server();
        MainActivityMenu a = main().get();
        // px is 4 dp in pixels. Expected cursor margins are the width scaled by progress minus px,
        // e.g. width / 2 − px at half time and width − px at full time.
        final int px = Math.round(4 * a.getResources().getDisplayMetrics().density);
        final int width = MainActivityMenu.widthScreen;

        final View half = open(a, "21", 2); // latest event: half time
        assertTrue(StandIns.until(() -> text(half, R.id.text_date_jour_match).equals("45:00"), 3000));
        // Half time fixes the clock at 45:00 and the progress at 50.
        assertEquals(50, progress(half));
        assertEquals(width / 2 - px, cursor(half));

        final View second = open(a, "22", 2); // second half resumed 20 min ago
        assertTrue(StandIns.until(() -> text(second, R.id.text_date_jour_match).matches("6[56]:\\d\\d"), 3000));
        // 65 or 66 of 90 minutes gives about 72; the delta of 1 allows for rounding and the tick.
        assertEquals(72, progress(second), 1);
        assertEquals(View.GONE, second.findViewById(R.id.text_prolongation).getVisibility());

        final View extra = open(a, "23", 2); // extra time started 5 min ago
        assertTrue(StandIns.until(() -> text(extra, R.id.text_date_jour_match).matches("9[56]:\\d\\d"), 3000));
        // In extra time the progress counts within the 30 extra minutes: about 5 of 30 gives 16.
        // The extra-time label shows.
        assertEquals(16, progress(extra), 1);
        assertEquals(View.VISIBLE, extra.findViewById(R.id.text_prolongation).getVisibility());

        // Status 3 opens the match as the history does. The shoot-out tab and both bracketed
        // scores show, the extra-time label hides, and the clock settles at 120:00 with full
        // progress.
        final View shootOut = open(a, "32", 3); // finished after a shoot-out, opened from the history
        assertEquals(View.VISIBLE, shootOut.findViewById(R.id.tabTab).getVisibility());
        assertEquals("( 4", text(shootOut, R.id.tir_score_1));
        assertEquals("3 )", text(shootOut, R.id.tir_score_2));
        assertEquals(View.GONE, shootOut.findViewById(R.id.text_prolongation).getVisibility());
        assertTrue(StandIns.until(() -> text(shootOut, R.id.text_date_jour_match).equals("120:00"), 3000));
        assertEquals(100, progress(shootOut));
        assertEquals(width - px, cursor(shootOut));

        // finished in regulation: the date in Paris time until the clock's one tick, remote logo else the default
        long played = System.currentTimeMillis() - 4320 * 60000L;
        // 4320 minutes are three days. played is taken before open, so the shown date matches
        // either this minute or the next.
        final View past = open(a, "30", 3);
        SimpleDateFormat paris = new SimpleDateFormat("'Le' EEEE d MMMM yyyy '-' HH'h'mm", Locale.FRENCH);
        paris.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        String date = text(past, R.id.text_date_jour_match);
        // The date is formatted in French for the Europe/Paris zone. Either minute passes, since
        // the test can cross a minute boundary while waiting.
        assertTrue(date, date.equals(paris.format(new Date(played))) || date.equals(paris.format(new Date(played + 60000))));
        assertEquals(R.drawable.logo_default_foot, picto(past, R.id.logo_club_team_2));
        // Team 2 keeps the default logo, while team 1's default must be replaced by its downloaded
        // logo within 3 seconds.
        assertTrue(StandIns.until(() -> picto(past, R.id.logo_club_team_1) != R.drawable.logo_default_foot, 3000));
        // After the clock's one tick the date gives way to the final 90:00.
        assertTrue(StandIns.until(() -> text(past, R.id.text_date_jour_match).equals("90:00"), 3000));
        assertEquals(100, progress(past));
    }
}
