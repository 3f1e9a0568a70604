/*
 * Builds and opens HttpURLConnection objects from a caller-supplied AbstractDvmConnection and URL:
 * Builder collects the method, timeout, headers and flags, and connect() applies them to a new
 * connection. Before opening, connect installs a process-wide cookie manager proxy and a 10 MiB
 * response cache when they are absent, so every request shares these global settings. For HTTPS it
 * wraps an FX509TrustManager in a TLS context, and the trust manager's callback can mark the
 * certificate as refused. connect checks that mark after the handshake and turns it into a
 * CertificateException. Each Builder takes a sequential id from a shared counter so that its
 * REQUEST and RESPONSE log lines can be matched.
 */
package com.torberex.gma.core.helpers.http;

import android.content.Context;
import android.net.http.HttpResponseCache;

import com.torberex.gma.client.ssl.FX509TrustManager;
import com.torberex.gma.client.sso.WebkitCookieManagerProxy;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.NetHelper;
import com.torberex.gma.vm.connection.AbstractDvmConnection;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

public class HttpRequests
{
    /**
     * Returns def when object is null, so the request and response logs print UNKNOWN instead of
     * null for a missing value.
     */
    private static <T> T defaultWhenNull(T object, T def)
    {
        Log.v("private defaultWhenNull(object='", object, "', def='", def, "')");

        return object == null ? def : object;
    }

    private static final int HTTP_CACHE_SIZE = 10 * 1024 * 1024; // 10 MiB

    /**
     * Shared by all builders on any thread; getAndIncrement gives the first Builder 0 and the next
     * 1, and the id is used only to tag log output.
     */
    private final static AtomicLong REQUESTS_COUNT = new AtomicLong();

    public enum Method
    {
        GET, POST
    }

    public static class Builder
    {
        private final AbstractDvmConnection mDvmConnection;

        private final URL mURL;

        /**
         * Taken once, when the Builder is constructed, so repeated connect calls on one Builder
         * log under the same id.
         */
        private final long mUniqIdentifier = REQUESTS_COUNT.getAndIncrement();

        private Method mMethod = Method.GET;

        /**
         * Stays 0 unless set, and HttpURLConnection treats a connect timeout of 0 as no timeout.
         */
        private int mConnectionTimeout;

        /**
         * Replaced, not merged, by setRequestProperties, and it must not be null because connect
         * iterates its entries.
         */
        private Map< String, String > mRequestProperties = new HashMap<>();

        private boolean mFollowRedirects = false;
        private boolean mUseCache = false;

        /**
         * Written by the trust manager callback during the TLS handshake and read after connect;
         * only a NO response sets it, and nothing resets it.
         */
        private boolean mCertificateNotAllowed = false;

        private boolean mDoOutput = false;
        private boolean mDoInput = true;

        public Builder(AbstractDvmConnection dvmConnection, URL url)
        {
            Log.v("public Builder(dvmConnection='", dvmConnection, "', url='", url, "')");

            mDvmConnection = dvmConnection;

            mURL = url;
        }

        /**
         * Parses the string first, so a malformed URL throws before any field is assigned.
         */
        public Builder(AbstractDvmConnection dvmConnection, String url) throws MalformedURLException
        {
            this(dvmConnection, new URL(url));

            Log.v("public Builder(dvmConnection='", dvmConnection, "', url='", url, "')");
        }

        public Builder setMethod(Method method)
        {
            Log.v("public Builder setMethod(method='", method, "')");

            mMethod = method;

            return this;
        }

        public Builder setConnectTimeout(int connectTimeout)
        {
            Log.v("public Builder setConnectTimeout(connectTimeout='", connectTimeout, "')");

            mConnectionTimeout = connectTimeout;

            return this;
        }

        public Builder setDoOutput(boolean doOutput)
        {
            Log.v("public Builder setDoOutput(doOutput='", doOutput, "')");

            mDoOutput = doOutput;

            return this;
        }

        public Builder setDoInput(boolean doInput)
        {
            Log.v("public Builder setDoInput(doInput='", doInput, "')");

            mDoInput = doInput;

            return this;
        }

