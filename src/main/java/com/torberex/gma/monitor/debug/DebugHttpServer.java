package com.torberex.gma.monitor.debug;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.Application;
import com.torberex.gma.client.widgets.GeneroGridLayout;
import com.torberex.gma.core.android.Log;

import fi.iki.elonen.NanoHTTPD;

/**
 * The debug console served over HTTP by {@link DebugService}:
 * <ul>
 * <li>"/" a page with the console and the commands below,</li>
 * <li>"/console" the console as plain text,</li>
 * <li>"/clear" clears the console,</li>
 * <li>"/highlight?idRef=N" briefly highlights the view of node N in the current client activity,</li>
 * <li>"/grid" toggles the layout grid drawn over the forms of the current client activity.</li>
 * </ul>
 */
public class DebugHttpServer extends NanoHTTPD {

    private final DebugService mDebugService;

    /** The client activity the commands act on; null until a client activity is set. */
    private volatile AbstractClientActivity mActivity;

    public DebugHttpServer(final DebugService debugService, final int port) {
        super(port);
        Log.v("public DebugHttpServer(debugService='", debugService, "', port='", port, "')");
        mDebugService = debugService;
    }

    public void setActivity(final AbstractClientActivity activity) {
        Log.v("public void setActivity(activity='", activity, "')");
        mActivity = activity;
    }

    @Override
    public Response serve(final IHTTPSession session) {
        Log.v("public Response serve(session='", session.getUri(), "')");

        final String uri = session.getUri();
        final AbstractClientActivity activity = mActivity;
        String message = null;

        if ("/console".equals(uri)) {
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT + "; charset=utf-8", mDebugService.getConsole());
        } else if ("/clear".equals(uri)) {
            mDebugService.clearLogs();
            message = "Console cleared";
        } else if ("/highlight".equals(uri) || "/grid".equals(uri)) {
            final Application application = activity == null ? null : activity.getCurrentApplication();
            if (application == null) {
                message = "No client activity";
            } else if ("/grid".equals(uri)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GeneroGridLayout.toggleDebugGrid();
                        invalidateAll(activity.getWindow().getDecorView());
                    }
                });
                message = "Layout grid toggled";
            } else {
                try {
                    final int idRef = Integer.parseInt(session.getParms().get("idRef"));
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            application.highlight(idRef);
                        }
                    });
                    message = "Node " + idRef + " highlighted";
                } catch (NumberFormatException e) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Bad idRef");
                }
            }
        } else if (!"/".equals(uri)) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }

        final String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Debug console</title></head><body>"
                + "<p><a href=\"/\">Refresh</a> | <a href=\"/clear\">Clear</a> | <a href=\"/grid\">Layout grid</a> | "
                + "<form action=\"/highlight\" style=\"display:inline\">Highlight idRef <input name=\"idRef\" size=\"6\">"
                + "<input type=\"submit\" value=\"Go\"></form></p>"
                + "<p>Client activity: " + (activity == null ? "none" : TextUtils.htmlEncode(activity.getClass().getSimpleName())) + "</p>"
                + (message == null ? "" : "<p><b>" + TextUtils.htmlEncode(message) + "</b></p>")
                + "<pre>" + TextUtils.htmlEncode(mDebugService.getConsole()) + "</pre></body></html>";
        return newFixedLengthResponse(Response.Status.OK, MIME_HTML + "; charset=utf-8", page);
    }

    /** Redraws every view, so that each grid layout draws or drops its debug grid. */
    private static void invalidateAll(final View view) {
        view.invalidate();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                invalidateAll(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
