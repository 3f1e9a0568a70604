/*
 * Reports a failed HTTP connection to a DVM and offers a retry. onCreate requires the BASE_URL,
 * TITLE and MESSAGE extras in that order and finishes at the first missing one. It then shows the
 * message, makes it copyable by long press and wires OK to close. Retry closes the popup and
 * builds a new HttpDvmConnection for the saved base URL through ConnectivityService; the
 * connection's close callback hands any raised exceptions to NotificationsHelper.
 */
package com.torberex.gma.vm.android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torberex.gma.client.AbstractPopupActivity;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.NotificationsHelper;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.HttpDvmConnection;

import java.net.URL;

public class HttpConnectionExceptionPopupActivity extends AbstractPopupActivity {

    public static final String TITLE = "TITLE";
    public static final String MESSAGE = "MESSAGE";
    public static final String BASE_URL = "BASE_URL";

    /**
     * Base URL from the BASE_URL extra, kept in a field so the retry click handler, which runs
     * later, can open a connection to the same address.
     */
    private URL mBaseUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("protected void onCreate(savedInstanceState='", savedInstanceState, "')");

        setContentView(R.layout.gma_activity_http_connection_exception_popup);
        setFinishOnTouchOutside(false);

        Intent intent = this.getIntent();
        // When the intent has no extras, every check and listener below is skipped and the popup
        // shows just its layout.
        if (intent.getExtras() != null) {

            // Each required extra is checked before it is read; a missing one logs an error,
            // finishes and returns, so later extras are never looked at.
            if (!intent.hasExtra(BASE_URL)) {
                Log.e("[VM] Intent should contain a base url");
                finish();
                return;
            }
            // The extra is cast to URL, so the sender must put a java.net.URL as its Serializable
            // value.
            mBaseUrl = (URL) intent.getSerializableExtra(BASE_URL);

            // title
            if (!intent.hasExtra(TITLE)) {
                Log.e("[VM] Intent should contain a activity title");
                finish();
                return;
            }
            setTitle(intent.getStringExtra(TITLE));

            // message
            if (!intent.hasExtra(MESSAGE)) {
                Log.e("[VM] Intent should contain a activity message");
                finish();
                return;
            }
            final String message = intent.getStringExtra(MESSAGE);
            final TextView textView = (TextView) findViewById(R.id.gmaHttpConnectionExceptionPopupText);
            // Views are looked up with null checks, so a layout without one of these ids just
            // leaves that part unwired.
            if (textView != null) {
                textView.setText(message);
                textView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Log.v("public boolean onLongClick(v='", v, "')");
                        if (textView.getText() != null) {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("messageContent", textView.getText().toString());
                            clipboard.setPrimaryClip(clip);
                        }
                        // Returning false leaves the long click unconsumed for default handling;
                        // unlike the log popup, no confirmation is shown after copying.
                        return false;
                    }
                });
            }

            final Button okButton = (Button) findViewById(R.id.gmaHttpConnectionExceptionPopupOk);
            if (okButton != null) {
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.v("public void onClick(v='", v, "')");
                        finish();
                    }
                });
            }

            final Button retryButton = (Button) findViewById(R.id.gmaHttpConnectionExceptionPopupRetry);
            if (retryButton != null) {
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.v("public void onClick(v='", v, "')");
                        // finish() only schedules closing the activity, so the rest of this
                        // handler still runs and the new connection starts after the popup is told
                        // to close.
                        finish();

                        // try to start the connection again
                        new HttpDvmConnection.Builder(ConnectivityService.getInstance(), mBaseUrl)
                                .setOnConnectionStateChanged(new AbstractDvmConnection.OnConnectionStateChanged() {
                                    @Override
                                    public void onConnectionClosed(AbstractDvmConnection abstractDvmConnection) {
                                        Log.v("public void onConnectionClosed(abstractDvmConnection='", abstractDvmConnection, "')");
                                        // post exception if necessary
                                        if (abstractDvmConnection.raisedExceptions()) {
                                            // The cast holds because this callback is attached
                                            // only to the connection built by
                                            // HttpDvmConnection.Builder above.
                                            NotificationsHelper.onException((HttpDvmConnection) abstractDvmConnection);
                                        }
                                    }
                                })
                                .start();
                    }
                });
            }
        }
    }
}
