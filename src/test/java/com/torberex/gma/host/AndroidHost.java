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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: each service or activity that the app starts is created
 * with the intent the app gave, and the main looper is idled so that what other threads post runs.
 */
public final class AndroidHost {

    public final List<Activity> activities = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();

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
                Service service = Robolectric.buildService(cls, intent).create().startCommand(0, services.size() + 1).get();
                services.add(service);
                started = true;
            }
            while ((intent = shadowOf(application()).getNextStartedActivity()) != null) {
                Class<? extends Activity> cls = (Class<? extends Activity>) classOf(intent);
                activities.add(Robolectric.buildActivity(cls, intent).setup().get());
                started = true;
            }
        }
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