        public Builder setRequestProperties(Map< String, String > requestProperties)
        {
            Log.v("public Builder setRequestProperties(requestProperties='", requestProperties, "')");

            mRequestProperties = requestProperties;

            return this;
        }

        public Builder setFollowRedirects(boolean followRedirects)
        {
            Log.v("public Builder setFollowRedirects(followRedirects='", followRedirects, "')");

            mFollowRedirects = followRedirects;

            return this;
        }

        public Builder setUseCache(boolean useCache)
        {
            Log.v("public Builder setUseCache(useCache='", useCache, "')");

            mUseCache = useCache;

            return this;
        }

        public URL getURL()
        {
            return mURL;
        }

        public Method getMethod()
        {
            return mMethod;
        }

        public AbstractDvmConnection getDvmConnection()
        {
            return mDvmConnection;
        }

        Map< String, String > getRequestProperties()
        {
            return mRequestProperties;
        }

        boolean followRedirects()
        {
            return mFollowRedirects;
        }

        boolean useCache()
        {
            return mUseCache;
        }

        boolean doOutput()
        {
            return mDoOutput;
        }

        boolean doInput()
        {
            return mDoInput;
        }

        int getConnectionTimeout()
        {
            return mConnectionTimeout;
        }

        long getUniqID()
        {
            return mUniqIdentifier;
        }

