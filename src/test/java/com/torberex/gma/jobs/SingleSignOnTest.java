/*
 * Checks single sign-on on an HTTP connection. The runtime answers the first request with an HTML
 * login page, so the client opens SsoPopupActivity on the runtime URL and no protocol message is
 * sent yet. Because Robolectric's WebView runs no page, the test calls the page's WebViewClient
 * itself: first with an identity-provider URL, then with the runtime URL once a session cookie is
 * set. After that, the client window must show, the popup must close, and the runtime must have
 * received the cookie.
 */
package com.torberex.gma.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.sso.SsoPopupActivity;
import com.torberex.gma.core.R;
import com.torberex.gma.host.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.runtime.StandInRuntime;

/** An HTML answer to the first request opens the single sign-on page; once it reaches the application, the connection goes on. */
@RunWith(RobolectricTestRunner.class)
public class SingleSignOnTest {

    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void htmlAnswerOpensSingleSignOnThenTheApplication() throws Exception {
        // loginPage makes the runtime answer the first request with that HTML instead of the
        // protocol.
        StandInRuntime runtime = host.serve(StandInRuntime.http(0, CertificateTest.WINDOW).loginPage("<html><body>Sign in</body></html>"));
        host.click(host.start(), "Connect to a server");
        // "Connect to a server" opens a dialog; the URL typed into runOnServerUrl is used when the
        // positive button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.runOnServerUrl)).setText(runtime.url());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        host.await("the sign-on page", 20000, () -> host.shown(SsoPopupActivity.class) != null);
        WebView page = host.shown(SsoPopupActivity.class).findViewById(R.id.gmaSsoPopupWebView);
        assertEquals(runtime.url(), shadowOf(page).getLastLoadedUrl());
        // No protocol message has reached the runtime while the login page is showing.
        assertTrue(runtime.messages().isEmpty());

        // Robolectric's WebView runs no page, so the test plays it: a link to the identity provider stays in the page;
        // once signed in (a session cookie), it goes back to the application
        String identityProvider = runtime.url().replace("/ua/r/standin", "/idp/login");
        // A URL that is not the application's is loaded inside the popup, and the runtime still
        // gets nothing.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, identityProvider);
        assertEquals(identityProvider, shadowOf(page).getLastLoadedUrl());
        assertTrue(runtime.messages().isEmpty());
        // The cookie stands for a finished sign-in; going back to the runtime URL must close the
        // popup and resume the connection with that cookie.
        CookieManager.getInstance().setCookie(runtime.url(), "SSO=signed-in");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, runtime.url());
        host.await("the application's window", 20000, () -> host.shown(AbstractClientActivity.class) != null && !runtime.messages().isEmpty());
        AbstractClientActivity client = host.shown(AbstractClientActivity.class);
        host.await("the window's title", 10000, () -> "Secure".equals(String.valueOf(client.getSupportActionBar().getTitle())));
        assertEquals(null, host.shown(SsoPopupActivity.class));
        // lastCookie shows the client forwarded the WebView's session cookie on its own request.
        assertEquals("SSO=signed-in", runtime.lastCookie());
    }
}
