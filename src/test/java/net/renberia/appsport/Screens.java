package net.renberia.appsport;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import net.renberia.appsport.activities.MainActivityMenu;
import net.renberia.appsport.models.Match;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

/** Base of the screen tests: the club server, MainActivityMenu as the app starts it, its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {

    @Before
    public void startServer() throws Exception {
        StandIns.server();
    }

    @After
    public void stopServer() {
        StandIns.stop();
    }

    /** The main screen with these teams followed (none: first run). */
    static MainActivityMenu start(String... teams) throws Exception {
        if (teams.length > 0) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putStringSet("teamsSelected", new HashSet<>(Arrays.asList(teams))).commit();
        }
        MainActivityMenu activity = Robolectric.buildActivity(MainActivityMenu.class).setup().get();
        StandIns.step(100);
        return activity;
    }

    /** A match as the server sends it, its dates in milliseconds. */
    static Match match(String json) {
        return new GsonBuilder().registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (j, t, c) -> new Date(j.getAsLong())).create()
                .fromJson(json, Match.class);
    }

    /** Minutes and seconds of a clock ("65:02") in seconds. */
    static int seconds(String clock) {
        String[] parts = clock.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /** Opens the side menu and taps this entry. */
    static void choose(MainActivityMenu activity, int item) throws Exception {
        activity.findViewById(R.id.menuHamburgerButton).performClick();
        activity.findViewById(item).performClick();
        StandIns.step(100);
    }

    static Fragment shown(MainActivityMenu activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Waits until the shown fragment is of this class and has its view. */
    static <T extends Fragment> T waitFor(MainActivityMenu activity, Class<T> type) throws Exception {
        StandIns.until(() -> type.isInstance(shown(activity)) && shown(activity).getView() != null, 5000);
        return type.cast(shown(activity));
    }

    /** Waits until the shown screen's requests have answered (its loader, if any, hidden). */
    static void loaded(MainActivityMenu activity) throws Exception {
        StandIns.until(() -> {
            View v = shown(activity).getView();
            return v != null && (v.findViewById(R.id.loader) == null || v.findViewById(R.id.loader).getVisibility() == View.GONE);
        }, 8000);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The shown view of this class with this text, or null. */
    static <T extends TextView> T withText(View root, Class<T> type, String text) {
        if (type.isInstance(root) && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = withText(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits until the list shows rows. */
    static RecyclerView rows(View root, int listId) throws Exception {
        RecyclerView list = (RecyclerView) root.findViewById(listId);
        StandIns.until(() -> list.getChildCount() > 0, 8000);
        return list;
    }

    /** A finger's tap on the row at this position, as RecyclerItemClickListener reads it. */
    static void tap(RecyclerView list, int position) throws Exception {
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        StandIns.step(100);
    }
}