        public HttpURLConnection connect() throws GeneralSecurityException, IOException, CertificateException
        {
            Log.v("public HttpURLConnection connect()");

            final Context context = getDvmConnection().getConnectivityService();

            // Runs when there is no default handler or when the default is of another type, so
            // each request goes out with the WebkitCookieManagerProxy installed.
            if (CookieManager.getDefault() == null || ! (CookieManager.getDefault() instanceof WebkitCookieManagerProxy))
            {
                NetHelper.createJavaCookieManagerProxy(context);
            }

            // Installed at most once per process; later calls find the installed cache and skip
            // this, so the path and size set here apply to every request that enables caching.
            if (HttpResponseCache.getInstalled() == null)
            {
                HttpResponseCache.install(new File(Path.getPrivateHttpCachePath(context)), HTTP_CACHE_SIZE);
            }

            HttpURLConnection httpURLConnection;

            // Lower-casing with Locale.US makes a scheme written as HTTPS match whatever the
            // device locale is.
            if (getURL().getProtocol().toLowerCase(Locale.US).equals("https"))
            {
                // The trust manager receives the connection's allowed certificates and reports the
                // user's answer through this callback; only a NO answer changes builder state.
                final FX509TrustManager x509TrustManager = new FX509TrustManager(context, getURL(), getDvmConnection().getAllowedCertificates(),
                        new FX509TrustManager.OnResponseCallback()
                        {
                            @Override
                            public void onResponse(X509Certificate[] certificateChain, FX509TrustManager.Response response)
                            {
                                Log.v("public void onResponse(certificateChain='", certificateChain, "', response='", response, "')");

                                switch (response)
                                {
                                    case NO:
                                        mCertificateNotAllowed = true;
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }
                );

                // A new TLS context per connection trusts only through x509TrustManager; the null
                // key managers mean no client certificate is offered.
                SSLContext sslcontext = SSLContext.getInstance("TLS");
                sslcontext.init(null, new X509TrustManager[] { x509TrustManager }, new SecureRandom());

                HostnameVerifier hostNameVerifier = (hostname, session) -> {
                    Log.v("public boolean verify(hostname='", hostname, "', session='", session, "')");

                    // A certificate that the user allowed stands for the host it was allowed for
                    return x509TrustManager.isAllowedByUser() || HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                };

                httpURLConnection = (HttpsURLConnection) getURL().openConnection();
                ((HttpsURLConnection) httpURLConnection).setSSLSocketFactory(sslcontext.getSocketFactory());
                ((HttpsURLConnection) httpURLConnection).setHostnameVerifier(hostNameVerifier);
            }
            else
            {
                httpURLConnection = (HttpURLConnection) getURL().openConnection();
            }

            // The enum constant names are the HTTP verbs themselves, so name() yields GET or POST
            // directly.
            httpURLConnection.setRequestMethod(getMethod().name());
            httpURLConnection.setInstanceFollowRedirects(followRedirects());
            httpURLConnection.setUseCaches(useCache());
            httpURLConnection.setConnectTimeout(getConnectionTimeout());
            httpURLConnection.setDoInput(doInput());
            httpURLConnection.setDoOutput(doOutput());

            // addRequestProperty appends rather than replaces, so a key the connection already
            // carries ends up with a second value.
            for (Map.Entry< String, String > entry : getRequestProperties().entrySet())
            {
                httpURLConnection.addRequestProperty(entry.getKey(), entry.getValue());
            }

            StringBuilder connectionStringBuilder = new StringBuilder();

            connectionStringBuilder.append("{ ");
            {
                connectionStringBuilder.append("URL=").append(httpURLConnection.getURL());
                connectionStringBuilder.append(", METHOD=").append(httpURLConnection.getRequestMethod());
                connectionStringBuilder.append(", FOLLOW_REDIRECTS=").append(httpURLConnection.getInstanceFollowRedirects());
                connectionStringBuilder.append(", USE_CACHE=").append(httpURLConnection.getUseCaches());
                connectionStringBuilder.append(", CONNECTION_TIMEOUT=").append(httpURLConnection.getConnectTimeout());

                // The log is read back from the connection, so it shows what was actually applied;
                // this must run before connect(), because getRequestProperties throws
                // IllegalStateException once connected.
                for (String requestPropertyKey : httpURLConnection.getRequestProperties().keySet())
                {
                    if (requestPropertyKey != null)
                    {
                        connectionStringBuilder.append(", PROPERTY(").append(requestPropertyKey).append("=")
                                .append(defaultWhenNull(httpURLConnection.getRequestProperty(requestPropertyKey), "UNKNOWN"))
                                .append(")");
                    }
                }
            }
            connectionStringBuilder.append(" }");

            Log.d("[HTTP-REQUEST] [", getUniqID(), "] REQUEST ", connectionStringBuilder.toString());

            // For HTTPS the handshake happens here, and that is when the callback can set
            // mCertificateNotAllowed.
            httpURLConnection.connect();

            if (httpURLConnection instanceof HttpsURLConnection)
            {
                // The callback only records the refusal, so this throw after the handshake is what
                // keeps a refused HTTPS connection from reaching the caller.
                if (mCertificateNotAllowed)
                {
                    throw new CertificateException("Invalid certificates are not allowed");
                }
            }

            // Reading the response code on an output connection would send the request before the
            // caller writes its body, so only connections without output are logged here.
            if (! doOutput())
            {
                printResponseData(httpURLConnection);
            }

            return httpURLConnection;
        }

        /**
         * Calling getResponseCode makes the connection send the request and wait for the response
         * if it has not done so yet; the body stays unread for the caller.
         */
        public void printResponseData(HttpURLConnection httpURLConnection) throws IOException
        {
            Log.v("public void printResponseData(connection='", httpURLConnection, "')");

            StringBuilder connectionStringBuilder = new StringBuilder();

            connectionStringBuilder.append("{ ");
            {
                connectionStringBuilder.append("RESPONSE_CODE=").append(httpURLConnection.getResponseCode());
                connectionStringBuilder.append(", RESPONSE_MESSAGE=").append(httpURLConnection.getResponseMessage());

                Map< String, List< String > > httpHeaders = httpURLConnection.getHeaderFields();

                // The status line is stored under a null key and is skipped; getHeaderField
                // returns only the last value of a repeated header, so earlier values are missing
                // from the log.
                for (String headerKey : httpHeaders.keySet())
                {
                    if (headerKey != null)
                    {
                        connectionStringBuilder.append(", HEADER(").append(headerKey).append("=")
                                .append(defaultWhenNull(httpURLConnection.getHeaderField(headerKey), "UNKNOWN"))
                                .append(")");
                    }
                }
            }
            connectionStringBuilder.append(" }");

            Log.d("[HTTP-REQUEST] [", getUniqID(), "] RESPONSE ", connectionStringBuilder.toString());
        }
    }
}
