/*
 * Hosts the client screen for one DVM connection. onCreate finds the connection ID in saved state
 * or in the launching intent, looks the connection up in ConnectivityService and attaches itself
 * to it. It then builds an Application and, for embedded connections, binds to the FglRun service
 * through a Messenger. Lifecycle callbacks relay state: pausing and resuming fire the
 * "enterbackground"/"enterforeground" window actions, send foreground messages to FglRun and
 * notify an optional state listener. Activity results go to a one-shot listener or are parked
 * until fetchPendingActivityResult collects them. DVM event handling starts in
 * bootstrapInteractivity, which onCreateOptionsMenu calls.
 */
package com.torberex.gma.client;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torberex.gma.client.controllers.FunctionCallController;
import com.torberex.gma.client.controllers.IKeyEventsListener;
import com.torberex.gma.client.controllers.ITouchEventsListener;
import com.torberex.gma.client.controllers.WindowSplitViewController;
import com.torberex.gma.client.controllers.functioncalls.cordova.EmbeddedCordovaPlugins;
import com.torberex.gma.client.controllers.functioncalls.mobile.RegisterForRemoteNotifications;
import com.torberex.gma.client.fcm.FCMUtils;
import com.torberex.gma.client.model.IActionContainerNode;
import com.torberex.gma.client.model.IActionNode;
import com.torberex.gma.client.model.IMenuActionNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.AppCompatRequestPermissionsActivity;
import com.torberex.gma.core.android.Boast;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.extension.v1.ApplicationState;
import com.torberex.gma.extension.v1.OnApplicationStateChangedListener;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.monitor.Startup;
import com.torberex.gma.monitor.debug.DebugService;
import com.torberex.gma.vm.FglRun;
import com.torberex.gma.vm.connection.AbstractDvmConnection;

import java.util.ArrayList;

public abstract class AbstractClientActivity extends AppCompatRequestPermissionsActivity
{

    /**
     * Extra key used both in the launching Intent and in saved instance state for the long ID of
     * the DVM connection this activity shows; -1 is read as "no ID".
     */
    public static final String DVM_CONNECTION_ID = "dvmConnectionId";
    /**
     * Bundle keys that keep a parked activity result across recreation; the result-code key also
     * marks presence, since onRestoreInstanceState reads it with an Integer.MIN_VALUE default.
     */
    private static final String PENDING_ACTIVITY_RESULT_REQUEST_CODE = "PENDING_ACTIVITY_RESULT_REQUEST_CODE";
    private static final String PENDING_ACTIVITY_RESULT_RESULT_CODE = "PENDING_ACTIVITY_RESULT_RESULT_CODE";
    private static final String PENDING_ACTIVITY_RESULT_DATA = "PENDING_ACTIVITY_RESULT_DATA";
    /**
     * One-shot receiver of the next activity result: set by startActivityForResult, cleared after
     * delivery or when the launch throws ActivityNotFoundException.
     */
    private IActivityResultListener mActivityResultListener;
    /**
     * Built near the end of onCreate, so it stays null when onCreate returns early; onResume,
     * onRestoreInstanceState and bootstrapInteractivity then finish the activity.
     */
    private Application mApplication;
    /**
     * Captured in onCreateOptionsMenu; once non-null, onResume reattaches the DVM input handler on
     * every resume.
     */
    private Menu mMenu = null;
    /**
     * Iterated in dispatchTouchEvent/dispatchKeyEvent; a listener added twice is called twice, and
     * unregister removes only its first occurrence.
     */
    private ArrayList<ITouchEventsListener> mTouchEventsListeners = new ArrayList<ITouchEventsListener>();
    private ArrayList<IKeyEventsListener> mKeyEventsListeners = new ArrayList<IKeyEventsListener>();
    private AbstractDvmConnection mDvmConnection;
    /**
     * Result that arrived while no listener was waiting; a newer one replaces it, and
     * fetchPendingActivityResult clears it after delivering it.
     */
    private PendingActivityResult mPendingActivityResult = null;
    private BroadcastReceiver mFcmBroadcastReceiver;
    /**
     * When set, it takes every options-item selection, so the drawer toggle is bypassed.
     */
    private MenuItem.OnMenuItemClickListener mOnNavigationBackClickListener;
    private OnApplicationStateChangedListener mOnApplicationStateChangedListener;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Last orientation value seen: seeded from getRequestedOrientation in onCreate, then
     * overwritten by onConfigurationChanged and setRequestedOrientation; a change from the
     * previous value triggers dispatchOnOrientationChanged.
     */
    private int mCurrentOrientation;
    /** Messenger for communicating with the service. */
    private Messenger mService = null;

