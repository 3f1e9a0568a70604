/*
 * Connects a web view running the UR runtime to the hosting activity's DVM connection. The
 * constructor finds and wires the web view, its clients and the JavaScript bridge, and picks the
 * rendering base URI from the connection type. It then marks the client ready so bootstrap can
 * load the index URL. The page calls back through the bridge: the methods-overridden callback gets
 * a ready payload, and the ready callback sends client metadata to the DVM and replays queued AUI
 * orders. Later callbacks forward sent data, front calls, native calls, close and interrupt to the
 * connection. AUI messages reaching the Handler before the runtime is ready are queued in
 * mPendingOrders and replayed in arrival order.
 */
package com.torberex.gma.client.ur;

import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import com.torberex.gma.client.GeneroURActivity;
import com.torberex.gma.client.OrientationManager;
import com.torberex.gma.client.controllers.FunctionCallController;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.FunctionCallNode;
import com.torberex.gma.client.ur.exceptions.BootstrapException;
import com.torberex.gma.client.userevents.FunctionCallEvent;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ListHelper;
import com.torberex.gma.extension.v1.IFunctionCall;
import com.torberex.gma.monitor.debug.DebugService;
import com.torberex.gma.vm.DvmChunk;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.EmbeddedDvmConnection;
import com.torberex.gma.vm.connection.HttpDvmConnection;
import com.torberex.gma.vm.connection.RemoteDvmConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the 'core' class linking WG wrapper and GBC
 */
public class URApplication implements Handler.Callback {

    private static final String NAME_ATTRIBUTE = "name";

    private static final String ORIENTATIONS = "orientations";

    private static final String ARGS_ATTRIBUTE = "args";

    private static final String SEND_DATA_USER_ACTIVITY_ATTRIBUTE = "userActivity";

    private static final String GBC_READY = "gbcReady";

    /**
     * Message code whose obj must be a URNativeAction; handleMessage sends that action with no
     * arguments.
     */
    public static final int PROCESS_NATIVE_ACTION = 1001;

    /**
     * Message code that makes handleMessage call bootstrap.
     */
    public static final int PROCESS_BOOTSTRAP = 1002;

    /**
     * Message code posted by onURReady so that queued AUI orders are replayed through
     * handleMessage.
     */
    private static final int PROCESS_PENDING_VM_EVENTS = 1000;

    /**
     * Name under which URJavascriptInterface is visible to page scripts; the page's calls on it
     * come back into the on* methods below.
     */
    private static final String UR_JAVASCRIPT_INTERFACE_NAME = "gURAPI";

    /**
     * This and the following keys name the fields of the JSON object that onURMethodsOverriden
     * sends to the page in the READY broadcast.
     */
    private static final String UR_METHODS_OVERRIDEN_LANGUAGE_ATTRIBUTE = "language";

    private static final String UR_METHODS_OVERRIDEN_NATIVE_RESOURCE_PREFIX_ATTRIBUTE = "nativeResourcePrefix";

    private static final String UR_METHODS_OVERRIDEN_LOG_LEVEL_ATTRIBUTE = "logLevel";

    private static final String UR_METHODS_OVERRIDEN_DEBUG_NODE_ATTRIBUTE = "debugMode";

    private static final String UR_METHODS_OVERRIDEN_META_ATTRIBUTE = "meta";

    private static final String UR_METHODS_OVERRIDEN_HEADERS_ATTRIBUTE = "headers";

    private static final String UR_METHODS_OVERRIDEN_FORCED_UR_FRONTCALLS_ATTRIBUTE = "forcedURfrontcalls";

    private final GeneroURActivity mActivity;

    private URWebView mWebView;

    private URBroadcast mURBroadcast;

    private URWebViewClient mURWebViewClient;

    private URWebChromeClient mURWebChromeClient;

    private URJavascriptInterface mURJavascriptInterface;

    private URSettings mURSettings = new URSettings();

    /**
     * Set by onURReady and never reset here; until it is true, AUI orders are queued instead of
     * broadcast.
     */
    private boolean mIsURReady = false;

    /**
     * True only when initComponents and configureComponents both succeeded; bootstrap does nothing
     * but log otherwise.
     */
    private boolean mIsClientReady = false;

    /**
     * AUI orders received before the runtime is ready, or while earlier ones are still waiting,
     * kept in arrival order for the replay.
     */
    private List<String> mPendingOrders = new ArrayList<>();

    /**
     * Created with this object as callback on the thread that runs the constructor, so
     * handleMessage runs on that thread's looper.
     */
    private Handler mHandler;

