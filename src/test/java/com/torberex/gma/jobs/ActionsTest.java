/*
 * Checks that a runtime's actions reach the user as a button, action-bar items, a floating button,
 * a drawer menu, keys and an idle timer, and that each gesture comes back as an ActionEvent naming
 * the node's id. Each test gives a StandInRuntime a scripted UserInterface tree over TCP and
 * connects the AndroidHost to it. It then waits for a view, acts on it, and waits for the matching
 * message. After each event, answer sets runtimeStatus back to interactive with the next order
 * number, so that the client will send the following event.
 */
package com.torberex.gma.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.host.AndroidHost;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.runtime.StandInRuntime;

/** The runtime's actions show as a button, action-bar items and a floating button; what the user does goes back as events. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own host; tearDown closes
     * it.
     */
    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void actionsShowAndGoBack() throws Exception {
        // The tree gives save the accelerator Control-S through the ActionDefaultList. The window
        // holds the Hello button 4 and field 5 with its Edit 6, and focus "5" gives that field the
        // focus. The dialog holds actions 8 to 12: nextfield (12) has defaultView "no", and the
        // idle action (11) fires after 1 second.
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400,
                "> om 0 {{an 0 UserInterface 0 {{name \"actions\"} {runtimeStatus \"interactive\"} {currentWindow \"1\"} {focus \"5\"}} {"
                        + "{ActionDefaultList 90 {} {{ActionDefault 91 {{name \"save\"} {text \"Save\"} {acceleratorName \"Control-S\"}} {}}}}"
                        + "{Window 1 {{name \"w\"} {text \"Actions\"}} {"
                        + "{Form 2 {{name \"f\"}} {{Grid 3 {{width \"20\"} {height \"2\"}} {"
                        + "{Button 4 {{name \"hello\"} {text \"Hello\"} {actionActive \"1\"} {posX \"0\"} {posY \"0\"} {gridWidth \"10\"} {gridHeight \"1\"}} {}}"
                        + "{FormField 5 {{name \"f.a\"} {colName \"a\"} {fieldId \"0\"} {tabIndex \"1\"} {value \"x\"} {dialogType \"Input\"} {active \"1\"}}"
                        + " {{Edit 6 {{posX \"0\"} {posY \"1\"} {gridWidth \"10\"} {gridHeight \"1\"} {width \"10\"}} {}}}}}}}}"
                        + "{Dialog 7 {{active \"1\"}} {"
                        + "{Action 8 {{name \"save\"} {text \"Save\"} {active \"1\"}} {}}"
                        + "{Action 9 {{name \"cancel\"} {text \"Cancel\"} {active \"1\"}} {}}"
                        + "{Action 10 {{name \"new\"} {text \"New\"} {active \"1\"}} {}}"
                        + "{Action 12 {{name \"nextfield\"} {active \"1\"} {defaultView \"no\"}} {}}"
                        + "{IdleAction 11 {{name \"idle\"} {timeout \"1\"}} {}}}}}}}}}\n");
        AbstractClientActivity activity = host.connect(runtime);
        // Action-bar items take their node's id as the item id, so the Save action's item is found
        // as 8.
        host.await("the Save item", 10000, () -> activity.getMenu().findItem(8) != null);
        assertEquals("Save", activity.getMenu().findItem(8).getTitle().toString());

        activity.getMenu().performIdentifierAction(8, 0);
        assertTrue(host.awaitMessage(runtime, "ActionEvent").contains("idRef \"8\""));
        // Events wait while the runtime works, so without this answer the Hello tap below would
        // stay queued.
        answer(runtime, 1);

        // Hello has actionActive "1", so tapping it sends an ActionEvent for the button's own
        // node, 4.
        TextView hello = Ui.text(activity, "Hello");
        assertNotNull("the Hello button", hello);
        Ui.tap(hello);
        awaitAction(runtime, 4);
        answer(runtime, 2);

        // The first FloatingActionButton in the window is taken; the test expects it to stand for
        // New, node 10.
        com.google.android.material.floatingactionbutton.FloatingActionButton fab = Ui.find(activity.getWindow().getDecorView(),
                com.google.android.material.floatingactionbutton.FloatingActionButton.class, v -> true);
        assertNotNull("the floating New button", fab);
        fab.performClick();
        awaitAction(runtime, 10);
        answer(runtime, 3);

        // The dialog has no close action, so back falls to cancel, node 9.
        activity.onBackPressed();
        awaitAction(runtime, 9);
        answer(runtime, 4);

        View edit = Ui.find(activity.getWindow().getDecorView(), com.torberex.gma.client.widgets.FEditText.class, v -> true);
        assertTrue("the field has the focus", edit.isFocused());
        // Ctrl+S is sent as a key-up to the focused edit; the test only waits for keyName
        // "CONTROL-S" in any message, whatever event carries it.
        edit.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_S, 0, KeyEvent.META_CTRL_ON));
        host.await("the key event", 10000, () -> runtime.messages().stream().anyMatch(m -> m.contains("keyName \"CONTROL-S\"")));
        answer(runtime, 5);
        ((android.widget.TextView) edit).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_NEXT);
        awaitAction(runtime, 12);
        answer(runtime, 6);

        // No answer follows, so the idle action's 1-second timer is the only thing that can send
        // this message.
        host.await("the idle action", 10000, () -> runtime.messages().stream().anyMatch(m -> m.contains("ActionEvent 0 {{idRef \"11\"")));
    }

    @Test
    public void menusShowAndGoBack() throws Exception {
        // A TopMenu for the side drawer (command 22, plus a hidden separator), a ToolBar item 31
        // for the action bar, and a window Menu 2 whose entry Go is node 3.
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400,
                "> om 0 {{an 0 UserInterface 0 {{name \"menus\"} {runtimeStatus \"interactive\"} {currentWindow \"1\"} {focus \"2\"}} {"
                        + "{TopMenu 20 {} {{TopMenuGroup 21 {{text \"File\"}} {{TopMenuCommand 22 {{name \"open\"} {text \"Open\"} {actionActive \"1\"}} {}}{TopMenuSeparator 23 {{hidden \"1\"}} {}}}}}}"
                        + "{ToolBar 30 {} {{ToolBarItem 31 {{name \"print\"} {text \"Print\"} {actionActive \"1\"}} {}}}}"
                        + "{Window 1 {{name \"w\"} {text \"Menus\"}} {{Menu 2 {{text \"Main\"} {active \"1\"}}"
                        + " {{MenuAction 3 {{name \"go\"} {text \"Go\"} {active \"1\"}} {}}}}}}}}}\n");
        AbstractClientActivity activity = host.connect(runtime);
        host.await("the Go entry", 10000, () -> Ui.text(activity, "Go") != null);
        Ui.tap(Ui.text(activity, "Go"));
        awaitAction(runtime, 3);
        answer(runtime, 1);

        // The toolbar item shows as an action-bar item with id 31, as the actions do.
        host.await("the Print item", 10000, () -> activity.getMenu().findItem(31) != null);
        activity.getMenu().performIdentifierAction(31, 0);
        awaitAction(runtime, 31);
        answer(runtime, 2);

        // The user opens the side drawer, where the top menu lives.
        activity.getCurrentApplication().getUserInterfaceNode().getController().getDrawerLayout().openDrawer(Gravity.START, false);
        // Open exists only once the drawer is open; openDrawer with false skips the animation.
        host.await("the Open command", 10000, () -> Ui.text(activity, "Open") != null);
        Ui.tap(Ui.text(activity, "Open"));
        awaitAction(runtime, 22);
    }

    /** Back takes the first active of close, cancel, accept; an idle action waits its whole timeout after the last touch. */
    @Test
    public void backKeyOrderAndIdleRestart() throws Exception {
        // Close (10) starts inactive, so the first back must pick cancel (9); accept (8) is never
        // reached while cancel is active.
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400,
                "> om 0 {{an 0 UserInterface 0 {{name \"rules\"} {runtimeStatus \"interactive\"} {currentWindow \"1\"} {focus \"2\"}} {"
                        + "{Window 1 {{name \"w\"} {text \"Rules\"}} {{Form 2 {{name \"f\"}} {}}"
                        + "{Dialog 7 {{active \"1\"}} {"
                        + "{Action 8 {{name \"accept\"} {text \"OK\"} {active \"1\"}} {}}"
                        + "{Action 9 {{name \"cancel\"} {text \"Cancel\"} {active \"1\"}} {}}"
                        + "{Action 10 {{name \"close\"} {text \"Close\"} {active \"0\"}} {}}"
                        + "{IdleAction 11 {{name \"idle\"} {timeout \"2\"}} {}}}}}}}}}\n");
        AbstractClientActivity activity = host.connect(runtime);
        host.await("the OK item", 10000, () -> activity.getMenu().findItem(8) != null);
        activity.onBackPressed();
        awaitAction(runtime, 9);
        // This update makes close active. The next back must then pick close over cancel, which
        // shows that close comes first in the order.
        runtime.send("om 1 {{un 10 {{active \"1\"}}}}");
        host.await("close active", 10000, () -> activity.getMenu().findItem(10).isEnabled());
        activity.onBackPressed();
        awaitAction(runtime, 10);
        answer(runtime, 2);
        // Waits for the client to see the interactive status again before the idle timing starts.
        host.await("the answer", 10000, () -> activity.getCurrentApplication().getApplicationRuntimeStatus()
                == com.torberex.gma.client.model.AbstractNode.RuntimeStatus.INTERACTIVE);

        // 1500 ms of the 2-second idle timeout pass, then the user touches the window. If the
        // touch did not restart the timer, the action would fire about 500 ms later. The check
        // below requires at least 2000 ms after the touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Ui.touch(activity, activity.getWindow().getDecorView());
        long touched = SystemClock.uptimeMillis();
        awaitAction(runtime, 11);
        assertTrue("the idle action came too early", SystemClock.uptimeMillis() - touched >= 2000);
    }

    private void awaitAction(StandInRuntime runtime, int idRef) {
        // The pattern keeps the closing quote, so waiting for idRef "1" does not match a message
        // for "10".
        host.await("action " + idRef, 10000, () -> runtime.messages().stream().anyMatch(m -> m.contains("ActionEvent 0 {{idRef \"" + idRef + "\"")));
    }

    /**
     * Sets runtimeStatus "interactive" on the root node 0; callers pass orders 1, 2, 3 … in
     * sequence.
     */
    private static void answer(StandInRuntime runtime, int order) throws Exception {
        runtime.send("om " + order + " {{un 0 {{runtimeStatus \"interactive\"}}}}");
    }
}
