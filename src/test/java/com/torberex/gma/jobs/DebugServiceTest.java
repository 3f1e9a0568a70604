/*
 * Checks that starting the host brings DebugService into the foreground with a notification about
 * HTTP port 6480. It then checks that the service's /console page shows the protocol traffic of an
 * embedded application started through ConnectivityService. Finally it checks that a socket on
 * port 6400 that opens with "fgldb" is relayed to StandInFglRun, and that closing that socket
 * detaches the debugger and ends the relay thread. The steps must run in this order: the console
 * is read only after the application's window shows, and the debugger connects only while the
 * program runs.
 */
package com.torberex.gma.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.core.Path;
import com.torberex.gma.host.AndroidHost;
import com.torberex.gma.host.AndroidHostRunner;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.monitor.debug.DebugService;
import com.torberex.gma.vm.connection.AbstractDvmConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.runtime.StandInFglRun;

/** The debug service serves its console on 6480 and a debugger on 6400 ("fgldb") is relayed to the embedded runtime. */
@RunWith(AndroidHostRunner.class)
public class DebugServiceTest {

    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void consoleShowsTrafficAndDebuggerIsRelayed() throws Exception {
        host.start();
        DebugService debugService = DebugService.getInstance();
        Notification notification = shadowOf(debugService).getLastForegroundNotification();
        assertEquals("Listening on HTTP port 6480", notification.extras.getString(Notification.EXTRA_TEXT));

        ConnectivityService.getInstance().startApplication(AbstractDvmConnection.Type.EMBEDDED,
                Path.getPrivateAppsPath(host.application()) + "/demo/demo.42m", null, null);
        // The window showing means the program's first user interface message has gone through, so
        // the console page read next already holds the Menu text it is checked for.
        host.await("the application's window", 30000, () -> host.shown(AbstractClientActivity.class) != null);
        try (InputStream console = new URL("http://127.0.0.1:6480/console").openStream()) {
            String text = new String(console.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(text, text.contains("{Menu 2 {{text \"Embedded demo\"}"));
        }

        try (Socket debugger = new Socket("127.0.0.1", 6400)) {
            debugger.setSoTimeout(10000);
            OutputStream out = debugger.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(debugger.getInputStream(), StandardCharsets.UTF_8));
            out.write("fgldb\n".getBytes(StandardCharsets.UTF_8));
            out.write("where\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            // The wait is on the lines StandInFglRun received, not on the socket. Its first line
            // is "FGLDB", although the debugger sent "fgldb", and the debugger then reads back the
            // prompt followed by its own command.
            host.await("the relayed command", 15000, () -> StandInFglRun.debugLines().contains("where"));
            assertEquals("FGLDB", StandInFglRun.debugLines().get(0));
            assertEquals("(fgldb) where", in.readLine());

            out.write("interrupt\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            host.await("the interrupt", 10000, () -> StandInFglRun.debugLines().contains("[interrupt]"));
        }
        // Leaving the try block closes the debugger's socket. The wait needs both the "[detach]"
        // line at the runtime and no live thread named "DebugConnection", so the relay really
        // ended.
        host.await("the detach and the relay's end", 10000, () -> StandInFglRun.debugLines().contains("[detach]")
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("DebugConnection")));
    }
}
