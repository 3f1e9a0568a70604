/*
 * Checks that the client serves a runtime that connects over TCP to port 6400. The scripted
 * StandInRuntime sends a UserInterface tree with a window, a form and a menu, then a feinfo
 * FunctionCall. The test waits until the tree is rendered as the activity's title and menu, then
 * fires the menu action. It then reads the events the runtime received, matching them by name in
 * the order they arrive.
 */
package com.torberex.gma.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.host.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.runtime.StandInRuntime;

/** A runtime connects over TCP to port 6400; its window shows, an action goes back, feinfo is answered. */
@RunWith(RobolectricTestRunner.class)
public class RemoteRuntimeTest {

    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void remoteRuntimeWindowShowsAndAnswers() throws Exception {
        // Node ids matter below: MenuAction 3 becomes the menu item with id 3, and FunctionCall 10
        // asks feinfo for "feVersion".
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400,
                "> om 0 {{an 0 UserInterface 0 {{name \"demo\"} {runtimeStatus \"interactive\"} {currentWindow \"1\"} {focus \"2\"}} {"
                        + "{Window 1 {{name \"w\"} {text \"Remote window\"}} {{Form 4 {{name \"f\"} {text \"Remote form\"}} {}}"
                        + "{Menu 2 {{text \"Main\"} {active \"1\"}} {{MenuAction 3 {{name \"go\"} {text \"Go\"} {active \"1\"}} {}}}}}}}}}\n"
                        + "<\n"
                        + "> om 1 {{an 0 FunctionCall 10 {{isSystem \"0\"} {moduleName \"standard\"} {name \"feinfo\"} {paramCount \"1\"} {returnCount \"1\"}}"
                        + " {{FunctionCallParameter 11 {{dataType \"STRING\"} {value \"feVersion\"}} {}}}}}\n"
                        + "<\n");
        AbstractClientActivity activity = host.connect(runtime);
        // String.valueOf turns a null title into the text "null", so the check stays false instead
        // of throwing until the title is set.
        host.await("the window's title", 10000, () -> "Remote window".equals(String.valueOf(activity.getSupportActionBar().getTitle())));

        // The menu is filled after the title, so the item is awaited before its title is read.
        host.await("the Go action", 10000, () -> activity.getMenu().findItem(3) != null);
        assertEquals("Go", activity.getMenu().findItem(3).getTitle().toString());
        // Performs the item as a user tap would; the runtime must receive an ActionEvent whose
        // idRef is the MenuAction's node id.
        activity.getMenu().performIdentifierAction(3, 0);
        assertTrue(host.awaitMessage(runtime, "ActionEvent").contains("idRef \"3\""));

        // The feinfo answer arrives as a FunctionCallEvent; the whole answer is the assertion
        // message, so a failure shows what came back.
        String answer = host.awaitMessage(runtime, "FunctionCallEvent");
        assertTrue(answer, answer.contains("{value \"4.01.02\"}"));
    }
}
