package net.renberia.appsport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.renberia.appsport.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The start command (README): runs the app as Android would, against the stand-ins of stubs/.
 * SplashActivity is launched, the main looper runs in real time, each activity the app starts is
 * started with its intent, a playing video reports its end after the placeholder's 1 s; the
 * visible texts of each screen are printed, the last screen is saved to target/screenshot.png.
 * Options: -Dserver.args="..." for stubs/server.py, -Dntp.offset=SECONDS for stubs/ntp.py.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * The main screen must stay unchanged this long before the run ends.
     */
    private static final long IDLE_MILLIS = 4000;
    /**
     * Any other screen, such as a splash held by a dialog, is given this long before the run ends
     * anyway.
     */
    private static final long BLOCKED_MILLIS = 15000;
    private static final long VIDEO_MILLIS = 1000;

    @Test
    public void start() throws Exception {
        String args = System.getProperty("server.args", "").trim();
        // An empty property yields no options, because "".split would yield one empty argument.
        StandIns.server(args.isEmpty() ? new String[0] : args.split("\\s+"));
        // A non-numeric ntp.offset throws before the app is started.
        StandIns.ntp(Double.parseDouble(System.getProperty("ntp.offset", "0")));
        try {
            run();
        } finally {
            StandIns.stop();
        }
    }

    private void run() throws Exception {
        // The same intent a launcher sends to open the app.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<? extends Activity> controller = start(SplashActivity.class, launch);
        String shown = "";
        long begin = System.currentTimeMillis();
        long changed = begin;
        // 0 means no video handled yet in this activity, a positive value is when onPrepared was
        // fired, and -1 means completion was delivered; so each activity's video is prepared once
        // and completed once.
        long videoStarted = 0;
        while (true) {
            StandIns.step(50);
            long now = System.currentTimeMillis();
            // Starts made by any activity are queued on the application, and reading one consumes
            // it.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                ActivityController<? extends Activity> previous = controller;
                controller = start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                // The previous activity is paused and stopped only after the new one is set up,
                // and destroyed only if it called finish(); one that stays open remains in the
                // background.
                previous.pause().stop();
                if (previous.get().isFinishing()) {
                    previous.destroy();
                }
                videoStarted = 0;
            } else if (next != null) {
                // An intent without a component, such as a browser view of a sponsor URL, has no
                // class to start here, so it is only printed.
                System.out.println("== intent " + next.getAction() + " " + next.getDataString() + " " + next.getExtras());
            }
            ShadowVideoView video = playingVideo(controller.get().getWindow().getDecorView());
            if (video != null && videoStarted == 0) {
                videoStarted = now;
                video.getOnPreparedListener().onPrepared(null);
                System.out.println("== video " + video.getVideoURIString());
            } else if (video != null && now - videoStarted >= VIDEO_MILLIS && videoStarted > 0) {
                videoStarted = -1;
                video.getOnCompletionListener().onCompletion(null);
                System.out.println("== video ended");
            }
            String texts = texts(controller.get());
            // Comparing the joined strings means any text change, including a dialog appearing,
            // resets the idle timer.
            if (!texts.equals(shown)) {
                System.out.println("== " + (now - begin) / 1000.0 + " s, " + controller.get().getClass().getSimpleName() + ": " + texts);
                shown = texts;
                changed = now;
            }
            // Stops once the main screen is idle, or any other screen (a blocking dialog) for long
            boolean main = controller.get().getClass().getSimpleName().equals("MainActivityMenu");
            // Example: on MainActivityMenu with texts unchanged since 10.0 s, the loop ends at the
            // first step after 14.0 s; on other screens it ends after 25.0 s.
            if (now - changed > (main ? IDLE_MILLIS : BLOCKED_MILLIS)) {
                break;
            }
        }
        // Only the activity's own window is drawn, so shown dialogs are not in the image.
        screenshot(controller.get());
    }

    private static ActivityController<? extends Activity> start(Class<? extends Activity> type, Intent intent) {
        System.out.println("== start " + type.getSimpleName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The visible texts of the activity and of its shown dialogs. */
    private static String texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Keeps only the dialogs still showing among those ever shown.
            if (dialog.isShowing()) {
                out.add("[dialog]");
                collect(dialog.getWindow().getDecorView(), out);
            }
        }
        return String.join(" | ", out);
    }

    private static void collect(View view, List<String> out) {
        // A hidden view hides its whole subtree, so it is skipped without recursing.
        if (!view.isShown()) {
            return;
        }
        // Empty TextViews add nothing, and newlines become spaces so each screen prints on one
        // line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static ShadowVideoView playingVideo(View view) {
        // A VideoView counts only when shown and given a URI; the first match in depth-first order
        // is returned.
        if (view instanceof VideoView && view.isShown() && shadowOf((VideoView) view).getVideoURIString() != null) {
            return shadowOf((VideoView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ShadowVideoView found = playingVideo(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void screenshot(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The decor's laid-out size sets the bitmap size, and the class's NATIVE graphics mode
        // makes draw() produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot target/screenshot.png");
    }
}
