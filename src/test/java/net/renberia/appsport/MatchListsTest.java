/*
 * Tests LivesFragment and HistoryFragment inside MainActivityMenu, and HomeLiveAdapter bound by
 * hand. Live rows must each show a clock that runs or freezes according to the latest phase event.
 * They refresh on the "unique_name" broadcast, open LiveFragment on a tap and stop redrawing once
 * the screen is left. An empty result leads back home through an alert, and a list left before its
 * answer arrives must stay silent. match(duration, events) builds match JSON whose event times are
 * minutes before now, so expected clock values follow from those offsets.
 */
package net.renberia.appsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.renberia.appsport.activities.MainActivityMenu;
import net.renberia.appsport.adapters.HomeLiveAdapter;
import net.renberia.appsport.fragments.AboutFragment;
import net.renberia.appsport.fragments.HistoryFragment;
import net.renberia.appsport.fragments.HomeFragment;
import net.renberia.appsport.fragments.LiveFragment;
import net.renberia.appsport.fragments.LivesFragment;
import net.renberia.appsport.models.Match;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/** The live matches with their clocks, and the finished ones. */
public class MatchListsTest extends Screens {

    /** Asserts the clocks of these rows (frozen or running) against these patterns. */
    private static void assertClocks(View[] rows, String... expected) {
        // expected must hold at least as many patterns as there are rows. Each clock is matched as
        // a regular expression, and a failure shows the row index and its text.
        for (int i = 0; i < rows.length; i++) {
            String clock = text(rows[i], R.id.text_timer_match);
            assertTrue(i + ": " + clock, clock.matches(expected[i]));
        }
    }

    /**
     * choose selects a menu item: item_menu_2 reaches the lives list and item_menu_3 the history
     * in these tests.
     */
    private static MainActivityMenu open(int item, String... teams) throws Exception {
        MainActivityMenu activity = start(teams);
        choose(activity, item);
        return activity;
    }

    @Test
    public void livesRunTheirClocksOpenAMatchAndRefresh() throws Exception {
        MainActivityMenu activity = open(R.id.item_menu_2, "1", "2", "3");
        final LivesFragment lives = waitFor(activity, LivesFragment.class);
        RecyclerView list = rows(lives.getView(), R.id.matchs_live);
        StandIns.step(1100);
        assertEquals(4, list.getAdapter().getItemCount());
        View[] rows = {list.getChildAt(0), list.getChildAt(1), list.getChildAt(2), list.getChildAt(3)};
        // Four live matches for teams 1 to 3: two clocks with running seconds, one frozen at
        // 45:00, and one past 90 minutes.
        assertClocks(rows, "20:\\d\\d", "45:00", "65:\\d\\d", "95:\\d\\d");

        // The dataset reference is kept so the refresh is detected by identity: the broadcast must
        // make the adapter hold a different list object.
        final List<Match> before = lives.mAdapterLive.getmDataset();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("unique_name"));
        assertTrue(StandIns.until(() -> lives.mAdapterLive.getmDataset() != before, 8000));

