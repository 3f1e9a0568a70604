/*
 * Sends four front calls from a scripted runtime and checks the exact answer event the client
 * returns for each one, in order. The FrontCalls helpers script each call and then wait for its
 * answer. The answers are collected by filtering the runtime's received messages for
 * FunctionCallEvent.
 */
package com.torberex.gma.jobs;

import static com.torberex.gma.jobs.FrontCalls.call;
import static com.torberex.gma.jobs.FrontCalls.ui;
import static org.junit.Assert.assertEquals;

import com.torberex.gma.host.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import standin.runtime.StandInRuntime;

/** The error answers of front calls: an unknown module, an unknown function, a wrong number of arguments. */
@RunWith(RobolectricTestRunner.class)
public class FrontCallErrorsTest {

    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void unknownOrWronglyCalledFrontCallsAnswerTheirErrorCode() throws Exception {
        // Call 10 names an unknown module and call 20 an unknown function. Call 30 passes two
        // arguments to feinfo. Call 40 uses different letter case for the module, the function and
        // the argument, and is expected to succeed.
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400, ui("demo")
                + call(10, "nosuchmodule", "feinfo", "STRING:fename")
                + call(20, "standard", "nosuchfunction")
                + call(30, "standard", "feinfo", "STRING:fename", "STRING:fepath")
                + call(40, "Standard", "FeInfo", "STRING:feName"));
        host.connect(runtime);
        // Exactly four answers are needed, one per call.
        host.await("4 answers", 10000, () -> answers(runtime).size() == 4);
        List<String> answers = answers(runtime);
        // The om numbers count up from 0 in the order the answers were sent. This first answer,
        // for the unknown module, carries result -2 and no return value.
        assertEquals("event _om 0{}{{FunctionCallEvent 0{{result \"-2\"}}{}}}", answers.get(0));
        assertEquals("event _om 1{}{{FunctionCallEvent 0{{result \"-1\"}}{}}}", answers.get(1));
        // Here the error text travels as the return value, with result -3.
        assertEquals("event _om 2{}{{FunctionCallEvent 0{{result \"-3\"}}{{FunctionCallReturn 1{{isNull \"0\"}{value "
                + "\"Wrong number of arguments for the 'feinfo' front call: expects one argument(s)\"}}{}}}}}", answers.get(2));
        // The mixed-case call is answered with result 0 and the value "GMA".
        assertEquals("event _om 3{}{{FunctionCallEvent 0{{result \"0\"}}{{FunctionCallReturn 1{{isNull \"0\"}{value \"GMA\"}}{}}}}}", answers.get(3));
    }

    private static List<String> answers(StandInRuntime runtime) {
        // The answers are kept in arrival order, which is the order the assertions index them by.
        return runtime.messages().stream().filter(m -> m.contains("FunctionCallEvent")).collect(Collectors.toList());
    }
}