    /**
     * Forced front-call settings added to every ready payload: every webcomponent front call, and
     * launchURL as the only standard one; built once in the static block.
     */
    private static final JSONObject FORCED_UR_FRONTCALL_JSONOBJECT = new JSONObject();

    static {
        try {
            FORCED_UR_FRONTCALL_JSONOBJECT.put("webcomponent", "*");
            final JSONArray forcedStandardURFrontcalls = new JSONArray();
            forcedStandardURFrontcalls.put("launchURL");
            FORCED_UR_FRONTCALL_JSONOBJECT.put("standard", forcedStandardURFrontcalls);
        } catch (final JSONException e) {
            // Only fixed keys and values are put here; if building them still fails, class
            // initialization fails, because the ready payload cannot be built without this object.
            throw new UnsupportedOperationException("On UR methods override is a root feature to make UR working on GMA. A json exception when building UR ready call argument make the runtime unlivable: ", e);
        }
    }

    /**
     * The Handler is created before setup, so it exists even when setup fails. On
     * BootstrapException the activity is finished, mIsClientReady stays false and this instance is
     * not registered with the current application.
     */
    public URApplication(GeneroURActivity activity) {
        Log.v("public URApplication(activity='", activity, "')");
        mHandler = new Handler(this);
        mActivity = activity;

        Log.d("[CLIENT][UR] UR application created");

        try {
            initComponents();
            configureComponents();
            // Registration happens only after both setup steps succeeded.
            activity.getCurrentApplication().setURApplication(this);
            mIsClientReady = true;
        } catch (BootstrapException e) {
            Log.e("[CLIENT][UR] Couldn't start UR application: components initialization failed: ", e);
            activity.finish();
        }
    }

    /**
     * Order matters: the clients and bridge are built, then the web view is looked up, and
     * URBroadcast is given that web view. The settings always get the connection's UR base URI and
     * the DEFAULT rendering type. The rendering base URI then depends on the connection kind. A
     * remote connection without a UR base URI aborts startup with BootstrapException. An embedded
     * one loads the runtime from the app's private GBC path as a file URL. Any other connection
     * type leaves the rendering base URI unset.
     */
    private void initComponents() throws BootstrapException {
        Log.v("private boolean initComponents()");

        mURWebChromeClient = new URWebChromeClient();
        mURWebViewClient = new URWebViewClient(this);
        mURJavascriptInterface = new URJavascriptInterface(this);
        mWebView = (URWebView) mActivity.findViewById(R.id.gmaGeneroBrowserMainWebview);
        mURBroadcast = new URBroadcast(mWebView);

        AbstractDvmConnection dvmConnection = mActivity.getDvmConnection();
        dvmConnection.getRendering();

        PreferenceManager.getDefaultSharedPreferences(getActivity());

        URRuntimeConnectionType urRuntimeConnectionType = URRuntimeConnectionType.DEFAULT;

        String applicationUrBaseUri = dvmConnection.getApplicationURBaseUri();

        mURSettings.setApplicationURBaseUri(applicationUrBaseUri);
        mURSettings.setRenderingConnectionType(urRuntimeConnectionType);

        if (dvmConnection instanceof RemoteDvmConnection) {
            Log.d("[CLIENT][UR] Remote dvm connection: use connection UR base uri: ", applicationUrBaseUri);
            if (applicationUrBaseUri == null) {
                Log.e("[CLIENT][UR] No UR base uri provided by the DVM connection");
                throw new BootstrapException("No UR base uri provided by the VM");
            }

            String renderingBaseUri = dvmConnection.getRenderingBaseUri();
            mURSettings.setRenderingBaseUri(renderingBaseUri);
            Log.d("[CLIENT][UR] Load with connection UR reference: ", renderingBaseUri);
        } else if (dvmConnection instanceof EmbeddedDvmConnection) {
            String uRRuntimePath = "file://" + Path.getPrivateGbcPath(mActivity);
            mURSettings.setRenderingBaseUri(uRRuntimePath);
            Log.d("[CLIENT][UR] Embedded dvm connection: Use UR runtime located at ", uRRuntimePath);
        }

        Log.d("[CLIENT][UR] Components created/referenced");
    }

