/*
 * Shows a sign-in web page in a popup and hands the final URL to an HTTP DVM connection. The popup
 * cannot be dismissed by tapping outside it. onCreate fetches a starting connection by the id
 * passed in the intent and loads the URL extra in a WebView. The WebView client intercepts every
 * navigation: ordinary URLs are loaded again in the same view, while the first URL containing the
 * marker ua/r finishes the popup, starts the connection on that URL and flushes WebKit cookies.
 * SSL errors go to a shared helper along with the connection's allowed certificates, and a NO
 * answer closes the popup.
 */
package com.torberex.gma.client.sso;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.torberex.gma.client.AbstractPopupActivity;
import com.torberex.gma.client.ssl.FX509TrustManager;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Boast;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.NetHelper;
import com.torberex.gma.core.helpers.http.WebViewClientHelper;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.HttpDvmConnection;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;

public class SsoPopupActivity extends AbstractPopupActivity {
    /**
     * Intent extra key for the long id used to look the connection up in ConnectivityService;
     * without it the activity shows a message and finishes.
     */
    public static final String DVM_CONNECTION_ID = "DVM_CONNECTION_ID";
    /**
     * Intent extra key for the first page to load; when it is absent, mUrl stays null.
     */
    public static final String URL = "URL";

    /**
     * Set when the ua/r URL is first seen; after that every later navigation is swallowed, so the
     * connection is started at most once even if the page keeps redirecting.
     */
    private boolean mApplicationIsLoading;
    /**
     * Assigned in onCreate before the WebView client is installed, so the SSL and navigation
     * callbacks below always see it set.
     */
    private HttpDvmConnection mHttpDvmConnection;
    private String mUrl;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("protected void onCreate(savedInstanceState='", savedInstanceState, "')");
        setContentView(R.layout.gma_activity_sso_popup);

        // no need to finalise this popup by tapping on the grey part around it, cancelling button is available
        setFinishOnTouchOutside(false);

        // Setting up SSO popup cancel button
        Button cancelButton = findViewById(R.id.gmaSsoPopupCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("public void onClick(v='", v, "')");
                finish();
            }
        });

        // With no extras at all the method returns here, before the WebView is set up, leaving
        // only the cancel button usable; unlike the checks below, it shows no message and does not
        // finish.
        Intent intent = getIntent();
        if (intent.getExtras() == null) {
            return;
        }

        // get dvm connection id
        if (!intent.hasExtra(DVM_CONNECTION_ID)) {
            Boast.showText(this, "DVM connection id isn't present in the intent extras. Finishing activity");
            finish();
            return;
        }

        // The -1 default is never reached, because the presence check above has already returned
        // when the extra is missing.
        long dvmConnectionId = intent.getLongExtra(DVM_CONNECTION_ID, -1L);
        AbstractDvmConnection dvmConnection = ConnectivityService.getInstance().getStartingDvmConnection(dvmConnectionId);

        if (dvmConnection == null) {
            Boast.showText(this, "DVM connection not found. Finishing activity");
            finish();
            return;
        }

        // Only an HTTP connection can be started from a URL further down; any other type is closed
        // before the activity finishes, so it is not left in its starting state.
        if (!(dvmConnection instanceof HttpDvmConnection)) {
            Boast.showText(this, "DVM connection type isn't HTTP. Finishing activity");
            dvmConnection.closeConnection();
            finish();
            return;
        }

        mHttpDvmConnection = (HttpDvmConnection) dvmConnection;

        if (intent.hasExtra(URL)) {
            mUrl = intent.getStringExtra(URL);
        }

        // display SSO page
        WebView webView = findViewById(R.id.gmaSsoPopupWebView);

        // Cache and remembered SSL choices are cleared, so each popup starts without pages or
        // certificate decisions kept from an earlier one.
        webView.clearCache(true);
        webView.clearSslPreferences();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The user-agent is edited in two passes: every occurrence of wv is removed, then the
        // Chrome token with its version and one trailing space. For example "Chrome/1.2.3 Mobile
        // Safari" becomes "Mobile Safari", because the class [\d\W]+ matches digits, dots and
        // spaces but stops at the letter M.
        String userAgentToModify = webSettings.getUserAgentString();
        userAgentToModify = userAgentToModify.replaceAll("wv", ""); // remove the webview user-agent
        userAgentToModify = userAgentToModify.replaceAll("(Chrome/[\\d\\W]+)\\s?", ""); // remove Chrome string
        webSettings.setUserAgentString(userAgentToModify);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.v("public void onReceivedSslError(view='", view, "', handler='", handler, "', error='", error, "')");
                // The helper decides using the certificates this connection allows and answers
                // through the callback; only a NO response closes the popup, and any other
                // response leaves it open.
                WebViewClientHelper.onReceivedSslError(view, handler, error, view.getContext(), mHttpDvmConnection.getAllowedCertificates(), new FX509TrustManager.OnResponseCallback() {
                    @Override
                    public void onResponse(X509Certificate[] certificateChain, FX509TrustManager.Response response) {
                        Log.v("public void onResponse(certificateChain='", certificateChain, "', response='", response, "')");
                        switch (response) {
                            case NO:
                                SsoPopupActivity.this.finish();
                                break;
                            default:
                                // nothing to do
                                break;
                        }
                    }
                });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.v("public boolean shouldOverrideUrlLoading(view='", view, "', request='", request, "')");
                // Delegates to the string overload, so both forms of the WebView callback share
                // the same interception logic.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.v("public boolean shouldOverrideUrlLoading(view='", view, "', url='", url, "')");
                // Returning true for every URL means the WebView never navigates on its own;
                // ordinary URLs are loaded explicitly with loadUrl, and once mApplicationIsLoading
                // is set nothing more is loaded.
                if (!mApplicationIsLoading) {
                    if (url.contains("ua/r")) {
                        mApplicationIsLoading = true;
                        // finish() only schedules the end of the activity, so the start call and
                        // the cookie flush below still run in this same callback, using the
                        // connection's own timeout.
                        view.stopLoading();

                        finish();

                        try {
                            mHttpDvmConnection.start(new URL(url), mHttpDvmConnection.getConnectionTimeoutMillis());
                        } catch (MalformedURLException e) {
                            // A malformed URL is only shown as a message; the popup is already
                            // finishing and mApplicationIsLoading stays true, so no retry follows.
                            Boast.showText(SsoPopupActivity.this, e.getMessage());
                        }

                        NetHelper.flushWebkitCookieManager(SsoPopupActivity.this);
                    } else {
                        view.loadUrl(url);
                    }
                }

                // tell the WebView url loading is handled
                return true;
            }
        });

        webView.loadUrl(mUrl);
    }
}
