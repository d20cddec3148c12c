package net.renberia.appsport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the stand-ins of stubs/ (club server, time server) for the tests and the start command,
 * and runs the main looper in real time while the app waits on them.
 */
public final class StandIns {
    private static final List<Process> running = new ArrayList<>();

    private StandIns() {}

    /** Starts stubs/server.py with these options (stopping any stand-in still running). */
    public static void server(String... options) throws IOException {
        stop();
        List<String> cmd = new ArrayList<>(Arrays.asList("python3", "stubs/server.py"));
        cmd.addAll(Arrays.asList(options));
        launch(cmd);
    }

    /** Starts stubs/ntp.py, its clock shifted by offsetSeconds. */
    public static void ntp(double offsetSeconds) throws IOException {
        launch(Arrays.asList("python3", "stubs/ntp.py", "--offset", String.valueOf(offsetSeconds)));
    }

    private static void launch(List<String> cmd) throws IOException {
        Process p = new ProcessBuilder(cmd).directory(new File(System.getProperty("user.dir")))
                .redirectError(new File("target/" + new File(cmd.get(1)).getName() + ".log")).start();
        running.add(p);
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        if (!"ready".equals(line)) {
            throw new IOException(cmd + " did not start");
        }
    }

    public static void stop() {
        for (Process p : running) {
            p.destroy();
            try {
                p.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        running.clear();
    }

    /** Steps the main looper in small real-time steps until the condition holds; false on timeout. */
    public static boolean until(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            step(50);
            if (condition.call()) {
                return true;
            }
        }
        return false;
    }

    /** Lets millis of real time pass on the main looper. */
    public static void step(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis);
    }
}
