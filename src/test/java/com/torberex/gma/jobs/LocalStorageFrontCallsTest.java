/*
 * Checks that localStorage front calls keep a separate store for each program name, and that a
 * store outlives its session. Three sessions run one after another on the same host: the first and
 * third use the program name "shop" and the second uses "other". The session helper runs one
 * scripted session, collects the client's function call answers once the runtime has ended, and
 * checks how many there are. The host starts on the first session and stays up for the next ones,
 * and tearDown closes it after the test.
 */
package com.torberex.gma.jobs;

import static com.torberex.gma.jobs.FrontCalls.call;
import static com.torberex.gma.jobs.FrontCalls.ui;
import static org.junit.Assert.assertEquals;

import com.torberex.gma.host.AndroidHost;
import com.torberex.gma.monitor.MonitorActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import standin.runtime.StandInRuntime;

/** The localStorage front calls keep items per application, from one session to the next. */
@RunWith(RobolectricTestRunner.class)
public class LocalStorageFrontCallsTest {

    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void itemsAreKeptPerApplication() throws Exception {
        // The first "shop" session sets two items, removes one of them and lists the keys, so the
        // fourth answer lists only "cart". A setItem answer carries only the result status and no
        // return value.
        List<String> shop = session("shop", 4, call(10, "localStorage", "setItem", "STRING:cart", "STRING:3 apples")
                + call(20, "localStorage", "setItem", "STRING:user", "STRING:ann")
                + call(30, "localStorage", "removeItem", "STRING:user")
                + call(40, "localStorage", "keys"));
        assertEquals("{{result \"0\"}}{}", shop.get(0));
        assertEquals("{{result \"0\"}}{{FunctionCallReturn 1{{isNull \"0\"}{value \"[\\\"cart\\\"]\"}}{}}}", shop.get(3));

        // A different program name does not see "shop"'s item: getItem answers with isNull "1" and
        // an empty value. The setItem and clear that follow act on this program's store only.
        List<String> other = session("other", 3, call(10, "localStorage", "getItem", "STRING:cart")
                + call(20, "localStorage", "setItem", "STRING:cart", "STRING:pen")
                + call(30, "localStorage", "clear"));
        assertEquals("{{result \"0\"}}{{FunctionCallReturn 1{{isNull \"1\"}{value \"\"}}{}}}", other.get(0));

        // Back under "shop", the item set in the first session is still there even though "other"
        // called clear, and after this session's own clear the key list is empty.
        shop = session("shop", 3, call(10, "localStorage", "getItem", "STRING:cart")
                + call(20, "localStorage", "clear")
                + call(30, "localStorage", "keys"));
        assertEquals("{{result \"0\"}}{{FunctionCallReturn 1{{isNull \"0\"}{value \"3 apples\"}}{}}}", shop.get(0));
        assertEquals("{{result \"0\"}}{{FunctionCallReturn 1{{isNull \"0\"}{value \"[]\"}}{}}}", shop.get(2));
    }

    /** Runs one program's session; returns its front calls' answers (status and values) once it ended. */
    private List<String> session(String program, int calls, String script) throws Exception {
        // Starts the host only when no monitor activity is shown, so the second and third sessions
        // reuse the host the first one started.
        if (host.shown(MonitorActivity.class) == null) host.start();
        // the whole session may end within one pump: its end is awaited, not its window
        StandInRuntime runtime = host.serve(StandInRuntime.tcp("127.0.0.1", 6400, ui(program) + script + "! close\n"));
        host.await(program + "'s end", 30000, runtime::isEnded);
        // Keeps only function call events and cuts each one from just after "FunctionCallEvent 0"
        // (19 characters) to two characters before its end, so each kept answer begins at its
        // result status.
        List<String> answers = runtime.messages().stream().filter(m -> m.contains("FunctionCallEvent"))
                .map(m -> m.substring(m.indexOf("FunctionCallEvent 0") + 19, m.length() - 2)).collect(Collectors.toList());
        // The failure message prints the collected answers, which shows which call is missing or
        // extra.
        assertEquals(answers.toString(), calls, answers.size());
        return answers;
    }
}
