package com.torberex.gma.jobs;

import static com.torberex.gma.jobs.FrontCallAnswers.error;
import static com.torberex.gma.jobs.FrontCallAnswers.returned;
import static com.torberex.gma.jobs.FrontCalls.call;
import static com.torberex.gma.jobs.FrontCalls.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberex.gma.host.AndroidHost;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.runtime.StandInRuntime;

/** The cordova front calls with the app's own plugin (GeneroTestPlugin) and the embedded plugin list. */
@RunWith(RobolectricTestRunner.class)
public class CordovaFrontCallsTest {

    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void cordovaFrontCallsAnswer() throws Exception {
        // The program's dialog has the cordovacallback action, which the client fires when plugin results wait.
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400,
                "> om 0 {{an 0 UserInterface 0 {{name \"demo\"} {runtimeStatus \"interactive\"} {currentWindow \"1\"} {focus \"2\"}} {"
                        + "{Window 1 {{name \"w\"} {text \"W\"}} {{Menu 2 {{text \"Main\"} {active \"1\"}} {"
                        + "{MenuAction 3 {{name \"cordovacallback\"} {active \"1\"}} {}}}}}}}}}\n"
                        + call(10, "cordova", "listplugins")
                        + call(20, "cordova", "getplugininfo", "STRING:generotestplugin")
                        + call(30, "cordova", "call", "STRING:GeneroTestPlugin", "STRING:intPlus", "INTEGER:41")
                        + call(40, "cordova", "call", "STRING:GeneroTestPlugin", "STRING:testRecord", "RECORD:{\"a\":1}")
                        + call(50, "cordova", "callwithoutwaiting", "STRING:GeneroTestPlugin", "STRING:stringEchoInBg", "STRING:bg")
                        + "<\n" // the cordovacallback action
                        + call(60, "cordova", "getcallbackdatacount")
                        // While the result waits, the client fires the action again whenever it is idle, as it may be between
                        // call 60's removal and call 70's coming: that action and call 70's answer come in either order, so the
                        // script sends call 70 without taking the next message as its answer (nor removing it); the test waits.
                        + call(70, "cordova", "getcallbackdata").replace("<\n> om 169 {{rn 70}}\n", ""));
        host.connect(runtime);

        assertEquals(Collections.singletonList("[\\\"GeneroTestPlugin\\\"]"), returned(host, runtime, 1));
        assertTrue(returned(host, runtime, 2).get(0).contains("\\\"android_package\\\":\\\"com.torberex.gma.cordova.GeneroTestPlugin\\\""));
        assertEquals(Collections.singletonList("42"), returned(host, runtime, 3));
        assertEquals(Collections.singletonList("{\\\"a\\\":1,\\\"test\\\":\\\"testSeen\\\"}"), returned(host, runtime, 4));
        String id = returned(host, runtime, 5).get(0);
        assertTrue(id, id.startsWith("GeneroTestPlugin-stringEchoInBg:"));

        assertTrue(host.awaitMessage(runtime, "ActionEvent").contains("{idRef \"3\"}"));
        assertEquals(Collections.singletonList("1"), returned(host, runtime, 6));
        assertEquals(Arrays.asList("bg", id), returned(host, runtime, 7));
    }

    @Test
    public void keptCallbacksQueueEveryResultAndErrorsAnswer() throws Exception {
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400, ui("demo")
                + call(10, "cordova", "callwithoutwaiting", "STRING:GeneroTestPlugin", "STRING:startBgTimer", "FLOAT:0.05")
                + "! sleep 300\n"
                + call(20, "cordova", "call", "STRING:GeneroTestPlugin", "STRING:stopBgTimer")
                + call(30, "cordova", "getallcallbackdata")
                + call(40, "cordova", "getcallbackdatacount")
                + call(50, "cordova", "call", "STRING:GeneroTestPlugin", "STRING:stringEcho", "STRING:")
                + call(60, "cordova", "call", "STRING:NoSuchPlugin", "STRING:run"));
        host.connect(runtime);

        // every tick of the timer was kept under the first call's identifier, in order
        returned(host, runtime, 1);
        int ticks = Integer.parseInt(returned(host, runtime, 2).get(0));
        assertTrue(ticks > 0);
        List<String> all = returned(host, runtime, 3);
        JSONArray results = new JSONArray(all.get(0).replace("\\\"", "\""));
        assertEquals(ticks, results.length());
        for (int i = 0; i < ticks; i++) assertEquals(String.valueOf(i), results.getString(i));
        assertEquals(Collections.singletonList("0"), returned(host, runtime, 4));

        assertEquals("param must be non NULL and not empty", error(host, runtime, 5));
        assertEquals("Cordova plugin 'NoSuchPlugin' doesn't exist", error(host, runtime, 6));
    }
}
