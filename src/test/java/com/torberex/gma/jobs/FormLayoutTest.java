/*
 * Drives the Android client against a scripted runtime over TCP and checks what the user sees on
 * the rendered screen. The helpers build script fragments for labels and grids, walk the view tree
 * for visible texts, and save a screenshot on each look. The first test renders a form with boxes,
 * a folder, a style list and a start menu, clicks the second folder page, and then lets the
 * runtime's second script block update nodes and switch to a window holding a Screen. The second
 * test checks that empty containers still let the form show.
 */
package com.torberex.gma.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.NodesManager;
import com.torberex.gma.client.controllers.ImageController;
import com.torberex.gma.client.controllers.ScrollAreaController;
import com.torberex.gma.client.model.AbstractNode.AttributeType;
import com.torberex.gma.client.model.CanvasRectangleNode;
import com.torberex.gma.client.model.RowInfoNode;
import com.torberex.gma.client.model.StartMenuCommandNode;
import com.torberex.gma.client.model.TreeInfoNode;
import com.torberex.gma.host.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.runtime.StandInRuntime;

/** A window's form with its layout containers, folder pages and styles; a second window with a Screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FormLayoutTest {

    /**
     * A new host is created for each test method, and the tearDown below closes it.
     */
    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.close();
    }

    /** The texts the user sees: text views laid out on the screen. */
    static List<String> shownTexts(AbstractClientActivity activity) {
        // Each call overwrites the PNG named after the activity class, so the file holds the last
        // screen that was looked at. A failed write fails the test as an AssertionError.
        try {
            AndroidHost.screenshot(activity, new File("target/screens/" + activity.getClass().getSimpleName() + ".png"));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return texts(activity.getWindow().getDecorView(), new ArrayList<>());
    }

    private static List<String> texts(View v, List<String> out) {
        // A TextView counts only if it and its ancestors are shown and part of it lies on screen.
        // This is what keeps the texts of a folder's hidden page out of the list. Texts come out
        // in depth-first view order.
        if (v instanceof TextView && v.isShown() && v.getGlobalVisibleRect(new Rect())) out.add(String.valueOf(((TextView) v).getText()));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static String label(int id, String text, int x, int y) {
        // Each label spans 12 grid columns and 1 row at the given cell. For example, label(6,
        // "Name", 0, 0) sits at column 0, row 0.
        return "{Label " + id + " {{text \"" + text + "\"} {posX \"" + x + "\"} {posY \"" + y + "\"} {gridWidth \"12\"} {gridHeight \"1\"}} {}}";
    }

    private static String grid(int id, String... children) {
        // The grid is 30 wide and one row tall per child. For example, grid(5, a, b, c, d, e) gets
        // height "5".
        return "{Grid " + id + " {{width \"30\"} {height \"" + children.length + "\"}} {" + String.join(" ", children) + "}}";
    }

    @Test
    public void formLayoutFolderPagesAndStyles() throws Exception {
        // The runtime sends "om 0" with the whole UI, then waits at the first "<" for a client
        // message. Only after that does it send "om 1". That block changes style attribute 92 and
        // nodes 96 and 27, adds windows 70, 50 and 60, and finally makes window 50 current. The
        // replace call puts style "title" on label 6 only, which matches the "Label.title" style.
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400, String.join("\n",
                "> om 0 {{an 0 UserInterface 0 {{name \"demo\"} {runtimeStatus \"interactive\"} {currentWindow \"1\"} {focus \"40\"}} {",
                "  {StyleList 90 {} {{Style 91 {{name \"Label.title\"}} {{StyleAttribute 92 {{name \"textColor\"} {value \"red\"}} {}}}}",
                "    {Style 93 {{name \"Page\"}} {{StyleAttribute 94 {{name \"textColor\"} {value \"#00ff00\"}} {}}}}}}",
                "  {StartMenu 95 {{text \"Start\"}} {{StartMenuCommand 96 {{text \"Run\"} {exec \"prog\"}} {}}}}",
                "  {Window 1 {{name \"w\"} {text \"Customer\"}} {{Form 2 {{name \"f\"}} {{VBox 3 {} {",
                "    {Group 4 {{text \"Who\"}} {" + grid(5, label(6, "Name", 0, 0).replace("{text", "{style \"title\"} {text"),
                        "{HLine 7 {{posX \"0\"} {posY \"1\"} {gridWidth \"30\"} {gridHeight \"1\"}} {}}",
                        "{Image 9 {{posX \"20\"} {posY \"0\"} {gridWidth \"5\"} {gridHeight \"1\"}} {}}",
                        "{ScrollArea 22 {{posX \"0\"} {posY \"2\"} {pageSize \"2\"} {size \"9\"}} {}}",
                        "{FormField 25 {{name \"pic\"}} {{Canvas 26 {{posX \"0\"} {posY \"3\"}} {{CanvasRectangle 27 {{startX \"1\"}"
                                + " {startY \"2\"} {endX \"30\"} {endY \"40\"} {fillColor \"blue\"}} {}}}}}}") + "}}",
                "    {HBox 10 {} {" + grid(11, label(12, "Left", 0, 0)) + " {SpacerItem 8 {} {}} " + grid(13, label(14, "Right", 0, 0)) + "}}",
                "    {Folder 15 {} {{Page 16 {{text \"First\"}} {" + grid(17, label(18, "On page one", 0, 0)) + "}}",
                "                  {Page 19 {{text \"Second\"} {action \"page2\"} {actionActive \"1\"}} {" + grid(20, label(21, "On page two", 0, 0)) + "}}}}",
                "  }}}} {Menu 40 {{text \"Main\"} {active \"1\"}} {{MenuAction 41 {{name \"go\"} {text \"Go\"} {active \"1\"}} {}}}}}}}}}",
                "<",
                "> om 1 {{un 92 {{value \"blue\"}}} {un 96 {{exec \"other\"}}} {un 27 {{endY \"50\"}}}",
                "  {an 0 Window 70 {{name \"w4\"}} {{Form 71 {} {",
                "    {Table 30 {{name \"t\"} {pageSize \"1\"} {size \"1\"} {bufferSize \"1\"} {currentRow \"0\"}} {{TableColumn 31 {{text \"Col\"} {name \"t.c\"}} {{Edit 32 {} {}}",
                "      {ValueList 36 {} {{Value 37 {{value \"v\"}} {}}}}}} {TreeInfo 33 {{hasChildren \"1\"} {currentParentRow \"2\"}} {}} {RowInfoList 34 {} {{RowInfo 35 {{selected \"1\"}} {}}}}}}",
                "  }}}}",
                "  {an 0 Window 50 {{name \"w2\"} {text \"Screen\"}} {{Form 51 {{name \"f2\"}} {{Screen 52 {{width \"30\"} {height \"2\"}} {"
                        + label(53, "On screen", 1, 0) + " " + label(54, "Second line", 1, 1) + "}}}}}}",
                "  {an 0 Window 60 {{name \"w3\"} {text \"Stack\"}} {{Form 61 {{name \"f3\"}} {{Stack 62 {} {{Group 63 {{text \"Stacked\"}} {}}}}}}}}",
                "  {un 0 {{currentWindow \"50\"}}}}",
                "<", ""));
        AbstractClientActivity activity = host.connect(runtime);
        // "On page one" is expected here because the folder opens on its first page.
        host.await("the form", 10000, () -> shownTexts(activity).containsAll(
                List.of("Who", "Name", "Left", "Right", "First", "Second", "On page one")));
        List<String> texts = shownTexts(activity);
        // The second page's label exists but is not visible.
        assertFalse(texts.toString(), texts.contains("On page two"));
        NodesManager nodes = activity.getCurrentApplication().getNodesManager();
        // The view is kept so the test can later check that a style change reaches an existing
        // view.
        TextView name = (TextView) nodes.getNode(6).getController().getView();
        // Opaque red in ARGB, from the "textColor red" attribute of the "Label.title" style.
        assertEquals(0xFFFF0000, name.getCurrentTextColor());
        assertTrue(nodes.getNode(22).getController() instanceof ScrollAreaController);
        assertTrue(nodes.getNode(9).getController() instanceof ImageController);

        // The user opens the second page: the page's action goes back to the runtime.
        TextView secondTitle = findText(activity.getWindow().getDecorView(), "Second");
        // The folder's tab titles take the "Page" style's #00ff00, seen as opaque green.
        assertEquals(0xFF00FF00, secondTitle.getCurrentTextColor());
        assertEquals(null, secondTitle.getBackground());
        // The tab is the title's parent view, so the click goes to the tab as a whole.
        View secondTab = (View) secondTitle.getParent();
        secondTab.performClick();
        // The page switch is checked before any runtime reply arrives.
        texts = shownTexts(activity);
        assertTrue(texts.toString(), texts.contains("On page two") && !texts.contains("On page one"));
        // Page 19 has an active action, so opening it sends an ActionEvent naming node 19. That
        // client message is also what releases the script's second block.
        assertTrue(host.awaitMessage(runtime, "ActionEvent").contains("idRef \"19\""));

        // The runtime updates model nodes and the style, and shows a window with a Screen.
        host.await("the screen window", 10000, () -> "Screen".equals(String.valueOf(activity.getSupportActionBar().getTitle())));
        texts = shownTexts(activity);
        // The screen's two labels are visible, and the first window's "Name" label is no longer on
        // screen.
        assertTrue(texts.toString(), texts.containsAll(List.of("On screen", "Second line")) && !texts.contains("Name"));
        // The same view now shows opaque blue after style attribute 92 changed to "blue".
        assertEquals(0xFF0000FF, name.getCurrentTextColor());
        assertTrue(((RowInfoNode) nodes.getNode(35)).isAuiSelected());
        assertEquals("2", nodes.getNode(33).getAttribute(AttributeType.CURRENT_PARENT_ROW));
        assertTrue(((TreeInfoNode) nodes.getNode(33)).isAuiHasChildren());
        assertEquals("other", ((StartMenuCommandNode) nodes.getNode(96)).getAuiExec());
        assertEquals("50", nodes.getNode(27).getAttribute(AttributeType.END_Y));
        assertTrue(nodes.getNode(27) instanceof CanvasRectangleNode);
        // Window 60 is never made current, yet its Stack controller's view already holds the
        // group's title.
        assertTrue(findText(nodes.getNode(62).getController().getView(), "Stacked") != null);
    }

    /** An empty Group and an empty Grid, with no size of their own, take no room and the form still shows. */
    @Test
    public void emptyContainersShow() throws Exception {
        // Group 4 has no children and Grid 5 has no size attributes and no children. Both come
        // before a normal grid, so a layout failure in either one would hide "After".
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400, String.join("\n",
                "> om 0 {{an 0 UserInterface 0 {{name \"demo\"} {runtimeStatus \"interactive\"} {currentWindow \"1\"}} {",
                "  {Window 1 {{name \"w\"} {text \"Empty\"}} {{Form 2 {{name \"f\"}} {{VBox 3 {} {",
                "    {Group 4 {{text \"Nothing yet\"}} {}} {Grid 5 {} {}} " + grid(6, label(7, "After", 0, 0)) + "}}}}}}}}}}",
                "<", ""));
        AbstractClientActivity activity = host.connect(runtime);
        // The test passes once both texts are visible within 10 seconds.
        host.await("the form", 10000, () -> shownTexts(activity).containsAll(List.of("Nothing yet", "After")));
    }

    static TextView findText(View v, String text) {
        // contentEquals compares the CharSequence text without needing a String.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        // The search is depth-first and returns the first match, or null if no view holds the
        // text.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
