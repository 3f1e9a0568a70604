/*
 * Opens and runs an HTTP session with a GAS server for one DVM connection. The start methods
 * request the start URL, with GET for a top-level connection and POST for a child opened under a
 * parent's session, and follow 301/302 redirects by hand. They then read the session headers and
 * the first response line and register the connection with the ConnectivityService. Incoming
 * messages are buffered in mPendingData until a Handler is set, then forwarded in order. Outgoing
 * requests are queued as RequestData and drained one per PROCESS_NEXT_REQUEST message on the main
 * looper, only while mCurrentRequest is null, and a self-rearming keep-alive timer issues PING
 * requests.
 */
package com.torberex.gma.vm.connection;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.MessagePopupActivity;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.sso.SsoPopupActivity;
import com.torberex.gma.core.BuildConfig;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.AsyncTasksFactory;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.NetHelper;
import com.torberex.gma.core.helpers.http.HttpRequests;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.monitor.debug.DebugService;
import com.torberex.gma.vm.DvmChunk;
import com.torberex.gma.vm.HttpDvmRequest;
import com.torberex.gma.vm.android.HttpConnectionExceptionPopupActivity;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * Implements Handler.Callback so that mPeriodicActionsHandler, bound to the service's main looper,
 * delivers TIMEOUT_MESSAGE and PROCESS_NEXT_REQUEST to handleMessage on that thread.
 */
public class HttpDvmConnection extends AbstractDvmConnection implements Handler.Callback{

    public final static String X_TORBEREX_ID_HEADER = "X-TorbeRex-Id";
    public final static String X_TORBEREX_TIMEOUT_HEADER = "X-TorbeRex-Timeout";
    public final static String X_TORBEREX_ERROR_HEADER = "X-TorbeRex-Error";
    public final static String X_TORBEREX_CLOSED_HEADER = "X-TorbeRex-Closed";
    public final static String X_TORBEREX_WEBCOMPONENT_HEADER = "X-TorbeRex-WebComponent";
    public final static String X_TORBEREX_PICTURE_URI_HEADER = "X-TorbeRex-PictureURI";
    public final static String X_TORBEREX_NEWTASK_HEADER = "X-TorbeRex-NewTask";
    public final static String X_TORBEREX_GBC_HEADER = "X-TorbeRex-GBC";
    public final static String X_TORBEREX_USER_ACTIVITY_HEADER = "X-TorbeRex-User-Activity";

    /**
     * Message codes used only with mPeriodicActionsHandler; TIMEOUT_MESSAGE re-arms itself every
     * mKeepAliveTimeout milliseconds once processStart succeeds.
     */
    private static final int TIMEOUT_MESSAGE = 1;
    private static final int PROCESS_NEXT_REQUEST = 2;
    /**
     * Used by Builder.start as the connect timeout in milliseconds when setTimeout was never
     * called.
     */
    public static final int DEFAULT_TIMEOUT = 5000;

    public int mCommandId = 0;

    private URL mBaseUrl;
    private String mProtocol;
    private String mHost;
    private int mPort;
    private int mConnectionTimeoutMillis;

    private String mGasSessionId;
    private String mPathPrefix;
    private int mAppId = 0;
    private int mPageId = 0;
    private String mPictureUri;
    private String mWebComponentUri;
    private String mGBCBaseUri;
    /**
     * Milliseconds between keep-alive ticks, derived in processStart from the timeout header or
     * copied from the parent connection.
     */
    private int mKeepAliveTimeout;
    /**
     * Messages waiting for mHandler; every access is synchronized on the list itself because
     * producers run on background threads.
     */
    private LinkedList<Message> mPendingData = new LinkedList<Message>();
    private Handler mHandler = null;
    private Handler mPeriodicActionsHandler;
    /**
     * While non-null, PROCESS_NEXT_REQUEST leaves the outgoing queue untouched, so at most one
     * queued request is started at a time.
     */
    private HttpDvmRequest mCurrentRequest = null;
    /**
     * FIFO of requests not yet started; guarded by synchronizing on the list, and emptied in
     * onClosed.
     */
    private final LinkedList<RequestData> mPendingOutgoingRequests = new LinkedList<RequestData>();
    public final ThreadPoolExecutor mThreadPoolExecutor;

