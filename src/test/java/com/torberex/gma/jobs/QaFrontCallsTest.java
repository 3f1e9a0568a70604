/*
 * Runs a chain of qa front calls against a form with a text field, a combo box and an accept
 * action, then compares every message the client sent, in order, with the expected list. The test
 * itself handles what the client waits on: it applies the landscape configuration Android would
 * switch to, and it clicks the message box's button. A temporary directory gives ls one file to
 * list. A stream registered on the media store captures the screenshot, whose first bytes must be
 * the PNG signature. The returned helper builds the expected text of a successful answer with one
 * value.
 */
package com.torberex.gma.jobs;

import static com.torberex.gma.jobs.FrontCalls.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.host.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.runtime.StandInRuntime;

/** The qa front calls drive and inspect the client as a test tool of the runtime does. */
@RunWith(RobolectricTestRunner.class)
public class QaFrontCallsTest {

    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void qaFrontCallsDriveAndInspectTheClient() throws Exception {
        // Creates a temporary directory holding one empty file, so ls answers "a.txt".
        File dir = Files.createTempDirectory("qa").toFile();
        new File(dir, "a.txt").createNewFile();
        // cust.name (node 4, Edit 5) starts focused and empty. cust.fruit (node 6) is a combo box
        // with items a/Apple and b/Banana and the value b.
        String ui = "> om 0 {{an 0 UserInterface 0 {{name \"demo\"} {runtimeStatus \"interactive\"} {currentWindow \"1\"} {focus \"4\"}} {"
                + "{Window 1 {{name \"w\"} {text \"W\"}} {{Form 2 {{name \"f\"}} {{Grid 3 {{width \"20\"} {height \"3\"}} {"
                + "{FormField 4 {{name \"cust.name\"} {colName \"name\"} {fieldId \"0\"} {tabIndex \"1\"} {value \"\"} {active \"1\"}} {"
                + "{Edit 5 {{posX \"0\"} {posY \"0\"} {gridWidth \"10\"} {gridHeight \"1\"} {width \"10\"}} {}}}}"
                + "{FormField 6 {{name \"cust.fruit\"} {colName \"fruit\"} {fieldId \"1\"} {tabIndex \"2\"} {value \"b\"} {active \"1\"}} {"
                + "{ComboBox 7 {{posX \"0\"} {posY \"1\"} {gridWidth \"10\"} {gridHeight \"1\"}} {"
                + "{Item 8 {{name \"a\"} {text \"Apple\"}} {}} {Item 9 {{name \"b\"} {text \"Banana\"}} {}}}}}}}}}}"
                + "{Dialog 10 {{active \"1\"}} {{Action 11 {{name \"accept\"} {text \"OK\"} {active \"1\"}} {}}}}}}}}}\n";
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400, ui
                + call(100, "qa", "startQa")
                + call(110, "qa", "setEventDelay", "INTEGER:0")
                + call(120, "qa", "getFocusedWidgetName")
                + call(130, "qa", "sendEvents", "STRING:[{\"eventType\":\"keystroke\",\"argument\":\"abc<Return>\"},"
                        + "{\"eventType\":\"left\",\"argument\":11,\"supName\":\"\",\"name\":\"\"}]")
                + "<\n> om 135 {}\n<\n" // the typed value with the Enter key (Tab: the next field), then the action
                + call(140, "qa", "getAttribute", "STRING:[[5,\"Edit\"],\"cust.name\"]", "STRING:text")
                + call(150, "qa", "rc_getInfo", "STRING:getAttr", "STRING:cust.name", "INTEGER:4", "STRING:name")
                + call(160, "qa", "openCombobox", "INTEGER:6")
                + call(170, "qa", "getComboboxItems", "INTEGER:6")
                + call(180, "qa", "performClickOnComboboxItemPosition", "INTEGER:6", "INTEGER:0")
                + "<\n" // the picked item
                + call(190, "qa", "getInformation", "STRING:decimalSeparator")
                + call(195, "qa", "getInformation", "STRING:dateformat")
                + call(200, "qa", "basicTests", "STRING:unescapeContentInValues")
                + call(210, "qa", "ls", "STRING:" + dir, "STRING:")
                + call(220, "qa", "changeOrientation", "STRING:landscape")
                + call(230, "qa", "getOrientation")
                + call(240, "qa", "openMessageBox")
                + call(250, "qa", "takeScreenshot")
                + call(260, "qa", "getFolderInfo", "STRING:clickOnFolder", "STRING:2", "INTEGER:0")
                + call(270, "qa", "getErrors")
                + call(280, "qa", "cleanup"));
        shadowOf(host.application()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The media store keeps the screenshot that the client inserts (Robolectric numbers inserted rows from 1).
        ByteArrayOutputStream screenshot = new ByteArrayOutputStream();
        // Robolectric numbers inserted rows from 1, so this is the first image's URI. The
        // screenshot bytes arrive in the stream registered on it, and takeScreenshot answers with
        // this URI.
        Uri screenshotUri = Uri.parse(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/1");
        shadowOf(host.application().getContentResolver()).registerOutputStream(screenshotUri, screenshot);
        AbstractClientActivity activity = host.connect(runtime);

        // Android turns the screen when the application asks for landscape.
        host.await("the landscape request", 30000, () -> activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Applies the landscape configuration that the client's orientation request would cause on
        // a device, before the next answers are read.
        RuntimeEnvironment.setQualifiers("+land");
        // The user answers the message box.
        host.await("the message box", 10000, () -> ShadowDialog.getLatestDialog() instanceof com.torberex.gma.client.widgets.AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.await("the last answer", 10000, () -> runtime.messages().stream().anyMatch(m -> m.startsWith("event _om 22{}")));

        // Drops the first message and cuts each remaining one from after its first "{}{" to before
        // its last character. This leaves only the event content.
        List<String> messages = runtime.messages().stream().skip(1).map(m -> m.substring(m.indexOf("{}{") + 3, m.length() - 1))
                .collect(Collectors.toList());
        // The events from sendEvents come in two messages: the typed "abc" with Return goes out as
        // a Tab key event, and the left click on node 11 sends an ActionEvent. Picking combo item
        // position 0 sends value "a". getFolderInfo on node 2, a form, answers result -4 with an
        // error message instead of a value.
        assertEquals(Arrays.asList(returned("0"), returned("0"),
                returned("Connection/UserInterface(demo)/Window(w)/Form(f)/Grid/FormField(cust.name)"), returned("3"),
                "{ConfigureEvent 0 {{idRef \"4\"}{value \"abc\"}{cursor \"3\"}{cursor2 \"3\"}}}{KeyEvent 0 {{keyName \"Tab\"}{idRef\"4\"}}}",
                "{ConfigureEvent 0 {{idRef \"4\"}{value \"abc\"}{cursor \"3\"}{cursor2 \"3\"}}}{ActionEvent 0 {{idRef \"11\"}}}",
                returned("abc"), returned("cust.name"), returned(null), returned("[\\\"Apple\\\",\\\"Banana\\\"]"), returned(null),
                "{ConfigureEvent 0 {{idRef \"6\"}{value \"a\"}}}",
                returned("."), returned("M/d/yyyy"), returned("test\\nmy\\tunescapedstring"), returned("a.txt"), returned("0"), returned("LANDSCAPE"),
                returned("OK"), returned(screenshotUri.toString()),
                "{FunctionCallEvent 0 {{result \"-4\"} {errorMessage \"QA getFolderInfo: node id 2 is not a folder node\"}}}",
                returned(""), returned("0")), messages);
        // The captured screenshot must begin with the four-byte PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(screenshot.toByteArray(), 4));
    }

    private static String returned(String value) {
        // A null value gives isNull "1" and an empty value. Any other value gives isNull "0" and
        // the value as written.
        return "{FunctionCallEvent 0{{result \"0\"}}{{FunctionCallReturn 1{{isNull \"" + (value == null ? "1\"}{value \"\"" : "0\"}{value \"" + value + "\"")
                + "}}{}}}}";
    }
}
