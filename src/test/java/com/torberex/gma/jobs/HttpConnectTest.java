package com.torberex.gma.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.core.R;
import com.torberex.gma.host.AndroidHost;
import com.torberex.gma.monitor.MonitorActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.runtime.StandInRuntime;

/** The monitor's "Connect to a server" dialog opens an HTTP connection; the runtime's UI shows and an action goes back. */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectTest {

    /**
     * This is one window with an empty form and a menu whose action has node id 3. The script then
     * waits twice for client messages.
     */
    static final String WINDOW = "> om 0 {{an 0 UserInterface 0 {{name \"demo\"} {runtimeStatus \"interactive\"} {currentWindow \"1\"} {focus \"2\"}} {"
            + "{Window 1 {{name \"w\"} {text \"Http window\"}} {{Form 4 {{name \"f\"}} {}}"
            + "{Menu 2 {{text \"Main\"} {active \"1\"}} {{MenuAction 3 {{name \"go\"} {text \"Go\"} {active \"1\"}} {}}}}}}}}}\n<\n<\n";

    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void typedUrlOpensTheRuntimesWindow() throws Exception {
        StandInRuntime runtime = host.serve(StandInRuntime.http(0, WINDOW));
        MonitorActivity monitor = host.start();
        host.click(monitor.getWindow().getDecorView(), "Connect to a server");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The scheme is dropped from the URL, so the dialog has to add it, as the history
        // assertion below checks.
        String typed = runtime.url().substring("http://".length());
        ((AutoCompleteTextView) dialog.findViewById(R.id.runOnServerUrl)).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        host.await("the runtime's window", 30000, () -> host.shown(AbstractClientActivity.class) != null
                && "Http window".equals(String.valueOf(host.shown(AbstractClientActivity.class).getSupportActionBar().getTitle())));
        AbstractClientActivity client = host.shown(AbstractClientActivity.class);
        // Menu item ids follow the MenuAction node ids, so item 3 is action node 3.
        host.await("the Go action", 10000, () -> client.getMenu().findItem(3) != null);
        client.getMenu().performIdentifierAction(3, 0);
        assertTrue(host.awaitMessage(runtime, "ActionEvent").contains("idRef \"3\""));
        assertTrue("kept in the history with its scheme",
                monitor.getSharedPreferences("RUN_ON_SERVER_URLS", 0).contains("http://" + typed));
    }

    @Test
    public void historyCompletesAndASwipedRowIsRemoved() {
        MonitorActivity monitor = host.start();
        SharedPreferences history = monitor.getSharedPreferences("RUN_ON_SERVER_URLS", 0);
        // Three URLs are stored with the long values 2, 1 and 3.
        history.edit().putLong("http://b.example/ua/r/two", 2).putLong("http://a.example/ua/r/one", 1)
                .putLong("http://c.test/ua/r/three", 3).commit();
        host.click(monitor.getWindow().getDecorView(), "Connect to a server");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.runOnServerList);
        // The history list starts with a.example's URL and shows all three.
        assertEquals("http://a.example/ua/r/one", list.getAdapter().getItem(0));
        assertEquals(3, list.getAdapter().getCount());

        AutoCompleteTextView url = dialog.findViewById(R.id.runOnServerUrl);
        url.setText("example");
        // Typing "example" leaves two suggestions (the c.test URL drops out), and they start with
        // b.example's URL.
        host.await("the suggestions", 10000, () -> url.getAdapter().getCount() == 2);
        assertEquals("http://b.example/ua/r/two", url.getAdapter().getItem(0));

        host.await("the history rows", 10000, () -> list.getChildCount() == 3 && list.getWidth() > 0);
        View row = list.getChildAt(0);
        // y is the middle of the first row. y3 is 2 pixels below the top of the third row, so it
        // falls inside that row.
        float y = row.getTop() + row.getHeight() / 2f, y3 = list.getChildAt(2).getTop() + 2;
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart, each 50 ms long, at x = 5 on the third row.
        for (long at : new long[] {t, t + 100}) { // a double tap copies the row's URL into the field
            list.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 5, y3, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 5, y3, 0));
        }
        assertEquals("http://c.test/ua/r/three", url.getText().toString());
        // Moving the clock ahead 1 second keeps the swipe from being read as part of the taps.
        t += 1000;
        // This is a rightward swipe across the first row, from x = 5 through half the width to 5
        // pixels short of the right edge.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, list.getWidth() / 2f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, list.getWidth() - 5, y, 0));
        host.pump();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation dialog names the row's URL.
        assertTrue(AndroidHost.findText(confirm.getWindow().getDecorView(), "http://a.example/ua/r/one") != null);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        // Confirming removes the URL both from the preferences and from the list, which then
        // starts with b.example's URL.
        assertFalse(history.contains("http://a.example/ua/r/one"));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("http://b.example/ua/r/two", list.getAdapter().getItem(0));
    }

    @Test
    public void scannedUrlIsOpened() throws Exception {
        StandInRuntime runtime = host.serve(StandInRuntime.http(0, WINDOW));
        MonitorActivity monitor = host.start();
        host.click(monitor.getWindow().getDecorView(), "Connect to a server");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.pump();
        // The last intent the host recorded as going to another app is expected to be the scan
        // request.
        Intent scan = host.otherApps.get(host.otherApps.size() - 1);
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The scan result carries the runtime's full URL, scheme included.
        shadowOf(monitor).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", runtime.url()));
        // The test passes once the runtime receives a message containing "meta Client".
        host.awaitMessage(runtime, "meta Client");
    }
}
