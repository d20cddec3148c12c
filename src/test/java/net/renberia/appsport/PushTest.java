/*
 * Plays push messages straight into MyFirebaseMessagingService and checks what it posts: the
 * notification under id 1 and the NOTIF_COUNT preference. A tap is played by starting
 * MainActivityMenu with the intent kept in the notification's contentIntent, then waiting until
 * the fragment with the given tag shows the expected text. Each test calls StandIns.server() first
 * and StandIns.stop() runs after each; MatchTest supplies the helpers that start the main screen,
 * open a match and count topic lines.
 */
package net.renberia.appsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import net.renberia.appsport.activities.MainActivityMenu;
import net.renberia.appsport.models.Match;
import net.renberia.appsport.services.MyFirebaseMessagingService;
import net.renberia.appsport.services.RegistrationIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** Push notifications, the push service played through the Firebase stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class PushTest {

    @Before
    public void noMatchOnScreen() {
        MainActivityMenu.idMatchOnScreen = 0; // static: a match left open by an earlier test would hide its notifications
    }

    @After
    public void tearDown() {
        StandIns.stop();
    }

    private static MyFirebaseMessagingService service() {
        // A new service instance is built and created for every message.
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    private static void push(String from, String key, String id, String body) {
        // The topic goes in as the sender, the one data pair carries the match or news id, and
        // body is the shown text, null for the refresh message.
        service().onMessageReceived(new RemoteMessage(from, Collections.singletonMap(key, id), body));
    }

    private static Notification posted() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The tests expect each push to post under id 1, replacing the one before, so this reads
        // the latest.
        return shadowOf(nm).getNotification(1);
    }

    private static String text(Notification n) {
        // String.valueOf turns a missing text into "null" instead of failing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The main screen opened by a notification's tap. */
    private static MainActivityMenu tap(Notification n) throws Exception {
        // getSavedIntent unwraps the Intent held by the PendingIntent, the one a tap would
        // deliver.
        MainActivityMenu a = Robolectric.buildActivity(MainActivityMenu.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        StandIns.step(300);
        return a;
    }

    /** Waits until this screen, opened by the tap, shows this text. */
    private static boolean shows(final MainActivityMenu a, String tag, int id, String text) throws Exception {
        return StandIns.until(() -> {
            Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
            // The view is null until the fragment has made it, so it is checked before its text is
            // read.
            return f != null && f.getView() != null && MatchTest.text(f.getView(), id).equals(text);
        }, 8000);
    }

    private static int count() {
        // The default of -1 tells a count never written apart from one reset to 0.
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).getInt("NOTIF_COUNT", -1);
    }

    @Test
    public void registersAndNotificationsOpenTheNewsOrTheMatch() throws Exception {
        StandIns.server();
        MainActivityMenu main = MatchTest.main().get();
        // Robolectric records started services without running them, so the registration service
        // is run here by hand through handleIntent.
        Intent registration = shadowOf(main).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        // Subscribe lines are counted before and after, so lines from earlier runs do not matter;
        // this run must add exactly one.
        int subscribed = MatchTest.topics("subscribe /topics/global");
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        assertEquals(subscribed + 1, MatchTest.topics("subscribe /topics/global"));
        // An intent with key "unsubscribe" must leave exactly one unsubscribe line.
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent().putExtra("key", "unsubscribe")).create().handleIntent();
        assertEquals(1, MatchTest.topics("unsubscribe /topics/global"));

        // a match one, then a news one while the first is still shown: each tap opens its own
        push("/topics/notifications-1-score", "id_match", "21", "But pour SC Vallon");
        assertEquals("But pour SC Vallon", text(posted()));
        assertTrue(shows(tap(posted()), "live", R.id.text_club_team_2, "SC Vallon"));
        push("/topics/notifications-1-info", "id_notification", "2", "Une nouvelle actualité");
        assertEquals("Une nouvelle actualité", text(posted()));
        assertTrue(shows(tap(posted()), "community_details", R.id.text_title_news_details, "Victoire à l'extérieur"));
        assertEquals(0, count()); // opening the main screen resets the count
    }

    @Test
    public void countsDismissalMatchOnScreenAndRefresh() throws Exception {
        StandIns.server();
        MainActivityMenu a = MatchTest.main().get();
        final View live = MatchTest.open(a, "21", 2);

        push("/topics/notifications-2-score", "id_match", "21", "But"); // this match is on screen
        assertEquals(0, count());
        push("/topics/notifications-1-score", "id_match", "20", "Carton jaune");
        assertEquals("Carton jaune", text(posted()));
        push("/topics/notifications-1-other", "id_match", "20", "Information");
        // A second push while the first is still posted turns the text into a summary with the
        // count, here 2.
        assertEquals("Vous avez 2 notifications", text(posted()));
        // Firing deleteIntent plays a dismissal; after step(100) the count is back at 0 and the
        // next push shows its own text.
        posted().deleteIntent.send();
        StandIns.step(100);
        assertEquals(0, count());
        push("/topics/notifications-1-other", "id_match", "22", "Information");
        assertEquals("Information", text(posted()));

        // a refresh message reloads the match on screen (a follower added meanwhile shows)
        MyAPI.init(a, Match.class, "basic").followMatch(21).execute();
        // With no body the message only reloads the open match and posts nothing, so the
        // notification checked below is still the one for match 22.
        push("/topics/match-21-refresh", "id_match", "21", null);
        assertTrue(StandIns.until(() -> MatchTest.text(live, R.id.text_followers).equals("5 e-supporters"), 5000));
        assertEquals("Information", text(posted()));
        assertTrue(shows(tap(posted()), "live", R.id.text_club_team_2, "AS Les Pins")); // not match 20 of the dismissed one
    }
}
