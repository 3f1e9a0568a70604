/*
 * Handles a WebView TLS error by rechecking the server certificate with FX509TrustManager on a
 * background thread, then either proceeding or cancelling the load. onReceivedSslError rebuilds an
 * X509Certificate from the Bundle that SslCertificate.saveState produces and checks it against the
 * session's allowed certificates. It calls proceed only when that check passes. On every other
 * path (the trust manager fails to build, the certificate bytes are missing, parsing fails, or the
 * check rejects) it cancels and calls displayCertificateError, which shows a red Snackbar naming
 * the primary error.
 */
package com.torberex.gma.core.helpers.http;

import android.content.Context;
import android.graphics.Color;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.google.android.material.snackbar.Snackbar;
import com.torberex.gma.client.ssl.AllowedCertificate;
import com.torberex.gma.client.ssl.FX509TrustManager;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.SnackbarHelper;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.X509TrustManager;

public class WebViewClientHelper
{
    public static void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error, final Context context, final ArrayList< AllowedCertificate > sessionAllowedCertificates, final FX509TrustManager.OnResponseCallback callback)
    {
        Log.v("public void onReceivedSslError(view='", view, "', handler='", handler, "', error='", error, "')");

        // Each error starts its own thread, so the caller returns at once and the handler is
        // answered later from that thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                X509TrustManager x509TrustManager = null;

                try
                {
                    // The URL comes from the error itself; a malformed value lands in the catch,
                    // leaves the trust manager null and so cancels the load.
                    x509TrustManager = new FX509TrustManager(context, new URL(error.getUrl()), sessionAllowedCertificates, callback);
                }
                catch (NoSuchAlgorithmException | MalformedURLException | KeyStoreException e)
                {
                    Log.e(e);
                }

                if (x509TrustManager != null)
                {
                    Bundle bundle = SslCertificate.saveState(error.getCertificate());

                    X509Certificate x509Certificate = null;

                    // saveState stores the encoded certificate under this key; if the key is
                    // missing, bytes is null and the load is cancelled below.
                    byte[] bytes = bundle.getByteArray("x509-certificate");

                    if (bytes != null)
                    {
                        try
                        {
                            // A parse failure is swallowed and leaves x509Certificate null, which
                            // takes the cancelling branch.
                            x509Certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes));
                        }
                        catch (CertificateException e)
                        {
                            // Do nothing
                        }
                    }

                    if (x509Certificate != null)
                    {
                        try
                        {
                            // The chain holds only the leaf certificate, and its getType() value,
                            // for example X.509, is passed as the auth type argument.
                            x509TrustManager.checkServerTrusted(new X509Certificate[] { x509Certificate }, x509Certificate.getType());

                            handler.proceed();
                        }
                        catch (CertificateException e)
                        {
                            handler.cancel();
                            displayCertificateError(view, error);
                        }
                    }
                    else
                    {
                        handler.cancel();
                        displayCertificateError(view, error);
                    }
                }
                else
                {
                    handler.cancel();
                    displayCertificateError(view, error);
                }
            }
        }).start();
    }

    /**
     * The message is built from the primary error alone; a null view shows nothing, and an unknown
     * error code falls through to the generic text.
     */
    public static void displayCertificateError(WebView webView, SslError error)
    {
        Log.v("public void displayCertificateError(view='", webView, "', error='", error, "')");

        if (webView != null)
        {
            String errorMessage = "SSL ERROR: ";

            switch (error.getPrimaryError())
            {
                case SslError.SSL_DATE_INVALID:
                    errorMessage += "The date of the certificate is invalid.";
                    break;

                case SslError.SSL_EXPIRED:
                    errorMessage += "The certificate has expired.";
                    break;

                case SslError.SSL_IDMISMATCH:
                    errorMessage += "Certificate hostname mismatch.";
                    break;

                case SslError.SSL_NOTYETVALID:
                    errorMessage += "The certificate is not yet valid.";
                    break;

                case SslError.SSL_UNTRUSTED:
                    errorMessage += "The certificate authority is not trusted.";
                    break;

                default:
                    errorMessage += "A generic certificate error occurred.";
                    break;
            }

            // Shows the message for the long duration in red, anchored to the WebView.
            SnackbarHelper.showSnackbar(webView, errorMessage, Snackbar.LENGTH_LONG, Color.RED);
        }
    }
}
