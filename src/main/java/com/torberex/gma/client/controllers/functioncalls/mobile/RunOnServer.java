/*
 * Starts a new program from a web server URL by building and starting an HTTP DVM connection, with
 * an optional timeout in seconds as a second argument. It refuses to run when the current activity
 * is itself on an HTTP connection. When the current connection is a stream, it is passed to the
 * builder as the parent. The function call finishes in the connection-closed callback, not in
 * invoke: it returns OK, or raises the connection's formatted exceptions.
 */
package com.torberex.gma.client.controllers.functioncalls.mobile;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.HttpDvmConnection;
import com.torberex.gma.vm.connection.StreamDvmConnection;

import java.net.MalformedURLException;
import java.net.URL;

public class RunOnServer extends AbstractFunctionCall {
    public RunOnServer() {
    }

    @Override
    public void invoke(final Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");

        // Only one or two arguments are accepted. Zero, or three or more, is reported as an
        // argument error naming both allowed counts.
        if (args.length == 0 || args.length > 2) {
            throwIllegalArgumentException(Arg.ONE, Arg.TWO);
        }

        AbstractClientActivity activity = ((AbstractClientActivity) getCurrentActivity());
        if (activity.getDvmConnection() instanceof HttpDvmConnection) {
            // You can't create a new dvm connection in order to start a new program from a distant app
            raiseError("runonserver isn't allowed from distant apps");
            // Returning here stops any builder from being created after the error has been raised.
            return;
        }

        String webServerUrl = args[0].toString();
        // Default of 5 seconds. A second argument "10" gives 10 * 1000 = 10000 ms. A non-numeric
        // second argument makes Integer.parseInt throw NumberFormatException, which the catch
        // below does not handle.
        int seconds = 5;
        if (args.length == 2) {
            seconds = Integer.parseInt(args[1].toString());
        }
        int timeout = (1000 * seconds);

        try {
            // invoke returns once the connection has been started, so this listener is the only
            // place where the call gets its result or error.
            AbstractDvmConnection.OnConnectionStateChanged onConnectionStateChanged = new AbstractDvmConnection.OnConnectionStateChanged() {
                @Override
                public void onConnectionClosed(AbstractDvmConnection httpDvmConnection) {
                    Log.v("public void onConnectionClosed(httpDvmConnection='", httpDvmConnection, "')");

                    if (httpDvmConnection instanceof HttpDvmConnection) {
                        // If it's not the child process which has been closed, we don't care about it
                        if (((HttpDvmConnection) httpDvmConnection).getAppId() == 0) {
                            // A closed child connection that recorded exceptions ends the call
                            // with their formatted text. Otherwise the call returns OK.
                            if (httpDvmConnection.raisedExceptions()) {
                                RunOnServer.this.raiseError(httpDvmConnection.getFormattedRaisedExceptions());
                            } else {
                                RunOnServer.this.returnValues(OK);
                            }
                        }
                    } else {
                        RunOnServer.this.raiseError("Started another dvm connection instead of http");
                    }
                }
            };

            AbstractDvmConnection.Builder httpDvmConnectionBuilder = new HttpDvmConnection.Builder(
                    ConnectivityService.getInstance(),
                    new URL(webServerUrl)
            )
                    .setTimeout(timeout)
                    .setOnConnectionStateChanged(onConnectionStateChanged);

            // If the parent dvm connection is a stream, we have to pass it to the builder in order
            // to re-use the settings done through the command line arguments
            AbstractDvmConnection dvmConnection = ((AbstractClientActivity) getCurrentActivity()).getDvmConnection();
            if (dvmConnection instanceof StreamDvmConnection) {
                httpDvmConnectionBuilder.setParentDvmConnection(dvmConnection);
            }

            // start() comes after every builder setting, including the optional parent, so the
            // connection starts with the timeout, the listener and the parent already in place.
            httpDvmConnectionBuilder.start();

        } catch (MalformedURLException e) {
            // new URL throws MalformedURLException for a string it cannot parse, and the exception
            // message becomes the script error.
            raiseError((e.getMessage()));
        }
    }
}
