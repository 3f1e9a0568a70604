/*
 * Sends one chunk to the GAS as an HTTP POST on the connection's executor and turns the reply into
 * Messages for the connection. Except for INTERRUPT and PING, the constructor registers the
 * request as the connection's current request, then starts the task at once. doInBackground waits
 * any retry delay, builds the URL for the chunk type and posts the body. It then splits the
 * response body into one AUI message per line and adds messages driven by the response headers.
 * onPostExecute runs on the main thread: on an I/O failure it re-pushes the chunk with the next
 * retry index, opens a popup, or closes the connection; postExecution then posts every message and
 * clears the current request.
 */
package com.torberex.gma.vm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;

import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.NetHelper;
import com.torberex.gma.core.helpers.http.HttpRequests;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.android.HttpRequestExceptionPopupActivity;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.HttpDvmConnection;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public class HttpDvmRequest extends AsyncTask<Void, Void, List<Message>> {
    /**
     * Message what codes: ERROR carries the X-TorbeRex-Error value as obj, CLOSE carries true, and
     * ENDED is appended at the end of doInBackground for non-PING types unless it returns early.
     */
    public static final int HTTP_REQUEST_ERROR = 2000;
    public static final int HTTP_REQUEST_CLOSE = 2001;
    public static final int HTTP_REQUEST_ENDED = 2002;

    // delays in seconds before each retry, indexed by the retry count
    private static final int HTTP_RETRY[] = {0, 1, 1, 1, 2, 2, 2, 4, 4, 4};

    /**
     * Counter shared by all instances, so each request gets the next id; the id only appears in
     * log lines.
     */
    private static final AtomicInteger ID = new AtomicInteger();

    private final int mId;
    private final HttpDvmConnection mConnection;
    public final DvmChunk.Type mType;
    public String mData;
    public final int mPageId;
    public final boolean mIsUserActivity;
    /**
     * Index into HTTP_RETRY: 0 for a first attempt, raised by one on each retry pushed from
     * onPostExecute, and the index is what stops the retries once it reaches the last slot.
     */
    private final int mRetryTimeIndex;
    private Exception mError = null;

    /**
     * For types other than INTERRUPT and PING, retryTimeIndex is used to index HTTP_RETRY while
     * logging, so it must stay within 0..9.
     */
    public HttpDvmRequest(HttpDvmConnection connection, DvmChunk.Type type, String data, int pageId, boolean isUserActivity, int retryTimeIndex) {
        Log.v("public HttpDvmRequest(connection='", connection, "', type='", type, "', data='", data, "', pageId='", pageId, "', isUserActivity='", isUserActivity, "', retryTimeIndex='", retryTimeIndex, "')");
        mId = ID.incrementAndGet();
        Log.d("[VM][HTTP] ID=",mId," - Created HTTP dvm request");

        mConnection = connection;
        mType = type;
        mData = data;
        mPageId = pageId;
        mIsUserActivity = isUserActivity;
        mRetryTimeIndex = retryTimeIndex;

        if (type == DvmChunk.Type.INTERRUPT) {
            Log.d("[VM][HTTP] ID=",mId," - Sending interrupt");
        }
        else if (type == DvmChunk.Type.PING) {
            Log.d("[VM][HTTP] ID=",mId," - Sending ping");
        }
        else {
            //notify connection we are executing a request
            connection.setCurrentRequest(this);

            // An AUI chunk with no data is a poll: it asks the GAS for pending output without
            // sending anything.
            if (isPollRequest()) {
                Log.d("[VM][HTTP] ID=", mId, " - Sending poll request to GAS #", connection.getId(), " - no data to send", HTTP_RETRY[retryTimeIndex] > 0 ? (" - retry " + HTTP_RETRY[retryTimeIndex]) : "");
            } else {
                Log.d("[VM][HTTP] ID=", mId, " - Starting a new data request ", type, mData != null ? (" '" + mData + "'") : "", HTTP_RETRY[retryTimeIndex] > 0 ? (" - retry " + HTTP_RETRY[retryTimeIndex]) : "");
            }
        }

        // The task starts before the constructor returns, which is why every field is assigned
        // above this line.
        executeOnExecutor(connection.mThreadPoolExecutor);
    }

    @Override
    protected List<Message> doInBackground(Void... params) {
        Log.v("protected doInBackground(params='", params, "')");

        Log.d("[VM][HTTP] ID=", mId," - Executing http request in background");

        ArrayList<Message> messages = new ArrayList<>();
        // The prefix is extended by the switch below; all four endpoints carry the GAS session id
        // and appId.
        String path = mConnection.getPathPrefix();

        try {
            // Only retransmissions wait, and never PING or CLOSE; e.g. index 7 gives 4 * 1000 =
            // 4000 ms. An interrupted sleep throws and lands in the catch below.
            if (mType != DvmChunk.Type.PING && mType != DvmChunk.Type.CLOSE && isRetransmission()) {
                int delay = HTTP_RETRY[mRetryTimeIndex] * 1000;
                Log.d("[VM][HTTP] ID=", mId, " - Waiting ", delay, "ms before starting HTTP request");
                Thread.sleep(delay);
            }

            // RAW and AUI share the sua endpoint and are the only types that send pageId.
            switch (mType) {
                case RAW:
                case AUI:
                    path += "/ua/sua/" + mConnection.getGasSessionId() + "?appId=" + mConnection.getAppId() + "&pageId=" + mPageId;
                    break;
                case PING:
                    path += "/ua/ping/" + mConnection.getGasSessionId() + "?appId=" + mConnection.getAppId();
                    break;
                case INTERRUPT:
                    path += "/ua/interrupt/" + mConnection.getGasSessionId() + "?appId=" + mConnection.getAppId();
                    break;
                case CLOSE:
                    path += "/ua/close/" + mConnection.getGasSessionId() + "?appId=" + mConnection.getAppId();
                    break;
            }

            if (path == null) {
                String error = "Unable to create a request for message type '" + mType.toString() + "'";
                mError = new Exception(error);
                Log.e(error);
                return Collections.emptyList();
            } else {
                URL url = new URL(mConnection.getProtocol(), mConnection.getHost(), mConnection.getPort(), path);

                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("User-Agent", "GMA");

                //indicate we only accept plain text, possibly gzip encoded
                headers.put("Accept", "text/plain");
                headers.put("Accept-Encoding", "gzip");

                //if the request isn't a user activity add a header so the GAS knows it
                if (!isUserActivity()) {
                    Log.d("[VM][HTTP] ID=", mId, " - Request isn't a user activity");
                    // Sent only when the request isn't user activity; user-driven requests carry
                    // no such header.
                    headers.put("X-TorbeRex-User-Activity", "no");
                }

                byte[] content = null;

                if (mData != null) {
                    String data = mData;

                    if (mType == DvmChunk.Type.AUI) {
                        // mData stays raw and only the local copy is wrapped, so a retry re-wraps
                        // it with a fresh command id. E.g. mCommandId 5 and mData "x" sends "event
                        // _om 5{}{x}\n" and leaves the counter at 6.
                        data = "event _om " + mConnection.mCommandId++ + "{}{" + mData + "}\n";
                    }

                    content = data.getBytes(AbstractDvmConnection.getEncoding());
                }

                //add Content-Type and Content-Length if some data are sent through POST method
                if (content != null) {
                    headers.put("Content-Type", "text/plain;charset=" + AbstractDvmConnection.getEncoding());
                    // The length is that of the encoded bytes, not of the string's characters.
                    headers.put("Content-Length", Integer.toString(content.length));
                }

                // Start time for the duration logged once the answer headers arrive.
                long t = System.currentTimeMillis();

                Log.d("[VM][HTTP] ID=", mId, " - Starting new HTTP connection #" + mConnection.getId() + " to ", url);

                HttpURLConnection connection;
                HttpRequests.Builder builder;

                try {
                    builder = new HttpRequests.Builder(mConnection, url).
                            setMethod(HttpRequests.Method.POST).
                            setFollowRedirects(true).
                            setUseCache(false).
                            setDoInput(true).
                            setDoOutput(true).
                            setRequestProperties(headers).
                            setConnectTimeout(mConnection.getConnectionTimeoutMillis());

                    // A refused certificate returns an empty list without setting mError or adding
                    // ENDED. onPostExecute then neither retries nor closes, and only clears the
                    // current request.
                    connection = builder.connect();
                } catch (CertificateException e) {
                    //stop http communication if certificate is not allowed
                    String error = "Stopping HTTP connection: certificate not allowed";
                    Log.d(error);
                    return Collections.emptyList();
                }

                if (content != null) {
                    // A body is written only when there is data; polls, pings and other data-less
                    // requests POST with no body.
                    OutputStream os = connection.getOutputStream();
                    try {
                        os.write(content);
                    } finally {
                        os.close();
                    }
                }

                builder.printResponseData(connection);

                //convert response to text
                InputStream in = connection.getInputStream();

                BufferedReader reader = null;
                try {
                    String contentEncoding = connection.getContentEncoding();
                    Charset charset = HttpDvmConnection.getCharsetFromContentType(connection.getContentType());

                    // Only an exact "gzip" encoding is unwrapped; any other value is read as plain
                    // bytes in the charset from Content-Type.
                    if (contentEncoding != null && contentEncoding.equals("gzip")) {
                        reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(in), charset));
                    } else {
                        reader = new BufferedReader(new InputStreamReader(in, charset));
                    }

                    Log.d("[VM][HTTP] ID=", mId, " - Got GAS answer #" + mConnection.getId() + ": Headers " + NetHelper.formatHeaders(connection.getHeaderFields()) + ": Duration " + (System.currentTimeMillis() - t) + "ms");

                    StringBuilder builderResponse = new StringBuilder();

                    // Reads one char at a time and cuts a message at each '\n', keeping the
                    // newline in its text. Text after the last newline is dropped: "a\nb" yields
                    // only "a\n".
                    for (int c; (c = reader.read()) != -1; ) {
                        char character = (char) c;
                        builderResponse.append(character);

                        if (character == '\n') {
                            String data = builderResponse.toString();
                            Log.d("[VM][HTTP] ID=", mId, " - Got AUI #", mConnection.getId(), ": ", data);
                            // what is the AUI type byte and obj is the line, so the connection
                            // handles it like an incoming AUI chunk.
                            messages.add(Message.obtain(null, DvmChunk.Type.AUI.getByte(), data));
                            builderResponse = new StringBuilder();
                        }
                    }
                } finally {
                    // Closing the reader closes the stream chain under it; if building the reader
                    // failed (e.g. a bad gzip header), reader is null and the raw stream is closed
                    // instead.
                    if (reader != null) {
                        reader.close();
                    } else {
                        in.close();
                    }
                }

                // Headers are checked after the body, so AUI messages always precede the close,
                // error and new-task effects in the list.
                String xTorbeRexClosed = connection.getHeaderField("X-TorbeRex-Closed");

                // Adds a CLOSE chunk followed by HTTP_REQUEST_CLOSE with true.
                if (xTorbeRexClosed != null && xTorbeRexClosed.equals("true")) {
                    Log.d("[VM][HTTP] ID=", mId, " - Got HTTP header X-TorbeRex-Closed");
                    //if X-TorbeRex-Closed header is received the http communication is closed
                    messages.add(Message.obtain(null, DvmChunk.Type.CLOSE.getByte()));
                    messages.add(Message.obtain(null, HTTP_REQUEST_CLOSE, true));
                }

                String xTorbeRexError = connection.getHeaderField("X-TorbeRex-Error");

                // An empty header value is ignored; any other value closes and reports the error
                // text.
                if (xTorbeRexError != null && !xTorbeRexError.isEmpty()) {
                    Log.d("[VM][HTTP] ID=", mId, " - Got HTTP header X-TorbeRex-Error with value '" + xTorbeRexError + "'");

                    //if X-TorbeRex-Error header is received the http communication is closed
                    messages.add(Message.obtain(null, DvmChunk.Type.CLOSE.getByte()));
                    messages.add(Message.obtain(null, HTTP_REQUEST_ERROR, xTorbeRexError));
                }

                String xTorbeRexNewTask = connection.getHeaderField("X-TorbeRex-NewTask");

                // Any value, even empty, starts a new connection copied from this one and started
                // with the header value; it is started here on the background thread.
                if (xTorbeRexNewTask != null) {
                    Log.d("[VM][HTTP] ID=", mId, " - Got HTTP header X-TorbeRex-NewTask");
                    //create new http connection that will be responsible for dealing with the new task
                    HttpDvmConnection newConnection = new HttpDvmConnection(mConnection);
                    newConnection.start(mConnection, xTorbeRexNewTask);
                }
            }
        }
        catch (Exception e) {
            // Any failure, including a timeout or an interrupted retry delay, drops the lines
            // parsed so far. Whether to retry, or to close and report, is decided in onPostExecute.
            Log.e( e);
            mError = e;
            messages.clear();
        }

        //notify the connection the request has ended
        if (mType != DvmChunk.Type.PING) {
            // ENDED comes last, even after an exception has cleared the list, so the connection
            // learns the request finished.
            messages.add(Message.obtain(null, HTTP_REQUEST_ENDED));
        }

        return messages;
    }

    @Override
    protected void onPostExecute(List<Message> messages) {
        Log.v("protected void onPostExecute(messages='", messages, "')");

        // Once the connection is closed, results are discarded entirely, including the clearing of
        // the current request.
        if (messages != null && mConnection != null && !mConnection.isClosed()) {
            // Only data, poll and interrupt requests that failed are handled here; PING and CLOSE
            // failures fall through to plain posting.
            if (mType != DvmChunk.Type.PING && mType != DvmChunk.Type.CLOSE && mError != null) {
                //this handles timeouts that are considerated as IOException
                if (mError instanceof IOException && !(mError instanceof FileNotFoundException)) {
                    Log.d("[VM][HTTP] ID=", mId, " - " + mError.getMessage());

                    // E.g. index 8: 9 < 10, so it retries with index 9 and waits 4 s; at index 9
                    // the test fails and the retries are over.
                    if ((mRetryTimeIndex + 1) < HTTP_RETRY.length) {
                        Log.d("[VM][HTTP] ID=", mId, " - " + mError.getClass().getSimpleName(), " exception trapped, retries HTTP request");
                        // The failed request stops being current before the same chunk is pushed
                        // again with the next index.
                        mConnection.setCurrentRequest(null);
                        mConnection.pushRequestToGAS(mType, mData, mPageId, mIsUserActivity, mRetryTimeIndex + 1);
                        return;
                    } else if (mConnection.getAppId() == 0) {
                        //unable to contact GAS, open a popup that allows the user to retry or
                        //exit the application
                        ConnectivityService context = mConnection.getConnectivityService();
                        Intent intent = new Intent(context, HttpRequestExceptionPopupActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is needed for startActivity from a context that
                        // isn't an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // These extras let the popup rebuild the same chunk for this connection;
                        // the retry index isn't passed.
                        intent.putExtra("DVM_CONNECTION_ID", mConnection.getId());
                        intent.putExtra("DVM_CHUNK_TYPE", mType.getByte());
                        intent.putExtra("DVM_CHUNK_DATA", mData);
                        intent.putExtra("DVM_CHUNK_PAGE_ID", mPageId);
                        intent.putExtra("DVM_CHUNK_IS_USER_ACTIVITY", mIsUserActivity);
                        intent.putExtra("TITLE", context.getString(R.string.unable_to_contact_the_server));
                        intent.putExtra("MESSAGE", context.getString(R.string.unable_to_contact_the_server_message));

                        context.startActivity(intent);
                        return;
                    }
                    // Returning skips postExecution after a retry or the popup. Once the retries
                    // are exhausted with a nonzero appId, the connection is closed and the error
                    // reported below.
                }

                //close the connection and report the error
                messages.add(Message.obtain(null, DvmChunk.Type.CLOSE.getByte()));
                // The error is recorded and the connection closed before the messages are posted,
                // with CLOSE queued after ENDED.
                mConnection.addRaisedException(mError);
                mConnection.onClosed();
            }

            //process request
            postExecution(messages);
        }
    }

    /**
     * Runs on the main thread from onPostExecute and hands each result to the connection in list
     * order.
     */
    private void postExecution(List<Message> localMessages) {
        Log.v("private void postExecution(localMessages='", localMessages, "')");

        //reprocess messages in the UI thread
        for (Message message : localMessages) {
            mConnection.postMessage(message);
        }

        // INTERRUPT and PING never registered as current in the constructor, so they must not
        // clear the request that a data request set.
        if (mType != DvmChunk.Type.INTERRUPT && mType != DvmChunk.Type.PING) {
            mConnection.setCurrentRequest(null);
        }
    }

    private boolean isPollRequest() {
        return mType == DvmChunk.Type.AUI && mData == null;
    }

    private boolean isUserActivity() {
        return mIsUserActivity;
    }

    private boolean isRetransmission() {
        // Any index above 0 marks a resend, which makes doInBackground wait before connecting.
        return mRetryTimeIndex > 0;
    }

}