    /**
     * Shared by Builder and the child-connection constructor; it records the creation time and
     * builds an executor with the core size, maximum size and keep-alive of AsyncTask's pool.
     */
    private HttpDvmConnection(ConnectivityService connectivityService){
        super(connectivityService, System.currentTimeMillis());
        Log.v("private HttpDvmConnection(service='",connectivityService,"')");
        this.mPeriodicActionsHandler = new Handler(connectivityService.getMainLooper(),this);
        ThreadPoolExecutor defaultExecutor = (ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;

        //Minimum threads size and max threads size from AsyncTask.THREAD_POOL_EXECUTOR
        BlockingQueue<Runnable> workQueue =  new LinkedBlockingQueue<Runnable>();
        this.mThreadPoolExecutor = new ThreadPoolExecutor(defaultExecutor.getCorePoolSize(),
                defaultExecutor.getMaximumPoolSize(),
                defaultExecutor.getKeepAliveTime(TimeUnit.SECONDS),
                TimeUnit.SECONDS,
                workQueue);

        NetHelper.createJavaCookieManagerProxy(connectivityService);
    }

    /**
     * Creates a child connection that reuses the parent's service, state-change listener and
     * allowed certificates; session fields are copied later by start(parent, appId).
     */
    public HttpDvmConnection(HttpDvmConnection parentHttpDvmConnection) {
       this(parentHttpDvmConnection.getConnectivityService());
        Log.v("public HttpDvmConnection(parentHttpDvmConnection='",parentHttpDvmConnection,"')");
        setParentDvmConnection(parentHttpDvmConnection);
        setOnConnectionStateChanged(parentHttpDvmConnection.getConnectionStateChanged());
        setAllowedCertificates(parentHttpDvmConnection.getAllowedCertificates());
    }

    /**
     * Runs processStart on a background task and returns at once; any exception is recorded with
     * addRaisedException and close() is called from onPostExecute.
     */
    public void start(final URL url, final int connectionTimeoutMillis) {
        Log.v("public void start(url='",url,"', connectionTimeoutMillis='",connectionTimeoutMillis,"')");

        if (BuildConfig.DEBUG) {
            printPackageInformations();
        }

        AsyncTasksFactory.createAndExecute(new AsyncTasksFactory.Callback<URL, Exception>() {
            @Override
            public Exception doInBackground(final AsyncTask asyncTask, final URL... param) {

                Log.v("public Exception doInBackground(param='",param,"')");

                try {
                    processStart(url,false,connectionTimeoutMillis);
                }
                catch (final Exception exception) {
                    return exception;
                }

                return null;
            }

            @Override
            public void onPostExecute(final Exception exception) {
                Log.v("public void onPostExecute(exception='",exception,"')");

                // If an error occurred, record it and close the connection
                if (exception != null) {
                    Log.e("[VM][CONNECTION] An error occured while connecting to a GAS:", exception);

                    addRaisedException(exception);
                    close();
                }
            }
        }, new URL[0]);
    }

    /**
     * Runs synchronously on the caller's thread. It copies the parent's session fields and POSTs
     * to the per-application path. For example, with prefix "/gas", session "abc" and appId "3",
     * the first call requests "/gas/ua/sua/abc?appId=3&pageId=1", because mPageId starts at 0 and
     * is pre-incremented. A non-numeric appId throws NumberFormatException.
     */
    public void start(final HttpDvmConnection parentConnection, final String appId) throws IOException, UnsupportedOperationException, UnsupportedCharsetException, GeneralSecurityException, URISyntaxException, CertificateException {

        Log.v("public void start(parentConnection='",parentConnection,"', appId='",appId,"')");

        this.mProtocol = parentConnection.mProtocol;
        this.mHost = parentConnection.mHost;
        this.mPort = parentConnection.mPort;
        this.mConnectionTimeoutMillis = parentConnection.mConnectionTimeoutMillis;
        this.mPathPrefix = parentConnection.mPathPrefix;
        this.mGasSessionId = parentConnection.mGasSessionId;
        this.mAppId = Integer.valueOf(appId);
        this.mPictureUri = parentConnection.mPictureUri;
        this.mKeepAliveTimeout = parentConnection.mKeepAliveTimeout;
        this.mWebComponentUri = parentConnection.mWebComponentUri;

        String file = mPathPrefix + "/ua/sua/" + mGasSessionId + "?appId=" + mAppId + "&pageId=" + nextPageId();
        URL buildUrl =new URL(mProtocol, mHost, mPort, file);
        try {
            processStart(buildUrl, true, mConnectionTimeoutMillis);
        } catch (Exception e) {
            addRaisedException(e);
            // The exception is recorded first and then rethrown, so the caller still sees the
            // failure with its declared checked type.
            throw e;
        }
    }

    private void processStart(URL requestUrl, boolean isChildStart, int connectionTimeoutMillis) throws IOException, GeneralSecurityException, URISyntaxException, CertificateException {

        Log.v("private void processStart(requestUrl='",requestUrl,"', isChildStart='",isChildStart,"', connectionTimeoutMillis='",connectionTimeoutMillis,"')");

        // Set before the request so that the error popup below can read getBaseUrl(); it is
        // overwritten again once the final URL is known.
        mBaseUrl = requestUrl;

        mProtocol = requestUrl.getProtocol();
        mHost = requestUrl.getHost();
        mPort = requestUrl.getPort();
        mConnectionTimeoutMillis = connectionTimeoutMillis;

        String mimeType = "";
        HttpURLConnection connection = null;

        try {
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent", "GMA");
            headers.put("Accept", "text/plain,application/octet-stream");
            headers.put("Accept-Encoding", "gzip");
            Log.d("[VM][CONNECTION][HTTP] Starting new HTTP connection to ", requestUrl);

            // Redirects are disabled so that 301/302 reach the branch below, which restarts the
            // whole handshake at the new location.
            connection = new HttpRequests.Builder(this, requestUrl)
                    .setMethod(isChildStart ? HttpRequests.Method.POST : HttpRequests.Method.GET)
                    .setFollowRedirects(false)
                    .setUseCache(false)
                    .setRequestProperties(headers)
                    .setConnectTimeout(connectionTimeoutMillis)
                    .connect();

            final int status = connection.getResponseCode();

            // Follow http redirection
            if ((status == HttpURLConnection.HTTP_MOVED_PERM) || (status == HttpURLConnection.HTTP_MOVED_TEMP)) {
                String newLocation = connection.getHeaderField("Location");
                if (newLocation.startsWith("/")) {
                    String urlPath = requestUrl.getPath();
                    //following code allows to remove the path from the url so you can append the new location
                    String baseUrl = requestUrl.toString().substring(0, requestUrl.toString().indexOf(urlPath));
                    newLocation = baseUrl+newLocation;
                }
                Log.d("[VM][CONNECTION][HTTP] Got redirection response code. Redirecting to ", newLocation);
                processStart(new URL(newLocation), false, connectionTimeoutMillis);
                connection.disconnect();
                return;
            }

            // A 404 is reported as FileNotFoundException with a localized "application not found"
            // message, before the generic error handling.
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new FileNotFoundException(getConnectivityService().getString(R.string.connection_application_not_found));
            }

            // Check if an error has occurred
            if (status >= 400) {
                mimeType = connection.getHeaderField("Content-Type");
                if(Objects.equals(mimeType, "text/plain")) {
                    InputStream inputStream = connection.getErrorStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                    String currentLine;
                    StringBuilder response = new StringBuilder();
                    while ((currentLine = in.readLine()) != null) {
                        response.append(currentLine);
                    }
                    in.close();

                    // Then display error message in a popup
                    Intent intent = new Intent(getConnectivityService(), HttpConnectionExceptionPopupActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("BASE_URL", getBaseUrl());
                    intent.putExtra("TITLE", getConnectivityService().getString(R.string.http_connection_error, String.valueOf(status)));
                    intent.putExtra("MESSAGE", response.toString());
                    getConnectivityService().startActivity(intent);
                } else {
                    throw new UnsupportedOperationException(getConnectivityService().getString(R.string.http_connection_error, String.valueOf(status)));
                }
            }

            // Check if we have to redirect to an SSO authentication page
            mimeType = connection.getHeaderField("Content-Type");
            // An HTML answer is taken to be an SSO login page, not a VM session.
            final boolean requireSso = (mimeType != null) && mimeType.contains("text/html");

            // The SSO popup gets the start URL and this connection's id; this branch does not
            // register the connection or arm the keep-alive timer.
            if (requireSso) {
                // SSO activation
                Log.d("[VM][CONNECTION][HTTP] Starting SSO popup with URL=", mBaseUrl);
                final Intent ssoPopupIntent = new Intent(getConnectivityService(), SsoPopupActivity.class);
                ssoPopupIntent.putExtra("URL", mBaseUrl.toString());
                ssoPopupIntent.putExtra("DVM_CONNECTION_ID", getId());
                ssoPopupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getConnectivityService().startActivity(ssoPopupIntent);
            }
            else {
                // Use the URL reported by the connection, falling back to the requested one
                URL newUrl  = connection.getURL();
                // The URL reported by the connection is preferred, with the requested URL as
                // fallback, and protocol, host and port are refreshed from it.
                mBaseUrl = newUrl != null ? newUrl : requestUrl;
                mProtocol = mBaseUrl.getProtocol();
                mHost =  mBaseUrl.getHost();
                mPort = mBaseUrl.getPort();
                mConnectionTimeoutMillis = connectionTimeoutMillis;

                Log.d("[VM][CONNECTION][HTTP] Got GAS answer #"+getId()+": Headers "+NetHelper.formatHeaders(connection.getHeaderFields()));

                String file = mBaseUrl.getFile();
                String SUA_PATH = "/ua/";
                // Everything before "/ua/" becomes the path prefix used to build later URLs. For
                // example, "/gas/ua/r/app?x=1" gives "/gas". A path without "/ua/" is rejected as
                // an unsupported protocol.
                int indexToCut = file.indexOf(SUA_PATH);
                if (indexToCut == -1) {
                    throw new UnsupportedOperationException(getConnectivityService().getString(R.string.http_connection_unsupported_protocol));
                }
                mPathPrefix = file.substring(0, indexToCut);
                String headerValue = connection.getHeaderField(X_TORBEREX_CLOSED_HEADER);
                // The closed header with value "true" queues a CLOSE chunk for the UI and stops
                // before any session state is read.
                if (headerValue != null && headerValue.equals("true")) {
                    Log.d("[VM][CONNECTION][HTTP] Got HTTP header " + X_TORBEREX_CLOSED_HEADER);
                    postMessage(Message.obtain(null, DvmChunk.Type.CLOSE.getByte()));
                    // If the closed header is present we should close the connection.
                    connection.disconnect();
                    return;
                }
                headerValue = connection.getHeaderField(X_TORBEREX_ERROR_HEADER);
                // A non-empty error header is posted as HTTP_REQUEST_ERROR, which shows a popup
                // only when mAppId is 0, and is then followed by a CLOSE chunk.
                if (headerValue != null && !headerValue.isEmpty()) {
                    Log.d("[VM][CONNECTION][HTTP] Got HTTP header " + X_TORBEREX_ERROR_HEADER);
                    postMessage(Message.obtain(null, HttpDvmRequest.HTTP_REQUEST_ERROR, headerValue));
                    postMessage(Message.obtain(null, DvmChunk.Type.CLOSE.getByte()));
                    // If the error header is present we should close the connection.
                    connection.disconnect();
                    return;
                }
                headerValue = connection.getHeaderField(X_TORBEREX_ID_HEADER);
                // A top-level connection must get a session id from this header; a child may keep
                // the id copied from its parent, otherwise the start fails.
                if (headerValue != null) {
                    Log.d("[VM][CONNECTION][HTTP] Got HTTP header " + X_TORBEREX_ID_HEADER);
                    mGasSessionId = headerValue;
                } else if (mGasSessionId == null || mGasSessionId.isEmpty()) {
                    throw new UnsupportedOperationException(getConnectivityService().getString(R.string.http_connection_invalid_header_set));
                }

                headerValue = connection.getHeaderField(X_TORBEREX_GBC_HEADER);
                if (headerValue != null) {
                    Log.d("[VM][CONNECTION][HTTP] Got HTTP header " + X_TORBEREX_GBC_HEADER);
                    mGBCBaseUri = headerValue;
                }

                headerValue = connection.getHeaderField(X_TORBEREX_PICTURE_URI_HEADER);
                if (headerValue != null) {
                    Log.d("[VM][CONNECTION][HTTP] Got HTTP header " + X_TORBEREX_PICTURE_URI_HEADER);
                    mPictureUri = headerValue;
                }
                headerValue = connection.getHeaderField(X_TORBEREX_TIMEOUT_HEADER);
                if (headerValue != null) {
                    Log.d("[VM][CONNECTION][HTTP] Got HTTP header " + X_TORBEREX_TIMEOUT_HEADER);
                    // The header is in seconds. The timer fires 5 seconds early and never more
                    // often than once per second. For example, "30" gives (30-5)*1000 = 25000 ms,
                    // and "3" is raised to 6, giving 1000 ms. A non-numeric value throws
                    // NumberFormatException.
                    mKeepAliveTimeout = (Math.max(6, Integer.parseInt(headerValue)) - 5) * 1000;
                }
                headerValue = connection.getHeaderField(X_TORBEREX_WEBCOMPONENT_HEADER);

                if (headerValue != null) {
                    Log.d("[VM][CONNECTION][HTTP] Got HTTP header " + X_TORBEREX_WEBCOMPONENT_HEADER);
                    mWebComponentUri = headerValue;
                }
                InputStream is = connection.getInputStream();
                final String contentEncoding = connection.getContentEncoding();
                if (contentEncoding != null && contentEncoding.equals("gzip")) {
                    is = new GZIPInputStream(is);
                }


                // The charset comes from the Content-Type parameter when the type is text/plain,
                // otherwise from getEncoding().
                Charset charsetFromContentType = getCharsetFromContentType(connection.getContentType());
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, charsetFromContentType));
                // Only the first line of the body is read; the newline stripped by readLine is put
                // back before it is passed to parseVMMeta.
                final String firstLine = bufferedReader.readLine() + "\n";
                bufferedReader.close();
                connection.disconnect();
                parseVMMeta(firstLine);
                if(DebugService.isRunning()) {
                    DebugService.getInstance().appendLog(firstLine);
                }
                // getEncoding() is checked after parseVMMeta runs, and an unsupported name aborts
                // the start through the catch below.
                if (!Charset.isSupported(getEncoding())) {
                    throw new UnsupportedCharsetException(getEncoding());
                } else {
                    // The first line is added straight to mPendingData without flushing, so it
                    // waits there until a handler is set or another message is posted.
                    Message message = Message.obtain(null, DvmChunk.Type.AUI.getByte(), firstLine);
                    synchronized (mPendingData) {
                        this.mPendingData.add(message);
                    }
                }
                // Registration comes first, then the keep-alive timer is armed, then
                // PROCESS_BOOTSTRAP is queued behind the first line, so a handler receives the
                // meta line before the bootstrap message.
                getConnectivityService().onNewDvmConnection(this);
                mPeriodicActionsHandler.sendEmptyMessageDelayed(TIMEOUT_MESSAGE,mKeepAliveTimeout);
                postMessage(Message.obtain(mHandler, Application.PROCESS_BOOTSTRAP));
            }

        }
        catch (final Exception exception) {
            // On any failure the connection is released and the same exception is rethrown to the
            // caller, so start's onPostExecute or the child start can record it.
            if (connection != null) {
                connection.disconnect();
            }
            Log.d("[VM][CONNECTION][HTTP] Stopping HTTP connection: ",exception);

            throw exception;
        }
    }

    /**
     * Routes by message code. A CLOSE request only marks the connection closed, and an ERROR only
     * shows a popup for a top-level connection (mAppId 0); neither is forwarded. An ENDED request
     * is replaced by CONNECTION_ORDERS_ENDED. Every other message is buffered and then flushed to
     * the handler.
     */
    public void postMessage(final Message message){
        Log.d("public void postMessage(message='",message,"')");

        if(message.what == HttpDvmRequest.HTTP_REQUEST_CLOSE){
            Log.d("[VM][CONNECTION][HTTP] APP_ID=",mAppId, " - Application closed");
            setIsClosed(true);
        }
        else if(message.what == HttpDvmRequest.HTTP_REQUEST_ERROR){
            if (mAppId == 0) {
                Log.d("[VM][CONNECTION][HTTP] APP_ID=",mAppId, " - Show error message '", message.obj.toString(), "'");

                final Intent intent = new Intent(getConnectivityService(), MessagePopupActivity.class);
                intent.putExtra("TITLE", getConnectivityService().getString(R.string.error));
                intent.putExtra("MESSAGE", message.obj.toString());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getConnectivityService().startActivity(intent);
            }
        }
        else if(message.what == HttpDvmRequest.HTTP_REQUEST_ENDED){
            Log.d("[VM][CONNECTION][HTTP] APP_ID=",mAppId, " - Connection orders ended");
            final Message currentMsg = Message.obtain(null, Application.CONNECTION_ORDERS_ENDED);
            synchronized (mPendingData) {
                mPendingData.add(currentMsg);
            }
            flushAnswerMessagesToUI();
        }
        else {
            synchronized (mPendingData) {
                mPendingData.add(message);
            }
            flushAnswerMessagesToUI();
        }
    }

    /**
     * Does nothing until mHandler is set. Otherwise it pops from the head under the list lock, so
     * messages reach the handler in the order they were added.
     */
    private void flushAnswerMessagesToUI() {
        Log.v("private void flushAnswerMessagesToUI()");


        synchronized (mPendingData) {
            if (mHandler != null) {
                while(!mPendingData.isEmpty()){
                    Message msg = mPendingData.pop();
                    mHandler.sendMessage(msg);
                    if(DebugService.isRunning()){
                        DebugService.getInstance().appendLog((String)msg.obj);
                    }
                }
            }
        }
    }

    public URL getBaseUrl() {
        return mBaseUrl;
    }

    public String getProtocol() {
        return mProtocol;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public String getGasSessionId() {
        return mGasSessionId;
    }

    public int getKeepAliveTimeout() {
        return mKeepAliveTimeout;
    }

    public String getWebComponentUri() {
        return mWebComponentUri;
    }

    public String getPathPrefix() {
        return mPathPrefix;
    }

    public int getAppId() {
        return mAppId;
    }

    @Override
    public List<String> getWebComponentUris() {
        // Always a one-element list, holding whatever the web-component header set, which may be
        // null.
        return Collections.singletonList(mWebComponentUri);
    }

    @Override
    public String getApplicationURBaseUri() {
        return mGBCBaseUri;
    }

    @Override
    public String getRenderingBaseUri() {
        // Same value as getApplicationURBaseUri, the URI taken from the GBC header.
        return getApplicationURBaseUri();
    }

    public int getConnectionTimeoutMillis() {
        return mConnectionTimeoutMillis;
    }

    private int nextPageId() {

        Log.v("public int nextPageId()");

        // Pre-increment, so the first id handed out by a new connection is 1.
        return ++mPageId;
    }

    public void setCurrentRequest(HttpDvmRequest request){

        Log.v("public void setCurrentRequest(request='",request,"')");

        this.mCurrentRequest = request;
        // Any change, including clearing it, schedules a PROCESS_NEXT_REQUEST so the outgoing
        // queue is checked again.
        askForProcessingNextRequest();
    }

    /**
     * Tells whether the current application is not in the interactive state.
     */
    public boolean isProcessing() {
        // Any runtime status other than INTERACTIVE counts as processing, which is what writeAui
        // and onAfterConnectionOrders test.
        final Application application = getActivity().getCurrentApplication();
        final AbstractNode.RuntimeStatus applicationRuntimeStatus = application.getApplicationRuntimeStatus();

        return applicationRuntimeStatus != AbstractNode.RuntimeStatus.INTERACTIVE;
    }

    @Override
    public String buildClientMetaString(HashMap<String,Object> clientInfo) {

        Log.v("public String buildClientMetaString()");

        // Only the %s placeholder is filled, with the application id built from getProcId(); the
        // encoding and client attributes are concatenated into the format string, and the line
        // ends with a newline.
        return String.format("meta Client{{name \"GMA\"}{encoding \""+getEncoding()+"\"}{version \"4.01.02\"}{encapsulation \"0\"}{filetransfer \"0\"}{clientInfo "+"\"user-name=android^app-id=%s^cx-mode=gas\""+"}"+formatClientMetaAttributes(clientInfo)+"}\n",buildApplicationIdString(getProcId()));
    }

    @Override
    public void setHandler(Handler handler){
        Log.v("public void setHandler(handler='",handler,"')");

        this.mHandler = handler;
        // Flushing here delivers whatever accumulated before a handler existed, including the
        // first line and the bootstrap message from processStart.
        flushAnswerMessagesToUI();
    }

    @Override
    public void writeClientMeta(HashMap<String,Object> clientInfo) {
        Log.v("public void writeClientMeta(extraOptions='",clientInfo,"')");

        // Client meta goes out as a RAW chunk that takes the next page id.
        new HttpDvmRequest(this, DvmChunk.Type.RAW, buildClientMetaString(clientInfo), nextPageId(), true,0);
    }

    @Override
    public void writeMetaFileTransfer() {
        Log.v("public void writeMetaFileTransfer()");
    }

    @Override
    public void closeConnection() {
        Log.v("public void close()");

        // A CLOSE request is only built while the connection is still open, so repeated calls do
        // not send it twice.
        if (!isClosed())
            new HttpDvmRequest(this, DvmChunk.Type.CLOSE, null, 0, true,0);
        super.closeConnection();
    }


    @Override
    public void onClosed() {
        Log.v("public void onClosed()");

        super.onClosed();

        // Pending callbacks and messages on both handlers are dropped, which also stops the
        // keep-alive timer, and both queues are emptied before cookies are flushed.
        if(mHandler != null){
            this.mHandler.removeCallbacksAndMessages(null);
        }

        if(mPeriodicActionsHandler != null){
            this.mPeriodicActionsHandler.removeCallbacksAndMessages(null);
        }
        synchronized (mPendingData) {
            mPendingData.clear();
        }
        synchronized (mPendingOutgoingRequests) {
            mPendingOutgoingRequests.clear();
        }
        NetHelper.flushWebkitCookieManager(getConnectivityService());
    }

    @Override
    public boolean isIdle(){
        // Idle only when no next-request message is pending, no request is in flight and the
        // application is interactive.
        return !mPeriodicActionsHandler.hasMessages(PROCESS_NEXT_REQUEST) &&
                mCurrentRequest == null && !isProcessing();
    }

    @Override
    public void interrupt() {

        Log.v("public void interrupt()");

        // An interrupt uses page id 0 and does not take a new page id.
        new HttpDvmRequest(this, DvmChunk.Type.INTERRUPT, null,0, true,0);
    }

    @Override
    public void onRuntimeStatusChanged(AbstractNode.RuntimeStatus newStatus) {

        Log.v("public void onRuntimeStatusChanged(status='",newStatus,"')");
    }

    @Override
    public void onAfterConnectionOrders(){
        Log.d("public void onAfterConnectionOrders()");

        // While the application is still processing, an AUI request with no data is queued after
        // each batch of orders; RequestData.isPoll identifies this kind of request.
        if(isProcessing() && !isClosed()){
            pushRequestToGAS(DvmChunk.Type.AUI);
        }
    }

    @Override
    public void writeAui(final String aui, boolean isUserInteractionEvent) {
        Log.v("public void writeAui(aui='",aui,"')");
        if(!isClosed()){
            if(DebugService.isRunning()){
                DebugService.getInstance().appendLog(aui);
            }

            // Only queued when the application is interactive; while processing, the text reaches
            // DebugService (if running) but is not sent.
            if (!isProcessing()) {
                pushRequestToGAS(DvmChunk.Type.AUI, aui, nextPageId(), isUserInteractionEvent, 0);
                Log.d("[VM][CONNECTION][HTTP] APP_ID=", mAppId, " -  AUI written: ", aui);
            }
        }
    }

    @Override
    public List<String> getFileSearchPath(){
        return Collections.emptyList();
    }

    @Override
    public boolean handleMessage(final Message msg) {
        Log.v("public boolean handleMessage(msg='",msg,"')");

        switch(msg.what){
            case TIMEOUT_MESSAGE:
                // A PING is built unless a next-request message is already pending and UI messages
                // are waiting; the timer is then re-armed, and the case falls through to try the
                // outgoing queue too.
                if(!mPeriodicActionsHandler.hasMessages(PROCESS_NEXT_REQUEST) || mPendingData.isEmpty()) {
                    Log.d("[VM][CONNECTION][HTTP] APP_ID=", mAppId, " - Processing timeout request");
                    new HttpDvmRequest(this, DvmChunk.Type.PING, null, 0, true, 0);
                }
                mPeriodicActionsHandler.sendEmptyMessageDelayed(TIMEOUT_MESSAGE,mKeepAliveTimeout);
                // Falls through to also process pending outgoing requests
            case PROCESS_NEXT_REQUEST:
                synchronized (mPendingOutgoingRequests) {
                    // Starts at most one queued request per message; the rest wait for the next
                    // PROCESS_NEXT_REQUEST, for example the one sent by setCurrentRequest.
                    if (mCurrentRequest == null && !mPendingOutgoingRequests.isEmpty()) {
                        Log.d("[VM][CONNECTION][HTTP] APP_ID=",mAppId, " - Processing next request");
                        final RequestData requestData = mPendingOutgoingRequests.pollFirst();
                        new HttpDvmRequest(this, requestData.mType, requestData.mData, requestData.mPageId, requestData.mIsUserActivity,requestData.mRetryTimeIndex);
                    }
                }
                break;
        }

        return true;
    }

    /**
     * Reads the charset parameter only for text/plain. For example, "text/plain; charset=UTF-8"
     * gives UTF-8, while "text/html" or a missing parameter falls back to getEncoding(). An
     * unknown name makes Charset.forName throw.
     */
    public static Charset getCharsetFromContentType(String contentType) throws java.nio.charset.UnsupportedCharsetException {
        if (contentType != null) {
            final TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(';');

            splitter.setString(contentType);
            if (splitter.hasNext() && splitter.next().trim().equals("text/plain")) {
                while (splitter.hasNext()) {
                    final String element = splitter.next().trim();

                    if (element.startsWith("charset")) {
                        final TextUtils.SimpleStringSplitter eltSplitter = new TextUtils.SimpleStringSplitter('=');

                        eltSplitter.setString(element);
                        eltSplitter.next();
                        final String charsetName = eltSplitter.next().trim();
                        return Charset.forName(charsetName);
                    }
                }
            }
        }

        return Charset.forName(getEncoding());
    }

    private void pushRequestToGAS(final DvmChunk.Type type) {
        Log.v("public void pushRequestToGAS(type='",type,"')");

        // Queues an AUI chunk with no data, marked as user activity, under a fresh page id.
        pushRequestToGAS(type, null, nextPageId(), true, 0);
    }

    public void pushRequestToGAS(final DvmChunk.Type type, final String data, final int pageId, boolean isUserActivity, int retryTimeIndex) {
        Log.v("public void pushRequestToGAS(type='",type,"', data='",data,"', pageId='",pageId,"', isUserActivity='",isUserActivity,"', retryTimeIndex='",retryTimeIndex,"')");

        Log.d("[VM][CONNECTION][HTTP] APP_ID=",mAppId, " - Push request ", type, " with data '", data, "'");
        synchronized (mPendingOutgoingRequests) {
            // Adding and scheduling happen under the same lock so that handleMessage cannot see
            // the queue between the two steps.
            mPendingOutgoingRequests.add(new RequestData(type, data, pageId, isUserActivity, retryTimeIndex));
            askForProcessingNextRequest();
        }
    }

    private void askForProcessingNextRequest() {
        Log.v("private void askForProcessingNextRequest()");

        // At most one PROCESS_NEXT_REQUEST is kept pending, so repeated pushes do not flood the
        // looper.
        if (!mPeriodicActionsHandler.hasMessages(PROCESS_NEXT_REQUEST)) {
            mPeriodicActionsHandler.sendEmptyMessage(PROCESS_NEXT_REQUEST);
        }
    }

    public void tryRestoreConnection() {
        Log.v("public void tryRestoreConnection()");

        // The in-flight request is rebuilt from its type, data, page id and activity flag and
        // queued again at the tail with retry index 0. Clearing mCurrentRequest first is what
        // allows the queue to drain again.
        if (mCurrentRequest != null) {
            Log.d("Trying to restore the connection: found current request, sending it again");

            final DvmChunk.Type type = mCurrentRequest.mType;
            final String data = mCurrentRequest.mData;
            final int pageId = mCurrentRequest.mPageId;
            final boolean isUserActivity = mCurrentRequest.mIsUserActivity;
            setCurrentRequest(null);
            pushRequestToGAS(type, data, pageId, isUserActivity,0);
        }
        else {
            Log.d("Trying to restore the connection: no current request found, cannot send it again");
        }
    }

    public static class Builder extends AbstractDvmConnection.Builder {
        private final HttpDvmConnection mHttpDvmConnection;
        private URL mUrl;
        /**
         * -1 means no timeout was set, and start substitutes DEFAULT_TIMEOUT.
         */
        private int mTimeout = -1;

        public Builder(final ConnectivityService connectivityService, final URL url) {

            Log.v("public Builder(service='",connectivityService,"', url='",url,"')");

            this.mHttpDvmConnection = new HttpDvmConnection(connectivityService);
            this.mUrl = url;
        }

        @Override
        public HttpDvmConnection getDvmConnection() {
            return mHttpDvmConnection;
        }

        public Builder setTimeout(int timeout){
            Log.v("public Builder setTimeout(timeout='",timeout,"')");

            this.mTimeout = timeout;
            return this;
        }

        @Override
        public void start() {
            Log.v("public void start()");
            // Returns immediately, because start(URL, int) runs the handshake on a background
            // task.
            this.mHttpDvmConnection.start(mUrl,mTimeout == -1 ? DEFAULT_TIMEOUT : mTimeout);
        }
    }

    /**
     * Holds the arguments of one queued request until handleMessage turns it into an
     * HttpDvmRequest.
     */
    private static class RequestData {

        DvmChunk.Type mType;
        String mData;
        int mPageId;
        boolean mIsUserActivity;
        int mRetryTimeIndex;

        RequestData(final DvmChunk.Type type, final String data, final int pageId, boolean isUserActivity,int retryTimeIndex) {
            Log.v("public RequestData(type='",type,"', data='",data,"', isUserActivity='",isUserActivity,"', retryTimeIndex='",retryTimeIndex,"')");

            this.mType = type;
            this.mData = data;
            this.mPageId = pageId;
            this.mIsUserActivity = isUserActivity;
            this.mRetryTimeIndex = retryTimeIndex;
        }

        boolean isPoll() {
            return mType == DvmChunk.Type.AUI && mData == null;
        }
    }
}
