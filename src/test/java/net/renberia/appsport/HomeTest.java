/*
 * Drives HomeFragment inside MainActivityMenu, started through Screens.start with followed team
 * ids. It checks the two news cards, the accordion of live, coming and past lists, the countdown
 * on coming matches and the navigation from a tapped row or card. A list counts as open when its
 * laid-out height is above zero, and StandIns.step(700) runs after each header click before
 * heights are read. The last test binds HomeComingAdapter by hand to check that a countdown stops
 * at zero and leaves alone a card rebound to another match.
 */
package net.renberia.appsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.renberia.appsport.activities.MainActivityMenu;
import net.renberia.appsport.adapters.HomeComingAdapter;
import net.renberia.appsport.fragments.CommunityFragmentDetails;
import net.renberia.appsport.fragments.HomeFragment;
import net.renberia.appsport.fragments.LiveFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Home's news cards and its accordion of live, coming and past matches. */
public class HomeTest extends Screens {

    /**
     * A list counts as open only when its measured height is above zero, so a collapsed list must
     * report a height of 0 for the accordion checks to hold.
     */
    private static boolean open(View home, int listId) {
        return home.findViewById(listId).getHeight() > 0;
    }

    @Test
    public void showsTheFollowedTeamsNewsAndMatches() throws Exception {
        MainActivityMenu activity = start("1", "2");
        HomeFragment home = waitFor(activity, HomeFragment.class);
        final View v = home.getView();
        RecyclerView lives = rows(v, R.id.listLives);
        // The first card's image arrives asynchronously, so the test waits up to 8 seconds for a
        // drawable before reading the titles.
        assertTrue(StandIns.until(() -> ((ImageView) v.findViewById(R.id.image_news)).getDrawable() != null, 8000));
        assertEquals("Le groupe pour ce soir", text(v, R.id.text_title_news));
        assertEquals("Tournoi de Noël", text(v, R.id.text_title_news2));

        // Lives open first; the others closed; coming matches count down.
        StandIns.step(700);
        // 700 ms after start the accordion must have settled with only the live list expanded.
        assertTrue(open(v, R.id.listLives) && !open(v, R.id.listComing) && !open(v, R.id.listHistory));
        RecyclerView coming = (RecyclerView) v.findViewById(R.id.listComing);
        // Followed teams 1 and 2 yield three live rows and two coming rows from the server data.
        assertEquals(3, lives.getAdapter().getItemCount());
        assertEquals(2, coming.getAdapter().getItemCount());

        v.findViewById(R.id.liveLayout).performClick();
        StandIns.step(700);
        // Clicking the live header again collapses it, and the coming header then expands its own
        // list.
        assertTrue(!open(v, R.id.listLives));
        v.findViewById(R.id.liveComing).performClick();
        StandIns.step(700);
        assertTrue(open(v, R.id.listComing));
        String first = text(coming.getChildAt(0), R.id.text_decompte_match);
        // The first coming match starts in under three hours, so its countdown reads -02:5m:ss.
        // The next assertion waits for that text to change, which shows the countdown ticks.
        assertTrue(first, first.matches("-02:5\\d:\\d\\d"));
        assertTrue(StandIns.until(() -> !first.equals(text(coming.getChildAt(0), R.id.text_decompte_match)), 3000));
        // A match some days away shows a day count, here J - 3, instead of a clock.
        assertEquals("J - 3", text(coming.getChildAt(1), R.id.text_decompte_match));
        tap(coming, 0);
        // Tapping a coming match must not navigate: the shown fragment stays this same
        // HomeFragment instance.
        assertSame(home, shown(activity));

        v.findViewById(R.id.liveLayout).performClick();
        StandIns.step(700);
        tap(lives, 0);
        // Tapping the first live row opens LiveFragment with that match's id, 20, in its
        // arguments.
        assertEquals("20", waitFor(activity, LiveFragment.class).getArguments().getString("id_match"));

        // After back, the fragment is looked up again through shown(activity) rather than reusing
        // v, and loaded waits before the second card is clicked.
        activity.onBackPressed();
        waitFor(activity, HomeFragment.class);
        loaded(activity);
        shown(activity).getView().findViewById(R.id.news2).performClick();
        View details = waitFor(activity, CommunityFragmentDetails.class).getView();
        loaded(activity);
        assertEquals("Tournoi de Noël", text(details, R.id.text_title_news_details));
    }

    @Test
    public void cardsWithoutImageTakeAColourAndEmptyListsSaySo() throws Exception {
        MainActivityMenu activity = start("9");
        final View v = waitFor(activity, HomeFragment.class).getView();
        loaded(activity);
        assertEquals("Assemblée générale du club", text(v, R.id.text_title_news2));
        // With team 9 the second card has no image, so its background must be a ColorDrawable of
        // exactly this colour.
        assertEquals(Color.parseColor("#c0392b"), ((ColorDrawable) v.findViewById(R.id.image_news2).getBackground()).getColor());

        // With nothing live or coming for team 9, clicking a header shows an alert with the
        // empty-list message instead of opening the list.
        v.findViewById(R.id.liveLayout).performClick();
        assertEquals("Actuellement, il n'y a aucun match en cours.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        v.findViewById(R.id.liveComing).performClick();
        assertEquals("Actuellement, il n'y a aucun match de programmé.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void countdownStopsAtKickOffAndLeavesARecycledCard() throws Exception {
        MainActivityMenu activity = start("9");
        long now = System.currentTimeMillis();
        // Two matches are placed around now: one 2 seconds ahead, and one 3 days plus an hour
        // ahead (3 × 86400000 ms + 3600000 ms).
        HomeComingAdapter adapter = new HomeComingAdapter(Arrays.asList(match("{\"typeOfMatch\":\"\",\"date\":" + (now + 2000) + "}"),
                match("{\"typeOfMatch\":\"\",\"date\":" + (now + 3 * 86400000L + 3600000) + "}")));
        RecyclerView.ViewHolder card = adapter.createViewHolder(new FrameLayout(activity), 0);
        adapter.bindViewHolder(card, 0);
        // The recycled holder is bound first to the near match and then rebound to the far one, as
        // happens when a row leaves and re-enters the screen.
        RecyclerView.ViewHolder recycled = adapter.createViewHolder(new FrameLayout(activity), 0);
        adapter.bindViewHolder(recycled, 0);
        adapter.bindViewHolder(recycled, 1); // now the match three days away
        // Within 4 seconds the near match passes kick-off, and its countdown must read -00:00:00.
        assertTrue(StandIns.until(() -> "-00:00:00".equals(text(card.itemView, R.id.text_decompte_match)), 4000));
        // until polls a condition that never holds, so it only lets 1.5 seconds pass, one more
        // tick after kick-off. Its result is ignored.
        StandIns.until(() -> false, 1500); // a tick past kick-off
        assertEquals("-00:00:00", text(card.itemView, R.id.text_decompte_match));
        // The recycled card must keep J - 3, so the timer from its first binding must not
        // overwrite it.
        assertEquals("J - 3", text(recycled.itemView, R.id.text_decompte_match));
    }
}