        // Tapping row 1 opens its match, id 21.
        tap(list, 1);
        assertEquals("21", waitFor(activity, LiveFragment.class).getArguments().getString("id_match"));
        final boolean[] redrawn = {false};
        // The observer is registered after the list is left. 2.5 s of steps must not fire
        // onChanged, so the left screen's periodic redraw must have stopped.
        lives.mAdapterLive.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redrawn[0] = true;
            }
        });
        StandIns.step(2500);
        assertFalse(redrawn[0]); // the list left behind is no longer redrawn
    }

    @Test
    public void noLiveMatchLeadsBackHome() throws Exception {
        MainActivityMenu activity = open(R.id.item_menu_2, "9");
        waitFor(activity, LivesFragment.class);
        // With team 9 nothing is live, so the empty-live alert appears, and its positive button
        // returns to the fragment tagged home.
        assertTrue(StandIns.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Actuellement, il n'y a aucun match en cours."
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 8000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("home", waitFor(activity, HomeFragment.class).getTag());

        // no team followed (the menu would open Settings): the lives asked for none say so too, and refresh
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putStringSet("teamsSelected", new HashSet<String>()).commit();
        // Dialogs are reset so the next wait only sees a new alert. The broadcast and step that
        // follow must run a refresh with no teams without throwing.
        ShadowAlertDialog.reset();
        activity.loadFragment(new LivesFragment(), "lives");
        assertTrue(StandIns.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 8000));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("unique_name"));
        StandIns.step(500);
    }

    @Test
    public void listsLeftBeforeTheirAnswerArrivesStayQuiet() throws Exception {
        MainActivityMenu activity = start("9");
        ShadowAlertDialog.reset();
        // For each list screen the loop loads it, sleeps a second so the server's answer is in,
        // and then switches to AboutFragment before the main looper delivers the callback.
        for (Fragment list : new Fragment[] {new HistoryFragment(), new LivesFragment()}) {
            activity.loadFragment(list, "list");
            activity.getSupportFragmentManager().executePendingTransactions();
            Thread.sleep(1000); // the answer is in, its callback waits on the main looper
            activity.loadFragment(new AboutFragment(), "about");
            activity.getSupportFragmentManager().executePendingTransactions();
            StandIns.step(500);
        }
        // The callbacks that run afterwards find their screen gone and must show no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no "no live match" for a screen left
    }

    @Test
    public void historyListsTheFinishedMatchesAndOpensOne() throws Exception {
        MainActivityMenu activity = open(R.id.item_menu_3, "1", "2");
        HistoryFragment history = waitFor(activity, HistoryFragment.class);
        RecyclerView list = rows(history.getView(), R.id.matchs_history);
        // Teams 1 and 2 have two finished matches. Row 1 opens match 31 with status 3 in the
        // fragment's arguments.
        assertEquals(2, list.getAdapter().getItemCount());
        tap(list, 1);
        LiveFragment live = waitFor(activity, LiveFragment.class);
        assertEquals("31", live.getArguments().getString("id_match"));
        assertEquals(3, live.getArguments().getInt("status_match"));
    }

    /** A live match of this duration with these events ("KEY minutesAgo", oldest first). */
    private static Match match(int duration, String events) {
        // Events are given oldest first and each is inserted at the front, so the JSON array lists
        // them newest first. For "A 10,B 5" it yields [B at now−5 min, A at now−10 min], and
        // substring(1) drops the leading comma.
        StringBuilder json = new StringBuilder();
        for (String event : events.split(",")) {
            String[] e = event.split(" ");
            json.insert(0, ",{\"keyName\":\"" + e[0] + "\",\"date\":" + (System.currentTimeMillis() - 60000L * Integer.parseInt(e[1])) + "}");
        }
        return match("{\"typeOfMatch\":\"\",\"duration\":" + duration + ",\"events\":[" + json.substring(1) + "]}");
    }

    @Test
    public void theClockFreezesOrRunsByPhase() throws Exception {
        MainActivityMenu activity = start("9");
        // Offsets in minutes: kick-off 110 ago, half time 65 ago, resume 50 ago, so 45 first-half
        // minutes were played.
        String regular = "DEBUT_DE_MATCH 110,MI_TEMPS 65,REPRISE 50,";
        String extra = regular + "FIN_DU_TEMPS_REGLEMENTAIRE 25,DEBUT_DES_PROLONGATIONS 20,MI_TEMPS 4";
        List<Match> matches = Arrays.asList(match(80, "DEBUT_DE_MATCH 50,MI_TEMPS 5"),
                match(90, regular + "FIN_DU_TEMPS_REGLEMENTAIRE 3"), match(90, regular + "FIN_DE_MATCH 3"), match(90, extra),
                match(90, extra + ",REPRISE 2"), match(90, extra + ",REPRISE 2,FIN_DES_PROLONGATIONS 1"));
        HomeLiveAdapter adapter = new HomeLiveAdapter(matches);
        View[] rows = new View[matches.size()];
        for (int i = 0; i < rows.length; i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(activity), 0);
            adapter.bindViewHolder(row, i);
            rows[i] = row.itemView;
        }
        // step(100) lets each row's clock tick once before the texts are read.
        StandIns.step(100);
        // An 80-minute match at half time freezes at 40:00. The end of regulation and the end of
        // the match freeze at 90:00. Extra-time half time freezes at 105:00, a resume two minutes
        // later runs at 107:0x, and the end of extra time freezes at 120:00.
        assertClocks(rows, "40:00", "90:00", "90:00", "105:00", "107:0\\d", "120:00");
    }

    @Test
    public void eachRowRunsOneClockOnItsOwnMatchInAnyTimeZone() throws Exception {
        MainActivityMenu activity = start("9");
        TimeZone zone = TimeZone.getDefault();
        // GMT-01:00 checks that clocks computed from epoch millis do not shift with the device's
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-01:00"));
        try {
            List<Match> matches = Arrays.asList(match(90, "DEBUT_DE_MATCH 20"), match(80, "DEBUT_DE_MATCH 50,MI_TEMPS 5"));
            HomeLiveAdapter adapter = new HomeLiveAdapter(matches);
            RecyclerView.ViewHolder running = adapter.createViewHolder(new FrameLayout(activity), 0);
            adapter.bindViewHolder(running, 0);
            RecyclerView.ViewHolder recycled = adapter.createViewHolder(new FrameLayout(activity), 0);
            adapter.bindViewHolder(recycled, 0);
            // recycled is first bound to the running match and then to the half-time one, which
            // must freeze at 40:00.
            adapter.bindViewHolder(recycled, 1); // now the match at half time
            // The watcher records every text the recycled row receives after its rebinding. Only
            // 40:00 may appear, so the first binding's timer must not write into it.
            final Set<String> shown = new HashSet<>();
            ((TextView) recycled.itemView.findViewById(R.id.text_timer_match)).addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(Editable s) {
                    shown.add(s.toString());
                }
            });
            StandIns.step(100);
            final int first = seconds(text(running.itemView, R.id.text_timer_match));
            // Refreshing with a shorter list while the clocks run must leave the running row's
            // clock intact.
            adapter.refresh(matches.subList(0, 1)); // a shorter list while the clocks run
            // The clock must advance at least 2 s within 4 s, and by under 10 s overall, so ticks
            // neither stall nor stack extra offsets.
            assertTrue(StandIns.until(() -> seconds(text(running.itemView, R.id.text_timer_match)) >= first + 2, 4000));
            assertTrue(seconds(text(running.itemView, R.id.text_timer_match)) < first + 10); // no shift piling up
            assertEquals("[40:00]", shown.toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
