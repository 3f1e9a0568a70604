/*
 * Makes the app's four error popups appear through AndroidHost, each from a failure produced the
 * way the device would meet it. The failures are an uncaught exception from a bad user interface
 * update, an HTTP connection error on an unknown application URL, the death of the embedded
 * runtime's process with its log on disk, and a network loss under a running HTTP session. Each
 * test waits for the popup activity, checks its title or text from the app's string resources, and
 * presses a button to see what follows: the process being killed, a retry, a toast, or the session
 * count dropping to zero. The host is closed after every test.
 */
package com.torberex.gma.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.RemoteCallbackList;
import android.widget.TextView;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.UncaughtExceptionPopupActivity;
import com.torberex.gma.core.IFglRunServiceCallback;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.host.AndroidHost;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.monitor.MonitorActivity;
import com.torberex.gma.vm.android.FglLogPopupActivity;
import com.torberex.gma.vm.android.HttpConnectionExceptionPopupActivity;
import com.torberex.gma.vm.android.HttpRequestExceptionPopupActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.runtime.StandInRuntime;

/** The error popups (uncaught exception, connection error, the runtime's log). */
@RunWith(RobolectricTestRunner.class)
public class ErrorPopupsTest {

    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Reads the text of the popup's TextView with that id; an id that is missing or not a TextView
     * fails the test with an exception.
     */
    private static String text(Activity popup, int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    @Test
    @SuppressWarnings("removal")
    public void uncaughtExceptionShowsPopupThatEndsTheProcess() throws Exception {
        // The second message gives the window a posX of "oops", which is not a number, so applying
        // it throws the NumberFormatException caught below.
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400, String.join("\n",
                "> om 0 {{an 0 UserInterface 0 {{name \"demo\"} {runtimeStatus \"interactive\"} {currentWindow \"1\"}} {{Window 1 {{text \"W\"}} {}}}}}",
                "> om 1 {{un 1 {{posX \"oops\"}}}}",
                "<", ""));
        RuntimeException crash = null;
        try {
            host.connect(runtime);
            // The condition never holds, so this line ends only when the crash escapes connect or
            // await. Only NumberFormatException is caught: any other error, or a timeout, fails
            // the test.
            host.await("the crash", 10000, () -> false);
        } catch (NumberFormatException e) {
            crash = e;
        }
        assertNotNull(crash);
        // Android hands a crash of the main thread to the default handler, which the app set. The app's main thread then
        // waits while the popup (its own process) shows; here that wait is cut, and the process' exit is caught.
        Thread main = Thread.currentThread();
        // The waker spins until the main thread is parked inside treatUncaughtException, then
        // interrupts it. Without this, the handler's wait for the popup would block the test
        // thread for good.
        Thread waker = new Thread(() -> {
            while (!java.util.Arrays.toString(main.getStackTrace()).contains("treatUncaughtException") || main.getState() != Thread.State.WAITING) {
                Thread.onSpinWait();
            }
            main.interrupt();
        });
        waker.start();
        SecurityManager previous = System.getSecurityManager();
        // This manager turns System.exit into a SecurityException that carries the status, so the
        // test can check the code. checkPermission allows everything else, which lets the finally
        // block put the previous manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
            @Override public void checkPermission(java.security.Permission permission) { }
        });
        try {
            // Calling the default handler directly does what Android does with a crash of the main
            // thread; the handler is expected to end with exit status 2.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(main, crash);
        } catch (SecurityException exit) {
            assertEquals("exit 2", exit.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // Pumping lets the popup activity that the handler started come up before it is looked up.
        host.pump();
        UncaughtExceptionPopupActivity popup = host.shown(UncaughtExceptionPopupActivity.class);
        assertTrue(text(popup, R.id.gmaUncaughtExceptionPopupText).startsWith("java.lang.NumberFormatException"));
        // The crash also ends the connection to the runtime; this is waited for before OK is
        // pressed.
        host.await("the connection's end", 5000, runtime::isEnded);
        popup.findViewById(R.id.gmaExceptionPopupOk).performClick();
        // OK both finishes the popup and kills the process, which ShadowProcess records instead of
        // the JVM ending.
        assertTrue(popup.isFinishing() && ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void connectionErrorShowsPopupThatRetries() throws Exception {
        MonitorActivity monitor = host.start();
        // Port 0 lets the system pick a free port, read back with port(). Output is turned off and
        // the script is empty.
        StandInRuntime server = StandInRuntime.http(0, "").setOut(null).start();
        String url = "http://127.0.0.1:" + server.port() + "/no/such/app";
        // The user scans a code with the URL of an application the server does not know.
        shadowOf(monitor).callOnActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", url));
        // The scan result reaches the monitor as an activity result, as a scanner app would
        // deliver it, and the connection then fails on the /no/such/app path.
        host.await("the connection error", 10000, () -> host.shown(HttpConnectionExceptionPopupActivity.class) != null);
        HttpConnectionExceptionPopupActivity popup = host.shown(HttpConnectionExceptionPopupActivity.class);
        // The title puts the exception's simple class name into the http_connection_error string.
        assertEquals(monitor.getString(R.string.http_connection_error, "FileNotFoundException"), popup.getTitle().toString());
        assertTrue(text(popup, R.id.gmaHttpConnectionExceptionPopupText).contains(monitor.getString(R.string.connection_application_not_found)));
        // Retry connects again: the same error comes back in a new popup.
        popup.findViewById(R.id.gmaHttpConnectionExceptionPopupRetry).performClick();
        // Retry finishes the first popup before connecting again, so the next wait can only be met
        // by a new popup.
        assertTrue(popup.isFinishing());
        host.await("the second connection error", 10000, () -> host.shown(HttpConnectionExceptionPopupActivity.class) != null);
        host.shown(HttpConnectionExceptionPopupActivity.class).findViewById(R.id.gmaHttpConnectionExceptionPopupOk).performClick();
        // After OK, no connection error popup is shown any more.
        assertTrue(host.shown(HttpConnectionExceptionPopupActivity.class) == null);
        server.close();
    }

    @Test
    public void runtimeLogShowsWhenTheRuntimeProcessDies() throws Exception {
        host.start();
        ConnectivityService service = ConnectivityService.getInstance();
        // An embedded runtime (the fglrun process) registers with the service, writes its error log and dies.
        IFglRunServiceCallback runtime = new IFglRunServiceCallback.Stub() {
            // The connection id 7 ties this callback to the log folder that
            // getPrivateAppVMLogsCachePath builds for id 7 on the next lines.
            @Override public long getConnectionId() { return 7; }
        };
        service.mFglrunBinder.registerCallback(runtime);
        File logs = new File(Path.getPrivateAppVMLogsCachePath(service, 7));
        logs.mkdirs();
        // The error log must exist before the death is reported, because the popup shows its text.
        Files.writeString(new File(logs, "stderr.log").toPath(), "Program stopped at 'main.4gl', line number 3.\nFORMS statement error number -1110.\n");
        // The list of callbacks watched for a dying process is private and is read by reflection,
        // so renaming the field breaks this test.
        Field field = ConnectivityService.class.getDeclaredField("mDiedableCallbacks");
        field.setAccessible(true);
        RemoteCallbackList<?> callbacks = (RemoteCallbackList<?>) field.get(service);
        // Index 0 is taken to be the callback registered above.
        died(callbacks, 0); // what the binder tells the list when the process behind a callback dies
        host.pump();
        FglLogPopupActivity popup = host.shown(FglLogPopupActivity.class);
        assertTrue(text(popup, R.id.gmaFglLogPopupText).contains("FORMS statement error number -1110."));
        popup.findViewById(R.id.gmaFglLogPopupOk).performClick();
        assertTrue(popup.isFinishing());
    }

    /**
     * The type parameter captures the list's unknown callback type, so the item and cookie at one
     * index can be handed back to onCallbackDied together.
     */
    @SuppressWarnings("unchecked")
    private static <E extends android.os.IInterface> void died(RemoteCallbackList<E> callbacks, int index) {
        callbacks.onCallbackDied(callbacks.getRegisteredCallbackItem(index), callbacks.getRegisteredCallbackCookie(index));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void requestErrorShowsPopupThatClosesTheSession() throws Exception {
        MonitorActivity monitor = host.start();
        // The HTTP runtime sends one window whose menu has the active "go" action shown as "Go",
        // then waits for the client's next message.
        StandInRuntime runtime = StandInRuntime.http(0, "> om 0 {{an 0 UserInterface 0 {{name \"demo\"} {runtimeStatus \"interactive\"}"
                + " {currentWindow \"1\"} {focus \"2\"}} {{Window 1 {{text \"Remote\"}} {{Form 4 {} {{Grid 5 {{width \"10\"} {height \"1\"}} {}}}} {Menu 2 {{text \"Main\"} {active \"1\"}}"
                + " {{MenuAction 3 {{name \"go\"} {text \"Go\"} {active \"1\"}} {}}}}}}}}}\n<\n").setOut(null).start();
        // The network between the client and the server: it goes down once the session runs.
        ServerSocket network = new ServerSocket(0);
        // Both ends of every relayed link are kept so the test can cut them all. The list is
        // synchronized because the relay thread adds to it while the test thread copies it.
        List<Socket> links = Collections.synchronizedList(new ArrayList<>());
        // For each connection accepted on the network socket, the relay opens one to the runtime
        // and pipes bytes both ways on two threads. Closing the ServerSocket makes accept throw,
        // which ends the loop.
        Thread relay = new Thread(() -> {
            try {
                while (true) {
                    Socket client = network.accept(), server = new Socket("127.0.0.1", runtime.port());
                    links.add(client);
                    links.add(server);
                    pipe(client, server);
                    pipe(server, client);
                }
            } catch (IOException e) { /* the network is down */ }
        });
        relay.start();
        // The scanned URL is the runtime's URL with its port swapped for the relay's, so all of
        // the session's traffic goes through the relay.
        shadowOf(monitor).callOnActivityResult(0, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", runtime.url().replace(":" + runtime.port() + "/", ":" + network.getLocalPort() + "/")));
        // The wait needs the user interface node, not just the activity, so the session has really
        // run before the network goes down.
        host.await("the session's window", 10000, () -> host.shown(AbstractClientActivity.class) != null
                && host.shown(AbstractClientActivity.class).getCurrentApplication().getUserInterfaceNode() != null);
        AbstractClientActivity activity = host.shown(AbstractClientActivity.class);
        assertEquals(1, ConnectivityService.getInstance().getConnectionCount());
        // Closing the listener stops new links, and closing every socket already open breaks the
        // current ones. toArray copies the list first, so closing does not race the relay's adds.
        network.close();
        for (Socket link : links.toArray(new Socket[0])) link.close();
        // The user's next action cannot reach the server: the client retries for about 20 s, then asks the user.
        host.await("the action", 10000, () -> FormFieldsTest.findAction(activity.getWindow().getDecorView(), "Go") != null);
        FormFieldsTest.findAction(activity.getWindow().getDecorView(), "Go").performClick();
        // The 40 s limit covers the client's roughly 20 s of retries plus the time to show the
        // popup.
        host.await("the request error", 40000, () -> host.shown(HttpRequestExceptionPopupActivity.class) != null);
        HttpRequestExceptionPopupActivity popup = host.shown(HttpRequestExceptionPopupActivity.class);
        assertEquals(monitor.getString(R.string.unable_to_contact_the_server), popup.getTitle().toString());
        assertEquals(monitor.getString(R.string.unable_to_contact_the_server_message), text(popup, R.id.gmaHttpRequestExceptionPopupText));
        // Cancel closes the session: the toast reports it and the connection count falls from 1 to
        // 0.
        popup.findViewById(R.id.gmaHttpRequestExceptionPopupCancel).performClick();
        assertTrue(popup.isFinishing());
        assertEquals(monitor.getString(R.string.http_connection_has_been_closed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ConnectivityService.getInstance().getConnectionCount());
        runtime.close();
    }

    /**
     * Copies one direction on its own thread until either socket closes; the IOException that
     * closing causes is the normal end.
     */
    private static void pipe(Socket from, Socket to) {
        new Thread(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException e) { /* closed */ }
        }).start();
    }
}
