package com.torberex.gma.jobs;

import static com.torberex.gma.jobs.FrontCalls.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.webcomponent.WebComponentController;
import com.torberex.gma.client.model.WebComponentNode;
import com.torberex.gma.client.widgets.webview.GIcapiWebViewInterface;
import com.torberex.gma.client.widgets.webview.WebComponentWebViewInterface;
import com.torberex.gma.core.R;
import com.torberex.gma.host.AndroidHost;
import com.torberex.gma.monitor.MonitorActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import standin.runtime.StandInRuntime;

/**
 * A web component in a form, found through standard.setWebComponentPath, talks with the runtime through its
 * JavaScript bridge; the webcomponent front calls reach its page. Robolectric's WebView runs no script: the test
 * plays the page, answering what the client asks it to run through the page's side of the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class WebComponentFrontCallsTest {

    private final AndroidHost host = new AndroidHost();
    private StandInRuntime runtime;
    private WebView web;
    private String run = "";

    @After
    public void tearDown() {
        if (runtime != null) runtime.close();
        host.close();
    }

    @Test
    public void webComponentTalksThroughItsBridge() throws Exception {
        File components = Files.createTempDirectory("wc").toFile();
        File page = new File(components, "webcomponents/clock/clock.html");
        page.getParentFile().mkdirs();
        Files.writeString(page.toPath(), "<html><body>clock</body></html>");
        runtime = StandInRuntime.http(0, "> om 0 {{an 0 UserInterface 0 {{name \"demo\"} {runtimeStatus \"interactive\"} {currentWindow \"1\"}} {"
                + "{Window 1 {{name \"w\"} {text \"W\"}} {}}}}}\n"
                + call(10, "standard", "setWebComponentPath", "STRING:file://" + components)
                + "> om 20 {{an 1 Form 2 {{name \"f\"}} {{Grid 3 {{width \"20\"} {height \"10\"}} {"
                + "{FormField 4 {{name \"formonly.clock\"} {colName \"clock\"} {fieldId \"0\"} {tabIndex \"1\"} {value \"\"} {active \"1\"}} {"
                + "{WebComponent 5 {{componentType \"clock\"} {posX \"0\"} {posY \"0\"} {gridWidth \"20\"} {gridHeight \"10\"}} {}}}}}}}}"
                + " {an 1 Dialog 6 {{active \"1\"}} {{Action 7 {{name \"accept\"} {text \"OK\"} {active \"1\"}} {}}}}}\n"
                + "<\n" // the page's value and action
                + "! sleep 1000\n" // the page's flush is run before the calls below replace the web view's last script
                + call(30, "webComponent", "call", "STRING:formonly.clock", "STRING:getTime", "STRING:UTC", "INTEGER:2")
                + call(40, "webcomponent", "getTitle", "STRING:formonly.clock")
                + call(50, "webcomponent", "frontCallAPIVersion")
                + call(60, "webcomponent", "call", "STRING:formonly.none", "STRING:getTime")
                + call(80, "webcomponent", "call", "STRING:formonly.clock", "STRING:fail")
                + call(90, "webcomponent", "frontCallAPIVersion")
                + "> om 70 {{un 4 {{value \"13:00\"}}}}\n").start();
        // The user connects to the runtime from the monitor's "Connect to a server" dialog.
        MonitorActivity monitor = host.start();
        View item = find(monitor.getWindow().getDecorView(), "Connect to a server");
        while (!item.isClickable()) item = (View) item.getParent();
        item.performClick();
        host.pump();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.runOnServerUrl)).setText(runtime.url());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        host.await("the web component", 30000, () -> host.shown(AbstractClientActivity.class) != null
                && host.shown(AbstractClientActivity.class).getCurrentApplication().getNodesManager().getNode(5) != null);
        WebComponentController controller = ((WebComponentNode) host.shown(AbstractClientActivity.class).getCurrentApplication()
                .getNodesManager().getNode(5)).getController();
        web = controller.getView();
        assertTrue(web.isAttachedToWindow());
        assertEquals("file://" + page.getAbsolutePath(), shadowOf(web).getLastLoadedUrl());

        // The page is loaded: the client tells it that its host is ready, then gives it its value and state.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        GIcapiWebViewInterface gICAPI = (GIcapiWebViewInterface) shadowOf(web).getJavascriptInterface("gICAPI");
        for (String asked : new String[] {"onICHostReady(1.0)", "gICAPI.onData(\"\")", "gICAPI.onStateChanged(\"{\\\"active\\\":1,"}) {
            awaitScript(asked);
            gICAPI.CallReturn("undefined", "undefined");
        }
        // The user picks a time in the page: it sets the field's value and fires an action; the client first flushes the page.
        gICAPI.SetData("12:30");
        gICAPI.Action("accept");
        awaitScript("gICAPI.onFlushData()");
        gICAPI.CallReturn("undefined", "undefined");
        assertTrue(host.awaitMessage(runtime, "ActionEvent").contains(
                "{ConfigureEvent 0 {{idRef \"4\"}{value \"12:30\"}}}{ActionEvent 0 {{idRef \"7\"}}}"));
        // webcomponent.call runs a function of the page, which gives its result back through the call's bridge object.
        WebComponentWebViewInterface callBridge = (WebComponentWebViewInterface) shadowOf(web)
                .getJavascriptInterface(controller.getWebComponentWebViewInterface().getDomainName());
        awaitScript("(getTime(\"UTC\",2)))");
        callBridge.getReturnValue("13:00 UTC");
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage("Uncaught late", "clock.html", 9, ConsoleMessage.MessageLevel.ERROR));
        String title = run; // Robolectric's WebView gives its last loaded URL as the page's title
        host.await("5 answers", 10000, () -> answers().size() == 5);
        List<String> answers = answers();
        assertEquals(returned("13:00 UTC"), answers.get(1));
        assertEquals(returned(title), answers.get(2));
        assertEquals(returned("1.0"), answers.get(3));
        assertEquals("{FunctionCallEvent 0 {{result \"-4\"} {errorMessage \"Cannot find webcomponent with name formonly.none\"}}}", answers.get(4));
        // A called function that throws: its console error answers the call, once.
        awaitScript("(fail()))");
        for (String message : new String[] {"Uncaught Error: no clock", "Uncaught again"}) {
            shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage(message, "clock.html", 3, ConsoleMessage.MessageLevel.ERROR));
        }
        host.await("7 answers", 10000, () -> answers().size() == 7);
        assertEquals("{FunctionCallEvent 0 {{result \"-4\"} {errorMessage \"WebComponent: clock.html:3 Uncaught Error: no clock\"}}}", answers().get(5));
        assertEquals(returned("1.0"), answers().get(6));
        // The runtime's new value reaches the page.
        awaitScript("gICAPI.onData(\"13:00\")");
    }

    /** Waits until the client asks the web view to run a script that contains the text (the page's next task). */
    private void awaitScript(String text) {
        host.await("the page to run " + text, 10000, () -> {
            String url = shadowOf(web).getLastLoadedUrl();
            if (url.equals(run) || !url.startsWith("javascript:") || !url.contains(text)) return false;
            run = url;
            return true;
        });
    }

    private List<String> answers() {
        return runtime.messages().stream().filter(m -> m.contains("FunctionCallEvent"))
                .map(m -> m.substring(m.indexOf("{}{") + 3, m.length() - 1)).collect(Collectors.toList());
    }

    private static String returned(String value) {
        return "{FunctionCallEvent 0{{result \"0\"}}{{FunctionCallReturn 1{{isNull \"0\"}{value \"" + value.replace("\\", "\\\\")
                .replace("\"", "\\\"") + "\"}}{}}}}";
    }

    private static TextView find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
