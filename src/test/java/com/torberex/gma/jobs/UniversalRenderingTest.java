package com.torberex.gma.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.GeneroNativeActivity;
import com.torberex.gma.client.GeneroURActivity;
import com.torberex.gma.core.R;
import com.torberex.gma.host.AndroidHost;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import standin.runtime.StandInRuntime;

/** A runtime asking for universal rendering is shown in the web view, orders and events going through the page's bridge. */
@RunWith(RobolectricTestRunner.class)
public class UniversalRenderingTest {

    private static final String SCRIPT = "> meta Connection {{encoding \"UTF-8\"} {protocolVersion \"102\"} {interfaceVersion \"13\"}"
            + " {runtimeVersion \"3.20.05\"} {encapsulation \"1\"} {filetransfer \"1\"} {procId \"standin:24\"} {rendering \"universal\"}} {}\n"
            + "> om 0 {{an 0 UserInterface 0 {{name \"ur\"} {runtimeStatus \"interactive\"} {currentWindow \"1\"} {focus \"2\"}} {"
            + "{Window 1 {{name \"w\"} {text \"Web\"}} {{Menu 2 {{text \"Main\"} {active \"1\"}} {{MenuAction 3 {{name \"go\"} {text \"Go\"} {active \"1\"}} {}}}}}}}}}\n<\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final AndroidHost host = new AndroidHost();
    private StandInRuntime runtime;

    @After
    public void tearDown() {
        if (runtime != null) runtime.close();
        host.close();
    }

    @Test
    public void universalRenderingRelaysOrdersAndEventsThroughThePage() throws Exception {
        Path page = Files.createDirectories(folder.getRoot().toPath().resolve("gbc")).resolve("index.html");
        Files.writeString(page, "<html><body>stand-in UR runtime</body></html>");
        host.start();
        PreferenceManager.getDefaultSharedPreferences(host.application()).edit().putBoolean("settings_frontends_ur", true).commit();
        AbstractClientActivity activity = connect("! files " + folder.getRoot() + "\n" + SCRIPT);
        assertTrue(activity instanceof GeneroURActivity);

        // The activity loads the UR runtime's page, which a remote runtime serves through a file transfer
        WebView webView = activity.findViewById(R.id.gmaGeneroBrowserMainWebview);
        ShadowWebView web = shadowOf(webView);
        String index = web.getLastLoadedUrl();
        assertTrue(index, index.startsWith("gbc://localhost/index.html?"));
        WebResourceResponse served = web.getWebViewClient().shouldInterceptRequest(webView, request(index));
        assertEquals(Files.readString(page), new String(served.getData().readAllBytes(), StandardCharsets.UTF_8));

        // The page, once its script runs, overrides the bridge methods, then tells it is ready: the client meta goes out
        Object bridge = web.getJavascriptInterface("gURAPI");
        call(bridge, "urMethodsOverriden");
        host.await("the ready call", 10000, () -> web.getLastLoadedUrl().contains("emit(\"ready\""));
        assertTrue(web.getLastLoadedUrl().contains("rendering \\\"universal\\\""));
        call(bridge, "URReady", "{\"gbcVersion\":\"standin\"}");
        assertTrue(host.awaitMessage(runtime, "meta Client").contains("{gbcVersion \"standin\"}"));

        // The runtime's order reaches the page, and the page's event reaches the runtime
        host.await("the order in the page", 10000, () -> web.getLastLoadedUrl().contains("emit(\"receive\", \"om 0"));
        call(bridge, "send", "{ActionEvent 0 {{idRef \"3\"}}}", "{}");
        assertEquals("event _om 0{}{{ActionEvent 0 {{idRef \"3\"}}}}", host.awaitMessage(runtime, "ActionEvent"));

        // The page closes the application: the runtime gets the CLOSE chunk, ends the session, and the window ends
        call(bridge, "close");
        host.awaitMessage(runtime, "[close]");
        host.await("the end of the window", 10000, activity::isFinishing);
    }

    @Test
    public void universalRenderingIsNativeWhileTheSettingIsOff() throws Exception {
        host.start();
        AbstractClientActivity activity = connect(SCRIPT);
        assertTrue(activity instanceof GeneroNativeActivity);
        host.await("the native window", 10000, () -> "Main".equals(String.valueOf(activity.getSupportActionBar().getTitle())));
    }

    /** A runtime connects over TCP; with universal rendering the client's meta only comes once the page is ready. */
    private AbstractClientActivity connect(String script) throws Exception {
        runtime = StandInRuntime.tcp("127.0.0.1", 6400, script).setOut(null).start();
        host.await("the runtime's activity", 30000, () -> host.shown(AbstractClientActivity.class) != null);
        return host.shown(AbstractClientActivity.class);
    }

    /** Calls a method of the page's bridge as the page's script would. */
    private static void call(Object bridge, String method, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        m.invoke(bridge, (Object[]) args);
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