    /**
     * Attaches the clients and the JavaScript bridge, drops cached content and SSL choices, and
     * turns on JavaScript, DOM storage and app cache. Web content debugging is enabled only when a
     * DebugService instance exists. The two file-URL access flags are changed, with a warning
     * logged, only when they were off. Cookies, including third-party cookies for this web view,
     * are accepted when a CookieManager instance is returned.
     */
    private void configureComponents() {
        Log.v("private void configureComponents()");

        mWebView.setWebChromeClient(mURWebChromeClient);
        mWebView.setWebViewClient(mURWebViewClient);
        mWebView.addJavascriptInterface(mURJavascriptInterface, UR_JAVASCRIPT_INTERFACE_NAME);
        mWebView.clearCache(true);
        mWebView.clearSslPreferences();

        if (DebugService.getInstance() != null) {
            URWebView.setWebContentsDebuggingEnabled(true);
        }

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        if (!webSettings.getAllowFileAccessFromFileURLs()) {
            webSettings.setAllowFileAccessFromFileURLs(true);
            Log.w("[UR] Allowed to access content from other file scheme URLs");
        }
        if (!webSettings.getAllowUniversalAccessFromFileURLs()) {
            webSettings.setAllowUniversalAccessFromFileURLs(true);
            Log.w("[UR] Allowed to access content from any origin");
        }

        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager != null) {
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        }

