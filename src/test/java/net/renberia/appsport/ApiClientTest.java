/*
 * Exercises the API client against local HTTP servers under Robolectric. Each test builds a
 * service with MyAPI.init, and send enqueues a call through an APICallback. It then waits up to
 * ten seconds until the callback stores the decoded data in result or an alert dialog appears, and
 * errorShown reads that dialog's message. Servers come either from StandIns or from serve, which
 * listens on the port of the configured base URL, and tearDown stops both.
 */
package net.renberia.appsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import net.renberia.appsport.models.Match;
import net.renberia.appsport.services.APICallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Call;

/** The API client (MyAPI, DeserializerJson, APICallback). */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /**
     * JUnit builds a new test instance for each test, so every test gets a fresh activity, result
     * and pressed flag.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AtomicReference<Object> result = new AtomicReference<>();
    /**
     * An array so the anonymous click listener can set it; it becomes true once the error dialog's
     * button reaches the listener given to APICallback.
     */
    private final boolean[] pressed = {false};
    private HttpServer local;

    @After
    public void tearDown() {
        StandIns.stop();
        if (local != null) {
            local.stop(0);
        }
    }

    /** Sends the call through APICallback; true once it succeeded or showed its error dialog. */
    private <T> boolean send(Call<T> call) throws Exception {
        // Clearing the recorded dialog and the result first keeps a previous call's dialog or data
        // from ending this wait early.
        ShadowAlertDialog.reset();
        result.set(null);
        call.enqueue(new APICallback<T>(activity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pressed[0] = true;
            }
        }) {
            @Override
            public void onSuccess(T data) {
                result.set(data);
            }
        });
        // The wait ends on data or on a dialog, whichever comes first, so a true return alone does
        // not tell success from error; callers check result or errorShown.
        return StandIns.until(() -> result.get() != null || ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
    }

    private String errorShown() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // null when no dialog has appeared since the last reset, which nullDataDecodesAsNoData
        // uses to show that there was no error.
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    @Test
    public void basicSignsAndDataDecodesAsListOrObject() throws Exception {
        StandIns.server();
        APIServices api = MyAPI.init(activity, Match.class, "basic");
        assertTrue(send(api.getMatch(20)));
        Match m = ((MyResponse<Match>) result.get()).getData();
        assertEquals("Olympique Bellecombe", m.getClubTeam2());
        assertEquals(4, m.getEvents().length);
        // The same MyResponse envelope decodes both as one Match with four events for getMatch(20)
        // and as a list of three matches, match 20 first, for "1,2".
        assertTrue(send(api.getMatchsLives("1,2")));
        List<Match> lives = ((MyResponse<List<Match>>) result.get()).getData();
        assertEquals(3, lives.size());
        assertEquals(20, lives.get(0).getIDMatch());
    }

    @Test
    public void wrongPasswordAndNetworkFailureShowTheirDialogs() throws Exception {
        // A server expecting another password makes the call end in the err_server dialog, with
        // result left null.
        StandIns.server("--password", "other");
        assertTrue(send(MyAPI.init(activity, Match.class, "basic").getMatch(20)));
        assertNull(result.get());
        assertEquals(activity.getString(R.string.err_server), errorShown());
        // The click must reach the listener given to APICallback; a short StandIns.step lets it
        // run before pressed is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIns.step(50);
        assertTrue(pressed[0]);

        // With the server stopped nothing listens, so the same call now ends in the err_network
        // dialog.
        StandIns.stop();
        assertTrue(send(MyAPI.init(activity, Match.class, "basic").getMatch(20)));
        assertEquals(activity.getString(R.string.err_network), errorShown());
    }

    /** Answers every request with this body, noting its Authorization and X-Timestamp headers. */
    private void serve(final AtomicReference<String> body, final AtomicReference<String> auth) throws Exception {
        // MyAPI's base URL is fixed by config.properties: listen on its port instead of the stand-in
        int port = URI.create(new AssetsPropertyReader(activity).getProperties("config.properties").getProperty("URLPath")).getPort();
        local = HttpServer.create(new InetSocketAddress(port), 0);
        local.createContext("/", exchange -> {
            // Both headers go into one string, which reads "null null" when neither was sent.
            auth.set(exchange.getRequestHeaders().getFirst("Authorization") + " " + exchange.getRequestHeaders().getFirst("X-Timestamp"));
            byte[] bytes = body.get().getBytes(StandardCharsets.UTF_8);
            // The declared length counts bytes, not characters, so a UTF-8 body is framed
            // correctly.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        local.start();
    }

    @Test
    public void bearerSendsTheStoredTokenAndNoSendsNothing() throws Exception {
        final AtomicReference<String> auth = new AtomicReference<>();
        serve(new AtomicReference<>("{\"data\":{\"IDMatch\":7}}"), auth);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("token", "jeton-42").commit();
        assertTrue(send(MyAPI.init(activity, Match.class, "bearer").getMatch(7)));
        // The "bearer" mode must send the stored token followed by a ten-digit X-Timestamp; on
        // mismatch the assertion message shows what was received.
        assertTrue(auth.get(), auth.get().matches("Bearer jeton-42 \\d{10}"));
        assertTrue(send(MyAPI.init(activity, Match.class, "no").getMatch(7)));
        // The "no" mode sends neither header, so both getFirst calls return null.
        assertEquals("null null", auth.get());
        assertEquals(7, ((MyResponse<Match>) result.get()).getData().getIDMatch());
    }

    @Test
    public void nullDataDecodesAsNoData() throws Exception {
        serve(new AtomicReference<>("{\"data\":null}"), new AtomicReference<>());
        assertTrue(send(MyAPI.init(activity, Match.class, "no").getMatch(7)));
        // A null data field must count as success: no dialog appears, and getData returns null.
        assertNull(errorShown());
        assertNull(((MyResponse<Match>) result.get()).getData());
    }
}
