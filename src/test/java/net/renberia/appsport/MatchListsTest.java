package net.renberia.appsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import net.renberia.appsport.activities.MainActivityMenu;
import net.renberia.appsport.adapters.HomeAdapter;
import net.renberia.appsport.adapters.HomeLiveAdapter;
import net.renberia.appsport.fragments.HistoryFragment;
import net.renberia.appsport.fragments.HomeFragment;
import net.renberia.appsport.fragments.LiveFragment;
import net.renberia.appsport.fragments.LivesFragment;
import net.renberia.appsport.models.Match;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Jobs 8 and 9: the live matches with their clocks, and the finished ones. */
public class MatchListsTest extends Screens {

    /** Asserts the clocks of these rows (frozen or running) against these patterns. */
    private static void assertClocks(View[] rows, String... expected) {
        for (int i = 0; i < rows.length; i++) {
            String clock = text(rows[i], R.id.text_timer_match);
            assertTrue(i + ": " + clock, clock.matches(expected[i]));
        }
    }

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
        assertClocks(rows, "20:\\d\\d", "45:00", "65:\\d\\d", "95:\\d\\d");

        final List<Match> before = ((HomeAdapter) lives.mAdapterLive).getmDataset();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("unique_name"));
        assertTrue(StandIns.until(() -> ((HomeAdapter) lives.mAdapterLive).getmDataset() != before, 8000));

        tap(list, 1);
        assertEquals("21", waitFor(activity, LiveFragment.class).getArguments().getString("id_match"));
    }

    @Test
    public void noLiveMatchLeadsBackHome() throws Exception {
        MainActivityMenu activity = open(R.id.item_menu_2, "9");
        waitFor(activity, LivesFragment.class);
        assertTrue(StandIns.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Actuellement, il n'y a aucun match en cours."
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 8000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("home", waitFor(activity, HomeFragment.class).getTag());
    }

    @Test
    public void historyListsTheFinishedMatchesAndOpensOne() throws Exception {
        MainActivityMenu activity = open(R.id.item_menu_3, "1", "2");
        HistoryFragment history = waitFor(activity, HistoryFragment.class);
        RecyclerView list = rows(history.getView(), R.id.matchs_history);
        assertEquals(2, list.getAdapter().getItemCount());
        tap(list, 1);
        LiveFragment live = waitFor(activity, LiveFragment.class);
        assertEquals("31", live.getArguments().getString("id_match"));
        assertEquals(3, live.getArguments().getInt("status_match"));
    }

    /** A live match of this duration with these events ("KEY minutesAgo", oldest first). */
    private static Match match(int duration, String events) {
        StringBuilder json = new StringBuilder();
        for (String event : events.split(",")) {
            String[] e = event.split(" ");
            json.insert(0, ",{\"keyName\":\"" + e[0] + "\",\"date\":" + (System.currentTimeMillis() - 60000L * Integer.parseInt(e[1])) + "}");
        }
        return new GsonBuilder().registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (j, t, c) -> new Date(j.getAsLong())).create()
                .fromJson("{\"typeOfMatch\":\"\",\"duration\":" + duration + ",\"events\":[" + json.substring(1) + "]}", Match.class);
    }

    @Test
    public void theClockFreezesOrRunsByPhase() throws Exception {
        MainActivityMenu activity = start("9");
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
        StandIns.step(100);
        assertClocks(rows, "40:00", "90:00", "90:00", "105:00", "107:0\\d", "120:00");
    }
}