        Log.d("[CLIENT][UR] Components configured");
    }

    /**
     * Loads the application index URI from the settings into the web view, which starts the page
     * that later calls urMethodsOverriden and URReady through the bridge. Also reached through a
     * PROCESS_BOOTSTRAP message.
     */
    public void bootstrap() {
        Log.v("public void start()");
        if (mIsClientReady) {

            String indexUrl = mURSettings.getApplicationIndexUri().toString();
            Log.d("[CLIENT][UR] Starting url ", indexUrl);
            mWebView.loadUrl(indexUrl);
        } else {
            Log.d("[CLIENT][UR] Client isn't ready, cannot start the application");
        }
    }

    public GeneroURActivity getActivity() {
        return mActivity;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public URSettings getSettings() { return mURSettings; }

    public boolean isURReady() {
        return mIsURReady;
    }

    /**
     * Dispatches on msg.what and reports every message as handled, unknown codes included. An AUI
     * order is broadcast at once only when the runtime is ready and nothing is queued; otherwise
     * it is queued, so it cannot overtake earlier orders. Example: A and B arrive before URReady
     * and are queued; C arrives after URReady but before the replay message, so it is queued too,
     * and the replay sends A, B, C.
     */
    @Override
    public boolean handleMessage(Message msg) {
        Log.v("public boolean handleMessage(msg='", msg, "')");
        if (msg.what == DvmChunk.Type.AUI.getByte()) {
            String aui = (String) msg.obj;
            Log.d("[CLIENT][UR] Got AUI protocol: ", aui);
            if (mIsURReady && mPendingOrders.isEmpty()) {
                mURBroadcast.call(URBroadcast.Type.RECEIVE, aui);
            } else {
                mPendingOrders.add(aui);
            }
        } else if (msg.what == PROCESS_PENDING_VM_EVENTS) {
            Log.d("[CLIENT][UR] Process VM events");
            for(String vmOrder : mPendingOrders) {
                mURBroadcast.call(URBroadcast.Type.RECEIVE, vmOrder);
            }
            // Cleared after the loop so no order is sent twice; from here on, new AUI orders go
            // straight to the page.
            mPendingOrders.clear();
        } else if (msg.what == PROCESS_NATIVE_ACTION) {
            URNativeAction nativeAction = (URNativeAction) msg.obj;
            // Sent without arguments, so the payload holds only the action name.
            sendNativeAction(nativeAction);
        } else if (msg.what == PROCESS_BOOTSTRAP) {
            bootstrap();
        }
        return true;
    }

    /**
     * Send a native action to the GBC
     *
     * @param nativeAction the native action to send
     * @param args         arguments of the native action
     */
    public void sendNativeAction(URNativeAction nativeAction, String... args) {
        Log.v("public void sendNativeAction(nativeAction='", nativeAction, "', args='", args, "')");
        Log.d("[CLIENT][UR] Send native action ", nativeAction.getName(), " with args ", ListHelper.formatToString(args));
        try {
            JSONObject actionJsonObject = new JSONObject();
            actionJsonObject.put(NAME_ATTRIBUTE, nativeAction.getName());
            // The args key is left out when there are no arguments; with arguments "a" and "b" the
            // payload gets "args":["a","b"].
            if (args.length > 0) {
                actionJsonObject.put(ARGS_ATTRIBUTE, new JSONArray(args));
            }

            mURBroadcast.call(URBroadcast.Type.NATIVE_ACTION, actionJsonObject);
        } catch (JSONException e) {
            // A JSONException becomes an unchecked exception that names the action.
            throw new UnsupportedOperationException("Cannot send action " + nativeAction.getName() + ": " + e);
        }
    }

    /**
     * Asks the page to highlight a node through a DEBUG_NODE broadcast; the id is written into the
     * script as a plain number.
     */
    public void highlight(int idRef) {
        Log.v("public void highlight(idRef='", idRef, "')");
        Log.d("[CLIENT][UR] highlight node with id: ", idRef);
        mURBroadcast.call(URBroadcast.Type.DEBUG_NODE, idRef);
    }

    /**
     * Runs on the UI thread after the page reports that its methods were overridden, and answers
     * with a READY broadcast. The payload carries the VM meta, the debug flag, the log level (0
     * unless the debug service runs), the formatted locale, the application base URI as native
     * resource prefix, and the forced front calls. Only for an HTTP connection are the session id,
     * keep-alive timeout (as a string) and web component URI added under headers. A JSONException
     * is rethrown unchecked.
     */
    void onURMethodsOverriden() {
        Log.v("public void onURMethodsOverriden()");

        AbstractDvmConnection dvmConnection = mActivity.getDvmConnection();

        JSONObject readyJsonObject = new JSONObject();
        try {
            readyJsonObject.put(UR_METHODS_OVERRIDEN_META_ATTRIBUTE, dvmConnection.getVMMeta());
            readyJsonObject.put(UR_METHODS_OVERRIDEN_DEBUG_NODE_ATTRIBUTE, DebugService.isRunning());
            readyJsonObject.put(UR_METHODS_OVERRIDEN_LOG_LEVEL_ATTRIBUTE, DebugService.isRunning() ? Log.LOG_LEVEL : 0);
            readyJsonObject.put(UR_METHODS_OVERRIDEN_LANGUAGE_ATTRIBUTE, URHelper.getFormattedLocale(getActivity()));
            readyJsonObject.put(UR_METHODS_OVERRIDEN_NATIVE_RESOURCE_PREFIX_ATTRIBUTE, mURSettings.getApplicationBaseUri());
            readyJsonObject.put(UR_METHODS_OVERRIDEN_FORCED_UR_FRONTCALLS_ATTRIBUTE, FORCED_UR_FRONTCALL_JSONOBJECT);
            if (dvmConnection instanceof HttpDvmConnection) {
                HttpDvmConnection httpDvmConnection = (HttpDvmConnection) dvmConnection;
                JSONObject headersJsonObject = new JSONObject();
                headersJsonObject.put("X-TorbeRex-Id", httpDvmConnection.getGasSessionId());
                headersJsonObject.put("X-TorbeRex-Timeout", String.valueOf(httpDvmConnection.getKeepAliveTimeout()));
                headersJsonObject.put("X-TorbeRex-WebComponent", httpDvmConnection.getWebComponentUri());
                readyJsonObject.put(UR_METHODS_OVERRIDEN_HEADERS_ATTRIBUTE, headersJsonObject);
            }
        } catch (final JSONException e) {
            throw new UnsupportedOperationException("On UR methods override is a root feature to make UR working on GMA. A json exception when building UR ready call argument make the runtime unlivable: ", e);
        }

        mURBroadcast.call(URBroadcast.Type.READY, readyJsonObject);
    }

    /**
     * Marks the runtime ready, copies every top-level key of the options JSON into a map, and
     * writes that map to the DVM as client meta. Invalid JSON ends in a RuntimeException.
     */
    void onURReady(String options) {
        Log.v("public void onURReady(options='", options, "')");
        mIsURReady = true;
        try {
            JSONObject optionsJson = new JSONObject(options);
            HashMap<String, Object> optionsMap = new HashMap<>();

            for (Iterator<String> it = optionsJson.keys(); it.hasNext(); ) {
                String key = it.next();
                Object value = optionsJson.get(key);
                optionsMap.put(key, value);
            }

            getActivity().getDvmConnection().writeClientMeta(optionsMap);

            // The replay is posted rather than run here, so AUI messages already in the handler
            // queue are handled first; pending orders still exist then, so those messages are
            // appended behind them.
            mHandler.sendEmptyMessage(PROCESS_PENDING_VM_EVENTS);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes page data to the DVM as AUI and marks the current application as processing. The data
     * counts as user activity unless options has userActivity equal to "no" in any letter case:
     * "No" gives false, while "yes" or a missing key gives true. Options must be valid JSON;
     * otherwise an unchecked exception is thrown before anything is written.
     */
    void onSendData(String data, String options) {
        Log.v("public void onSendData(data='", data, "', options='", options, "')");
        try {
            JSONObject optionsJson = new JSONObject(options);
            boolean isUserActivity = true;
            if (optionsJson.has(SEND_DATA_USER_ACTIVITY_ATTRIBUTE)) {
                isUserActivity = !optionsJson.getString(SEND_DATA_USER_ACTIVITY_ATTRIBUTE).equalsIgnoreCase("no");
            }
            mActivity.getDvmConnection().writeAui(data, isUserActivity);
            mActivity.getCurrentApplication().setApplicationRuntimeStatus(AbstractNode.RuntimeStatus.PROCESSING);
        } catch (JSONException e) {
            throw new UnsupportedOperationException("Couldn't parse send options as JSONObject: " + e);
        }
    }

    /**
     * Looks up the node by id and runs it through a FunctionCallController only if it is a
     * FunctionCallNode; other and missing nodes are ignored without a log. Both callbacks switch
     * to the UI thread before broadcasting, because the web view is used there.
     */
    void onFrontCall(int nodeId) {
        Log.v("public void onFrontCall(nodeId='", nodeId, "')");
        AbstractNode node = mActivity.getCurrentApplication().getNodesManager().getNode(nodeId);
        if (node instanceof FunctionCallNode) {
            Log.d("[CLIENT][UR] Calling function call with idRef=", node.getIdRef(), " and name '", ((FunctionCallNode) node).getAuiModuleName(), "'");

            new FunctionCallController((FunctionCallNode) node, new FunctionCallController.Callback() {

                @Override
                public void onReturnValue(IFunctionCall functionCall, FunctionCallEvent.Status status, Object... values) {
                    Log.v("public void onReturnValue(functionCall='", functionCall, "', status='", status, "', values='", values, "')");
                    URApplication.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The values become the answer's result, with an empty error message.
                            mURBroadcast.call(URBroadcast.Type.FUNCTION_CALL, new URFunctionCallAnswer(status, Arrays.asList(values), ""));
                        }
                    });
                }

                @Override
                public void onRaiseError(IFunctionCall functionCall, final String message) {
                    Log.v("public void onRaiseError(functionCall='", functionCall, "', message='", message, "')");
                    URApplication.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Errors are reported with FUNCTION_ERROR status, no values and the
                            // given message.
                            mURBroadcast.call(URBroadcast.Type.FUNCTION_CALL, new URFunctionCallAnswer(FunctionCallEvent.Status.FUNCTION_ERROR, Collections.<Object>emptyList(), message));
                        }
                    });
                }

            });
        }
    }

    /**
     * Parses a JSON call from the page that must have name and args. args is read as an array
     * first and, if that fails, as an object; if it is neither, the outer catch only logs.
     * allowedOrientations takes the first array item or the orientations key and passes it to the
     * orientation manager. gbcReady focuses the web view after 200 ms. Any other name is ignored.
     */
    void onNativeCall(final String data) {
        Log.d("[CLIENT][UR] On native call ", data);
        try {
            JSONObject jsonObject = new JSONObject(data);
            final String name = jsonObject.getString(NAME_ATTRIBUTE);

            // "args" may be either an array or an object
            JSONArray args = null;
            JSONObject argsMap = null;
            try {
                args = jsonObject.getJSONArray(ARGS_ATTRIBUTE);
            } catch (JSONException e) {
                argsMap = jsonObject.getJSONObject(ARGS_ATTRIBUTE);
            }

            if (name.equals("allowedOrientations")) {
                String allowedOrientations = null;
                // An empty array with no object leaves the value null, so no orientation change is
                // requested.
                if (args != null && args.length() > 0) {
                    allowedOrientations = args.getString(0);
                } else if (argsMap != null){
                    allowedOrientations = argsMap.getString(ORIENTATIONS);
                }
                if (allowedOrientations != null) {
                    getActivity().getCurrentApplication().getOrientationManager().changeScreenOrientation(allowedOrientations, new OrientationManager.OnOrientationChangedListener() {
                        @Override
                        public void onOrientationChanged(int orientation) {
                            Log.v("public void onOrientationChanged(orientation='", orientation, "')");
                        }
                    });
                }
            } else if (name.equals(GBC_READY)) {
                mWebView.postDelayed(()-> {
                    mWebView.requestFocus();
                }, 200);
            }
        } catch (JSONException e) {
            Log.e("[CLIENT][UR] onNativeCall callback should always return a json object with name and args attributes: " + e);
        }
    }

    /**
     * Runs on the UI thread when the page calls close, and closes the DVM connection.
     */
    void onClose() {
        Log.d("[CLIENT][UR] On close");
        getActivity().getDvmConnection().closeConnection();
    }

    /**
     * Passes an interrupt request from the page on to the DVM connection.
     */
    void onInterrupt() {
        Log.d("[CLIENT][UR] On interrupt");
        getActivity().getDvmConnection().interrupt();
    }

}
