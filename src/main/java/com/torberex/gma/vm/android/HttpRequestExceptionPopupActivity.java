/*
 * Reports a failed HTTP request on a DVM connection and lets the user retry or give up. onCreate
 * validates the intent in a fixed order: connection id, chunk type, data, page id, user-activity
 * flag, title, message. It finishes at the first missing or unusable value and stores the chunk
 * details in fields. It then shows the copyable message. Send closes the popup and asks every HTTP
 * DVM connection held by ConnectivityService to restore itself. Cancel closes it, shows a
 * closed-connection notice and has the service close its HTTP connections.
 */
package com.torberex.gma.vm.android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.torberex.gma.client.AbstractPopupActivity;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Boast;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.DvmChunk;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.HttpDvmConnection;

public class HttpRequestExceptionPopupActivity extends AbstractPopupActivity {

    public static final String MESSAGE = "MESSAGE";
    public static final String TITLE = "TITLE";
    /**
     * Intent keys: DVM_CONNECTION_ID holds a long resolved through ConnectivityService, and the
     * DVM_CHUNK_* keys hold the chunk's type byte, data string, int page id and boolean
     * user-activity flag.
     */
    public static final String DVM_CONNECTION_ID = "DVM_CONNECTION_ID";
    public static final String DVM_CHUNK_TYPE = "DVM_CHUNK_TYPE";
    public static final String DVM_CHUNK_DATA = "DVM_CHUNK_DATA";
    public static final String DVM_CHUNK_PAGE_ID = "DVM_CHUNK_PAGE_ID";
    public static final String DVM_CHUNK_IS_USER_ACTIVITY = "DVM_CHUNK_IS_USER_ACTIVITY";

    /**
     * Connection looked up by id in onCreate; it is set only when the service holds an
     * HttpDvmConnection under that id.
     */
    private HttpDvmConnection mHttpDvmConnection;
    /**
     * This field and the data, page id and user-activity fields below are copied from the intent
     * in onCreate, each after its presence check passes.
     */
    private DvmChunk.Type mType;
    private String mData;
    private int mPageId;
    private boolean mIsUserActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("protected void onCreate(savedInstanceState='", savedInstanceState, "')");

        setContentView(R.layout.gma_activity_http_request_exception_popup);
        setFinishOnTouchOutside(false);

        Intent intent = this.getIntent();
        if (intent.getExtras() != null) {

            // dvm connection
            if (!intent.hasExtra(DVM_CONNECTION_ID)) {
                Log.e("[VM] Intent should contain an abstract dvm connection id");
                finish();
                return;
            }
            // The default 0 is never used because hasExtra was checked just above.
            final long dvmConnectionId = intent.getLongExtra(DVM_CONNECTION_ID, 0);
            final ConnectivityService connectivityService = ConnectivityService.getInstance();
            if (connectivityService == null) {
                Log.e("[VM] Non http dvm connection isn't allowed to start this activity");
                finish();
                return;
            }
            // instanceof is false for null, so an id the service does not know also finishes the
            // activity, not only a connection of another kind.
            if (!(connectivityService.getDvmConnection(dvmConnectionId) instanceof HttpDvmConnection)) {
                Log.e("Non http dvm connection isn't allowed to start this activity");
                finish();
                return;
            }
            // Looks the id up a second time; the check above saw an HttpDvmConnection for it.
            mHttpDvmConnection = (HttpDvmConnection) connectivityService.getDvmConnection(dvmConnectionId);

            // type
            if (!intent.hasExtra(DVM_CHUNK_TYPE)) {
                Log.e("[VM] Intent should contain a dvm chunk type");
                finish();
                return;
            }
            // The stored byte is passed to DvmChunk.Type.fromByte; the -1 default would only apply
            // if the extra were absent, which was ruled out above.
            mType = DvmChunk.Type.fromByte(intent.getByteExtra(DVM_CHUNK_TYPE, (byte) -1));

            // data
            if (!intent.hasExtra(DVM_CHUNK_DATA)) {
                Log.e("[VM] Intent should contain a dvm chunk data");
                finish();
                return;
            }
            mData = intent.getStringExtra(DVM_CHUNK_DATA);

            // pageId
            if (!intent.hasExtra(DVM_CHUNK_PAGE_ID)) {
                Log.e("[VM] Intent should contain a dvm chunk page id");
                finish();
                return;
            }
            mPageId = intent.getIntExtra(DVM_CHUNK_PAGE_ID, -1);

            // isUserActivity
            if (!intent.hasExtra(DVM_CHUNK_IS_USER_ACTIVITY)) {
                Log.e("[VM] Intent should contain a dvm chunk is user activity");
                finish();
                return;
            }
            // As with the other extras, the default true is not reached because presence was
            // checked.
            mIsUserActivity = intent.getBooleanExtra(DVM_CHUNK_IS_USER_ACTIVITY, true);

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
            final TextView textView = (TextView) findViewById(R.id.gmaHttpRequestExceptionPopupText);
            // Unlike the buttons, the text view is used without a null check, so the layout must
            // define gmaHttpRequestExceptionPopupText.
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
                    return false;
                }
            });

            final Button sendButton = (Button) findViewById(R.id.gmaHttpRequestExceptionPopupSend);
            if (sendButton != null) {
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.v("public void onClick(v='", v, "')");
                        // finish() does not end this handler; the restore loop below still runs
                        // after the popup is scheduled to close.
                        finish();

                        // Try to restore http dvm connection in ConnectivityService.
                        ConnectivityService service = ConnectivityService.getInstance();
                        if (service != null) {
                            // Every HttpDvmConnection in the service is asked to restore, not just
                            // mHttpDvmConnection; other connection kinds are skipped.
                            for (AbstractDvmConnection dvmConnection : service.getDvmConnections()) {
                                if (dvmConnection instanceof HttpDvmConnection) {
                                    ((HttpDvmConnection) dvmConnection).tryRestoreConnection();
                                }
                            }
                        }
                    }
                });
            }

            final Button cancelButton = (Button) findViewById(R.id.gmaHttpRequestExceptionPopupCancel);
            if (cancelButton != null) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.v("public void onClick(v='", v, "')");
                        finish();

                        Boast.showText(HttpRequestExceptionPopupActivity.this, getString(R.string.http_connection_has_been_closed), Toast.LENGTH_LONG);

                        ConnectivityService connectionManager = ConnectivityService.getInstance();
                        if (connectionManager != null) {
                            // Passing HttpDvmConnection.class tells the service which type of DVM
                            // connection to close; the notice above is shown before the close is
                            // requested.
                            connectionManager.closeDvmConnections(HttpDvmConnection.class);
                        }
                    }
                });
            }
        }
    }
}
