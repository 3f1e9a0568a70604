package com.torberex.gma.jobs;

import static org.junit.Assert.assertTrue;

import com.torberex.gma.host.AndroidHost;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.runtime.StandInRuntime;

/** What the runtime got back for its front calls: the n-th FunctionCallEvent that the client sent. */
final class FrontCallAnswers {

    private static final Pattern RETURN = Pattern.compile("\\{FunctionCallReturn \\d+\\{\\{isNull \"(\\d)\"\\}\\{value \"((?:[^\"\\\\]|\\\\.)*)\"\\}\\}");
    private static final Pattern ERROR = Pattern.compile("\\{result \"-4\"\\} \\{errorMessage \"((?:[^\"\\\\]|\\\\.)*)\"\\}");

    private FrontCallAnswers() {
    }

    /** Pumps until the client has answered n front calls; returns the n-th answer. */
    static String answer(AndroidHost host, StandInRuntime runtime, int n) {
        host.await(n + " front call answers", 20000, () -> runtime.messages().stream().filter(m -> m.contains("FunctionCallEvent")).count() >= n);
        return runtime.messages().stream().filter(m -> m.contains("FunctionCallEvent")).skip(n - 1).findFirst().get();
    }

    /** The n-th answer's return values as they travel (null for a null value), after checking that the call succeeded. */
    static List<String> returned(AndroidHost host, StandInRuntime runtime, int n) {
        String answer = answer(host, runtime, n);
        assertTrue(answer, answer.contains("{result \"0\"}"));
        List<String> values = new ArrayList<>();
        for (Matcher m = RETURN.matcher(answer); m.find(); ) values.add(m.group(1).equals("1") ? null : m.group(2));
        return values;
    }

    /** The n-th answer's error message (the call raised an error). */
    static String error(AndroidHost host, StandInRuntime runtime, int n) {
        String answer = answer(host, runtime, n);
        Matcher m = ERROR.matcher(answer);
        assertTrue(answer, m.find());
        return m.group(1);
    }
}
