/*
 * Drives the main activity's side menu and back key under Robolectric, starting MainActivityMenu
 * through the inherited start with the ids of the followed teams. Entries are picked with choose,
 * and the outcome is checked through the shown fragment's tag or class, through isFinishing after
 * onBackPressed, through the request lines in target/server.py.log, or through the HTML the About
 * screen's WebView loaded.
 */
package net.renberia.appsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ImageView;

import net.renberia.appsport.activities.MainActivityMenu;
import net.renberia.appsport.fragments.AboutFragment;
import net.renberia.appsport.fragments.HistoryFragment;
import net.renberia.appsport.fragments.HomeFragment;
import net.renberia.appsport.fragments.LiveFragment;
import net.renberia.appsport.fragments.ParametersFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The side menu and the back key; About. */
public class MenuTest extends Screens {

    @Test
    public void entriesOpenTheirScreensAndBackGoesHome() throws Exception {
        // Two followed teams; the first entry's icon is checked by the resource id its drawable
        // was created from, read through the shadow.
        MainActivityMenu activity = start("1", "2");
        ImageView picto = (ImageView) activity.findViewById(R.id.picto_item_menu_1);
        assertEquals(R.drawable.ic_picto_foot, shadowOf(picto.getDrawable()).getCreatedFromResId());
        // The hamburger button toggles: one click shows the entries, a second hides them.
        activity.findViewById(R.id.menuHamburgerButton).performClick();
        assertTrue(activity.findViewById(R.id.item_menu_1).isShown());
        activity.findViewById(R.id.menuHamburgerButton).performClick();
        assertFalse(activity.findViewById(R.id.item_menu_1).isShown());

        // Parallel arrays: items[i] must open the screen tagged tags[i], e.g. item_menu_3 gives
        // "history"; Home comes last so the loop ends on it.
        int[] items = {R.id.item_menu_2, R.id.item_menu_3, R.id.item_menu_4, R.id.item_menu_5, R.id.item_menu_6, R.id.item_menu_1};
        String[] tags = {"lives", "history", "community", "parameters", "about", "home"};
        for (int i = 0; i < items.length; i++) {
            choose(activity, items[i]);
            assertEquals(tags[i], shown(activity).getTag());
            // Choosing an entry also closes the menu.
            assertFalse(activity.findViewById(R.id.item_menu_1).isShown());
            loaded(activity);
            // Back is tried for the first five entries only; at index 5 Home is already shown and
            // back would finish the activity.
            if (i < 5) {
                activity.onBackPressed();
                StandIns.step(100);
                assertEquals("home", shown(activity).getTag());
            }
        }
        // Back closes an open menu first, then leaves from Home.
        activity.findViewById(R.id.menuHamburgerButton).performClick();
        activity.onBackPressed();
        // Both in one assertion: the menu is hidden and the activity stays, so this first back
        // only closed the menu.
        assertFalse(activity.findViewById(R.id.item_menu_1).isShown() || activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFromAMatchReturnsToTheScreenBefore() throws Exception {
        MainActivityMenu activity = start("1", "2");
        choose(activity, R.id.item_menu_3);
        HistoryFragment history = waitFor(activity, HistoryFragment.class);
        tap(rows(history.getView(), R.id.matchs_history), 0);
        waitFor(activity, LiveFragment.class);
        activity.onBackPressed();
        // Back must bring back the very HistoryFragment that was left, not a new instance.
        assertSame(history, waitFor(activity, HistoryFragment.class));
    }

    @Test
    public void withoutTeamsTheMatchEntriesOpenSettingsAndBackLeaves() throws Exception {
        MainActivityMenu first = start();
        // With no followed team the activity opens on the settings screen, and back from there
        // finishes it.
        assertEquals("parameters", shown(first).getTag());
        first.onBackPressed();
        assertTrue(first.isFinishing());

        MainActivityMenu activity = start();
        // Entries 1 to 4 all lead to ParametersFragment while no team is followed; entries 5 and 6
        // are not tried here.
        for (int item : new int[] {R.id.item_menu_1, R.id.item_menu_2, R.id.item_menu_3, R.id.item_menu_4}) {
            choose(activity, item);
            assertTrue(shown(activity) instanceof ParametersFragment);
        }
    }

    @Test
    public void eachScreenAsksForTheFollowedTeams() throws Exception {
        MainActivityMenu activity = start("1", "3");
        loaded(activity);
        for (int item : new int[] {R.id.item_menu_2, R.id.item_menu_3, R.id.item_menu_4}) {
            choose(activity, item);
            loaded(activity);
        }
        // Each request shows in the log as "GET /api/2/" plus its path; the trailing space keeps a
        // longer query from matching, e.g. "teams=1,3 " is not found inside "teams=1,30 ".
        String log = new String(Files.readAllBytes(Paths.get("target/server.py.log")), StandardCharsets.UTF_8);
        for (String asked : new String[] {"matchs/home?teams=1,3 ", "notifications/1/light/2?teams=1,3, ",
                "matchs/lives?teams=1,3 ", "matchs/history?teams=1,3 ", "notifications/1/light/30?teams=1,3 "}) {
            assertTrue(asked, log.contains("GET /api/2/" + asked));
        }
    }

    @Test
    public void aboutShowsTheAppNameAndVersionThenGoesHome() throws Exception {
        MainActivityMenu activity = start("1");
        choose(activity, R.id.item_menu_6);
        AboutFragment about = waitFor(activity, AboutFragment.class);
        // The About text is a WebView; its page is read from the shadow's last loadData or, if
        // that is null, its last loadDataWithBaseURL.
        ShadowWebView web = shadowOf((WebView) about.getView().findViewById(R.id.text_about_content));
        // the page shown: loadData's text is a URL, which a '#' ends
        String page = web.getLastLoadData() != null ? web.getLastLoadData().data.split("#")[0] : web.getLastLoadDataWithBaseURL().data;
        // The space after 4.1 keeps a version such as 4.10 from passing.
        assertTrue(page, page.contains(activity.getString(R.string.app_name) + " -  version <strong>4.1 "));
        assertTrue(page.contains("est une application pour téléphone mobile"));
        // btnReturn must lead to the Home fragment, tagged "home".
        about.getView().findViewById(R.id.btnReturn).performClick();
        assertEquals("home", waitFor(activity, HomeFragment.class).getTag());
    }
}
