/*
 * Checks the "android" front calls: the runtime's script, built with ui and call, asks for
 * permissions, a storage path, the about and settings screens, and other apps' activities. The
 * test plays the user by granting or refusing permissions, leaving screens and answering the
 * intents sent to other apps. FrontCallAnswers then reads each call's returned values or error
 * from the runtime's messages, numbered from 1 in script order. Other apps are never started;
 * their intents are collected by the host.
 */
package com.torberex.gma.jobs;

import static com.torberex.gma.jobs.FrontCallAnswers.answer;
import static com.torberex.gma.jobs.FrontCallAnswers.error;
import static com.torberex.gma.jobs.FrontCallAnswers.returned;
import static com.torberex.gma.jobs.FrontCalls.call;
import static com.torberex.gma.jobs.FrontCalls.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.host.AndroidHost;
import com.torberex.gma.monitor.AboutActivity;
import com.torberex.gma.monitor.settings.SettingsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import standin.runtime.StandInRuntime;

/** The android front calls, asked by a runtime over a stream connection. */
@RunWith(RobolectricTestRunner.class)
public class AndroidFrontCallsTest {

    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void androidFrontCallsAnswer() throws Exception {
        // Arguments carry a "STRING:" type prefix. A null leaves a position empty, here category,
        // type and component, so that the last argument can give the extras as JSON with a nested
        // object.
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400, ui("demo")
                + call(10, "android", "askforpermission", "STRING:" + Manifest.permission.CAMERA)
                + call(20, "android", "askforpermission", "STRING:" + Manifest.permission.READ_CONTACTS)
                + call(30, "android", "getexternalstoragepath", "STRING:Download")
                + call(40, "android", "showabout")
                + call(50, "android", "showsettings")
                + call(60, "android", "startactivity", "STRING:android.intent.action.VIEW", "STRING:https://example.com/doc")
                + call(70, "android", "startactivityforresult", "STRING:android.intent.action.PICK", "STRING:content://contacts/people",
                        null, null, null, "STRING:{\"limit\":3,\"more\":{\"deep\":true}}"));
        AbstractClientActivity activity = host.connect(runtime);

        // Robolectric records the request without a dialog; answerPermissions grants it, which the
        // call returns as "ok".
        host.await("the permission dialog", 10000, () -> shadowOf(activity).getLastRequestedPermission() != null);
        host.answerPermissions(activity, true);
        assertEquals(Collections.singletonList("ok"), returned(host, runtime, 1));
        // The last request still shows CAMERA until the client asks for the next one, so the wait
        // checks the permission's name.
        host.await("the next permission dialog", 10000,
                () -> shadowOf(activity).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.READ_CONTACTS));
        host.answerPermissions(activity, false);
        assertEquals(Collections.singletonList("rejected"), returned(host, runtime, 2));

        // The path is the app's own external files directory for the given type, here Download.
        assertEquals(Collections.singletonList(host.application().getExternalFilesDir("Download").getAbsolutePath()), returned(host, runtime, 3));

        // The about and settings screens show; the call ends when the user leaves them.
        host.await("the about screen", 10000, () -> host.shown(AboutActivity.class) != null);
        // These calls return only once the user leaves the screen, and then with no values.
        host.back(host.shown(AboutActivity.class), activity);
        assertEquals(Collections.emptyList(), returned(host, runtime, 4));
        host.await("the settings", 10000, () -> host.shown(SettingsActivity.class) != null);
        host.back(host.shown(SettingsActivity.class), activity);
        assertEquals(Collections.emptyList(), returned(host, runtime, 5));

        assertEquals(Uri.parse("https://example.com/doc"), host.awaitOtherApp(Intent.ACTION_VIEW).getData());
        assertEquals(Collections.emptyList(), returned(host, runtime, 6));

        Intent pick = host.awaitOtherApp(Intent.ACTION_PICK);
        assertEquals(3, pick.getIntExtra("limit", 0));
        // The nested object's key "deep" comes out as an extra of its own beside "limit".
        assertTrue(pick.getBooleanExtra("deep", false));
        // With RESULT_OK the call returns the data URI first and the result's extras second.
        host.answer(activity, pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://contacts/people/7")).putExtra("name", "Ann \"Jr\", PhD"));
        List<String> result = returned(host, runtime, 7);
        assertEquals("content://contacts/people/7", result.get(0));
        // the extras come back as JSON that the runtime can read
        JSONObject extras = new JSONObject(result.get(1).replaceAll("\\\\(.)", "$1"));
        assertEquals("Ann \"Jr\", PhD", extras.getString("name"));
        assertEquals(1, extras.length());
    }

    @Test
    public void startActivityBuildsTheIntent() throws Exception {
        // The file lies under the app's files directory, so the client can hand it out through its
        // FileProvider. Its path turns into a content URI ending in files/report.pdf, and the .pdf
        // extension gives the type application/pdf.
        File doc = new File(host.application().getFilesDir(), "report.pdf");
        Files.write(doc.toPath(), new byte[]{1});
        // Categories come as one comma-separated string, and the component in the short
        // "package/.Class" form expands to the full class name.
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400, ui("demo")
                + call(10, "android", "startactivity", "STRING:android.intent.action.VIEW", "STRING:" + doc.getAbsolutePath(),
                        "STRING:android.intent.category.DEFAULT, android.intent.category.BROWSABLE", null, "STRING:com.other.viewer/.Viewer")
                + call(20, "android", "startactivity", "STRING:android.intent.action.VIEW", "STRING:/no/such/file.pdf")
                + call(30, "android", "startactivityforresult", "STRING:android.intent.action.GET_CONTENT", null,
                        "STRING:android.intent.category.OPENABLE", "STRING:text/plain")
                + call(40, "android", "startactivity", "STRING:android.intent.action.DIAL", "STRING:tel:5551234"));
        host.connect(runtime);

        Intent view = host.awaitOtherApp(Intent.ACTION_VIEW);
        assertEquals("content://com.torberex.gma.core.provider/files/report.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE) && view.hasCategory(Intent.CATEGORY_DEFAULT));
        assertEquals(new ComponentName("com.other.viewer", "com.other.viewer.Viewer"), view.getComponent());
        assertEquals(Collections.emptyList(), returned(host, runtime, 1));

        // a missing file: one answer, the error
        String answer = answer(host, runtime, 2);
        assertEquals("File from uri /no/such/file.pdf doesn't exist", error(host, runtime, 2));
        assertEquals(answer.indexOf("FunctionCallEvent"), answer.lastIndexOf("FunctionCallEvent"));

        // no data: the given type still lets the chooser filter
        Intent content = host.awaitOtherApp(Intent.ACTION_GET_CONTENT);
        assertEquals("text/plain", content.getType());
        assertTrue(content.hasCategory(Intent.CATEGORY_OPENABLE));
        // The cancelled pick is answered without data; no assertion follows on the third call's
        // answer.
        host.answer(host.shown(AbstractClientActivity.class), content, Activity.RESULT_CANCELED, null);

        // a URI that is not a file is set as given
        assertEquals(Uri.parse("tel:5551234"), host.awaitOtherApp(Intent.ACTION_DIAL).getData());
        assertEquals(Collections.emptyList(), returned(host, runtime, 4));
    }
}
