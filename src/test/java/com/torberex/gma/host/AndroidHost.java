package com.torberex.gma.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.monitor.MonitorActivity;
import com.torberex.gma.monitor.Startup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.runtime.StandInRuntime;

/**
 * Plays Android's part for the app under Robolectric: each service or activity that the app starts is created
 * with the intent the app gave, and the main looper is idled so that what other threads post runs.
 */
public final class AndroidHost {

    public final List<Activity> activities = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    private final List<ServiceController<?>> serviceControllers = new ArrayList<>();
    private final List<StandInRuntime> runtimes = new ArrayList<>();

    public Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity as Android does, then everything it starts. */
    public <T extends Activity> T launch(Class<T> launcher) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(application(), launcher);
        T activity = Robolectric.buildActivity(launcher, intent).setup().get();
        activities.add(activity);
        pump();
        return activity;
    }

    /** Idles the main looper and starts what was asked, until nothing more is pending. */
    @SuppressWarnings("unchecked")
    public void pump() {
        boolean started = true;
        while (started) {
            shadowOf(Looper.getMainLooper()).idle();
            started = false;
            Intent intent;
            while ((intent = shadowOf(application()).getNextStartedService()) != null) {
                Class<? extends Service> cls = (Class<? extends Service>) classOf(intent);
                ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create()
                        .startCommand(0, services.size() + 1);
                serviceControllers.add(controller);
                services.add(controller.get());
                started = true;
            }
            while ((intent = shadowOf(application()).getNextStartedActivity()) != null) {
                Class<? extends Activity> cls = (Class<? extends Activity>) classOf(intent);
                activities.add(Robolectric.buildActivity(cls, intent).setup().get());
                started = true;
            }
        }
    }

    /** Launches the app from Startup and waits for the monitor screen. */
    public MonitorActivity start() {
        launch(Startup.class);
        await("the monitor screen", 30000, () -> shown(MonitorActivity.class) != null);
        return shown(MonitorActivity.class);
    }

    /** Starts the app, then a stand-in runtime that connects over TCP to port 6400 and plays the script; waits for its window. */
    public AbstractClientActivity connect(StandInRuntime runtime) throws IOException {
        if (shown(MonitorActivity.class) == null) start();
        runtimes.add(runtime.setOut(null).start());
        await("the runtime's window", 30000, () -> shown(AbstractClientActivity.class) != null
                && !runtime.messages().isEmpty());
        return shown(AbstractClientActivity.class);
    }

    /** Pumps until the runtime got a message from the client that contains the text; returns that message. */
    public String awaitMessage(StandInRuntime runtime, String text) {
        String[] found = new String[1];
        await("a message with " + text, 30000, () -> {
            for (String message : runtime.messages()) {
                if (message.contains(text)) {
                    found[0] = message;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Ends the runtimes and destroys the services, as Android does when the app's process ends. */
    public void close() {
        for (StandInRuntime runtime : runtimes) runtime.close();
        for (int i = serviceControllers.size() - 1; i >= 0; i--) serviceControllers.get(i).destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds, or fails after the given time. */
    public void await(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // time flows as on a device: delayed messages come due
        }
    }

    /** The last created activity of that class that is still shown, or null. */
    public <T extends Activity> T shown(Class<T> cls) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (cls.isInstance(activity) && !activity.isFinishing()) return cls.cast(activity);
        }
        return null;
    }

    /** Draws the activity's window into a PNG file (real pixels under Robolectric's native graphics mode). */
    public static File screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = 1080, height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
