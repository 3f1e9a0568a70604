package com.torberex.gma.jobs;

import static org.junit.Assert.assertTrue;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.host.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.runtime.StandInRuntime;

/** Job 14: the standard front calls, asked by a runtime over a stream connection. */
@RunWith(RobolectricTestRunner.class)
public class StandardFrontCallsTest {

    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void standardFrontCallsAnswer() throws Exception {
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400,
                "> om 0 {{an 0 UserInterface 0 {{name \"demo\"} {runtimeStatus \"interactive\"} {currentWindow \"1\"} {focus \"2\"}} {"
                        + "{Window 1 {{name \"w\"} {text \"W\"}} {"
                        + "{Menu 2 {{text \"Main\"} {active \"1\"}} {{MenuAction 3 {{name \"go\"} {text \"Go\"} {active \"1\"}} {}}}}}}}}}\n"
                        + "> om 1 {{an 0 FunctionCall 10 {{isSystem \"0\"} {moduleName \"standard\"} {name \"feinfo\"} {paramCount \"1\"} {returnCount \"1\"}}"
                        + " {{FunctionCallParameter 11 {{dataType \"STRING\"} {value \"ostype\"}} {}}}}}\n"
                        + "<\n"
                        + "> om 2 {{rn 10}}\n");
        AbstractClientActivity activity = host.connect(runtime);
        String answer = host.awaitMessage(runtime, "FunctionCallEvent");
        System.out.println("ANSWER " + answer + "\nALL " + runtime.messages());
        assertTrue(answer, answer.contains("\"ANDROID\""));
    }
}
