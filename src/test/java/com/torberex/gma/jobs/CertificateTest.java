package com.torberex.gma.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.ssl.AllowCertificatePopupActivity;
import com.torberex.gma.core.R;
import com.torberex.gma.core.db.helpers.SettingsDbHelper;
import com.torberex.gma.host.AndroidHost;
import com.torberex.gma.monitor.MonitorActivity;
import com.torberex.gma.vm.android.HttpConnectionExceptionPopupActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.runtime.StandInRuntime;

/**
 * The monitor's "Start demo" opens https://demo.example/... (the test JVM's hosts file, see AndroidHost, points it at
 * 127.0.0.1, where the stand-in runtime serves it over TLS on 443 with a self-signed certificate); the client asks
 * the user about the unknown certificate and keeps the answer in the settings database.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateTest {

    /**
     * A single window whose Menu 2 gives the title "Secure", which a test reads from the action
     * bar.
     */
    static final String WINDOW = "> om 0 {{an 0 UserInterface 0 {{name \"demo\"} {runtimeStatus \"interactive\"} {currentWindow \"1\"} {focus \"2\"}} {"
            + "{Window 1 {{name \"w\"} {text \"Demo\"}} {{Menu 2 {{text \"Secure\"} {active \"1\"}} {}}}}}}}\n<\n";

    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.close();
    }

    private AllowCertificatePopupActivity startDemo(MonitorActivity monitor) {
        host.click(monitor, "Start demo");
        // The TLS connection gets a 20-second limit, longer than the 10 seconds used elsewhere.
        host.await("the certificate question", 20000, () -> host.shown(AllowCertificatePopupActivity.class) != null);
        return host.shown(AllowCertificatePopupActivity.class);
    }

    private int keptCertificates(String domain) {
        SQLiteDatabase db = new SettingsDbHelper(host.application()).getReadableDatabase();
        // Counts the rows kept for the domain; 0 means the answer was not kept.
        try (Cursor rows = db.query("allowed_certificates", new String[] {"name"}, "domain = ?", new String[] {domain}, null, null, null)) {
            return rows.getCount();
        }
    }

    @Test
    public void unknownCertificateIsAskedAndKept() throws Exception {
        MonitorActivity monitor = host.start();
        StandInRuntime runtime = host.serve(StandInRuntime.https(443, WINDOW));
        AllowCertificatePopupActivity popup = startDemo(monitor);
        String shown = ((TextView) popup.findViewById(R.id.gmaAllowCertificatePopupMessage)).getText().toString();
        assertTrue(shown, shown.contains("CN=Stand-in runtime"));

        host.click(popup, "Yes to all");
        // Both conditions are needed: the client screen alone does not prove that the connection
        // passed TLS, but a message that reached the runtime does.
        host.await("the demo's window", 20000, () -> host.shown(AbstractClientActivity.class) != null && !runtime.messages().isEmpty());
        AbstractClientActivity client = host.shown(AbstractClientActivity.class);
        host.await("the window's title", 10000, () -> "Secure".equals(String.valueOf(client.getSupportActionBar().getTitle())));
        assertEquals(1, keptCertificates("demo.example"));
    }

    @Test
    public void keptCertificateIsNotAskedAgain() throws Exception {
        MonitorActivity monitor = host.start();
        StandInRuntime first = host.serve(StandInRuntime.https(443, WINDOW));
        host.click(startDemo(monitor), "Yes to all");
        host.await("the first window", 20000, () -> !first.messages().isEmpty());
        // The first runtime is closed so that a second one can serve on the same port.
        first.close();

        StandInRuntime again = host.serve(StandInRuntime.https(443, WINDOW));
        host.click(monitor, "Start demo");
        host.await("the demo's window without a question", 20000, () -> !again.messages().isEmpty());
        // The kept certificate let the connection through without the popup.
        assertEquals(null, host.shown(AllowCertificatePopupActivity.class));
    }

    @Test
    public void sessionAnswerIsNotKept() throws Exception {
        MonitorActivity monitor = host.start();
        StandInRuntime runtime = host.serve(StandInRuntime.https(443, WINDOW));
        // "Yes" accepts the certificate only for this connection.
        host.click(startDemo(monitor), "Yes");
        host.await("the demo's window", 20000, () -> host.shown(AbstractClientActivity.class) != null && !runtime.messages().isEmpty());
        assertEquals(0, keptCertificates("demo.example"));
    }

    @Test
    public void refusedCertificateEndsTheConnection() throws Exception {
        MonitorActivity monitor = host.start();
        StandInRuntime runtime = host.serve(StandInRuntime.https(443, WINDOW));
        host.click(startDemo(monitor), "No");
        host.await("the connection error", 20000, () -> host.shown(HttpConnectionExceptionPopupActivity.class) != null);
        assertEquals(null, host.shown(AbstractClientActivity.class));
        // The refused handshake let no message reach the runtime.
        assertTrue(runtime.messages().isEmpty());
        assertEquals(0, keptCertificates("demo.example"));
    }
}
