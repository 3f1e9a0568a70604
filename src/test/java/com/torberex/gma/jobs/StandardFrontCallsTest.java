/*
 * Checks each standard front call the client answers on a TCP connection. The runtime script asks
 * seven calls in turn; each answer is a FunctionCallEvent, which answer and returned pick by its
 * arrival position, 1 to 7. Calls that open another app are completed through host.answer with a
 * result intent. playsound is answered only after the media player's virtual time passes the
 * sound's length.
 */
package com.torberex.gma.jobs;

import static com.torberex.gma.jobs.FrontCalls.call;
import static com.torberex.gma.jobs.FrontCalls.ui;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.host.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import standin.runtime.StandInRuntime;

/** The standard front calls, asked by a runtime over a stream connection. */
@RunWith(RobolectricTestRunner.class)
public class StandardFrontCallsTest {

    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void standardFrontCallsAnswer() throws Exception {
        File sound = File.createTempFile("beep", ".wav");
        sound.deleteOnExit();
        // The media framework knows the sound: half a second long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + sound.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        // Granted up front so the file-picking calls are not held by a permission request.
        shadowOf(host.application()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Call ids 10 to 70 are node ids; 60, the playsound call, is looked up by id later.
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400, ui("demo")
                + call(10, "standard", "feinfo", "STRING:osType")
                + call(20, "standard", "getenv", "STRING:PATH")
                + call(30, "standard", "launchurl", "STRING:https://example.com/doc")
                + call(40, "standard", "openfile", "STRING:", "STRING:docs", "STRING:*.pdf *.png", "STRING:Open")
                + call(50, "standard", "openfiles", "STRING:", "STRING:docs", "STRING:*.pdf", "STRING:Open")
                + call(60, "standard", "playsound", "STRING:" + sound.getAbsolutePath(), "INTEGER:1")
                + call(70, "standard", "fgl_putfile", "STRING:a.txt", "STRING:b.txt"));
        AbstractClientActivity activity = host.connect(runtime);

        // getenv reads the JVM the test runs in, so the expected PATH is the test's own.
        assertEquals("{{isNull \"0\"}{value \"ANDROID\"}}", returned(runtime, 1));
        assertEquals("{{isNull \"0\"}{value \"" + System.getenv("PATH") + "\"}}", returned(runtime, 2));

        // launchurl is answered with 1 once the browser intent is out.
        Intent browser = host.awaitOtherApp(Intent.ACTION_VIEW);
        assertEquals(Uri.parse("https://example.com/doc"), browser.getData());
        assertEquals("{{isNull \"0\"}{value \"1\"}}", returned(runtime, 3));

        Intent picker = host.awaitOtherApp(Intent.ACTION_OPEN_DOCUMENT);
        // The filter "*.pdf *.png" becomes one MIME type per pattern, in the same order.
        assertArrayEquals(new String[]{"application/pdf", "image/png"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        host.answer(activity, picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/1")));
        assertEquals("{{isNull \"0\"}{value \"content://docs/1\"}}", returned(runtime, 4));

        picker = host.awaitOtherApp(Intent.ACTION_OPEN_DOCUMENT);
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent picked = new Intent();
        picked.setClipData(new ClipData("docs", new String[]{"application/pdf"}, new ClipData.Item(Uri.parse("content://docs/1"))));
        picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://docs/2")));
        host.answer(activity, picker, Activity.RESULT_OK, picked);
        // openfiles returns its URIs as a JSON array string with slashes escaped as \/, and that
        // string is escaped again inside the protocol's quoted value.
        assertEquals("{{isNull \"0\"}{value \"[\\\"content:\\\\/\\\\/docs\\\\/1\\\",\\\"content:\\\\/\\\\/docs\\\\/2\\\"]\"}}", returned(runtime, 5));

        // playsound waits for the end of the sound
        host.await("the playsound call", 10000, () -> activity.getCurrentApplication().getNodesManager().getNode(60) != null);
        // Once the playsound node exists and queued work has run, only the first five calls are
        // answered: playsound is still waiting for its sound.
        host.pump();
        assertEquals(5, answers(runtime));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // With the clock past the sound's end, playsound answers with a null value.
        assertEquals("{{isNull \"1\"}{value \"\"}}", returned(runtime, 6));

        // on a stream connection the runtime transfers files itself
        assertTrue(answer(runtime, 7).contains("{result \"-4\"} {errorMessage \"fgl_putfile front call is only available with HTTP connections\"}"));
    }

    private int answers(StandInRuntime runtime) {
        // Counts every FunctionCallEvent received so far, whichever call it answers.
        return (int) runtime.messages().stream().filter(m -> m.contains("FunctionCallEvent")).count();
    }

    private String answer(StandInRuntime runtime, int n) {
        // Waits up to 10 seconds for at least n answers, then takes the n-th; n is 1-based, hence
        // skip(n - 1).
        host.await(n + " answers", 10000, () -> answers(runtime) >= n);
        return runtime.messages().stream().filter(m -> m.contains("FunctionCallEvent")).skip(n - 1).findFirst().get();
    }

    /** The n-th answer's single return value, after checking that the call succeeded. */
    private String returned(StandInRuntime runtime, int n) {
        String answer = answer(runtime, n);
        assertTrue(answer, answer.contains("{result \"0\"}"));
        // Keeps the text after "{FunctionCallReturn 1" up to the answer's last "{}}", which is the
        // return's attribute list, such as {{isNull "0"}{value "ANDROID"}}; it assumes exactly one
        // return in the answer.
        return answer.substring(answer.indexOf("{FunctionCallReturn 1") + "{FunctionCallReturn 1".length(), answer.lastIndexOf("{}}"));
    }
}
