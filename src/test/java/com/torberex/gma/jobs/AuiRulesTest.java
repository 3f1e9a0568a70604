/*
 * Checks the parsing rules and the event queue that the form and field tests depend on. FORM is a
 * window with an escaped label, an unknown node type, an input field with an abbreviated attribute
 * name, a slider, and a dialog with an accept action. The first test reads the parsed nodes
 * through the NodesManager. It then types into the edit, and after that the script's update adds,
 * changes and removes nodes. The second test sends events while the runtime has not yet answered,
 * to show that they are held and merged.
 */
package com.torberex.gma.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.NodesManager;
import com.torberex.gma.client.model.FormFieldNode;
import com.torberex.gma.client.model.UnknownNode;
import com.torberex.gma.host.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.runtime.StandInRuntime;

/** The rules that the form and field jobs rest on: the Parser's orders (escapes, unknown and abbreviated names, updates, removals) and the event queue. */
@RunWith(RobolectricTestRunner.class)
public class AuiRulesTest {

    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The label's text carries an escaped quote, backslash, newline and tab, and an unknown
     * attribute, sparkle. Gizmo is an unknown node type, and sqT is a short attribute name. Slider
     * 31 runs from 0 to 10 in steps of 1 and starts at 2.
     */
    private static final String FORM = "> om 0 {{an 0 UserInterface 0 {{name \"demo\"} {runtimeStatus \"interactive\"} {currentWindow \"1\"} {focus \"10\"}} {"
            + "{Window 1 {{text \"W\"}} {{Form 2 {} {{Grid 3 {{width \"20\"} {height \"3\"}} {"
            + "{Label 6 {{text \"Say \\\"hi\\\" \\\\ ok\\n\\tbye\"} {sparkle \"yes\"} {posX \"0\"} {posY \"0\"} {gridWidth \"20\"} {gridHeight \"1\"}} {}}"
            + "{Gizmo 7 {{shine \"1\"}} {}}"
            + "{FormField 10 {{value \"Smith\"} {sqT \"customer\"} {active \"1\"} {dialogType \"Input\"}} {{Edit 11 {{posX \"0\"} {posY \"1\"} {gridWidth \"20\"} {gridHeight \"1\"}} {}}}}"
            + "{FormField 30 {{value \"2\"} {active \"1\"} {dialogType \"Input\"}} {{Slider 31 {{valueMin \"0\"} {valueMax \"10\"} {step \"1\"} {posX \"0\"} {posY \"2\"} {gridWidth \"20\"} {gridHeight \"1\"}} {}}}}"
            + "}}}}}} {Dialog 40 {{active \"1\"}} {{Action 41 {{name \"accept\"} {text \"OK\"} {active \"1\"}} {}}}}}}}}}\n";

    @Test
    public void ordersAreParsedWithEscapesUnknownNamesUpdatesAndRemovals() throws Exception {
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400, FORM + "<\n"
                + "> om 1 {{un 6 {{text \"tab\\there\"}}} {rn 7} {an 3 Label 8 {{text \"added\"} {posY \"3\"}} {}}}\n<\n");
        AbstractClientActivity activity = host.connect(runtime);
        NodesManager nodes = activity.getCurrentApplication().getNodesManager();
        host.await("the form", 10000, () -> nodes.getNode(11) != null && nodes.getNode(11).getController() != null);
        TextView label = (TextView) nodes.getNode(6).getController().getView();
        assertEquals("Say \"hi\" \\ ok\n\tbye", label.getText().toString());
        assertEquals("Gizmo", ((UnknownNode) nodes.getNode(7)).getTypeString());
        // sqT is read into the field's SQL table name.
        assertEquals("an abbreviated name", "customer", ((FormFieldNode) nodes.getNode(10)).getAuiSqlTabName());

        // A typed value goes back escaped as the runtime reads it.
        EditText edit = (EditText) nodes.getNode(11).getController().getView();
        edit.setText("a\"b\\c\nd");
        // An Enter key-up sends the value as a ConfigureEvent for field 10. The quote, backslash
        // and newline go escaped as \", \\ and \n.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertTrue(host.awaitMessage(runtime, "ConfigureEvent").contains("{idRef \"10\"}{value \"a\\\"b\\\\c\\nd\"}"));

        host.await("the update", 10000, () -> label.getText().toString().equals("tab\there"));
        // The removed node is gone from the NodesManager.
        assertNull(nodes.getNode(7));
        assertEquals("added", ((TextView) nodes.getNode(8).getController().getView()).getText().toString());
    }

    @Test
    public void eventsWaitWhileTheRuntimeWorksAndANewerValueReplacesTheQueuedOne() throws Exception {
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400, FORM + "<\n<\n");
        AbstractClientActivity activity = host.connect(runtime);
        NodesManager nodes = activity.getCurrentApplication().getNodesManager();
        host.await("the form", 10000, () -> nodes.getNode(31) != null && nodes.getNode(31).getController() != null);
        EditText edit = (EditText) nodes.getNode(11).getController().getView();
        SeekBar slider = (SeekBar) nodes.getNode(31).getController().getView();

        // The user types and accepts: the value goes first, the action after it, in one message.
        edit.setText("Jones");
        // The test clicks OK without any key on the edit, and the typed value still goes first, in
        // the same message as the ActionEvent.
        FormFieldsTest.findAction(activity.getWindow().getDecorView(), "OK").performClick();
        String first = host.awaitMessage(runtime, "ActionEvent");
        assertTrue(first, first.matches(".*\\{idRef \"10\"\\}\\{value \"Jones\"\\}.*\\{ActionEvent 0 \\{\\{idRef \"41\"\\}\\}\\}\\}"));

        // While the runtime works on it, the user moves the slider twice: nothing goes until the runtime's answer,
        // then only the newer value.
        slider.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        host.pump();
        slider.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        host.pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the client retries every 200 ms
        // No new message arrives while the runtime has not answered, even after the client's
        // retries.
        assertEquals(2, runtime.messages().size());
        // The runtime's answer to the first message.
        runtime.send("om 1 {{un 10 {{value \"Jones\"}}}}");
        host.await("the slider's value", 10000, () -> {
            // Each poll moves the clock by 200 ms, one client retry, so the queued event has a
            // chance to go.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return runtime.messages().size() > 2;
        });
        String second = runtime.messages().get(2);
        // The queued value 3 was replaced by 4 before it went, and the ActionEvent is not sent a
        // second time.
        assertTrue(second, second.contains("{value \"4\"}") && !second.contains("{value \"3\"}"));
        assertFalse(second.contains("ActionEvent"));
    }
}
