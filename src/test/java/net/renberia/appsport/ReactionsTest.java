/*
 * Tests the reactions on a match's events: the like panel, applause and sweet-words sessions,
 * sharing and its limit per match, image zoom, and the refusal on a finished match. Each test
 * calls StandIns.server(), opens a match through MatchTest.open and reaches rows through their
 * RecyclerView view holders with row. Counts seen on screen are compared again after a
 * LiveFragment refresh to show the server kept them, and refusals are read from the title of the
 * latest AlertDialog.
 */
package net.renberia.appsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.renberia.appsport.activities.MainActivityMenu;
import net.renberia.appsport.fragments.LiveFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Reactions to the events of a match (EventAdapter). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class ReactionsTest {

    @After
    public void tearDown() {
        StandIns.stop();
    }

    /** The row of the event at this position (match 20: 0 information, 1 yellow card, 2 goal, 3 kick-off). */
    static View row(View live, int position) {
        // findViewHolderForAdapterPosition gives null for a row not laid out, so this fails on an
        // off-screen row; the tall screen in the class qualifiers keeps all four rows of match 20
        // laid out.
        return ((RecyclerView) live.findViewById(R.id.matchs_events)).findViewHolderForAdapterPosition(position).itemView;
    }

    static void click(View row, int id) {
        row.findViewById(id).performClick();
    }

    static String latestTitle() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // null when no dialog has been shown since the last reset.
        return d == null ? null : shadowOf(d).getTitle().toString();
    }

    @Test
    public void likeApplaudInsultShareAndZoomOnALiveMatch() throws Exception {
        StandIns.server();
        final MainActivityMenu a = MatchTest.main().get();
        View live = MatchTest.open(a, "20", 2);

        // the like panel takes the place of the row and its image; closing it gives both back
        View goal = row(live, 2);
        // Two clicks on group_like open and close the panel: imageHolder is hidden only while it
        // is open.
        click(goal, R.id.group_like);
        assertEquals(View.GONE, goal.findViewById(R.id.imageHolder).getVisibility());
        click(goal, R.id.group_like);
        assertEquals(View.VISIBLE, goal.findViewById(R.id.imageHolder).getVisibility());

        // like once: +1 on screen, the panel refuses a second try
        click(goal, R.id.group_like);
        assertEquals(View.VISIBLE, goal.findViewById(R.id.like_dislike).getVisibility());
        // like_part sends the like; the counter moves from 5 to 6.
        click(goal, R.id.like_part);
        assertEquals("6", MatchTest.text(goal, R.id.text_like_counter));
        click(goal, R.id.group_like);
        assertEquals(View.GONE, goal.findViewById(R.id.like_dislike).getVisibility());

        // applause on the goal and sweet words on the card, 7-second sessions side by side
        final View card = row(live, 1);
        // Both sessions are opened before any tap so they run at the same time on two rows.
        click(goal, R.id.group_applause);
        click(card, R.id.group_sweet_words);
        assertEquals(View.VISIBLE, goal.findViewById(R.id.applause).getVisibility());
        for (int i = 0; i < 3; i++) {
            click(goal, R.id.picto_clap);
        }
        click(card, R.id.picto_sweets_words);
        click(card, R.id.picto_sweets_words);
        // While a session is open its own counter shows the taps made in it, 3 here.
        assertEquals("3", MatchTest.text(goal, R.id.text_counter_clap));
        // 7500 passes the seven-second session, after which the panel closes and the rows show
        // their totals.
        StandIns.step(7500);
        assertEquals(View.GONE, goal.findViewById(R.id.applause).getVisibility());
        assertEquals("15", MatchTest.text(goal, R.id.text_applause_counter));
        assertEquals("2", MatchTest.text(card, R.id.text_sweet_words));
        // an applauded event cannot be insulted, nor the other way round
        click(goal, R.id.group_sweet_words);
        click(card, R.id.group_applause);
        assertEquals(View.GONE, goal.findViewById(R.id.sweet_words).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.applause).getVisibility());

        // the server kept the counts: a reload shows them
        ((LiveFragment) a.getSupportFragmentManager().findFragmentByTag("live")).refresh();
        assertTrue(StandIns.until(() -> MatchTest.text(row(live, 2), R.id.text_applause_counter).equals("15"), 5000));
        assertEquals("6", MatchTest.text(row(live, 2), R.id.text_like_counter));
        assertEquals("2", MatchTest.text(row(live, 1), R.id.text_sweet_words));

        // share: image uploaded, then the share sheet with the event's link
        click(row(live, 2), R.id.group_share);
        // The share sheet comes only once the image upload is over, hence the wait.
        assertTrue(StandIns.until(() -> shadowOf(a).peekNextStartedActivity() != null, 5000));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Expected link: the URLPathShare entry of the config.properties asset, then type event,
        // club 1, sport 2 and the event id 2002.
        String share = new AssetsPropertyReader(a).getProperties("config.properties").getProperty("URLPathShare");
        assertEquals(share + "/?type=event&club=1&sport=2&id=2002",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // the goal's image opens full screen, closes by its button and by the back key
        final View image = row(live, 2).findViewById(R.id.image);
        final View holder = live.findViewById(R.id.image_expanded_holder);
        final LiveFragment fragment = (LiveFragment) a.getSupportFragmentManager().findFragmentByTag("live");
        // The image gets its click listener only once bound, so the tap waits for it.
        assertTrue(StandIns.until(() -> image.hasOnClickListeners(), 5000));
        image.performClick();
        assertTrue(StandIns.until(fragment::isImageExpanded, 2000));
        assertEquals(View.VISIBLE, holder.getVisibility());
        live.findViewById(R.id.close_image).performClick();
        assertTrue(StandIns.until(() -> holder.getVisibility() == View.GONE, 2000));
        image.performClick();
        assertTrue(StandIns.until(fragment::isImageExpanded, 2000));
        // Back closes the zoom instead of leaving the screen.
        a.onBackPressed();
        assertTrue(StandIns.until(() -> !fragment.isImageExpanded(), 2000));
        assertEquals(View.GONE, holder.getVisibility());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void likePanelOfARowScrolledAwayClosesWithoutHarm() throws Exception {
        StandIns.server();
        final MainActivityMenu a = MatchTest.main().get();
        View live = MatchTest.open(a, "20", 2);
        RecyclerView list = (RecyclerView) live.findViewById(R.id.matchs_events);
        click(row(live, 0), R.id.group_like);
        list.scrollToPosition(3);
        StandIns.step(100);
        assertEquals(null, list.findViewHolderForAdapterPosition(0)); // the open panel is off screen
        // Opening row 3's panel must close the one on row 0 although its view holder is gone;
        // scrolling back shows it closed and nothing failed.
        click(row(live, 3), R.id.group_like); // closes it
        list.scrollToPosition(0);
        StandIns.step(100);
        assertEquals(View.GONE, row(live, 0).findViewById(R.id.like_dislike).getVisibility());
    }

    @Test
    public void shareLimitAndFinishedMatch() throws Exception {
        StandIns.server();
        final MainActivityMenu a = MatchTest.main().get();
        View live = MatchTest.open(a, "20", 2);
        // getNextStartedActivity takes the intent off the queue, so each wait needs a new share
        // sheet; rows 0 to 2 are shared.
        for (int position = 0; position < 3; position++) {
            click(row(live, position), R.id.group_share);
            assertTrue(StandIns.until(() -> shadowOf(a).getNextStartedActivity() != null, 5000));
        }
        // The app's default preferences file; (?s) lets .* span lines, and the match_20 set must
        // hold three strings, each one of 2002, 2003 or 2004.
        File saved = new File(a.getDataDir(), "shared_prefs/" + a.getPackageName() + "_preferences.xml");
        assertTrue(StandIns.until(() -> new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)
                .matches("(?s).*<set name=\"match_20\">\\s*(<string>200[234]</string>\\s*){3}</set>.*"), 3000)); // all three kept on disk
        click(row(live, 3), R.id.group_share); // a fourth new event
        assertEquals("Limite atteinte", latestTitle());
        // After 500 still no share sheet was started for the refused event.
        StandIns.step(500);
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        // An event already in the set does not count against the limit of three.
        click(row(live, 0), R.id.group_share); // one already shared goes through
        assertTrue(StandIns.until(() -> shadowOf(a).getNextStartedActivity() != null, 5000));

        // Match 30 is over: every reaction must be refused with the "Match terminé" dialog.
        View past = MatchTest.open(a, "30", 3);
        for (int id : new int[]{R.id.group_like, R.id.group_applause, R.id.group_sweet_words, R.id.group_share}) {
            // reset clears the recorded dialogs so latestTitle sees only the one from this click.
            ShadowAlertDialog.reset();
            click(row(past, 1), id);
            assertEquals("Match terminé", latestTitle());
        }
        // The refusals leave the activity open.
        assertFalse(a.isFinishing());
    }
}