    /** Flag indicating whether we have called bind on the service. */
    private boolean mBound;
    /**
     * Fills mService and mBound, the two fields the three FglRun send helpers check before
     * messaging the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  We are communicating with the
            // service using a Messenger, so here we get a client-side
            // representation of that from the raw IBinder object.
            Log.v("public void onServiceConnected(className='", className, "', service='", service, "')");
            Log.d("[CLIENT] Fglrun process bound");
            mService = new Messenger(service);
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            //This is called when the connection with the service has been
            //unexpectedly disconnected -- that is, its process crashed.
            Log.v("public void onServiceDisconnected(className='", className, "')");
            Log.d("[CLIENT] Fglrun process unbound");
            // With the Messenger cleared and mBound false, later send helpers log and return
            // instead of using a dead binder.
            mService = null;
            mBound = false;
        }
    };

    /**
     * Sends FglRun.START_FOREGROUND as a bare message with zero arguments and no reply target.
     * While unbound it only logs, and that includes the gap between bindService in onCreate and
     * onServiceConnected. A RemoteException is logged, not rethrown.
     */
    public void startFglrunForeground(){
        Log.v("public void startFglrunForeground()");
        if (!mBound) {
            Log.d("[CLIENT] Couldn't start fglrun process to foreground: not bound");
            return;
        }
        // Message code 4: ask the fglrun service to go foreground
        Message msg = Message.obtain(null,
                FglRun.START_FOREGROUND, 0, 0);
        try {
            mService.send(msg);
        } catch (RemoteException e) {
            Log.e(e);
        }

    }

    /**
     * Called from onDestroy when the activity is finishing, before unbindService, so the message
     * is sent while the binding still exists.
     */
    public void stopFglrun(){
        Log.v("public void stopFglrun()");
        if (!mBound) {
            Log.d("[CLIENT] Couldn't stop FGLRUN: not bound");
            return;
        }
        // Message code 6: ask the fglrun service to stop
        Message msg = Message.obtain(null,
                FglRun.STOP, 0, 0);
        try {
            mService.send(msg);
        } catch (RemoteException e) {
            Log.e(e);
        }
    }

