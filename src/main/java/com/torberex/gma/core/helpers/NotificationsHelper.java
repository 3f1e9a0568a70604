/*
 * Turns the exceptions a connection has raised into popups, one activity per exception, launched
 * from the running ConnectivityService; when there is no instance, nothing is shown. HTTP
 * connections open HttpConnectionExceptionPopupActivity with the base URL, a title formatted from
 * a string resource and a message formatted by the connection. Stream connections open
 * MessagePopupActivity with the exception's class name and localized message.
 */
package com.torberex.gma.core.helpers;

import android.content.Intent;

import com.torberex.gma.client.MessagePopupActivity;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.android.HttpConnectionExceptionPopupActivity;
import com.torberex.gma.vm.connection.HttpDvmConnection;
import com.torberex.gma.vm.connection.StreamDvmConnection;

public class NotificationsHelper {

    public static void onException(HttpDvmConnection httpDvmConnection) {
    Log.v("public void onException(httpDvmConnection='", httpDvmConnection, "')");
    ConnectivityService connectivityService = ConnectivityService.getInstance();
        if (connectivityService != null) {
            for (Exception e : httpDvmConnection.getRaisedExceptions()) {
                Intent connectionErrorMessageActivityIntent = new Intent(connectivityService, HttpConnectionExceptionPopupActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // service, not from an activity context.
                connectionErrorMessageActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                connectionErrorMessageActivityIntent.putExtra("BASE_URL", httpDvmConnection.getBaseUrl());
                // The exception's simple class name, such as SocketTimeoutException, fills the
                // format argument of http_connection_error.
                connectionErrorMessageActivityIntent.putExtra("TITLE", connectivityService.getString(R.string.http_connection_error, e.getClass().getSimpleName()));
                connectionErrorMessageActivityIntent.putExtra("MESSAGE", httpDvmConnection.formatException(e));
                connectivityService.startActivity(connectionErrorMessageActivityIntent);
            }
        }
    }

    public static void onException(StreamDvmConnection streamDvmConnection) {
        Log.v("public void onException(streamDvmConnection='", streamDvmConnection, "')");

        ConnectivityService connectivityService = ConnectivityService.getInstance();
        if (connectivityService != null) {
            for (Exception e : streamDvmConnection.getRaisedExceptions()) {
                Intent messagePopupIntent = new Intent(connectivityService, MessagePopupActivity.class);
                messagePopupIntent.putExtra("TITLE", e.getClass().getSimpleName());
                // getLocalizedMessage can return null, in which case the extra is stored as null.
                messagePopupIntent.putExtra("MESSAGE", e.getLocalizedMessage());
                messagePopupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                connectivityService.startActivity(messagePopupIntent);
            }
        }
    }

}
