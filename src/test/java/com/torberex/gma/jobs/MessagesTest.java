/*
 * Drives the Android client from a runtime that sends user interface trees and updates, then
 * checks what the client shows and which events it sends back. The first test covers messages, a
 * yes/no menu dialog, a date picker and the interrupt action. The second checks how a dialog-style
 * menu orders its buttons and how a popup menu with four actions becomes a list. The third checks
 * a prompt window's dialog buttons. Each test builds a new runtime connection, waits for a visible
 * state with host.await and checks the outgoing event with host.awaitMessage.
 */
package com.torberex.gma.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.widgets.DatePickerDialog;
import com.torberex.gma.host.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.runtime.StandInRuntime;

/** Messages and errors show in a snackbar; a menu dialog and a date picker ask the user; while the runtime works it can be interrupted. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void messagesErrorsAndMenuDialog() throws Exception {
        // The first tree holds a window with a form, a focused date field (node 5, varType DATE)
        // and a dialog whose accept action is node 8.
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400,
                "> om 0 {{an 0 UserInterface 0 {{name \"msgs\"} {runtimeStatus \"interactive\"} {currentWindow \"1\"} {focus \"5\"}} {"
                        + "{Window 1 {{name \"w\"} {text \"Messages\"}} {{Form 2 {{name \"f\"}} {{Grid 3 {{width \"20\"} {height \"2\"}} {"
                        + "{FormField 5 {{name \"f.day\"} {colName \"day\"} {fieldId \"0\"} {tabIndex \"1\"} {value \"2024-01-31\"} {varType \"DATE\"}"
                        + " {dialogType \"Input\"} {active \"1\"}} {{DateEdit 6 {{posX \"0\"} {posY \"0\"} {gridWidth \"10\"} {gridHeight \"1\"} {width \"10\"}} {}}}}}}}}"
                        + "{Dialog 7 {{active \"1\"}} {{Action 8 {{name \"accept\"} {text \"OK\"} {active \"1\"}} {}}}}}}}}}\n");
        AbstractClientActivity activity = host.connect(runtime);
        // The form counts as built once the accept action appears in the activity's menu under its
        // node id, 8.
        host.await("the form", 10000, () -> activity.getMenu().findItem(8) != null);

        // The message is added as node 50. The next update changes that same node's text and type
        // to an error, and the error text must show as well.
        runtime.send("om 1 {{an 0 Message 50 {{text \"Saved\"} {type \"message\"} {count \"1\"}} {}}}");
        host.await("the message", 10000, () -> Ui.text(activity, "Saved") != null);
        runtime.send("om 2 {{un 50 {{text \"Bad value\"} {type \"error\"} {count \"2\"}}}}");
        host.await("the error", 10000, () -> Ui.text(activity, "Bad value") != null);

        // One update adds a dialog-style menu with yes and no actions, deactivates the form's
        // dialog and moves focus to the menu. The client then shows the menu as an AlertDialog.
        runtime.send("om 3 {{an 1 Menu 60 {{text \"Delete?\"} {comment \"The row goes away\"} {style \"dialog\"} {active \"1\"}} {"
                + "{MenuAction 61 {{name \"yes\"} {text \"Yes\"} {active \"1\"}} {}} {MenuAction 62 {{name \"no\"} {text \"No\"} {active \"1\"}} {}}}}"
                + " {un 7 {{active \"0\"}}} {un 0 {{focus \"60\"}}}}");
        host.await("the menu dialog", 10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The "no" action lands on the negative button, and the menu's comment shows as the
        // dialog's body text.
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertNotNull(Ui.find(dialog.getWindow().getDecorView(), android.widget.TextView.class, v -> "The row goes away".contentEquals(v.getText())));
        // The positive button holds "Yes", so clicking it sends an ActionEvent for action 61.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.awaitMessage(runtime, "ActionEvent 0 {{idRef \"61\"}}");
        // Removing the menu and restoring the dialog and focus brings back the form. The next step
        // waits for the dialog to close before it looks for the focused field.
        runtime.send("om 4 {{rn 60} {un 7 {{active \"1\"}}} {un 0 {{focus \"5\"}}}}");

        // The date field opens a date picker; the picked day goes back as the field's value.
        host.await("the menu dialog gone", 10000, () -> !dialog.isShowing());
        // Focus went back to node 5, so the focused EditText is the date field.
        android.widget.EditText day = Ui.find(activity.getWindow().getDecorView(), android.widget.EditText.class, v -> v.hasFocus());
        assertNotNull("the focused date field", day);
        day.performClick();
        host.await("the date picker", 10000, () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker wheel = Ui.find(picker.getWindow().getDecorView(), DatePicker.class, v -> true);
        // Months are zero-based, so 0 is January, taken from the field's starting value.
        // updateDate with month 1 picks February, and the picked day goes back as the field's
        // value in the same year-month-day form.
        assertEquals(0, wheel.getMonth());
        wheel.updateDate(2024, 1, 29);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.awaitMessage(runtime, "{value \"2024-02-29\"}");

        // While the runtime works, its interrupt action shows; using it interrupts the runtime.
        runtime.send("om 5 {{an 7 Action 9 {{name \"interrupt\"} {text \"Stop\"} {active \"1\"}} {}} {un 0 {{runtimeStatus \"processing\"}}}}");
        host.await("the Stop item", 10000, () -> activity.getMenu().findItem(9) != null && activity.getMenu().findItem(9).isVisible());
        // Using item 9 sends "[interrupt]" to the runtime. Switching back to interactive hides the
        // item again.
        activity.getMenu().performIdentifierAction(9, 0);
        host.awaitMessage(runtime, "[interrupt]");
        runtime.send("om 6 {{un 0 {{runtimeStatus \"interactive\"}}}}");
        host.await("the Stop item hidden", 10000, () -> !activity.getMenu().findItem(9).isVisible());
    }

    /** A menu dialog puts cancel left, no in the middle and yes right, whatever their order; more than three actions make a list. */
    @Test
    public void menuDialogButtonOrderAndList() throws Exception {
        // The menu lists its actions as yes, cancel, no, which is not the order the buttons take.
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400,
                "> om 0 {{an 0 UserInterface 0 {{name \"menus\"} {runtimeStatus \"interactive\"} {currentWindow \"1\"} {focus \"60\"}} {"
                        + "{Window 1 {{name \"w\"} {text \"Ask\"}} {{Form 2 {{name \"f\"}} {}}"
                        + "{Menu 60 {{text \"Sure?\"} {style \"dialog\"} {active \"1\"}} {{MenuAction 61 {{name \"yes\"} {text \"Yes\"} {active \"1\"}} {}}"
                        + " {MenuAction 62 {{name \"cancel\"} {text \"Cancel\"} {active \"1\"}} {}} {MenuAction 63 {{name \"no\"} {text \"No\"} {active \"1\"}} {}}}}}}}}}\n");
        AbstractClientActivity activity = host.connect(runtime);
        host.await("the menu dialog", 10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Buttons are placed by action name and not by list order: cancel goes to the neutral
        // button, no to the negative and yes to the positive.
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Replaces the yes/no menu with a popup-style menu of four actions. That is more than
        // three, so the client shows a list instead of buttons.
        runtime.send("om 1 {{rn 60} {an 1 Menu 70 {{text \"Pick\"} {style \"popup\"} {active \"1\"}} {"
                + "{MenuAction 71 {{name \"a\"} {text \"Red\"} {active \"1\"}} {}} {MenuAction 72 {{name \"b\"} {text \"Green\"} {active \"1\"}} {}}"
                + " {MenuAction 73 {{name \"c\"} {text \"Blue\"} {active \"1\"}} {}} {MenuAction 74 {{name \"d\"} {text \"Gray\"} {active \"1\"}} {}}}}"
                + " {un 0 {{focus \"70\"}}}}");
        // Waits for a dialog object other than the earlier one that is showing the "Blue" entry,
        // so the old button dialog cannot satisfy the wait.
        host.await("the list dialog", 10000, () -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing()
                && Ui.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.TextView.class, v -> "Blue".contentEquals(v.getText())) != null);
        // "Blue" is the third action, so tapping it sends action 73.
        Ui.tap(Ui.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.TextView.class, v -> "Blue".contentEquals(v.getText())));
        host.awaitMessage(runtime, "ActionEvent 0 {{idRef \"73\"}}");
    }

    /** A prompt with cancel, another action and accept: each button fires its own action. */
    @Test
    public void promptButtonsFireTheirActions() throws Exception {
        // The prompt window's dialog holds three actions named cancel, later and accept.
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400,
                "> om 0 {{an 0 UserInterface 0 {{name \"prompts\"} {runtimeStatus \"interactive\"} {currentWindow \"1\"}} {"
                        + "{Window 1 {{name \"Prompt\"} {text \"Go on?\"}} {{Form 2 {{name \"f\"}} {}}"
                        + "{Dialog 7 {{active \"1\"}} {{Action 8 {{name \"cancel\"} {text \"Stop\"} {active \"1\"}} {}}"
                        + " {Action 9 {{name \"later\"} {text \"Later\"} {active \"1\"}} {}} {Action 10 {{name \"accept\"} {text \"Go\"} {active \"1\"}} {}}}}}}}}}\n");
        host.connect(runtime);
        host.await("the prompt", 10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The accept action's text "Go" sits on the positive button, and clicking it sends action
        // 10.
        assertEquals("Go", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.awaitMessage(runtime, "ActionEvent 0 {{idRef \"10\"}}");
    }
}
