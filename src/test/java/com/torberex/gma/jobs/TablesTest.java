/*
 * Checks the table and scroll-grid rendering against a scripted runtime. The runtime first sends a
 * table with five rows per column. The client asks for its own page and buffer sizes, and the test
 * answers with more Value nodes. Taps ask the runtime to change currentRow and are followed by an
 * ActionEvent once the runtime confirms the row. Scrolling asks for a new offset, and the runtime
 * refills the same Value nodes. The last test checks that the offset stops at the last page and
 * that an offset set by the runtime is not sent back.
 */
package com.torberex.gma.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.widget.EditText;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.widgets.GeneroListView;
import com.torberex.gma.core.R;
import com.torberex.gma.host.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.runtime.StandInRuntime;

/** A table shows the rows the runtime sends; page size, a tapped row, a scroll and the filter go back as events. */
@RunWith(RobolectricTestRunner.class)
public class TablesTest {

    /**
     * The column helper derives its ids from the ValueList id: NAMES 42 gives TableColumn 40, Edit
     * 41, and the Value of row i is 43 + i. QTYS 1042 keeps the Qty ids from colliding with the
     * Item ids for fewer than 997 rows.
     */
    private static final int TABLE = 20, NAMES = 42, QTYS = 1042; // ids: Table, and each column's ValueList (its Values follow)

    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.close();
    }

    /** A column with its edit and the values of rows from..to-1. */
    private static String column(int valueList, String name, int from, int to) {
        // fieldId repeats the ValueList id, and every column gets tabIndex 1.
        return "{TableColumn " + (valueList - 2) + " {{text \"" + name + "\"} {name \"t." + name + "\"} {colName \"" + name + "\"}"
                + " {fieldId \"" + valueList + "\"} {tabIndex \"1\"}} {{Edit " + (valueList - 1) + " {{width \"10\"}} {}} {ValueList " + valueList
                + " {} {" + values(valueList, name, from, to, "") + "}}}}";
    }

    /**
     * Builds the Value of each row from..to-1, with id valueList + 1 + i and text "<name> <i>";
     * prefix goes before each Value, and is empty inside a ValueList.
     */
    private static String values(int valueList, String name, int from, int to, String prefix) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < to; i++)
            s.append(prefix).append("{Value ").append(valueList + 1 + i).append(" {{value \"").append(name).append(' ').append(i).append("\"}} {}}");
        return s.toString();
    }

    @Test
    public void tableRowsScrollSelectionAndFilter() throws Exception {
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400,
                "> om 0 {{an 0 UserInterface 0 {{name \"tables\"} {runtimeStatus \"interactive\"} {currentWindow \"1\"} {focus \"20\"}} {"
                        + "{Window 1 {{name \"w\"} {text \"Orders\"}} {{Form 2 {{name \"f\"}} {{Grid 3 {{width \"40\"} {height \"10\"}} {"
                        + "{Table 20 {{name \"orders\"} {tabName \"orders\"} {pageSize \"5\"} {size \"100\"} {bufferSize \"5\"} {offset \"0\"}"
                        + " {currentRow \"0\"} {active \"1\"} {actionActive \"1\"} {dialogType \"DisplayArray\"} {posX \"0\"} {posY \"0\"} {gridWidth \"40\"} {gridHeight \"8\"}} {"
                        + column(NAMES, "Item", 0, 5) + column(QTYS, "Qty", 0, 5) + "}}}}}}"
                        + "{Dialog 7 {{active \"1\"}} {{Action 8 {{name \"accept\"} {text \"OK\"} {active \"1\"}} {}}}}}}}}}\n");
        AbstractClientActivity activity = host.connect(runtime);
        // Ui.text gives null while no view shows that text, so this waits for row 4 of both
        // columns.
        host.await("the rows", 10000, () -> Ui.text(activity, "Item 4") != null && Ui.text(activity, "Qty 4") != null);

        // The table asks for as many rows as its height shows; the runtime sends them.
        String pageSize = host.awaitMessage(runtime, "bufferSize");
        // The client's message may omit pageSize; then 5, the table's starting page size, is kept.
        // Each regex keeps only the quoted digits.
        int page = pageSize.contains("pageSize") ? Integer.parseInt(pageSize.replaceAll(".*pageSize \"(\\d+)\".*", "$1")) : 5;
        int buffer = Integer.parseInt(pageSize.replaceAll(".*bufferSize \"(\\d+)\".*", "$1"));
        // Rows 5 to buffer-1 are added with "an" orders. For example, row 5 of Item first reads "
        // an 42 {Value 48 …}", and the replace turns it into " {an 42 Value 48 …}". With a buffer
        // of 5 or less, only the sizes are updated.
        runtime.send("om 1 {{un 20 {{pageSize \"" + page + "\"} {bufferSize \"" + buffer + "\"}}}"
                + values(NAMES, "Item", 5, buffer, " an " + NAMES + " ").replace("an " + NAMES + " {Value", "{an " + NAMES + " Value")
                + values(QTYS, "Qty", 5, buffer, " an " + QTYS + " ").replace("an " + QTYS + " {Value", "{an " + QTYS + " Value") + "}");
        host.await("the rows of the page", 10000, () -> Ui.text(activity, "Item " + (page - 1)) != null);

        // A tap on a row asks to make it current; once the runtime made it current, the tap is the table's action.
        Ui.tap(Ui.text(activity, "Item 2"));
        host.awaitMessage(runtime, "{currentRow \"2\"}");
        runtime.send("om 2 {{un 20 {{currentRow \"2\"}}}}");
        host.awaitMessage(runtime, "ActionEvent 0 {{idRef \"20\"}}");
        runtime.send("om 3 {{un 0 {{runtimeStatus \"interactive\"}}}}");

        // Scrolling down ten rows asks for the rows from offset 10; the runtime sends them in place.
        GeneroListView list = activity.getCurrentApplication().getNodesManager().getNode(TABLE).getController() instanceof
                com.torberex.gma.client.controllers.TableController c ? c.getView() : null;
        // A scroll of ten line heights asks for offset 10.
        list.scrollTo(0, 10 * list.getLineHeight());
        host.awaitMessage(runtime, "{offset \"10\"}");
        StringBuilder moved = new StringBuilder("om 4 {{un 20 {{offset \"10\"}}}");
        // Rather than adding nodes, the runtime rewrites the existing Values 43 onward, so row i
        // now shows "Item <i+10>"; "Item 9" must then disappear.
        for (int i = 0; i < buffer; i++) moved.append(" {un ").append(NAMES + 1 + i).append(" {{value \"Item ").append(i + 10).append("\"}}}");
        runtime.send(moved.append("}").toString());
        host.await("the rows from 10", 10000, () -> Ui.text(activity, "Item " + (buffer + 9)) != null);
        assertNull(Ui.text(activity, "Item 9"));

        // The filter field in the action bar sends what the user types.
        MenuItem filter = activity.getMenu().findItem(-1);
        assertNotNull("the filter button", filter);
        filter.expandActionView();
        ((EditText) filter.getActionView().findViewById(R.id.filter_edit)).setText("Item 3");
        // The typed text is sent as the table's filter.
        host.awaitMessage(runtime, "{filter \"Item 3\"}");
    }

    @Test
    public void scrollGridRowsAndTap() throws Exception {
        // The ScrollGrid 20 holds one Matrix 22, whose ValueList 24 has the three rows Anna, Bert
        // and Cleo.
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400,
                "> om 0 {{an 0 UserInterface 0 {{name \"grids\"} {runtimeStatus \"interactive\"} {currentWindow \"1\"} {focus \"20\"}} {"
                        + "{Window 1 {{name \"w\"} {text \"Grid\"}} {{Form 2 {{name \"f\"}} {{Grid 3 {{width \"40\"} {height \"10\"}} {"
                        + "{ScrollGrid 20 {{name \"sg\"} {pageSize \"3\"} {size \"3\"} {bufferSize \"3\"} {offset \"0\"} {currentRow \"0\"} {active \"1\"}"
                        + " {actionActive \"1\"} {dialogType \"DisplayArray\"} {posX \"0\"} {posY \"0\"} {gridWidth \"40\"} {gridHeight \"6\"} {width \"40\"} {height \"6\"}} {"
                        + "{Label 21 {{text \"Name:\"} {posX \"0\"} {posY \"0\"} {gridWidth \"6\"} {gridHeight \"1\"}} {}}"
                        + "{Matrix 22 {{name \"s.name\"} {colName \"name\"} {fieldId \"0\"} {tabIndex \"1\"} {pageSize \"3\"} {currentRow \"0\"}} {"
                        + "{Edit 23 {{posX \"7\"} {posY \"0\"} {gridWidth \"20\"} {gridHeight \"1\"} {width \"20\"}} {}}"
                        + "{ValueList 24 {} {{Value 25 {{value \"Anna\"}} {}} {Value 26 {{value \"Bert\"}} {}} {Value 27 {{value \"Cleo\"}} {}}}}}}}}}}}}"
                        + "{Dialog 7 {{active \"1\"}} {{Action 8 {{name \"accept\"} {text \"OK\"} {active \"1\"}} {}}}}}}}}}\n");
        AbstractClientActivity activity = host.connect(runtime);
        host.await("the rows", 10000, () -> Ui.text(activity, "Cleo") != null);
        // Touching Bert asks for row 1; the runtime confirms it on both the ScrollGrid and the
        // Matrix before the ActionEvent is expected.
        Ui.touch(activity, Ui.text(activity, "Bert"));
        host.awaitMessage(runtime, "{currentRow \"1\"}");
        runtime.send("om 1 {{un 20 {{currentRow \"1\"}}} {un 22 {{currentRow \"1\"}}}}");
        host.awaitMessage(runtime, "ActionEvent 0 {{idRef \"20\"}}");
    }

    /** Scrolling past the end asks for the last page only; an offset that the runtime sets is not sent back. */
    @Test
    public void offsetStopsAtLastPageAndIsNotEchoed() throws Exception {
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400,
                "> om 0 {{an 0 UserInterface 0 {{name \"tables\"} {runtimeStatus \"interactive\"} {currentWindow \"1\"} {focus \"20\"}} {"
                        + "{Window 1 {{name \"w\"} {text \"Orders\"}} {{Form 2 {{name \"f\"}} {{Grid 3 {{width \"40\"} {height \"10\"}} {"
                        + "{Table 20 {{name \"orders\"} {tabName \"orders\"} {pageSize \"5\"} {size \"60\"} {bufferSize \"5\"} {offset \"0\"}"
                        + " {currentRow \"0\"} {active \"1\"} {dialogType \"DisplayArray\"} {posX \"0\"} {posY \"0\"} {gridWidth \"40\"} {gridHeight \"8\"}} {"
                        + column(NAMES, "Item", 0, 5) + "}}}}}}}}}}}\n");
        AbstractClientActivity activity = host.connect(runtime);
        // Same size exchange as the first test, but with one column, so only Item rows are added.
        String sizes = host.awaitMessage(runtime, "bufferSize");
        int page = sizes.contains("pageSize") ? Integer.parseInt(sizes.replaceAll(".*pageSize \"(\\d+)\".*", "$1")) : 5;
        int buffer = Integer.parseInt(sizes.replaceAll(".*bufferSize \"(\\d+)\".*", "$1"));
        runtime.send("om 1 {{un 20 {{pageSize \"" + page + "\"} {bufferSize \"" + buffer + "\"}}}"
                + values(NAMES, "Item", 5, buffer, " an " + NAMES + " ").replace("an " + NAMES + " {Value", "{an " + NAMES + " Value") + "}");
        // The INTERACTIVE status is waited for before the list is read and scrolled.
        host.await("the page size", 10000, () -> activity.getCurrentApplication().getApplicationRuntimeStatus()
                == com.torberex.gma.client.model.AbstractNode.RuntimeStatus.INTERACTIVE);
        GeneroListView list = ((com.torberex.gma.client.controllers.TableController) activity.getCurrentApplication().getNodesManager()
                .getNode(TABLE).getController()).getView();
        // The list must be able to scroll down first, or scrollTo has no effect.
        host.await("a list that scrolls", 10000, () -> list.canScrollVertically(1));
        // A scroll of 1000 lines on 60 rows asks for offset 60 - page, for example 55 with a page
        // of 5, not further.
        list.scrollTo(0, 1000 * list.getLineHeight());
        host.awaitMessage(runtime, "{offset \"" + (60 - page) + "\"}");
        host.await("the scroll to end", 10000, () -> !list.isScrolling());
        // The runtime moves the offset to 3; the list must follow, with its scroll at three line
        // heights.
        runtime.send("om 2 {{un 20 {{offset \"3\"}}}}");
        host.await("the list at offset 3", 10000, () -> list.getOffset() == 3 && list.getScrollY() == 3 * list.getLineHeight());
        // The first shown row is now table row 3, so a tap on "Item 0" asks for currentRow 3.
        Ui.tap(Ui.text(activity, "Item 0"));
        host.awaitMessage(runtime, "{currentRow \"3\"}");
        // No message may carry offset 3, the value the runtime set; the assertion message lists
        // every message received.
        assertTrue(runtime.messages().toString(), runtime.messages().stream().noneMatch(m -> m.contains("{offset \"3\"}")));
    }
}
