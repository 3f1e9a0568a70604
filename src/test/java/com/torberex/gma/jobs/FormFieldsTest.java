/*
 * Checks the input widgets the client builds from FormField nodes sent by a StandInRuntime. Each
 * widget must show the value it was given, user edits must go back in the messages the runtime
 * expects, and later value changes from the runtime must show. A typed value goes back with the
 * next focus request or action, while a check box change and a combobox pick go back as
 * ConfigureEvent. The file also covers completer suggestions that arrive from the runtime and the
 * picker of an interval with a fraction. field() writes the node text and takes grid rows from the
 * static row counter, which each test using it resets first. Widgets are reached through
 * NodesManager at each field's id plus one, and action buttons through findAction.
 */
package com.torberex.gma.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.appcompat.view.menu.ActionMenuItemView;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.NodesManager;
import com.torberex.gma.client.controllers.ComboBoxController;
import com.torberex.gma.client.widgets.IntervalPickerDialog;
import com.torberex.gma.host.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import standin.runtime.StandInRuntime;

/** The fields of an input dialog show their values, typed values go back with the next action, updates show. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FormFieldsTest {

    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The next posY that field() hands out. It grows by one per call and is static, so it carries
     * over between tests unless reset.
     */
    private static int row;

    /** A FormField of an active input dialog, with its widget on the next grid row. */
    private static String field(int id, String value, String widget, String widgetAttributes, String children) {
        // The widget's node id is always id + 1, which is why field 10's Edit is node 11 and check
        // box field 26 is node 27. For example, field(10, "Smith", "Edit", "", "") with row 0 puts
        // Edit 11 at posY 0 and leaves row at 1.
        return "{FormField " + id + " {{name \"r.f" + id + "\"} {value \"" + value + "\"} {active \"1\"} {dialogType \"Input\"}"
                + " {tabIndex \"" + id + "\"} {varType \"STRING\"}} {{" + widget + " " + (id + 1) + " {{posX \"0\"} {posY \"" + row++ + "\"}"
                + " {gridWidth \"20\"} {gridHeight \"1\"} {width \"20\"}" + widgetAttributes + "} {" + children + "}}}}";
    }

    @Test
    public void fieldsShowTypedValuesGoBack() throws Exception {
        // Rows must restart at 0 so the 13 fields fill rows 0 to 12 of the grid, whose height is
        // "13".
        row = 0;
        String fields = String.join("\n  ",
                field(10, "Smith", "Edit", "", ""),
                field(12, "B1", "ButtonEdit", " {action \"zoom\"} {actionActive \"1\"}", ""),
                field(14, "2024-03-05", "DateEdit", " {format \"yyyy-mm-dd\"}", ""),
                field(16, "2024-03-05 10:20:30", "DateTimeEdit", "", ""),
                field(18, "10:20:30", "TimeEdit", "", ""),
                field(20, "7", "SpinEdit", " {valueMin \"0\"} {valueMax \"10\"} {step \"1\"}", ""),
                field(22, "line1\\nline2", "TextEdit", "", ""),
                field(24, "b", "ComboBox", "", "{Item 60 {{name \"a\"} {text \"Alpha\"}} {}} {Item 61 {{name \"b\"} {text \"Beta\"}} {}}"),
                field(26, "1", "CheckBox", " {text \"Agree\"} {valueChecked \"1\"} {valueUnchecked \"0\"}", ""),
                field(28, "y", "RadioGroup", "", "{Item 62 {{name \"x\"} {text \"Xray\"}} {}} {Item 63 {{name \"y\"} {text \"Yankee\"}} {}}"),
                field(30, "3", "Slider", " {valueMin \"0\"} {valueMax \"10\"} {step \"1\"}", ""),
                field(32, "Ca", "Edit", "", "{Completer 64 {{size \"2\"}} {{Item 65 {{text \"Cat\"}} {}} {Item 66 {{text \"Cow\"}} {}}}}"),
                field(34, "40", "ProgressBar", " {valueMin \"0\"} {valueMax \"100\"}", ""));
        // The script answers the client's turns in order. The first turn moves focus to field 26
        // and sets field 10's value to Jones. The second sets the box's value to 0, the third
        // answers with no change, and the fourth sets new values after the accept, turns the
        // dialog and field 10 inactive, and moves focus back to 10.
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400, String.join("\n",
                "> om 0 {{an 0 UserInterface 0 {{name \"demo\"} {runtimeStatus \"interactive\"} {currentWindow \"1\"} {focus \"10\"}} {",
                "  {Window 1 {{name \"w\"} {text \"Fields\"}} {{Form 2 {{name \"f\"}} {{Grid 3 {{width \"20\"} {height \"13\"}} {",
                "  " + fields + "}}}}",
                "  {Dialog 40 {{active \"1\"}} {{Action 41 {{name \"accept\"} {text \"OK\"} {active \"1\"}} {}} {Action 42 {{name \"cancel\"} {text \"Cancel\"} {active \"1\"}} {}}}}}}}}}",
                "<",
                "> om 1 {{un 0 {{focus \"26\"}}} {un 26 {{cursor \"0\"} {cursor2 \"0\"}}} {un 10 {{value \"Jones\"}}}}",
                "<",
                "> om 2 {{un 26 {{value \"0\"}}}}",
                "<",
                "> om 3 {}",
                "<",
                "> om 4 {{un 10 {{value \"Brown\"}}} {un 24 {{value \"a\"}}} {un 26 {{value \"1\"}}} {un 30 {{value \"9\"}}} {un 28 {{value \"x\"}}}"
                        + " {un 34 {{value \"80\"}}} {un 40 {{active \"0\"}}} {un 10 {{active \"0\"}}} {un 0 {{focus \"10\"}}}}",
                "<", ""));
        AbstractClientActivity activity = host.connect(runtime);
        host.await("the fields", 10000, () -> FormLayoutTest.shownTexts(activity).contains("Smith"));
        List<String> texts = FormLayoutTest.shownTexts(activity);
        // The texts are the values as the widgets format them: the date 2024-03-05 shows as
        // 3/5/24, times show with 00 seconds, the combobox shows the text Beta for value b, and
        // the check box shows its label.
        assertTrue(texts.toString(), texts.containsAll(List.of("B1", "3/5/24", "3/5/24 10:20:00 AM", "10:20:00 AM", "7", "line1\nline2",
                "Beta", "Agree", "Xray", "Yankee", "Ca")));
        NodesManager nodes = activity.getCurrentApplication().getNodesManager();
        // Node 11 is field 10's Edit and node 27 is field 26's check box, following field()'s id +
        // 1 rule.
        EditText edit = (EditText) nodes.getNode(11).getController().getView();
        CheckBox checkBox = (CheckBox) nodes.getNode(27).getController().getView();
        assertTrue(edit.isEnabled() && edit.hasFocus() && checkBox.isChecked());
        ViewGroup radioGroup = (ViewGroup) nodes.getNode(29).getController().getView();
        SeekBar slider = (SeekBar) nodes.getNode(31).getController().getView();
        // The radio group's second button is Yankee, checked because the field's value is y.
        assertTrue(((RadioButton) radioGroup.getChildAt(1)).isChecked());
        assertEquals(3, slider.getProgress());
        ProgressBar progressBar = (ProgressBar) nodes.getNode(35).getController().getView();
        assertEquals(40, progressBar.getProgress());

        // The user types a name, then touches the check box: the typed value goes back before the focus request.
        edit.setText("Jones");
        tap(checkBox);
        String focusRequest = host.awaitMessage(runtime, "cursor");
        // The regex requires field 10's value Jones to come before field 26's cursor in the same
        // message, so the typed value is sent ahead of the focus request.
        assertTrue(focusRequest, focusRequest.matches(".*idRef \"10\"\\}\\{value \"Jones\".*idRef \"26\"\\}\\{cursor \"0\".*"));
        // The runtime moves the focus there; the touch then unchecks the box, and its value goes back.
        assertTrue(host.awaitMessage(runtime, "value \"0\"").contains("idRef \"26\""));
        assertTrue(!checkBox.isChecked() && checkBox.hasFocus());

        // The user picks Alpha in the combobox: the field shows it at once, and its value goes back.
        EditText combo = (EditText) nodes.getNode(25).getController().getView();
        combo.performClick();
        // The popup is reached through ComboBoxController, since the list it shows is not part of
        // the field's view.
        ListView items = ((ComboBoxController) nodes.getNode(25).getController()).getPopup().getListView();
        // Row 0 is Alpha, the item named a, so the value sent back is "a" and the field shows the
        // text, not the name.
        items.performItemClick(items.getChildAt(0), 0, 0);
        assertEquals("Alpha", combo.getText().toString());
        assertTrue(host.awaitMessage(runtime, "idRef \"24\"").contains("{ConfigureEvent 0 {{idRef \"24\"}{value \"a\"}}}"));

        // The user accepts: the action goes back; the runtime changes the values and ends the input.
        findAction(activity.getWindow().getDecorView(), "OK").performClick();
        host.awaitMessage(runtime, "ActionEvent");
        host.await("the new values", 10000, () -> FormLayoutTest.shownTexts(activity).containsAll(List.of("Brown", "Alpha")));
        // The fourth turn's values show: the box is checked again for value 1, field 10 is
        // inactive, the progress bar is at 80 and the slider at 9.
        assertTrue(checkBox.isChecked() && !edit.isEnabled());
        assertEquals(80, progressBar.getProgress());
        assertEquals(9, slider.getProgress());
        // Value x moves the check from the second radio button to the first.
        assertTrue(((RadioButton) radioGroup.getChildAt(0)).isChecked() && !((RadioButton) radioGroup.getChildAt(1)).isChecked());
    }

    @Test
    public void completerSuggestionsComeFromTheRuntime() throws Exception {
        row = 0;
        // The completer starts with size 0 and no items. The runtime's second turn adds Cat and
        // Cow, sets the size to 2 and sets the value to C.
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400, String.join("\n",
                "> om 0 {{an 0 UserInterface 0 {{name \"demo\"} {runtimeStatus \"interactive\"} {currentWindow \"1\"} {focus \"32\"}} {",
                "  {Window 1 {{name \"w\"} {text \"Fields\"}} {{Form 2 {{name \"f\"}} {{Grid 3 {{width \"20\"} {height \"1\"}} {",
                "  " + field(32, "", "Edit", "", "{Completer 64 {{size \"0\"}} {}}") + "}}}}",
                "  {Dialog 40 {{active \"1\"}} {{Action 41 {{name \"accept\"} {text \"OK\"} {active \"1\"}} {}}}}}}}}}",
                "<",
                "> om 1 {{an 64 Item 65 {{text \"Cat\"}} {}} {an 64 Item 66 {{text \"Cow\"}} {}} {un 64 {{size \"2\"}}} {un 32 {{value \"C\"}}}}",
                "<", ""));
        AbstractClientActivity activity = host.connect(runtime);
        NodesManager nodes = activity.getCurrentApplication().getNodesManager();
        // The test waits for the controller as well as the node, because the view is taken from
        // the controller.
        host.await("the field", 10000, () -> nodes.getNode(33) != null && nodes.getNode(33).getController() != null);
        AutoCompleteTextView edit = (AutoCompleteTextView) nodes.getNode(33).getController().getView();
        // Android gives the window of the activity it shows the focus (a drop-down only shows in a focused window).
        ((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        // The user types a letter: it goes to the runtime, which answers with suggestions; the user picks one.
        edit.setText("C");
        assertTrue(host.awaitMessage(runtime, "ConfigureEvent").contains("{idRef \"32\"}{value \"C\"}"));
        host.await("the suggestions", 10000, edit::isPopupShowing);
        // The adapter holds the runtime's two items in the order they were added, so Cow is at
        // index 1.
        assertEquals(2, edit.getAdapter().getCount());
        assertEquals("Cow", edit.getAdapter().getItem(1).toString());
        // The user taps the second row of the drop-down (its own window).
        ListView list = null;
        // The drop-down is its own window among the window manager's views. A window that contains
        // android.R.id.list is skipped, and when several windows hold a ListView, the last one
        // searched wins, because each call returns its own list or hands the earlier one back.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (window.findViewById(android.R.id.list) == null && window instanceof ViewGroup) list = findList((ViewGroup) window, list);
        }
        // The item id is read from the list at position 1, so the click carries the same position
        // and id as a real tap on the second row.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertEquals("Cow", edit.getText().toString());
        // The picked value goes back with the next action.
        findAction(activity.getWindow().getDecorView(), "OK").performClick();
        // The picked value Cow goes back inside the ActionEvent message for the accept action.
        assertTrue(host.awaitMessage(runtime, "ActionEvent").contains("{idRef \"32\"}{value \"Cow\"}"));
    }

    /** An interval field whose value has a fraction opens its picker when the user taps it. */
    @Test
    public void intervalWithAFractionOpensItsPicker() throws Exception {
        // The interval's type allows two fraction digits and its value .50 has them; the field is
        // shown as a TimeEdit.
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400, String.join("\n",
                "> om 0 {{an 0 UserInterface 0 {{name \"demo\"} {runtimeStatus \"interactive\"} {currentWindow \"1\"} {focus \"10\"}} {",
                "  {Window 1 {{name \"w\"} {text \"Fields\"}} {{Form 2 {{name \"f\"}} {{Grid 3 {{width \"20\"} {height \"1\"}} {",
                "  {FormField 10 {{name \"r.f10\"} {varType \"INTERVAL HOUR TO FRACTION(2)\"} {value \"12:30:15.50\"} {active \"1\"} {dialogType \"Input\"}}"
                        + " {{TimeEdit 11 {{posX \"0\"} {posY \"0\"} {gridWidth \"20\"} {gridHeight \"1\"} {width \"20\"}} {}}}}}}}}}}}}}", ""));
        AbstractClientActivity activity = host.connect(runtime);
        NodesManager nodes = activity.getCurrentApplication().getNodesManager();
        // The click is made only once the field has focus.
        host.await("the focused field", 10000, () -> nodes.getNode(11) != null && nodes.getNode(11).getController().getView().hasFocus());
        nodes.getNode(11).getController().getView().performClick();
        host.await("the interval picker", 10000, () -> ShadowDialog.getLatestDialog() instanceof IntervalPickerDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // Opening the picker leaves the field's text unchanged, fraction included.
        assertEquals("12:30:15.50", ((EditText) nodes.getNode(11).getController().getView()).getText().toString());
    }

    /**
     * Searches depth first. A direct child that is a ListView is returned at once, otherwise the
     * result from the last subgroup holding one is kept, and found comes back unchanged when there
     * is none.
     */
    private static ListView findList(ViewGroup group, ListView found) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ListView) return (ListView) child;
            if (child instanceof ViewGroup) found = findList((ViewGroup) child, found);
        }
        return found;
    }

    /** The action bar's button of an action (shown as an icon, named by its title). */
    static View findAction(View v, String title) {
        // Depth first, the first match wins; contentEquals compares the CharSequence title by its
        // characters.
        if (v instanceof ActionMenuItemView && title.contentEquals(((ActionMenuItemView) v).getItemData().getTitle())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findAction(((ViewGroup) v).getChildAt(i), title);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Sends a touch at point (5, 5) in the view, with the up event stamped 50 ms after the down,
     * as one tap.
     */
    private static void tap(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }
}
