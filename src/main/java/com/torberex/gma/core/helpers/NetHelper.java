/*
 * Network utilities for the device's IP address and host name, the active network type, a MIME
 * type from a URL's extension, and a one-line rendering of response headers. The cookie methods
 * act on process-wide singletons. createJavaCookieManagerProxy sets the WebView CookieManager to
 * accept cookies and installs a java.net default cookie handler. clearAllCookies and
 * flushWebkitCookieManager work on the same WebView store.
 */
package com.torberex.gma.core.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.Formatter;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;

import com.torberex.gma.client.sso.WebkitCookieManagerProxy;
import com.torberex.gma.core.android.Log;

import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class NetHelper {

    private static final String LOOPBACK_ADDRESS = "127.0.0.1";

    @SuppressWarnings("deprecation")
    public static String getHostIpAddress(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            Log.w("No connection available");
            return null;
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            Log.w("No active network available");
            return null;
        }

        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                WifiManager wManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                if (wManager == null) {
                    Log.e("[CORE] No WIFI available");
                    return null;
                }

                WifiInfo wInfo = wManager.getConnectionInfo();
                int ipAddress = wInfo.getIpAddress();
                if (ipAddress == 0) {
                    Log.e("[CORE] Unable to get the WIFI ip address");
                    return null;
                }
                return Formatter.formatIpAddress(ipAddress);
            default:
                /*
                 * On an emulator the loopback address is returned.
                 * Otherwise the first non-loopback address of any network interface is returned.
                 */

                if (!Build.PRODUCT.contains("sdk") && !Build.PRODUCT.contains("vbox")) {
                    try {
                        Enumeration<NetworkInterface> netInterfacesEnum = NetworkInterface.getNetworkInterfaces();
                        Enumeration<InetAddress> netAddresses;

                        while (netInterfacesEnum.hasMoreElements()) {
                            NetworkInterface networkInterface = netInterfacesEnum.nextElement();
                            netAddresses = networkInterface.getInetAddresses();

                            while (netAddresses.hasMoreElements()) {
                                InetAddress inetAddress = netAddresses.nextElement();
                                // Takes the first non-loopback address in enumeration order across
                                // all interfaces, which can be an IPv6 address.
                                if (!inetAddress.isLoopbackAddress()) {
                                    return inetAddress.getHostAddress();
                                }
                            }
                        }

                    } catch (SocketException e) {
                        return null;
                    }
                } else {
                    return LOOPBACK_ADDRESS;
                }
        }

        return null;
    }

    public static String getMimeTypeFromUrl(String url) {
        // The extension comes from the URL text alone, so a path ending in report.pdf gives pdf
        // and then application/pdf; an unknown extension gives null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getMimeTypeFromExtension(extension);
    }

    /**
     * Returns a ConnectivityManager.TYPE_* value such as TYPE_WIFI, or -1 when no network is
     * connected or connecting.
     */
    public static int getActiveNetworkType(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                return networkInfo.getType();
            }
        }
        return -1;
    }

    /**
     * Puts each key inside braces with its values joined by commas, and separates groups by one
     * space, in the map's key order: A to [1, 2] and B to [3] give { A: 1, 2 } { B: 3 }. The space
     * is left off after the group whose key equals the last key.
     */
    public static String formatHeaders(Map<String, List<String>> headerFields) {
        Log.v("public String formatHeaders(headerFields='", headerFields, "')");
        String[] headerFieldsKeys = headerFields.keySet().toArray(new String[headerFields.keySet().size()]);
        StringBuilder gasAnswerStringBuilder = new StringBuilder();
        for (String headerFieldKey : headerFieldsKeys) {
            gasAnswerStringBuilder.append("{ ");
            gasAnswerStringBuilder.append(headerFieldKey);
            gasAnswerStringBuilder.append(": ");
            List<String> headerFieldItems = headerFields.get(headerFieldKey);
            for (int i = 0; i < headerFieldItems.size(); i++) {
                gasAnswerStringBuilder.append(headerFieldItems.get(i));
                if (i != headerFieldItems.size() - 1) {
                    gasAnswerStringBuilder.append(", ");
                }
            }
            gasAnswerStringBuilder.append(" }");
            if (!headerFieldsKeys[headerFieldsKeys.length - 1].equals(headerFieldKey)) {
                gasAnswerStringBuilder.append(" ");
            }
        }
        return gasAnswerStringBuilder.toString();
    }

    @SuppressWarnings("deprecation")
    private static void startCookieSyncManagerInstance(Context context) {
        Log.v("public void startCookieSyncManagerInstance(context='", context, "')");
        try {
            CookieSyncManager.getInstance();
        } catch (IllegalStateException e) {
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            cookieSyncManager.startSync();
        }
    }

    public static void createJavaCookieManagerProxy(Context context) {
        Log.v("public void createJavaCookieManagerProxy(context='", context, "')");
        CookieManager webkitCookieManager = CookieManager.getInstance();
        if (webkitCookieManager != null) {
            webkitCookieManager.setAcceptCookie(true);
        }
        // An existing default handler is kept, so only the first call installs the
        // WebkitCookieManagerProxy, which accepts all cookies.
        CookieHandler javaCookieHandler = java.net.CookieManager.getDefault();
        if (javaCookieHandler == null) {
            java.net.CookieManager cookieManager = new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL);
            java.net.CookieManager.setDefault(cookieManager);
        }
    }

    public static void clearAllCookies(Context context) {
        Log.v("public void clearAllCookies(context='", context, "')");
        // Removal is asynchronous, and the callback only logs whether anything was removed; flush
        // then writes the cookie store to persistent storage.
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                Log.v("public void onReceiveValue(value='", value, "')");
            }
        });
        CookieManager.getInstance().flush();
    }

    public static void flushWebkitCookieManager(Context context) {
        Log.v("public void flushWebkitCookieManager(context='", context, "')");
        CookieManager webkitCookieManager = CookieManager.getInstance();
        if (webkitCookieManager != null) {
            webkitCookieManager.flush();
        }
    }

    public static String getHostName() {
        // doInBackground runs on an AsyncTask worker thread, but get blocks the calling thread
        // until it finishes, so the call is synchronous for the caller. A failed lookup or an
        // interruption returns UNKNOWN.
        AsyncTask<String, Void, String> asyncTask = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                Log.v("protected String doInBackground(params='", params,"')");
                try {
                    return InetAddress.getLocalHost().getHostName();
                } catch (UnknownHostException e) {
                    return "UNKNOWN";
                }
            }
        };
        try {
            return asyncTask.execute().get();
        } catch (InterruptedException | ExecutionException e) {
            return "UNKNOWN";
        }
    }
}
