package net.renberia.appsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.renberia.appsport.activities.MainActivityMenu;
import net.renberia.appsport.activities.SplashSponsorActivity;
import net.renberia.appsport.models.Sponsor;
import net.renberia.appsport.services.APICallback;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import retrofit2.Response;

/** The sponsor splash (after a clock check against a time server on time). */
@RunWith(RobolectricTestRunner.class)
public class SponsorSplashTest {

    @After
    public void tearDown() {
        StandIns.stop();
    }

    /** Starts the stand-ins (the server with this sponsor mode, none if null) and the sponsor splash. */
    private ActivityController<SplashSponsorActivity> start(String sponsorMode) throws Exception {
        // With null no club server runs, so the sponsor request fails; the video test relies on
        // this.
        if (sponsorMode != null) {
            StandIns.server("--sponsor", sponsorMode);
        }
        StandIns.ntp(0);
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(SplashSponsorActivity.class).setup();
    }

    /** The server's active sponsor with its counts, read through the app's own signed call. */
    private static JsonObject sponsorOnServer(Activity activity) throws IOException {
        // Makes a synchronous execute() on getSponsor(1), then casts the answer's data to a
        // JsonObject so the tests can read fields such as displays, clicks and IDSponsors by name.
        MyResponse<?> answer = MyAPI.init(activity, JsonObject.class, "basic").getSponsor(1).execute().body();
        return (JsonObject) answer.getData();
    }

    /** Waits until Picasso has put the sponsor's image in place (the tap listener comes with it). */
    private static ImageView sponsorImage(Activity activity) throws Exception {
        final ImageView image = (ImageView) activity.findViewById(R.id.splashscreen_img);
        // until returns false on timeout, so the assertTrue fails the test here instead of going
        // on without an image.
        assertTrue(StandIns.until(() -> image.hasOnClickListeners(), 15000));
        assertEquals(View.GONE, activity.findViewById(R.id.loaderSplashscreen).getVisibility());
        assertTrue(image.getDrawable() != null);
        return image;
    }

    private static String nextStarted(Activity activity) {
        // getNextStartedActivity consumes the queued intent, so each call returns a later start,
        // or null if nothing new was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void sponsorImageCountsDisplayAndTapOpensItsUrlNotHome() throws Exception {
        ActivityController<SplashSponsorActivity> controller = start("image");
        final SplashSponsorActivity activity = controller.get();
        ImageView image = sponsorImage(activity);
        // Polls fresh server reads for up to 5 s, since the display count need not be stored by
        // the time the image is shown.
        assertTrue(StandIns.until(() -> sponsorOnServer(activity).get("displays").getAsInt() == 1, 5000));

        image.performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/", browser.getDataString());
        assertTrue(StandIns.until(() -> sponsorOnServer(activity).get("clicks").getAsInt() == 1, 5000));

        // After 4.5 s more, no home start and no finishing are expected: once the browser has
        // opened, the splash waits.
        StandIns.step(4500);
        assertNull(nextStarted(activity));
        assertFalse(activity.isFinishing());

        // Coming back to the splash (pause, stop, restart) is what starts MainActivityMenu and
        // finishes it.
        controller.pause().stop().restart();
        assertEquals(MainActivityMenu.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sponsorWithAdShowsTheInterstitialThenItsImageThenHome() throws Exception {
        SplashSponsorActivity activity = start("ad").get();
        sponsorImage(activity);
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").stream().anyMatch(l -> l.msg.startsWith("show ")));
        // In ad mode the server's active sponsor has IDSponsors 3.
        assertEquals(3, sponsorOnServer(activity).get("IDSponsors").getAsInt());
        assertNull(nextStarted(activity));
        // peekNextStartedActivity waits without consuming the intent, so nextStarted can still
        // read it afterwards.
        assertTrue(StandIns.until(() -> shadowOf(activity).peekNextStartedActivity() != null, 6000));
        assertEquals(MainActivityMenu.class.getName(), nextStarted(activity));
    }

    @Test
    public void adFailingToLoadStillLeadsToTheSponsorImage() throws Exception {
        // A non-negative loadError makes loadAd post onAdFailedToLoad(3). The finally block resets
        // it because the field is static and would otherwise carry into later tests.
        InterstitialAd.loadError = 3; // no fill
        try {
            sponsorImage(start("ad").get());
        } finally {
            InterstitialAd.loadError = -1;
        }
    }

    /** A default sponsor, one without image, and a failed request (server stopped) play the splash video. */
    @Test
    public void noSponsorImagePlaysTheSplashVideoThenHome() throws Exception {
        for (String mode : new String[] {"default", "noimage", null}) {
            // Needed for the null mode, where start skips server() and so never stops the time
            // server from the previous round.
            StandIns.stop();
            SplashSponsorActivity activity = start(mode).get();
            final VideoView video = (VideoView) activity.findViewById(R.id.splashscreen);
            assertTrue(mode, StandIns.until(() -> video.getVisibility() == View.VISIBLE, 15000));
            ShadowVideoView player = shadowOf(video);
            assertEquals("android.resource://" + activity.getPackageName() + "/" + R.raw.splashscreen, player.getVideoURIString());
            // The shadow VideoView neither prepares nor finishes by itself, so the test fires both
            // listeners: preparing must start playback, and completing must start home.
            player.getOnPreparedListener().onPrepared(null);
            assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
            assertNull(nextStarted(activity));
            player.getOnCompletionListener().onCompletion(null);
            assertEquals(MainActivityMenu.class.getName(), nextStarted(activity));
            // Even when the request failed (null mode), no error dialog may be shown.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    /** APICallback, on which the sponsor request rests: data to onSuccess, an empty or failed answer to onFail. */
    @Test
    public void apiCallbackSendsEmptyOrFailedAnswersToOnFail() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> seen = new ArrayList<>();
        // The onFail override records the call and then calls super, whose error dialog the
        // assertions below read.
        APICallback<MyResponse<Sponsor>> callback = new APICallback<MyResponse<Sponsor>>(activity, null) {
            @Override
            public void onSuccess(MyResponse<Sponsor> result) {
                seen.add("success");
            }

            @Override
            public void onFail(boolean fromServer) {
                seen.add("fail " + fromServer);
                super.onFail(fromServer);
            }
        };
        // Expected routing: any non-null body reaches onSuccess, even one with default fields; a
        // null body and an HTTP 500 reach onFail(true); a transport failure reaches onFail(false).
        callback.onResponse(null, Response.success(new MyResponse<Sponsor>()));
        callback.onResponse(null, Response.<MyResponse<Sponsor>>success(null));
        callback.onResponse(null, Response.<MyResponse<Sponsor>>error(500, ResponseBody.create(MediaType.parse("text/plain"), "")));
        // A server-side failure shows err_server, while the network failure further down shows
        // err_network under err_title.
        assertEquals(activity.getString(R.string.err_server), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        callback.onFailure(null, new IOException("refused"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.err_network), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.err_title), shadowOf(dialog).getTitle().toString());
        assertEquals("[success, fail true, fail true, fail false]", seen.toString());
    }
}
