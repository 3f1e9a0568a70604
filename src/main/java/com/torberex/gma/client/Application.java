/*
 * Runs one client session: it picks a resource cache to match the DVM connection type, then turns
 * Handler messages into work on the session's node tree and sends user input back to the DVM. AUI
 * chunks from the DVM are parsed by NodesManager and applied locally for NATIVE rendering or
 * forwarded to URApplication's handler for UNIVERSAL rendering. User events are queued by
 * sendUserEvent, and each PROCESS_EVENTS message sends them to the DVM through sendUserEventsToVM,
 * which orders them and calls writeAui. Sending waits while the runtime status is PROCESSING,
 * while the UI-wait flag is set, while a web component holds the lock, or while a function call
 * return is awaited. A QA mode replays scripted events with delays after each AUI chunk.
 */
package com.torberex.gma.client;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;

import com.torberex.gma.client.cache.AbstractCacheManager;
import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.cache.FakeResourcesCacheManager;
import com.torberex.gma.client.cache.HTTPResourcesCacheManager;
import com.torberex.gma.client.cache.ResourcesDiskCache;
import com.torberex.gma.client.controllers.DebugHighlightController;
import com.torberex.gma.client.controllers.functioncalls.qa.SendEvents;
import com.torberex.gma.client.fcm.FCMUtils;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.FunctionCallNode;
import com.torberex.gma.client.model.IActionContainerNode;
import com.torberex.gma.client.model.IMenuActionNode;
import com.torberex.gma.client.model.IdleActionNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.ur.URApplication;
import com.torberex.gma.client.ur.URNativeAction;
import com.torberex.gma.client.userevents.AbstractUserEvent;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.userevents.FunctionCallEvent;
import com.torberex.gma.client.widgets.FEditText;
import com.torberex.gma.client.widgets.FLabel;
import com.torberex.gma.client.widgets.GeneroGridLayout;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.extension.v1.IClientHandler;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.DvmChunk;
import com.torberex.gma.vm.connection.HttpDvmConnection;
import com.torberex.gma.vm.connection.Rendering;
import com.torberex.gma.vm.connection.StreamDvmConnection;

