package com.torberex.gma.host;

import android.app.Activity;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.monitor.MonitorActivity;
import com.torberex.gma.monitor.Startup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.runtime.StandInRuntime;

/**
 * The program's start: launches the app under Robolectric from Startup as Android does, then plays the stand-in
 * runtime's script against it (over TCP to port 6400), printing what the client sends back and writing a PNG of the
 * shown screen after each step under target/screens/.
 * Run: mvn -B -q test-compile exec:exec -Dscript=stubs/scripts/example.txt
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launch.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String script = new String(Files.readAllBytes(Paths.get(System.getProperty("script", "stubs/scripts/example.txt"))),
                StandardCharsets.UTF_8);
        AndroidHost host = new AndroidHost();
        host.launch(Startup.class);
        host.await("the monitor screen", 30000, () -> host.shown(MonitorActivity.class) != null);
        int step = 0;
        shoot(host.shown(MonitorActivity.class), step++);

        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400, script).setOut(System.out).start();
        host.await("the runtime's window", 30000, () -> host.shown(AbstractClientActivity.class) != null);
        int seen = 0;
        long end = System.currentTimeMillis() + Long.getLong("seconds", 20) * 1000;
        while (!runtime.isEnded() && System.currentTimeMillis() < end) {
            host.pump();
            if (runtime.messages().size() > seen || seen == 0) {
                seen = Math.max(1, runtime.messages().size());
                shoot(host.shown(AbstractClientActivity.class), step++);
            }
            Thread.sleep(50);
        }
        shoot(host.shown(AbstractClientActivity.class), step);
        runtime.close();
    }

    private static void shoot(Activity activity, int step) throws Exception {
        if (activity == null) return;
        File file = AndroidHost.screenshot(activity, new File("target/screens/step-" + step + ".png"));
        System.out.println("[screen] " + file);
    }
}
