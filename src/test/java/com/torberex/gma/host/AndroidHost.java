package com.torberex.gma.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.monitor.MonitorActivity;
import com.torberex.gma.monitor.Startup;
import com.torberex.gma.vm.FglRun;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.runtime.StandInRuntime;

/**
 * Plays Android's part for the app under Robolectric: each service or activity that the app starts is created
 * with the intent the app gave, and the main looper is idled so that what other threads post runs.
 */
public final class AndroidHost {

    /**
     * The test JVM resolves names only through a hosts file (system property jdk.net.hosts.file, given in the surefire
     * argLine, or set here if no name was looked up yet): the monitor's demo host name points at this machine, where a
     * test's stand-in runtime serves it, and no test reaches out. The file also names this machine (read per lookup),
     * as the JDK looks it up to connect to a wildcard address.
     */
    static {
        try {
            if (System.getProperty("jdk.net.hosts.file") == null) System.setProperty("jdk.net.hosts.file", "target/test-hosts");
            java.nio.file.Path name = Paths.get("/proc/sys/kernel/hostname"); // Linux
            String self = Files.exists(name) ? new String(Files.readAllBytes(name), StandardCharsets.UTF_8).trim() : "";
            Files.write(Paths.get(System.getProperty("jdk.net.hosts.file")),
                    ("127.0.0.1 localhost demo.example " + self + "\n::1 localhost\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public final List<Activity> activities = new ArrayList<>();
    public final List<Service> services = new CopyOnWriteArrayList<>();
    private final List<ServiceController<?>> serviceControllers = new ArrayList<>();
    /** The implicit intents that the app started: activities of other apps, which the test plays. */
    public final List<Intent> otherApps = new ArrayList<>();
    private final List<StandInRuntime> runtimes = new ArrayList<>();
    private final Set<Intent.FilterComparison> bindable = ConcurrentHashMap.newKeySet();
    private final Set<Intent> bindIntents = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    private static volatile AndroidHost current;
    private volatile boolean fglrunEnded;

    public AndroidHost() {
        current = this;
    }

    public Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity as Android does, then everything it starts. */
    public <T extends Activity> T launch(Class<T> launcher) {
        // A new process: FileProvider's static roots would still name an earlier test's data folder.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        java.net.CookieHandler.setDefault(null); // a new app process: no cookie handler of an earlier test's app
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
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException e) {
                if (!e.getClass().getName().endsWith("ProcessEnded")) throw e; // the :fglrun process ended (AndroidHostRunner)
            }
            started = false;
            if (fglrunEnded) endFglrunProcess();
            Intent intent;
            while ((intent = shadowOf(application()).getNextStartedService()) != null) {
                if (bindIntents.remove(intent)) continue; // Robolectric lists binds among the started services: a bind starts nothing
                createService(intent).startCommand(0, services.size());
                started = true;
            }
            while ((intent = shadowOf(application()).getNextStoppedService()) != null) {
                for (int i = services.size() - 1; i >= 0; i--)
                    if (services.get(i).getClass().getName().equals(intent.getComponent().getClassName())) stop(i);
            }
            for (int i = services.size() - 1; i >= 0; i--) if (shadowOf(services.get(i)).isStoppedBySelf()) stop(i);
            while ((intent = shadowOf(application()).getNextStartedActivity()) != null) {
                if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(application().getPackageName())) {
                    // another app's activity: kept for the test to answer
                    otherApps.add(intent);
                    continue;
                }
                Class<? extends Activity> cls = (Class<? extends Activity>) classOf(intent);
                activities.add(Robolectric.buildActivity(cls, intent).setup().get());
                started = true;
            }
            for (Activity activity : activities) { // Android destroys an activity that finished
                if (activity.isFinishing() && !activity.isDestroyed()) {
                    ((org.robolectric.android.controller.ActivityController<?>) org.robolectric.util.ReflectionHelpers
                            .getField(shadowOf(activity), "controller")).pause().stop().destroy();
                    started = true;
                }
            }
        }
    }

    /** The ':fglrun' process ended (System.exit, see AndroidHostRunner): the next pump plays its end. */
    public static void fglrunProcessEnded() {
        AndroidHost host = current;
        if (host != null) host.fglrunEnded = true;
    }

    /**
     * Android's part in the end of the ':fglrun' process: its services are gone without onDestroy, a later bind gets a
     * new service, and whoever linked to the death of the binders that the process implements is told, as Android does.
     */
    private void endFglrunProcess() {
        fglrunEnded = false;
        bindable.removeIf(bound -> new ComponentName(application(), FglRun.class).equals(bound.getIntent().getComponent()));
        for (int i = services.size() - 1; i >= 0; i--) {
            if (!(services.get(i) instanceof FglRun)) continue;
            Service service = services.remove(i);
            serviceControllers.remove(i);
            for (Field field : FglRun.class.getDeclaredFields()) {
                if (!IInterface.class.isAssignableFrom(field.getType())) continue;
                try {
                    field.setAccessible(true);
                    IInterface value = (IInterface) field.get(service);
                    IBinder binder = value != null ? value.asBinder() : null;
                    if (binder instanceof Binder && binder.getClass().getName().startsWith(FglRun.class.getName())) {
                        for (IBinder.DeathRecipient recipient : ((ShadowBinder) Shadow.extract(binder)).getDeathRecipients()) recipient.binderDied();
                    }
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Android creates the service that the explicit intent names; the host keeps it until it is stopped or closes. */
    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> createService(Intent intent) {
        ServiceController<? extends Service> controller = Robolectric.buildService((Class<? extends Service>) classOf(intent), intent).create();
        serviceControllers.add(controller);
        services.add(controller.get());
        return controller;
    }

    /** Android destroys a service that stopped itself or was stopped. */
    private void stop(int i) {
        services.remove(i);
        serviceControllers.remove(i).destroy();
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

    /** Starts a stand-in runtime (TCP: it connects to the app; HTTP(S): it serves, the app opens its URL); it ends with close(). */
    public StandInRuntime serve(StandInRuntime runtime) throws IOException {
        runtimes.add(runtime.setOut(null).start());
        return runtime;
    }

    /** The first TextView under root (depth first) whose text contains the text, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the text as a user does: the click goes to the nearest clickable view that holds it. */
    public void click(View root, String text) {
        View view = findText(root, text);
        if (view == null) throw new AssertionError("No text " + text + " shown");
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        pump();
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

    /** Waits for the app to start another app's activity with that action; returns its intent. */
    public Intent awaitOtherApp(String action) {
        Intent[] found = new Intent[1];
        await("an activity for " + action, 10000, () -> {
            for (Intent intent : otherApps) if (action.equals(intent.getAction())) found[0] = intent;
            if (found[0] != null) otherApps.remove(found[0]);
            return found[0] != null;
        });
        return found[0];
    }

    /** Gives another app's result back to the activity that started it for a result, as Android does. */
    public void answer(Activity activity, Intent request, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(request, resultCode, data);
        pump();
    }

    /** Clicks the view showing that text in the activity, as a tap does (the text's clickable ancestor; lists are scrolled to it). */
    public void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("No view with text " + text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        pump();
    }

    /** A quick finger swipe from the view's centre leftwards across its width (e.g. swipe to delete), then lets animations end. */
    public void swipeLeft(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = view.getRootView();
        float x = at[0] + view.getWidth() * 0.9f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - view.getWidth() * 0.09f * i, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - view.getWidth() * 0.9f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        pump();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = find(group.getChildAt(i), text);
            if (found != null) return found;
        }
        if (group instanceof RecyclerView && ((RecyclerView) group).getAdapter() != null) {
            RecyclerView list = (RecyclerView) group;
            for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
                list.scrollToPosition(p);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                for (int i = 0; i < list.getChildCount(); i++) {
                    View found = find(list.getChildAt(i), text);
                    if (found != null) return found;
                }
            }
        }
        return null;
    }

    /** Ends the runtimes and destroys the services, as Android does when the app's process ends. */
    public void close() {
        for (StandInRuntime runtime : runtimes) runtime.close();
        for (int i = serviceControllers.size() - 1; i >= 0; i--) serviceControllers.get(i).destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the activity's last permission request as a user who grants it, as Android gives the result back. */
    public void grantRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(application()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        pump();
    }

    /**
     * A bind to a created service gets the binder of its onBind for the first bind with an equal intent (see ShadowServiceBinding).
     * With BIND_AUTO_CREATE, a bind to a service of the app that is not created yet creates it on the main thread and connects
     * with its binder, as Android does; then it returns true (the bind is answered here).
     */
    static boolean bindToCreatedService(Intent intent, ServiceConnection connection, int flags) {
        AndroidHost host = current;
        if (host == null) return false;
        host.bindIntents.add(intent);
        ResolveInfo resolved = host.application().getPackageManager().resolveService(intent, 0); // Android resolves the intent
        if (resolved == null) return false;
        ComponentName component = new ComponentName(resolved.serviceInfo.packageName, resolved.serviceInfo.name);
        boolean created = false;
        for (Service service : host.services) {
            if (service.getClass().getName().equals(component.getClassName())) {
                created = true;
                if (host.bindable.add(new Intent.FilterComparison(intent)))
                    shadowOf(host.application()).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
            }
        }
        if (created || (flags & Context.BIND_AUTO_CREATE) == 0) return false;
        new Handler(Looper.getMainLooper()).post(() -> {
            Service service = host.createService(new Intent(intent).setComponent(component)).get();
            connection.onServiceConnected(component, service.onBind(intent));
        });
        return true;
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

    /** The user ends an activity of the app (back); its result goes to the activity that started it, as Android does. */
    public void back(Activity ended, Activity caller) {
        ended.finish();
        answer(caller, ended.getIntent(), shadowOf(ended).getResultCode(), shadowOf(ended).getResultIntent());
    }

    /** The user answers the app's last permission request in Android's dialog: all granted or all denied. */
    public void answerPermissions(Activity activity, boolean grant) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) throw new AssertionError("no permission was requested");
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? 0 : -1); // PackageManager.PERMISSION_GRANTED : PERMISSION_DENIED
        if (grant) shadowOf(application()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        pump();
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