    /**
     * Called from each onResume of an embedded connection; if the service connection is not yet
     * established, the request is logged and dropped.
     */
    public void stopFglrunForeground(){
        Log.v("public void stopFglrunForeground()");
        if (!mBound) {
            Log.d("[CLIENT] Couldn't stop fglrun process from foreground: not bound");
            return;
        }
        // Message code 5: ask the fglrun service to leave foreground
        Message msg = Message.obtain(null,
                FglRun.STOP_FOREGROUND, 0, 0);

        try {
            mService.send(msg);

        } catch (RemoteException e) {
            Log.e(e);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.v("protected void onCreate(savedInstanceState='", savedInstanceState, "')");
        super.onCreate(savedInstanceState);
        // The saved-state ID wins over the intent extra; for example, after recreation with 7
        // saved, 7 is used whatever the intent carries.
        long id = -1;

        if (savedInstanceState != null)
        {
            id = savedInstanceState.getLong(DVM_CONNECTION_ID, -1);
        }

        if (id == -1)
        {
            id = getIntent().getLongExtra(DVM_CONNECTION_ID, -1);
            // With neither source giving an ID, a long toast is shown and the activity asks to
            // finish.
            if (id == -1)
            {
                Log.e("[CLIENT] Activity started without connection ID. Aborting");
                Boast.showText(this, R.string.activity_started_without_connection_id, Toast.LENGTH_LONG);
                finish();
            }
        }


        ConnectivityService connectivityService = ConnectivityService.getInstance();
        // Without a ConnectivityService instance there is no connection to attach to, so control
        // goes back to the Startup activity and this one finishes.
        if (connectivityService == null)
        {
            startActivity(new Intent(this, Startup.class));
            finish();
            return;
        }

        mDvmConnection = connectivityService.getDvmConnection(id);
        // Returning here leaves mApplication null, so the following onResume finishes the
        // activity.
        if (mDvmConnection == null)
        {
            Log.d("[CLIENT] DVM has stopped while the activity was in background. Stopping");
            return;
        }

        mDvmConnection.setActivity(this);
        // Only embedded connections run in the FglRun service. Binding is asynchronous: mBound
        // turns true only once onServiceConnected runs, and BIND_IMPORTANT raises the service
        // process's priority.
        if (mDvmConnection.getType() == AbstractDvmConnection.Type.EMBEDDED) {
            Log.d("[CLIENT] Binding fglrun process");
            // bind to Service
            Intent intent = new Intent(AbstractClientActivity.this, FglRun.class);
            bindService(intent, mConnection,
                    Context.BIND_IMPORTANT);
        }
        // Window features must be requested before setContentView below, or Android throws.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        if (DebugService.getInstance() != null)
        {
            DebugService.getInstance().setActivity(this);
        }

        Log.d("[CLIENT] Activity created");
        // Created before FunctionCallController.setup and the layout, so later callbacks such as
        // onCreateOptionsMenu find it.
        mApplication = new Application(this);

        Bundle bundle = new Bundle();
        FunctionCallController.setup(this, getApplicationInfo());
        EmbeddedCordovaPlugins.lookForEmbeddedCordovaPlugins(this);
        
        setContentView(R.layout.gma_activity_layout_with_sidebar);
        
        if (getSupportActionBar() != null)
        {
        	getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // System-wide broadcast, unlike the local ones sent in onPause/onResume, telling
        // FglRun.RECEIVER_NOTIFICATION listeners that IS_RUNNING is false.
        Intent notificationIntent = new Intent(FglRun.RECEIVER_NOTIFICATION);
        notificationIntent.putExtra(FglRun.IS_RUNNING, false);
        sendBroadcast(notificationIntent);
        // Seeds the value that the orientation checks compare against.
        mCurrentOrientation = getRequestedOrientation();

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        Log.v("protected void onPostCreate(savedInstanceState='", savedInstanceState, "')");
        super.onPostCreate(savedInstanceState);

        // Only acts if a toggle was set through setDrawerToggle before this point; it syncs the
        // indicator with the drawer state restored during creation.
        if (mDrawerToggle != null)
        {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Log.v("public boolean onCreateOptionsMenu(menu='", menu, "')");

        // Bootstrapping happens here, so it runs each time Android rebuilds the menu;
        // invalidateOptionsMenu in onRestoreInstanceState causes this.
        super.onCreateOptionsMenu(menu);

        mMenu = menu;

        Log.d("[CLIENT] Create option menu");
        bootstrapInteractivity();

        return true;
    }

    @Override
    protected void onPause()
    {
        Log.v("protected void onPause()");
        super.onPause();

        // Runs first, while the current window's action nodes are still reachable, so the
        // "enterbackground" action can fire before media and services change.
        applicationDidEnterBackground();

        if (mApplication != null)
        {
            mApplication.stopMediaPlayers();

            UserInterfaceNode uiNode = mApplication.getUserInterfaceNode();

            // Local broadcast, delivered only to receivers in this process.
            Intent intent = new Intent("BACKGROUND_TIMER_SERVICE_START_FOREGROUND");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            if (mDvmConnection != null && mDvmConnection.getType() == AbstractDvmConnection.Type.EMBEDDED)
            {
                // androidKeepForeground defaults to true when the style attribute is absent. When
                // the UI node is null, the warning branch runs and the service is not moved to the
                // foreground.
                if (uiNode != null && uiNode.getStyleAttributeBool("androidKeepForeground", true)) {
                    startFglrunForeground();
                } else {
                    Log.w("Keep foreground mechanism has been disabled: that means that android may interrupt the application execution at any time." +
                            "Fglrun service is kept foreground thanks to the notification component, and avoid service/activities finishes." +
                            "Enable it if you encounter application exit issues.");
                }
            }
        }

        if (mOnApplicationStateChangedListener != null)
        {
            mOnApplicationStateChangedListener.stateChanged(ApplicationState.PAUSE);
        }

    }

    @Override
    protected void onResume()
    {
        Log.v("protected void onResume()");
        super.onResume();

        if (mApplication == null)
        {
            Log.e("[CLIENT] Application instance doesn't exist: finishing the application");
            finish();
            return;
        }

        // The static flag was set in onPause, so after a normal pause this broadcast goes out. The
        // check must precede applicationWillEnterForeground, which clears the flag.
        if(!isForeground()){
            Intent intent = new Intent("BACKGROUND_TIMER_SERVICE_STOP_FOREGROUND");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        // Points DVM input back at this instance's application after each resume, once the menu
        // exists.
        if (mMenu != null)
        {
            mDvmConnection.setHandler(mApplication.getDvmInputHandler());
        }

        if (mDvmConnection != null && mDvmConnection.getType() == AbstractDvmConnection.Type.EMBEDDED) {
                stopFglrunForeground();
        }

        if (mOnApplicationStateChangedListener != null)
        {
            mOnApplicationStateChangedListener.stateChanged(ApplicationState.RESUME);
        }

        if (DebugService.getInstance() != null)
        {
            DebugService.getInstance().setActivity(this);
        }

        applicationWillEnterForeground();
    }

    @Override
    protected void onSaveInstanceState(Bundle state)
    {
        Log.v("protected void onSaveInstanceState(state='", state, "')");
        super.onSaveInstanceState(state);

        if (mDvmConnection == null || mApplication == null)
        {
            Log.e("[CLIENT] No dvm connection or application instance, cannot call onSaveInstanceState");
            return;
        }

        Log.i("Saving the application state");
        super.onSaveInstanceState(state);

        // Written so that a recreated instance's onCreate finds the same connection.
        state.putLong(DVM_CONNECTION_ID, mDvmConnection.getId());
        // Written only when a result is parked; a missing result-code key later means "nothing
        // parked".
        if (mPendingActivityResult != null)
        {
            state.putInt(PENDING_ACTIVITY_RESULT_REQUEST_CODE, mPendingActivityResult.requestCode);
            state.putInt(PENDING_ACTIVITY_RESULT_RESULT_CODE, mPendingActivityResult.resultCode);
            state.putParcelable(PENDING_ACTIVITY_RESULT_DATA, mPendingActivityResult.data);
        }


        mApplication.onSaveInstanceState(state);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        Log.v("protected void onRestoreInstanceState(state='", state, "')");
        super.onRestoreInstanceState(state);

        // With nothing parked, the result code reads as Integer.MIN_VALUE and
        // mPendingActivityResult is left as it was.
        int requestCode = state.getInt(PENDING_ACTIVITY_RESULT_REQUEST_CODE);
        int resultCode = state.getInt(PENDING_ACTIVITY_RESULT_RESULT_CODE, Integer.MIN_VALUE);
        if (resultCode != Integer.MIN_VALUE)
        {
            Intent data = state.getParcelable(PENDING_ACTIVITY_RESULT_DATA);
            mPendingActivityResult = new PendingActivityResult(requestCode, resultCode, data);
        }

        long id = state.getLong(DVM_CONNECTION_ID, -1);
        // Replaces the connection resolved in onCreate with a lookup of the saved ID.
        mDvmConnection = ConnectivityService.getInstance().getDvmConnection(id);

        super.onRestoreInstanceState(state);

        // Makes Android run onCreateOptionsMenu again, which repeats bootstrapInteractivity for
        // the restored state.
        invalidateOptionsMenu();
        if (mApplication != null)
        {
            mApplication.onRestoreInstanceState(state);
        }
        else
        {
            finish();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        Log.v("public void onActivityResult(requestCode='", requestCode, "', resultCode='", resultCode, "', data='", data, "')");
        super.onActivityResult(requestCode, resultCode, data);

        // The listener gets both overloads in turn, two-argument first. If the first throws, the
        // second is skipped and the exception is logged. The listener is then cleared, so each
        // registration serves a single result.
        if (mActivityResultListener != null)
        {
            try
            {
                mActivityResultListener.onActivityResult(resultCode, data);
                mActivityResultListener.onActivityResult(requestCode, resultCode, data);
            }
            catch (Exception e)
            {
                Log.e(e);
            }
            mActivityResultListener = null;
        }
        else
        {
            // Parked for a later fetchPendingActivityResult, replacing any result already waiting.
            mPendingActivityResult = new PendingActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.v("public boolean onOptionsItemSelected(item='", item, "')");
        super.onOptionsItemSelected(item);

        // The navigation-back listener takes precedence. Otherwise the drawer toggle may consume
        // the item, and only then does super decide.
        if (mOnNavigationBackClickListener != null)
        {
            return mOnNavigationBackClickListener.onMenuItemClick(item);
        }
        else
        {
            return mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
        }
    }

    /**
     * Searched in this order, and the first active one wins; with "cancel" and "accept" both
     * active, "cancel" fires.
     */
    public static final String[] BACK_ACTIONS = {"close", "cancel", "accept"};

    /**
     * Never calls super, so Back does not finish the activity by itself. Without an active back
     * action, it falls back to the split view's implicit right action; missing nodes make Back do
     * nothing.
     */
    @Override
    public void onBackPressed()
    {
        Log.v("public void onBackPressed()");

        IActionNode actionNode = searchBackAction();
        if (actionNode != null)
        {
            new ActionEvent(actionNode).fire();
        }
        else
        {
            UserInterfaceNode uiNode = mApplication.getUserInterfaceNode();
            if (uiNode == null)
            {
                return;
            }

            WindowNode windowNode = uiNode.getCurrentWindowNode();
            if (windowNode == null)
            {
                return;
            }

            WindowSplitViewController splitViewController = windowNode.getSplitViewController();
            if (splitViewController == null)
            {
                return;
            }

            splitViewController.triggerImplicitRightAction();
        }
    }

    @Override
    public void onRestart()
    {
        Log.v("public void onRestart()");
        super.onRestart();
    }

    /**
     * Relays start/stop to the optional listener, next to the pause/resume relays.
     */
    @Override
    public void onStart()
    {
        Log.v("public void onStart()");
        super.onStart();

        if (mOnApplicationStateChangedListener != null)
        {
            mOnApplicationStateChangedListener.stateChanged(ApplicationState.START);
        }
    }

    @Override
    public void onStop()
    {
        Log.v("public void onStop()");
        super.onStop();

        if (mOnApplicationStateChangedListener != null)
        {
            mOnApplicationStateChangedListener.stateChanged(ApplicationState.STOP);
        }
    }

    @Override
    protected void onDestroy()
    {
        Log.v("protected void onDestroy()");

        // Full cleanup happens only when the activity is really ending. A recreation, such as a
        // configuration change, keeps the DVM connection and the fglrun service alive, and only
        // releases this instance's binding.
        if (isFinishing())
        {
            if (mApplication != null)
            {
                // Model resources are recycled first, then any media players are stopped.
                mApplication.recycle();
                mApplication.stopMediaPlayers();
            }

            mTouchEventsListeners.clear();
            mKeyEventsListeners.clear();

            unregisterFcmReceiver();

            if (mDvmConnection != null)
            {

                // The connection is closed before the service is told to stop; stopFglrun only
                // sends while mBound is still true, so it precedes unbindService.
                mDvmConnection.closeConnection();
                if (mDvmConnection.getType() == AbstractDvmConnection.Type.EMBEDDED) {
                    stopFglrun();
                    if (mConnection != null) {
                        unbindService(mConnection);
                    }
                }
            }


            mOnApplicationStateChangedListener = null;
            mOnNavigationBackClickListener = null;


            ActivityHelper.hideSoftKeyboard(this);
        }
        else if (mDvmConnection != null && mDvmConnection.getType() == AbstractDvmConnection.Type.EMBEDDED)
        {
            // On recreation only this instance's binding is released; the new instance binds again
            // in its onCreate.
            unbindService(mConnection);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.d("[CLIENT] onConfigurationChanged ", newConfig != null ? newConfig : "(null)");
        super.onConfigurationChanged(newConfig);

        if (mDrawerToggle != null)
        {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }

        // newConfig.orientation is compared with the last recorded value, and the UI model is
        // notified only on a change and only when a user interface node exists.
        if (newConfig != null)
        {
            int lastOrientation = mCurrentOrientation;
            mCurrentOrientation = newConfig.orientation;

            if (lastOrientation != newConfig.orientation)
            {
                if ((getCurrentApplication() != null) && (getCurrentApplication().getUserInterfaceNode() != null)) {
                    getCurrentApplication().dispatchOnOrientationChanged();
                }
            }
        }
    }

    /**
     * Same change check as onConfigurationChanged: with mCurrentOrientation 0, a request for 1
     * dispatches, and a repeated request for 1 does not.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation)
    {
            super.setRequestedOrientation(requestedOrientation);

            Log.v("public void setRequestedOrientation(requestedOrientation='", requestedOrientation, "')");
            int lastOrientation = mCurrentOrientation;
            mCurrentOrientation = requestedOrientation;

            if (lastOrientation != requestedOrientation)
            {
                if ((getCurrentApplication() != null) && (getCurrentApplication().getUserInterfaceNode() != null)) {
                getCurrentApplication().dispatchOnOrientationChanged();
            }
        }
    }

    @Override
    public void onLowMemory()
    {
        Log.v("public void onLowMemory()");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level)
    {
        Log.v("public void onTrimMemory(level='", level, "')");
        super.onTrimMemory(level);
    }

    /**
     * Detaches the debug service so it no longer refers to this activity; onResume and onCreate
     * attach it again.
     */
    @Override
    public void finish()
    {
        Log.v("public void finish()");
        super.finish();
        if (DebugService.getInstance() != null)
        {
            DebugService.getInstance().setActivity(null);
        }
    }

    /**
     * Listeners only observe: their results are ignored and the event always continues to super. A
     * listener must not register or unregister during this loop, because the list's iterator fails
     * fast.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        for (ITouchEventsListener controller : mTouchEventsListeners) {
            controller.onDispatchTouchEvent(ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev)
    {
        for (IKeyEventsListener controller : mKeyEventsListeners) {
            controller.onDispatchKeyEvent(ev);
        }

        return super.dispatchKeyEvent(ev);
    }

    /**
     * Hooks the DVM input handler to the application, registers the FCM broadcast only when an FCM
     * project is stored in shared preferences, then starts DVM event handling. A null application
     * finishes the activity instead.
     */
    protected void bootstrapInteractivity()
    {
        Log.v("protected void bootstrapInteractivity()");
        if (mApplication != null)
        {
            AbstractDvmConnection connection = getDvmConnection();
            connection.setHandler(mApplication.getDvmInputHandler());

            if (FCMUtils.hasProjectInSharedPreferences(this))
            {
                FCMUtils.registerBroadcast(this);
            }

            mApplication.getNodesManager().handleDvmEvents();
            ActivityHelper.hideSoftKeyboard(this);
            
        }
        else
        {
            finish();
        }
    }

    public Menu getMenu()
    {
        return mMenu;
    }

    public void setOnNavigationBackClickListener(MenuItem.OnMenuItemClickListener onNavigationBackClickListener)
    {
        Log.v("public void setOnNavigationBackClickListener(onNavigationBackClickListener='", onNavigationBackClickListener, "')");
        mOnNavigationBackClickListener = onNavigationBackClickListener;
    }

    /**
     * Walks application, UI node and current window; returns the first active action among
     * BACK_ACTIONS, or null when any level is missing.
     */
    public IActionNode searchBackAction()
    {
        Log.v("public IActionNode searchBackAction()");
        UserInterfaceNode uiNode = mApplication.getUserInterfaceNode();
        if (uiNode != null)
        {
            WindowNode windowNode = uiNode.getCurrentWindowNode();
            if (windowNode != null)
            {

                for (String backAction : BACK_ACTIONS)
                {
                    IActionNode actionNode = windowNode.getActionNode(backAction);
                    if (actionNode != null && actionNode.isActionActive())
                    {
                        return actionNode;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Static, so every instance of any subclass shares it. It starts false, so the first onResume
     * neither sends the stop-foreground broadcast nor fires "enterforeground"; onPause sets it to
     * true.
     */
    public static boolean mIsInBackground = false;

    public boolean isForeground(){
        return !mIsInBackground;
    }

    public Application getCurrentApplication()
    {
        return mApplication;
    }

    /**
     * Delivers a parked result once, through the three-argument overload only, then clears it even
     * if the listener throws.
     */
    public void fetchPendingActivityResult(IActivityResultListener listener)
    {
        Log.v("public void fetchPendingActivityResult(listener='", listener, "')");
        if (mPendingActivityResult != null)
        {
            try
            {
                listener.onActivityResult(mPendingActivityResult.requestCode, mPendingActivityResult.resultCode, mPendingActivityResult.data);
            }
            catch (Exception e)
            {
                Log.e(e);
            }

            mPendingActivityResult = null;
        }
    }

    /**
     * Uses request code 0.
     */
    public void startActivityForResult(Intent intent, IActivityResultListener listener) throws ActivityNotFoundException
    {
        Log.v("public void startActivityForResult(intent='", intent, "', listener='", listener, "')");
        startActivityForResult(intent, 0, listener);
    }

    public void startActivityForResult(Intent intent, int requestCode, IActivityResultListener listener) throws ActivityNotFoundException
    {
        Log.v("public void startActivityForResult(intent='", intent, "', requestCode='", requestCode, "', listener='", listener, "')");
        try
        {
            // The listener is stored before launching so onActivityResult can find it; on launch
            // failure it is reset before rethrowing, so a later result is not routed to it.
            mActivityResultListener = listener;
            startActivityForResult(intent, requestCode);
        }
        catch (ActivityNotFoundException e)
        {
            mActivityResultListener = null;
            throw e;
        }
    }

    public void registerTouchEventsListener(ITouchEventsListener listener)
    {
        Log.v("public void registerTouchEventsListener(listener='", listener, "')");
        mTouchEventsListeners.add(listener);
    }

    public void unregisterTouchEventsListener(ITouchEventsListener listener)
    {
        Log.v("public void unregisterTouchEventsListener(listener='", listener, "')");
        mTouchEventsListeners.remove(listener);
    }

    public void registerKeyEventsListener(IKeyEventsListener listener)
    {
        Log.v("public void registerKeyEventsListener(listener='", listener, "')");
        mKeyEventsListeners.add(listener);
    }

    public void unregisterKeyEventsListener(IKeyEventsListener listener)
    {
        Log.v("public void unregisterKeyEventsListener(listener='", listener, "')");
        mKeyEventsListeners.remove(listener);
    }

    public AbstractDvmConnection getDvmConnection()
    {
        return mDvmConnection;
    }

    /**
     * Unregisters the previous receiver before replacing it; the new one stays inactive until
     * registerFcmReceiver is called.
     */
    public void setFcmBroadcastReceiver(BroadcastReceiver broadcastReceiver)
    {
        Log.v("public void setFcmBroadcastReceiver(broadcastReceiver='", broadcastReceiver, "')");
        unregisterFcmReceiver();
        mFcmBroadcastReceiver = broadcastReceiver;
    }


    public void registerFcmReceiver()
    {
        Log.v("public void registerFcmReceiver()");
        if (mFcmBroadcastReceiver != null)
        {
            Log.d("[CLIENT] Register FCM broadcast receiver");
            // Registered system-wide for the remote-notification filter.
            registerReceiver(mFcmBroadcastReceiver, new IntentFilter(RegisterForRemoteNotifications.NOTIFICATION_INTENT_FILTER));
        }
    }

    /**
     * Also called from onDestroy when the activity is finishing.
     */
    public void unregisterFcmReceiver()
    {
        Log.v("public void unregisterFcmReceiver()");
        if (mFcmBroadcastReceiver != null)
        {
            Log.d("[CLIENT] Unregister FCM broadcast receiver");
            unregisterReceiver(mFcmBroadcastReceiver);
        }
    }

    public OnApplicationStateChangedListener getOnApplicationStateChangedListener()
    {
        return mOnApplicationStateChangedListener;
    }

    public void setOnApplicationStateChangedListener(OnApplicationStateChangedListener onApplicationStateChangedListener)
    {
        Log.v("public void setOnApplicationStateChangedListener(onApplicationStateChangedListener='", onApplicationStateChangedListener, "')");
        mOnApplicationStateChangedListener = onApplicationStateChangedListener;
    }

    public void setDrawerToggle(ActionBarDrawerToggle drawerToggle)
    {
        Log.v("public void setDrawerToggle(drawerToggle='", drawerToggle, "')");
        mDrawerToggle = drawerToggle;
    }

    /**
     * Fires "enterforeground" only after a pause has set the flag, so the initial resume does not
     * fire it.
     */
    protected void applicationWillEnterForeground()
    {
        Log.v("private void applicationWillEnterForeground()");
        if(mIsInBackground){
            mIsInBackground = false;
            callAction(FOREGROUND_ACTION_NAME);
        }

    }

    /**
     * Sets the shared flag and fires "enterbackground" on every call, including each onPause.
     */
    public void applicationDidEnterBackground()
    {
        Log.v("public void applicationDidEnterBackground()");
        mIsInBackground = true;
        callAction(BACKGROUND_ACTION_NAME);
    }


    /**
     * Walks application, UI node, current window and current action container, and fires the named
     * action only if that container declares it. A missing level is logged and ignored; a missing
     * action is ignored silently. For example, "enterbackground" fires only when the current
     * container has an action with that name.
     */
    public void callAction(String name)
    {
        Log.v("public void callAction(actionName='", name, "')");
        Application application = getCurrentApplication();
        if (application != null) {
            UserInterfaceNode userInterfaceNode = application.getUserInterfaceNode();
            if (userInterfaceNode == null) {
                Log.d("[CLIENT] Cannot get the user interface node: cannot send action '", name, "'");
                return;
            }

            WindowNode windowNode = userInterfaceNode.getCurrentWindowNode();
            if (windowNode == null) {
                Log.d("[CLIENT] Cannot get the current window node: cannot send action '", name, "'");
                return;
            }
            IActionContainerNode actionContainerNode = windowNode.getCurrentActionContainerNode();
            if (actionContainerNode == null) {
                Log.d("[CLIENT] Cannot get the current window node: cannot send action '", name, "'");
                return;
            }
            IMenuActionNode actionNode = actionContainerNode.getActionNode(name);
            if(actionNode!= null){
                ActionEvent actionEvent = new ActionEvent(actionNode);
                actionEvent.fire();
            }
        } else {
            Log.d("[CLIENT] Cannot get the application: cannot send action '", name, "'");
        }
    }

    public static final String BACKGROUND_ACTION_NAME = "enterbackground";
    public static final String FOREGROUND_ACTION_NAME = "enterforeground";

    /**
     * Holds one delivered activity result until a listener fetches it or it is written into saved
     * instance state.
     */
    private static class PendingActivityResult
    {
        public int requestCode;
        public int resultCode;
        public Intent data;

        public PendingActivityResult(int requestCode, int resultCode, Intent data)
        {
            Log.v("public PendingActivityResult(resultCode='", resultCode, "', data='", data, "')");
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

}
