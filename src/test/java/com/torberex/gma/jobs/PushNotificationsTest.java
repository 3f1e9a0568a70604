/*
 * Walks the push notification cycle through the mobile front calls. The runtime registers, a c2dm
 * broadcast delivers a message, the client posts a notification and fires the window's
 * notificationpushed action, and getremotenotifications returns what arrived. A token refresh
 * fires the action a second time, and unregistering leaves no project or pending data in shared
 * preferences. Play services and messaging run under ShadowPlayServices. The runtime script adds
 * one function call node per update, and each later update first removes the previous call node.
 */
package com.torberex.gma.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FcmBroadcastProcessor;
import com.torberex.gma.client.fcm.FCMUtils;
import com.torberex.gma.host.AndroidHost;
import com.torberex.gma.host.ShadowPlayServices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.stream.Collectors;

import standin.runtime.StandInRuntime;

/** Register for push messages, a pushed message shows a notification and reaches the runtime, get and unregister. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowPlayServices.Messaging.class})
public class PushNotificationsTest {

    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void pushedMessageShowsAndReachesTheRuntime() throws Exception {
        host.start();
        // The project that the deployment's google-services.json names
        FirebaseApp.initializeApp(host.application(), new FirebaseOptions.Builder().setApplicationId("1:1234:android:5678")
                .setApiKey("standin-key").setGcmSenderId("1234").setProjectId("standin").build());
        // The notificationpushed MenuAction (node 3) is the action the client fires when a message
        // or token arrives. The calls go out as nodes 10, 11, 13, 14 and then 12.
        StandInRuntime runtime = StandInRuntime.tcp("127.0.0.1", 6400,
                "> om 0 {{an 0 UserInterface 0 {{name \"push\"} {runtimeStatus \"interactive\"} {currentWindow \"1\"} {focus \"2\"}} {"
                        + "{Window 1 {{name \"w\"} {text \"Push\"}} {{Menu 2 {{text \"Orders\"} {active \"1\"}} {"
                        + "{MenuAction 3 {{name \"notificationpushed\"} {text \"\"} {active \"1\"}} {}}}}}}}}}\n"
                        + "> om 1 {" + call(10, "registerforremotenotifications", 1) + "}\n<\n> om 2 {{rn 10}}\n"
                        + "<\n> om 3 {" + call(11, "getremotenotifications", 1) + "}\n<\n> om 4 {{rn 11}}\n"
                        + "<\n> om 5 {" + call(13, "getremotenotifications", 1) + "}\n<\n"
                        + "> om 6 {{rn 13} " + call(14, "getremotenotifications", 1) + "}\n<\n"
                        + "> om 7 {{rn 14} " + call(12, "unregisterfromremotenotifications", 0) + "}\n<\n");
        host.connect(runtime);
        // The first answer, from the register call, carries the token that ShadowPlayServices
        // hands out.
        assertTrue(answers(runtime, 1).get(0).contains(ShadowPlayServices.TOKEN));

        // Play services deliver the pushed message as the device does: the c2dm broadcast to the app's package (normal priority:
        // no FLAG_RECEIVER_FOREGROUND, so firebase-messaging binds to the app's messaging service)
        host.application().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(host.application().getPackageName())
                .putExtra("from", "1234").putExtra("google.message_id", "0:1")
                .putExtra("genero_notification", "{\"title\":\"Order shipped\",\"content\":\"It left today\"}"));

        NotificationManager manager = (NotificationManager) host.application().getSystemService(Context.NOTIFICATION_SERVICE);
        host.await("the pushed message's notification", 20000, () -> shadowOf(manager).getAllNotifications().stream()
                .anyMatch(n -> "Order shipped".equals(n.extras.getString(Notification.EXTRA_TITLE))
                        && "It left today".equals(n.extras.getString(Notification.EXTRA_TEXT))));
        // The pushed message also reaches the runtime, as an ActionEvent for node 3.
        assertTrue(host.awaitMessage(runtime, "ActionEvent").contains("idRef \"3\""));

        // The second answer comes from call 11 and holds the pushed title and the sender "1234".
        String notifications = answers(runtime, 2).get(1);
        assertTrue(notifications, notifications.contains("Order shipped") && notifications.contains("1234"));

        // Firebase hands the app a new token as it does on a token refresh: NEW_TOKEN to the messaging service.
        new FcmBroadcastProcessor(host.application()).process(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "new-token"));
        host.await("the second notificationpushed", 20000, () -> runtime.messages().stream().filter(m -> m.contains("ActionEvent")).count() == 2);
        List<String> tokens = answers(runtime, 4);
        // Call 13 returns only the token entry and not the message handed out earlier, and call 14
        // returns an empty list. So each pending entry is returned by one get only.
        assertTrue(tokens.get(2), tokens.get(2).contains("{value \"[{\\\"type\\\":\\\"token\\\",\\\"data\\\":\\\"new-token\\\",\\\"from\\\":\\\"1234\\\"}]\"}"));
        assertTrue(tokens.get(3), tokens.get(3).contains("{value \"[]\"}"));
        // The fifth answer, from unregister, must arrive before the shared preferences are checked
        // for leftover project or pending data.
        answers(runtime, 5);
        assertFalse(FCMUtils.hasProjectInSharedPreferences(host.application()));
        assertFalse(FCMUtils.hasPendingData(host.application()));
    }

    // Builds a bare FunctionCall node with no parameters and the given return count, for embedding
    // inside this test's own om updates.
    private static String call(int id, String name, int returns) {
        return "{an 0 FunctionCall " + id + " {{isSystem \"0\"} {moduleName \"mobile\"} {name \"" + name + "\"} {paramCount \"0\"} {returnCount \""
                + returns + "\"}} {}}";
    }

    private List<String> answers(StandInRuntime runtime, int count) {
        // Waits for at least count answers, then returns every answer so far, so callers index
        // them from 0 in arrival order.
        host.await(count + " front call answers", 20000, () -> events(runtime).size() >= count);
        return events(runtime);
    }

    private static List<String> events(StandInRuntime runtime) {
        return runtime.messages().stream().filter(m -> m.contains("FunctionCallEvent")).collect(Collectors.toList());
    }
}