import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Application implements Handler.Callback, IRuntimeStatusListener {
    /**
     * Message codes that handleMessage tests alongside the DvmChunk type bytes; PROCESS_EVENTS
     * asks for one pass that sends queued user events or pending Cordova and push data.
     */
    private static final int PROCESS_EVENTS = 1000;
    public static final int PROCESS_BOOTSTRAP = 1001;
    public static final int CONNECTION_ORDERS_ENDED = 1002;
    private static final int PROGRESSBAR_INDETERMINATE_DELAY = 400;
    /**
     * These grid metrics are process-wide and stay at -1 until the first Application constructor
     * runs; each new instance recomputes them from its own context.
     */
    public static int BASE_WIDTH = -1;
    public static int BASE_HEIGHT = -1;
    /**
     * Only the left and right paddings are measured; top and bottom are copied from the left value
     * in setupCharacterSizes.
     */
    public static int TEXT_PADDING_TOP = -1, TEXT_PADDING_LEFT = -1, TEXT_PADDING_RIGHT = -1, TEXT_PADDING_BOTTOM = -1;
    public static int TEXT_LINE_HEIGHT = -1;
    public static int BUTTON_LINE_HEIGHT = -1;
    public static int MENU_ICON_SIZE = -1;
    private static final String QA_ENABLED = "QA_ENABLED";
    /**
     * Handler used to queue messages received by the DVM or the client
     */
    private Handler mDvmInputHandler = new Handler(this);
    private final NodesManager mNodesManager;
    /**
     * Events waiting for the next PROCESS_EVENTS pass. sendUserEvent and the NATIVE PROCESS_EVENTS
     * branch both lock on this list, and sendUserEventsToVM empties it once it has been written.
     */
    private final ArrayList<AbstractUserEvent> mUserEvents = new ArrayList<>();
    /**
     * Events held back because a FunctionCallEvent in the same batch was written alone; they are
     * sent ahead of newer events in a later batch.
     */
    private final ArrayList<AbstractUserEvent> mPendingUserEvents = new ArrayList<>();
    /**
     * Events received while a web component holds the lock; unlockUserEventsFromWebComponent sends
     * them ahead of anything in mUserEvents.
     */
    private final ArrayList<AbstractUserEvent> mPendingWebComponentUserEvents = new ArrayList<>();
    /**
     * Events queued by sendUserQAEvent; a NATIVE pass sends them only when mUserEvents and
     * mPendingUserEvents are both empty.
     */
    private final ArrayList<AbstractUserEvent> mUserQAEvents = new ArrayList<>();
    /**
     * Scripted QA steps that handleQAEvent takes from the front one at a time, after the NATIVE
     * handling of each finished AUI chunk.
     */
    private final ArrayList<SendEvents.IEvent> mQASendEvents = new ArrayList<>();
    private boolean mLockUserEventsFromWebComponent;
    private OnRecordingEvents mOnRecordingEvents;
    /**
     * Indicates that we have to wait that the UI becomes interactive before sending user events
     */
    private boolean mWaitForUIBeforeSendingUserEvents = false;
    /**
     * While true, sendUserEventsToVM writes a batch only if it contains a FunctionCallEvent;
     * otherwise it leaves the list untouched and retries after 500 ms.
     */
    private boolean mWaitForFunctionCallReturn = false;
    /**
     * @see MessagePopupActivity
     */
    private boolean mErrorRaised;
    private String mErrorMessage;
    private final AbstractClientActivity mActivity;
    private final HTTPResourcesCacheManager mHTTPResourcesCacheManager;
    private AbstractCacheManager mResourcesCacheManager;
    private final DrawableFactory mDrawableFactory;
    private final IClientHandler mClientHandler;
    /**
     * Snapshot of the UI node's AUI status, taken in setApplicationRuntimeStatus and replayed to
     * the UI controller by handleDvmImplicitActions before the next AUI chunk is parsed.
     */
    private AbstractNode.RuntimeStatus mCurrentRuntimeStatus = null;
    private ArrayList<String> mQAErrors = new ArrayList<>();
    private String mWebComponentPath;
    private final ActionBarManager mActionBarManager;
    private final CordovaManager mCordovaManager;
    private final StylesManager mStylesManager;
    private final OrientationManager mOrientationManager;
    private boolean mQAEnabled = false;
    /**
     * Milliseconds a QA worker thread sleeps before each scripted event, plus any preceding Sleep
     * step's duration.
     */
    private int mQADelay = 500;
    private final ArrayList<MediaPlayer> mMediaPlayers = new ArrayList<>();
    private AbstractNode.RuntimeStatus mApplicationRuntimeStatus;
    private URApplication mURApplication;
    private boolean mHasCalledStylesUpdate = false;
    /**
     * Both handlers are created in field initializers with the no-argument constructor, so they
     * use the Looper of the thread that builds the Application, and both deliver to handleMessage.
     */
    private final Handler mHandler = new Handler(this);
    /**
     * Set on the first NATIVE send after a quiet period, together with mCurrentTimeMillis, so the
     * delay until an AUI chunk finishes with nothing left to send can be logged.
     */
    private boolean mDetectedUserInteraction;
    /**
     * Becomes true on the first write to the DVM, so GeneroGridLayout.initialMeasuresDone runs
     * once per Application.
     */
    private boolean mIsInitialized;
    private long mCurrentTimeMillis;
    /**
     * Passed to writeAui with each batch; it is false when the batch contains an event whose node
     * is an IdleActionNode.
     */
    private boolean mIsUserActivity = true;


    /**
     * The static metrics are set first because they depend only on the context. The cache manager
     * is chosen next, and the managers follow.
     */
    public Application(AbstractClientActivity activity) {
        Log.v("public Application(activity='", activity, "')");
        setupCharacterSizes(activity);
        setupComponentsDimensions(activity);
        mActivity = activity;

        // The HTTP temp cache lives in a directory keyed by the connection id. It is built for
        // every connection type, so getHTTPResourcesCacheManager never returns null even when
        // another manager is active.
        File appHttpTempCache = new File(Path.getPrivateAppHttpTempCachePath(activity,
                activity.getDvmConnection().getId()));
        ResourcesDiskCache.ResourcesCacheParams appHttpTempCacheParams = new ResourcesDiskCache.ResourcesCacheParams(
                appHttpTempCache);
        ResourcesDiskCache httpTempResourcesDiskCache = new ResourcesDiskCache(appHttpTempCacheParams);
        mHTTPResourcesCacheManager = new HTTPResourcesCacheManager(httpTempResourcesDiskCache);
        // An HttpDvmConnection uses the HTTP manager, and a StreamDvmConnection shares the FGL
        // manager held by the ConnectivityService singleton. Any other connection gets a
        // FakeResourcesCacheManager.
        if (activity.getDvmConnection() instanceof HttpDvmConnection) {
            Log.d("[CLIENT][CACHE] Created GAS cache manager");
            mResourcesCacheManager = mHTTPResourcesCacheManager;
        } else if (activity.getDvmConnection() instanceof StreamDvmConnection) {
            Log.d("[CLIENT][CACHE] Created FGL cache manager");
            mResourcesCacheManager = ConnectivityService.getInstance().getFglResourcesCacheManager();
        } else {
            Log.d("[CLIENT][CACHE] Created a fake cache manager");
            mResourcesCacheManager = new FakeResourcesCacheManager();
        }
        // These four receive this while later final fields such as mStylesManager and
        // mOrientationManager are still null, so the order matters if any of their constructors
        // calls back into the Application.
        mNodesManager = new NodesManager(this);
        mDrawableFactory = new DrawableFactory(this);
        mClientHandler = new ApplicationClientHandler(this);
        mActionBarManager = new ActionBarManager(this);
        mCordovaManager = new CordovaManager();
        mStylesManager = new StylesManager(activity);
        mOrientationManager = new OrientationManager(activity);
    }

    public IClientHandler getClientHandler() {
        return mClientHandler;
    }

    public final Handler getDvmInputHandler() {
        return mDvmInputHandler;
    }

    public DrawableFactory getDrawableFactory() {
        return mDrawableFactory;
    }

    public final AbstractClientActivity getActivity() {
        return mActivity;
    }

    public ActionBarManager getActionBarManager() {
        return mActionBarManager;
    }

    public CordovaManager getCordovaManager() {
        return mCordovaManager;
    }

    public StylesManager getStylesManager() {
        return mStylesManager;
    }

    public AbstractCacheManager getResourcesCacheManager() {
        return mResourcesCacheManager;
    }

    public HTTPResourcesCacheManager getHTTPResourcesCacheManager() {
        return mHTTPResourcesCacheManager;
    }

    public String getWebComponentPath() {
        return mWebComponentPath;
    }

    public void setWebComponentPath(String webComponentPath) {
        Log.v("public void setWebComponentPath(webComponentPath='", webComponentPath, "')");
        this.mWebComponentPath = webComponentPath;
    }

    public ArrayList<AbstractUserEvent> getUserEvents() {
        return mUserEvents;
    }

    /**
     * The event is sent to the web component queue when that lock is set, and dropped when there
     * is no UI node. For a noSibling event, an equal event already in mUserEvents or
     * mPendingUserEvents blocks the add. In that case the new event is discarded, and only a pass
     * 200 ms later is scheduled to send the existing one.
     */
    public void sendUserEvent(AbstractUserEvent evt) {
        if (isUserEventsLockedByWebComponent()) {
            sendPendingWebComponentUserEvent(evt);
            return;
        }

        final UserInterfaceNode uiNode = getUserInterfaceNode();
        if (uiNode == null)
            return;

        // The same lock is held while the NATIVE PROCESS_EVENTS branch sends and clears
        // mUserEvents, so an add cannot interleave with a send.
        synchronized (mUserEvents) {
            boolean canAddEvent = true;

            if (evt.isNoSibling()) {
                canAddEvent = !mUserEvents.contains(evt) && !mPendingUserEvents.contains(evt);
            }

            if (canAddEvent) {
                mUserEvents.add(evt);
                notifyProcessEvents();
            } else {
                notifyProcessEventsDelayed(200);
            }
        }
    }

    /**
     * No pass is requested here, because lockUserEventsFromWebComponent removed PROCESS_EVENTS and
     * these events wait for the unlock. The noSibling check looks only at this list.
     */
    private void sendPendingWebComponentUserEvent(AbstractUserEvent evt) {
        final UserInterfaceNode uiNode = getUserInterfaceNode();
        if (uiNode == null)
            return;

        synchronized (mPendingWebComponentUserEvents) {
            boolean canAddEvent = true;
            if (evt.isNoSibling()) {
                canAddEvent = !mPendingWebComponentUserEvents.contains(evt);
            }

            if (canAddEvent) {
                mPendingWebComponentUserEvents.add(evt);
            }
        }
    }

    /**
     * hasMessages folds repeated requests into one queued message. It also counts delayed
     * messages, so an earlier notifyProcessEventsDelayed(200) makes this call a no-op, and the
     * pass runs only when that delay ends.
     */
    public void notifyProcessEvents() {
        if ((mDvmInputHandler != null) && (!mDvmInputHandler.hasMessages(PROCESS_EVENTS))) {
            mDvmInputHandler.sendEmptyMessage(PROCESS_EVENTS);
        }
    }

    private void notifyProcessEventsDelayed(int delay) {
        if ((mDvmInputHandler != null) && (!mDvmInputHandler.hasMessages(PROCESS_EVENTS))) {
            mDvmInputHandler.sendEmptyMessageDelayed(PROCESS_EVENTS, delay);
        }
    }

    private boolean hasUserEvents() {
        return !mUserEvents.isEmpty();
    }

    private boolean hasQaEvents() {
        return !mQASendEvents.isEmpty();
    }

    private boolean hasPendingUserEvents() {
        return !mPendingUserEvents.isEmpty();
    }

    /**
     * While this flag is set, a NATIVE PROCESS_EVENTS pass sends nothing and reposts itself every
     * 200 ms as long as events are queued; releaseUserEvents clears the flag and asks for a pass.
     */
    public void waitForUiToSendUserEvents() {
        Log.v("public void waitForUiToSendUserEvents()");
        mWaitForUIBeforeSendingUserEvents = true;
    }

    private boolean waitForUIBeforeSendingUserEvents() {
        return mWaitForUIBeforeSendingUserEvents;
    }

    public void releaseUserEvents() {
        Log.v("public void releaseUserEvents()");
        mWaitForUIBeforeSendingUserEvents = false;
        notifyProcessEvents();
    }

    /**
     * Removing the queued PROCESS_EVENTS stops a pass from draining mUserEvents while locked. From
     * now on sendUserEvent routes new events to mPendingWebComponentUserEvents.
     */
    public void lockUserEventsFromWebComponent() {
        mLockUserEventsFromWebComponent = true;
        getDvmInputHandler().removeMessages(PROCESS_EVENTS);
    }

    /**
     * Builds one batch with the web component events first, then whatever was already in
     * mUserEvents, and sends it directly without the status and UI-wait checks of handleMessage.
     * Example: web list [A, B] and user events [C] give [A, B, C] before priority ordering. Each
     * list is copied and cleared under its own lock, but the send happens outside both locks.
     */
    public void unlockUserEventsFromWebComponent() {
        mLockUserEventsFromWebComponent = false;
        ArrayList<AbstractUserEvent> pendingWebComponentUserEvents;

        synchronized (mPendingWebComponentUserEvents) {
            pendingWebComponentUserEvents = new ArrayList<>(mPendingWebComponentUserEvents);
            mPendingWebComponentUserEvents.clear();
        }

        synchronized (mUserEvents) {
            pendingWebComponentUserEvents.addAll(mUserEvents);
            mUserEvents.clear();
        }

        sendUserEventsToVM(pendingWebComponentUserEvents);
    }

    /**
     * Search for an action of the current action container using its name
     */
    private AbstractUserEvent searchForAction(String action) {
        // Walks from the UI node to the current window and then to its current action container.
        // It returns null, with a log line, at the first level that is missing or when no action
        // has that name.
        UserInterfaceNode uiNode = getUserInterfaceNode();
        if (uiNode == null) {
            Log.d("[CLIENT] Cannot get the user interface node: cannot send action '", action, "'");
            return null;
        }

        WindowNode windowNode = uiNode.getCurrentWindowNode();
        if (windowNode == null) {
            Log.d("[CLIENT] Cannot get the current window node: cannot send action '", action, "'");
            return null;
        }

        IActionContainerNode menuNode = windowNode.getCurrentActionContainerNode();
        if (menuNode == null) {
            Log.d("[CLIENT] Cannot get the current window node: cannot send action '", action, "'");
            return null;
        }
        IMenuActionNode menuActionNode = menuNode.getActionNode(action);
        if (menuActionNode != null) {
            // The event is marked noSibling and low priority, so sendUserEvent will not queue a
            // second copy, and sendUserEventsToVM places it after high-priority events.
            return new ActionEvent(menuActionNode).noSibling().lowPriority();
        }
        return null;

    }

    public boolean isUserEventsLockedByWebComponent() {
        return mLockUserEventsFromWebComponent;
    }

    public void setOnRecordingEvents(OnRecordingEvents onRecordingEvents) {
        mOnRecordingEvents = onRecordingEvents;
    }

    /**
     * The caller's list is changed in place: FunctionCallEvents are removed and the rest is
     * cleared once written. When sending is refused, the list is left intact and a pass is
     * rescheduled for 500 ms later.
     */
    private void sendUserEventsToVM(AbstractList<AbstractUserEvent> events) {
        boolean sendEvents;

        if (waitForFunctionCallReturn()) {
            sendEvents = false;

            // While waiting for a function call return, a single FunctionCallEvent anywhere in the
            // batch is enough to let the batch through.
            for (AbstractUserEvent evt : events) {
                if (evt instanceof FunctionCallEvent) {
                    sendEvents = true;
                    break;
                }
            }
        } else {
            sendEvents = true;
        }

        if (sendEvents) {
            boolean hasFunctionCallEvt = false;
            List<AbstractUserEvent> userEventsToProcess = new ArrayList<>();

            // Look for user events to be processed.
            for (AbstractUserEvent evt : events) {
                // FunctionCallEvents are pulled out first and keep their relative order;
                // events.remove then uses equals and removes the first match.
                if (evt instanceof FunctionCallEvent) {
                    // FunctionCallEvent should be sent to VM before other kinds of user events.
                    userEventsToProcess.add(evt);

                    if (!hasFunctionCallEvt) {
                        hasFunctionCallEvt = true;
                    }
                }
            }

            // Remove event to be processed from the list of user events.
            for (AbstractUserEvent evt : userEventsToProcess) {
                events.remove(evt);
            }

            // If any function call is present, only the function calls are written, and the
            // remaining events move to mPendingUserEvents without duplicates. Example: [X, FC1, Y]
            // writes FC1 and leaves pending [X, Y].
            if (hasFunctionCallEvt) {
                for (AbstractUserEvent evt : events) {
                    if (!mPendingUserEvents.contains(evt)) {
                        mPendingUserEvents.add(evt);
                    }
                }
            } else {
                // Without function calls, pending events go first, then this batch, and
                // high-priority events are then moved ahead of low-priority ones in a stable way.
                // Example: pending [P low] and events [H high, L low] give [P, H, L], which is
                // written as [H, P, L].
                List<AbstractUserEvent> lowPriorityUserEvents = new ArrayList<>();

                // Pending events must be sent before other kinds of known events.
                if (hasPendingUserEvents()) {
                    lowPriorityUserEvents.addAll(mPendingUserEvents);
                    mPendingUserEvents.clear();
                }

                lowPriorityUserEvents.addAll(events);

                List<AbstractUserEvent> highPriorityUserEvents = new ArrayList<>();

                for (AbstractUserEvent eachUserEvent : lowPriorityUserEvents) {
                    /* High priority user events are sent before low priority ones. */
                    if (!eachUserEvent.isLowPriority()) {
                        highPriorityUserEvents.add(eachUserEvent);
                        userEventsToProcess.add(eachUserEvent);
                    }
                }

                for (AbstractUserEvent evt : highPriorityUserEvents) {
                    lowPriorityUserEvents.remove(evt);
                }

                highPriorityUserEvents.clear();

                userEventsToProcess.addAll(lowPriorityUserEvents);
            }

            // For mUserEvents this empties the shared queue; for the temporary lists built by
            // callers it has no outside effect.
            events.clear();

            // Set activity in the meantime we assume that user do something
            setIsUserActivity(true);

            if (mOnRecordingEvents != null)
                mOnRecordingEvents.record(userEventsToProcess);

            // The AUI text is the events' string forms joined in the final order. An empty batch
            // still writes an empty string and still sets the status to PROCESSING.
            final StringBuilder auiActions = new StringBuilder();
            for (AbstractUserEvent userEventToProcess : userEventsToProcess) {
                auiActions.append(userEventToProcess.toString());
                if (getIsUserActivity() && userEventToProcess.getNode() instanceof IdleActionNode) {
                    setIsUserActivity(false);
                }
            }

            if (!mIsInitialized) {
                GeneroGridLayout.initialMeasuresDone();
                mIsInitialized = true;
            }


            // Setting PROCESSING makes later NATIVE passes wait until an AUI chunk refreshes the
            // status. The notify schedules the pass that will send events left pending by a
            // function call.
            mActivity.getDvmConnection().writeAui(auiActions.toString(), mIsUserActivity);
            setApplicationRuntimeStatus(AbstractNode.RuntimeStatus.PROCESSING);
            notifyProcessEvents();
        } else {
            notifyProcessEventsDelayed(500);
        }
    }

    /**
     * Returns true only when all of these hold: a UI node exists and is INTERACTIVE, mUserEvents
     * is empty, no AUI chunk or PROCESS_EVENTS message is queued on mDvmInputHandler, and the
     * connection reports itself idle. Messages on mHandler are not checked.
     */
    public boolean isIdle() {
        UserInterfaceNode uiNode = getUserInterfaceNode();
        Handler handler = getDvmInputHandler();

        boolean isinteractive = (uiNode != null && (uiNode.getAuiRuntimeStatus() == AbstractNode.RuntimeStatus.INTERACTIVE));
        boolean noUserEvent = getUserEvents().isEmpty();
        boolean noPendingMessage = !(handler.hasMessages(DvmChunk.Type.AUI.getByte()) || handler.hasMessages(PROCESS_EVENTS));
        boolean isWaitingOnDvm = getActivity().getDvmConnection().isIdle();

        boolean result = !isinteractive || !noUserEvent || !noPendingMessage || !isWaitingOnDvm;

        return !result;
    }

    public boolean waitForFunctionCallReturn() {
        return mWaitForFunctionCallReturn;
    }

    public void setWaitForFunctionCallReturn(boolean b) {
        mWaitForFunctionCallReturn = b;
    }

    public void dispatchOnOrientationChanged() {
        /*
         * Iterate nodes to dispatch onOrientationChanged()
         */
        SparseArray<AbstractNode> nodes = mNodesManager.getNodes();
        // SparseArray is walked by index, so every registered node is visited regardless of its
        // id.
        for (int i = 0; i < nodes.size(); ++i) {
            AbstractNode currNode = nodes.valueAt(i);
            currNode.onOrientationChanged();
        }
    }

    public void updateNodeStyleMappingRecursively() {
        /*
         * Guard against repeated calls as updating the styles of every node is heavy. The flag is reset once an
         * AUI chunk has been processed.
         */
        if (!mHasCalledStylesUpdate) {

            /*
             * Iterate nodes to dispatch onUpdateStyles()
             */
            SparseArray<AbstractNode> nodes = mNodesManager.getNodes();
            // Each node recomputes its style mapping before its onUpdateStyles runs.
            for (int i = 0; i < nodes.size(); ++i) {
                AbstractNode currNode = nodes.valueAt(i);
                currNode.updateStylesMapping();
                currNode.onUpdateStyles();
            }

            mHasCalledStylesUpdate = true;
        }
    }

    public UserInterfaceNode getUserInterfaceNode() {
        return mNodesManager.getUserInterfaceNode();
    }

    @Override
    public void onRuntimeStatusChanged(AbstractNode.RuntimeStatus status) {
        getActivity().getDvmConnection().onRuntimeStatusChanged(status);
        mDrawableFactory.onRuntimeStatusChanged(status);
    }

    public NodesManager getNodesManager() {
        return mNodesManager;
    }

    public OrientationManager getOrientationManager() {
        return mOrientationManager;
    }

    /**
     * Only the node mapping and the QA flag are saved. Queued user events, QA steps and the
     * runtime status are not in the bundle.
     */
    public final void onSaveInstanceState(Bundle outState) {
        // Bundle mapping of AbstractNode to be saved
        mNodesManager.onSaveInstanceState(outState);
        outState.putBoolean(QA_ENABLED, mQAEnabled);
    }

    /**
     * The restored state must contain a UI node, because getUserInterfaceNode() is dereferenced
     * without a check to rebuild the application status.
     */
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore mapping of AbstractNode
        mQAEnabled = savedInstanceState.getBoolean(QA_ENABLED);
        mNodesManager.onRestoreInstanceState(savedInstanceState);
        setApplicationRuntimeStatus(getUserInterfaceNode().getAuiRuntimeStatus());
    }

    public void addMediaPlayer(MediaPlayer mediaPlayer) {
        Log.v("public void addMediaPlayer(mediaPlayer='", mediaPlayer, "')");
        mMediaPlayers.add(mediaPlayer);
    }

    /**
     * isPlaying and stop can throw IllegalStateException; the catch lets release still run for
     * that player and for the players after it. The list is emptied afterwards.
     */
    public void stopMediaPlayers() {
        Log.v("public void stopMediaPlayers()");
        for (MediaPlayer mediaPlayer : mMediaPlayers) {

            // Ignore players in an illegal state.
            try {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (IllegalStateException e) {
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        }

        mMediaPlayers.clear();
    }

    // Releases pending messages, caches and managers of this application
    public void recycle() {
        // Removes every message and posted Runnable on mDvmInputHandler, including pending QA
        // dispatches, and closes the HTTP cache before the managers are cleaned up. mMediaPlayers
        // is cleared without release, which only stopMediaPlayers performs.
        Log.v("public void recycle()");

        if (mDvmInputHandler != null)
            mDvmInputHandler.removeCallbacksAndMessages(null);

        if (mHTTPResourcesCacheManager != null)
            mHTTPResourcesCacheManager.close();

        mUserEvents.clear();
        mPendingUserEvents.clear();
        mMediaPlayers.clear();
        mQAErrors.clear();
        mQASendEvents.clear();

        mDrawableFactory.stop();
        mActionBarManager.cleanup();
        mCordovaManager.cleanup();
        mNodesManager.cleanup();
        mOrientationManager.cleanup();
    }

    /**
     * A null status is ignored. The status is stored even when there is no controller, but the
     * snapshot in mCurrentRuntimeStatus and the controller callback need both a UI node and its
     * controller.
     */
    public void setApplicationRuntimeStatus(AbstractNode.RuntimeStatus status) {
        if (status == null)
            return;

        mApplicationRuntimeStatus = status;

        // The runtime status change is forwarded to the controller of the user interface node.
        UserInterfaceNode uiNode = getUserInterfaceNode();
        if (uiNode != null && uiNode.getController() != null) {
            mCurrentRuntimeStatus = uiNode.getAuiRuntimeStatus();
            uiNode.getController().onRuntimeStatusChanged(status);
        }
    }

    public AbstractNode.RuntimeStatus getApplicationRuntimeStatus() {
        return mApplicationRuntimeStatus;
    }

    /**
     * When raiseError has recorded a message, a MessagePopupActivity showing it is started before
     * the activity finishes. The error is then cleared, so it is shown once.
     */
    public void finishUI() {
        AbstractClientActivity activity = getActivity();
        if (mErrorRaised) {
            Intent intent = new Intent(activity, MessagePopupActivity.class);
            intent.putExtra(MessagePopupActivity.TITLE, activity.getString(R.string.error));
            intent.putExtra(MessagePopupActivity.MESSAGE, mErrorMessage);
            activity.startActivity(intent);
            mErrorRaised = false;
            mErrorMessage = null;
        }
        activity.finish();
    }

    /**
     * Only records the message and finishes the activity; the popup appears when finishUI runs,
     * for example on a CLOSE chunk in handleMessage.
     */
    public void raiseError(String message) {
        mErrorRaised = true;
        mErrorMessage = message;
        mActivity.finish();
    }


    /**
     * Set up the utility sizes in order to compute size and position of some components
     *
     * @see #TEXT_LINE_HEIGHT
     * @see #TEXT_PADDING_TOP
     * @see #TEXT_PADDING_LEFT
     * @see #TEXT_PADDING_RIGHT
     * @see #TEXT_PADDING_BOTTOM
     */
    private static void setupCharacterSizes(Context context) {
        Log.v("protected void setupCharacterSizes(context='", context, "')");

        // applyDimension scales 10 sp by the display's scaled density and the cast truncates; for
        // example, a scaled density of 2.625 gives 26.25, which is stored as 26.
        BASE_WIDTH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                context.getResources().getDisplayMetrics());
        BASE_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                context.getResources().getDisplayMetrics());

        FLabel label = new FLabel(context);

        float textSize = label.getTextSize();

        // Force text line height to be an integer, in order to align properly
        // dimensions using the BASE_HEIGHT as scale.
        TEXT_LINE_HEIGHT = (int) (Math.ceil(textSize));

        // A throwaway FEditText supplies the default padding of an edit field on this device and
        // theme.
        FEditText tmpEdit = new FEditText(context);
        TEXT_PADDING_LEFT = tmpEdit.getPaddingLeft();
        TEXT_PADDING_RIGHT = tmpEdit.getPaddingRight();

        TEXT_PADDING_TOP = TEXT_PADDING_LEFT;
        TEXT_PADDING_BOTTOM = TEXT_PADDING_LEFT;

        BUTTON_LINE_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 48f, context.getResources()
                .getDisplayMetrics());

        Log.d("[CLIENT] Grid units setup: line height=", TEXT_LINE_HEIGHT, " , BASE_WIDTH=", BASE_WIDTH, " BASE_HEIGHT=", BASE_HEIGHT);
    }

    private static void setupComponentsDimensions(Context context) {
        // Size in whole pixels from the dimension resource, rounded as getDimensionPixelSize does.
        MENU_ICON_SIZE = context.getResources().getDimensionPixelSize(R.dimen.menu_icon_size);
    }

    public void highlight(int idRef) {
        Log.v("public void highlight(idRef='", idRef, "')");
        Rendering rendering = getActivity().getDvmConnection().getRendering();
        // NATIVE rendering builds a DebugHighlightController for the node id. UNIVERSAL rendering
        // delegates to mURApplication, which must already have been set through setURApplication.
        switch (rendering.getType()) {
            case NATIVE:
                new DebugHighlightController(this, idRef);
                break;
            case UNIVERSAL:
                mURApplication.highlight(idRef);
                break;
        }
    }

    // QA
    public void setQAEnabled(boolean enable) {
        Log.v("public void setQAEnabled(enable='", enable, "')");
        mQAEnabled = enable;
    }

    public boolean isQAEnabled() {
        return mQAEnabled;
    }

    private void processOneQAEvent(final SendEvents.IEvent event) {
        Log.v("public void processOneQAEvent(event='", event, "')");
        // Dispatch happens on the UI thread and is skipped if the UI node has gone by the time it
        // runs.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getUserInterfaceNode() != null) {
                    event.dispatch();
                }
            }
        });
    }

    /**
     * Only queues the step; nothing is started here, and the step runs after the next NATIVE AUI
     * chunk through handleQAEvent.
     */
    public void addQASendEvent(SendEvents.IEvent evt) {
        Log.v("public void addQASendEvent(event='", evt, "')");
        synchronized (mQASendEvents) {
            mQASendEvents.add(evt);
        }
    }

    public void setQADelay(int delay) {
        Log.v("public void setQADelay(delay='", delay, "')");
        mQADelay = delay;
    }

    public ArrayList<String> getQAErrors() {
        return mQAErrors;
    }

    public void addQAError(String message) {
        Log.v("public void addQAError(error='", message, "')");
        mQAErrors.add(message);
    }

    /**
     * Dropped when there is no UI node. Equal events are not filtered, unlike in sendUserEvent.
     */
    public void sendUserQAEvent(AbstractUserEvent event) {
        final UserInterfaceNode uiNode = getUserInterfaceNode();
        if (uiNode == null)
            return;

        synchronized (mUserQAEvents) {
            mUserQAEvents.add(event);
        }
        notifyProcessEvents();
    }

    @Override
    public final boolean handleMessage(final Message msg) {
        Rendering rendering = getActivity().getDvmConnection().getRendering();
        Rendering.Type type = rendering.getType();
        Log.d("Handle message '", msg.what, "' with ", String.valueOf(msg.obj));

        if (msg.what == CONNECTION_ORDERS_ENDED) {
            // we consider that there won't be any more connection orders for this application
            mActivity.getDvmConnection().onAfterConnectionOrders();

        } else if (msg.what == DvmChunk.Type.AUI.getByte()) {
            // The status saved from the previous chunk is replayed to the controller before
            // parsing so that the controller sees it first.
            handleDvmImplicitActions();
            // Only FINISHED triggers node updates. ERROR logs the parser's error, and any other
            // result leaves everything until a later chunk, apart from the status refresh below.
            switch (mNodesManager.parse((String) msg.obj)) {
                case FINISHED:

                    switch (type) {
                        case NATIVE:
                            // NATIVE applies the DVM events to the local nodes, then tries to run
                            // the next QA step.
                            mNodesManager.handleDvmEvents();
                            handleQAEvent();
                            break;
                        case UNIVERSAL:
                            // UNIVERSAL applies attributes but discards DVM events, and forwards a
                            // copy of the message; a copy is needed because the Looper recycles
                            // msg after handleMessage returns.
                            mNodesManager.onSetAttributes();
                            mNodesManager.getDvmEvents().clear();
                            if (mURApplication != null && mURApplication.getHandler() != null) {
                                mURApplication.getHandler().sendMessage(Message.obtain(msg));
                            }
                            break;
                    }

                    /* Reset styles cache */
                    mHasCalledStylesUpdate = false;

                    // If anything is still waiting to be sent, another pass is requested.
                    // Otherwise, the time from the first send of this exchange to now is logged
                    // once.
                    if (hasPendingUserEvents() || mCordovaManager.hasPendingData() || FCMUtils.hasPendingData(getActivity())) {
                        notifyProcessEvents();
                    } else {
                        if (mDetectedUserInteraction) {
                            mDetectedUserInteraction = false;
                            long timeDiff = System.currentTimeMillis() - mCurrentTimeMillis;
                            Log.d("[CLIENT] VM/CLIENT order load time = (", timeDiff, "ms, ", (timeDiff / 1000.f), "s)");
                        }
                    }
                    break;
                case ERROR:
                    Log.e(mNodesManager.getParser().getError());
                    break;
                default:
                    break;
            }

            // Refresh state
            if (getUserInterfaceNode() != null) {
                // Without a UI node the application is treated as INTERACTIVE.
                setApplicationRuntimeStatus(getUserInterfaceNode().getAuiRuntimeStatus());
            } else {
                setApplicationRuntimeStatus(AbstractNode.RuntimeStatus.INTERACTIVE);
            }
        } else if (msg.what == DvmChunk.Type.CLOSE.getByte()) {
            // The root node is removed locally before finishUI so that the node tree is dropped
            // even without a DVM order to do so.
            AbstractNode ui = mNodesManager.getUserInterfaceNode();
            if (ui != null) {
                Log.i("Remove node 0 by our own");
                mNodesManager.removeNode(ui);
            }
            finishUI();
        } else if (msg.what == PROCESS_BOOTSTRAP) {
            switch (type) {
                case NATIVE:
                    // NATIVE answers the bootstrap by writing client metadata with a null
                    // argument, while UNIVERSAL tells URApplication's handler that connection
                    // orders have ended.
                    getActivity().getDvmConnection().writeClientMeta(null);
                    break;
                case UNIVERSAL:
                    if (mURApplication != null && mURApplication.getHandler() != null) {
                        mURApplication.getHandler().sendEmptyMessage(CONNECTION_ORDERS_ENDED);
                    }
                    break;
            }

        } else if (msg.what == PROCESS_EVENTS) {
            final UserInterfaceNode uiNode = getUserInterfaceNode();

            switch (type) {
                // NATIVE pass priorities: wait while the UI flag is set or any status is
                // PROCESSING, then send user and pending events, then QA events, and only when all
                // of these are empty, Cordova and push data.
                case NATIVE:
                    if (uiNode != null) {
                        final boolean hasWaitingForUI = waitForUIBeforeSendingUserEvents();
                        final boolean isRepaintInProgress = (uiNode.getAuiRuntimeStatus() ==
                                AbstractNode.RuntimeStatus.PROCESSING);
                        final boolean isRepaintInProgressAppStatus = (mApplicationRuntimeStatus ==
                                AbstractNode.RuntimeStatus.PROCESSING);
                        if (hasWaitingForUI || isRepaintInProgress || isRepaintInProgressAppStatus) {
                            if (hasWaitingForUI) {
                                Log.d("[CLIENT] Waiting for UI");
                            } else if (isRepaintInProgress) {
                                Log.d("[CLIENT] Runtime status is PROCESSING");
                            } else {
                                Log.d("[CLIENT] Application runtime status is PROCESSING");
                            }
                            if (hasUserEvents() || hasPendingUserEvents() || !mUserQAEvents.isEmpty()) {
                                Log.d("[CLIENT] Posting PROCESS_EVENTS");
                                // The copy is posted directly, bypassing the hasMessages check, so
                                // it runs every 200 ms for as long as events are queued and the
                                // wait lasts.
                                mDvmInputHandler.sendMessageDelayed(Message.obtain(msg), 200);
                            }
                        } else if (hasUserEvents() || hasPendingUserEvents()) {
                            // While locked nothing is sent and no repost is made;
                            // unlockUserEventsFromWebComponent sends these events itself.
                            if (!isUserEventsLockedByWebComponent()) {
                                if (!mDetectedUserInteraction) {
                                    mCurrentTimeMillis = System.currentTimeMillis();
                                    mDetectedUserInteraction = true;
                                }
                                synchronized (mUserEvents) {
                                    // The lock stays held during the whole send, so concurrent
                                    // sendUserEvent callers block until mUserEvents has been
                                    // written and cleared.
                                    sendUserEventsToVM(mUserEvents);
                                }
                            }
                        } else if (!mUserQAEvents.isEmpty()) {
                            synchronized (mUserQAEvents) {
                                sendUserEventsToVM(mUserQAEvents);
                            }
                        } else {
                            // No user events: send pending Cordova data
                            if (mCordovaManager.hasPendingData()) {
                                // Each kind of pending data becomes a one-event batch for its
                                // named action. If the action is missing, nothing is sent for it.
                                // sendUserEventsToVM does not check the runtime status, so both
                                // batches can be written in the same pass.
                                AbstractUserEvent evt = searchForAction(CordovaManager.CORDOVA_CALLBACK_ACTION_NAME);
                                if (evt != null) {
                                    ArrayList<AbstractUserEvent> cordovaCallback = new ArrayList<>(Collections.singleton(evt));
                                    sendUserEventsToVM(cordovaCallback);
                                }
                            }
                            // Same for notification push
                            if (FCMUtils.hasPendingData(getActivity())) {
                                AbstractUserEvent evt = searchForAction(FCMUtils.NOTIFICATION_ACTION_NAME);
                                if (evt != null) {
                                    ArrayList<AbstractUserEvent> notificationPush = new ArrayList<>(Collections.singleton(evt));
                                    sendUserEventsToVM(notificationPush);
                                }
                            }
                        }
                    }
                    break;
                case UNIVERSAL:
                    // In UNIVERSAL mode the pending data is handed to URApplication as a
                    // PROCESS_BOOTSTRAP message carrying the native action.
                    if (uiNode != null && uiNode.getAuiRuntimeStatus() != AbstractNode.RuntimeStatus.PROCESSING) {
                        // Send pending data without any condition
                        if (mCordovaManager.hasPendingData()) {
                            if (mURApplication != null && mURApplication.getHandler() != null && !mURApplication.getHandler().hasMessages(PROCESS_BOOTSTRAP)) {
                                mURApplication.getHandler().sendMessage(Message.obtain(null, PROCESS_BOOTSTRAP, URNativeAction.CORDOVA_CALLBACK));
                            }
                        }
                        if (FCMUtils.hasPendingData(getActivity())) {
                            // The hasMessages check also sees the Cordova message posted just
                            // above. When both kinds are pending, only the Cordova one is posted
                            // in this pass, and the push one waits for a later pass.
                            if (mURApplication != null && mURApplication.getHandler() != null && !mURApplication.getHandler().hasMessages(PROCESS_BOOTSTRAP)) {
                                mURApplication.getHandler().sendMessage(Message.obtain(null, PROCESS_BOOTSTRAP, URNativeAction.NOTIFICATION_PUSHED));
                            }
                        }
                    }
                    break;
            }
        } else {
            // Any other code is only logged; the message is still reported as handled.
            Log.w("Unhandled message type: '" + msg.what + "'");
        }

        return true;
    }

    /**
     * Manages all Implicit UI actions from DVM<br />
     * These actions should be called before AUI processing<br />
     * At the moment, there is only {@link AbstractNode.RuntimeStatus}
     *
     * @see AbstractNode.RuntimeStatus
     * @see #mCurrentRuntimeStatus
     * @see #handleMessage(Message)
     */
    private void handleDvmImplicitActions() {
        Log.v("private void handleDvmImplicitActions()");
        // The stored status is replayed once and then cleared. A pass is requested whenever a UI
        // node with a controller exists, even with no stored status.
        UserInterfaceNode uiNode = getUserInterfaceNode();
        if (uiNode != null && uiNode.getController() != null) {
            if (mCurrentRuntimeStatus != null) {
                uiNode.getController().onRuntimeStatusChanged(mCurrentRuntimeStatus);
                mCurrentRuntimeStatus = null;
            }
            notifyProcessEvents();
        }
    }

    /**
     * Manages QA actions if QA is enabled.<br />
     * Dispatches the next queued QA event after the QA delay, unless function calls or user events are pending.
     *
     * @see #handleMessage(Message)
     */
    private void handleQAEvent() {
        Log.v("private void handleQAEvent()");
        if (mQAEnabled) {
            UserInterfaceNode uiNode = getUserInterfaceNode();
            if (uiNode != null && hasQaEvents()) {
                // Don't process QA events if there are function calls.
                boolean hasFunctionCallNode = uiNode.getDescendants(FunctionCallNode.class).iterator().hasNext();

                // Don't process QA event if there are pending user events
                if (!hasFunctionCallNode && mUserEvents.isEmpty()) {
                    synchronized (mQASendEvents) {
                        // A Sleep step is not dispatched: its duration is added to the wait of the
                        // step that follows it. Example: with mQADelay 500 and queue [Sleep(1000),
                        // Tap], the worker sleeps 1500 ms, then Tap is dispatched through the UI
                        // thread and mDvmInputHandler, and the method runs again for the next
                        // step.
                        SendEvents.IEvent evt = mQASendEvents.remove(0);
                        int sleepDuration = 0;
                        if (evt != null) {
                            if (evt instanceof SendEvents.Sleep) {
                                // Don't call processOneQAEvent(evt) on sleep.
                                sleepDuration = ((SendEvents.Sleep) evt).getDuration();
                                evt = mQASendEvents.isEmpty() ? null : mQASendEvents.remove(0);
                            }
                            if (evt != null) {

                                final int finalSleepDuration = sleepDuration;
                                final SendEvents.IEvent finalEvt = evt;
                                Thread qaEventThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(mQADelay + finalSleepDuration);
                                        } catch (InterruptedException e) {
                                            Log.e(e);
                                        }

                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Handler dvmHandler = getDvmInputHandler();

                                                if (dvmHandler != null) {
                                                    dvmHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            processOneQAEvent(finalEvt);
                                                            handleQAEvent();
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                });
                                qaEventThread.start();

                            } else {
                                // A trailing Sleep with nothing after it, or a null entry, is
                                // consumed and the method re-enters at once. The synchronized
                                // block is re-entrant, and the chain stops when hasQaEvents
                                // returns false.
                                handleQAEvent();
                            }
                        } else {
                            handleQAEvent();
                        }
                    }
                }
            }
        }
    }

    /**
     * Needed for UNIVERSAL rendering; handleMessage tolerates null here, but highlight does not.
     */
    public void setURApplication(URApplication URApplication) {
        mURApplication = URApplication;
    }

    public Handler getHandler() {
        return mHandler;
    }

    // ON ROOT VIEW
    public int getRootWidth() {
        // Both sizes come from the drawer_layout view of the activity, so that view must exist,
        // and they read 0 until it has been laid out.
        View rootView = getActivity().findViewById(R.id.drawer_layout);
        return rootView.getWidth();
    }

    public int getRootHeight() {
        View rootView = getActivity().findViewById(R.id.drawer_layout);
        return rootView.getHeight();
    }

    /**
     * The found node is cast to ActionNode, and a new low-priority ActionEvent without the
     * noSibling mark is fired. The cast throws if the action node is another IMenuActionNode type.
     */
    public void fireAcceleratorActionEvent(String action) {
        AbstractUserEvent acceleratorActionEvent = searchForAction(action);
        if (acceleratorActionEvent != null) {
            ActionNode actionNode = (ActionNode) acceleratorActionEvent.getNode();
            if (actionNode != null) {
                new ActionEvent(actionNode).lowPriority().fire();
            }
        }
    }

    public boolean getIsUserActivity() {
        return mIsUserActivity;
    }

    private void setIsUserActivity(boolean bool) {
        mIsUserActivity = bool;
    }

    /**
     * Receives the final ordered batch just before it is written. It is the same list that is then
     * turned into AUI text, so changing it changes what is sent.
     */
    public interface OnRecordingEvents {
        void record(List<AbstractUserEvent> events);
    }
}
