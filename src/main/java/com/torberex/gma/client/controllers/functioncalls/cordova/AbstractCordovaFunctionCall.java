/*
 * Bridges one scripted function call to Cordova plugins. It owns one Cordova interface and one
 * plugin manager, which one of the two init methods creates or adopts. It forwards Android
 * lifecycle, menu, configuration, activity-result and permission events to them. onStart, onStop,
 * onPause, onResume and onDestroy do nothing until init has run, because isInitialized only checks
 * that the interface exists. Subclasses fill in the plugin name, action and arguments through the
 * protected setters, take a fresh id with incrementCallId, and override invoke and
 * sendPluginResult, both of which are empty here.
 */
package com.torberex.gma.client.controllers.functioncalls.cordova;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.extension.v1.ActivityPermissionsHelper;
import com.torberex.gma.extension.v1.IPermissionsRequester;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.ICordovaFunctionCall;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public abstract class AbstractCordovaFunctionCall extends AbstractFunctionCall implements
        ICordovaFunctionCall, IPermissionsRequester {
    /**
     * Shared by every instance, so ids stay distinct across all calls in the process;
     * incrementAndGet makes the first id 1, while mId stays 0 until incrementCallId runs.
     */
    public static final AtomicLong ATOMIC_IDENTIFIER = new AtomicLong();
    private String mPluginName;
    private String mActionName;
    private JSONArray mPluginArgs;
    private long mId;
    private PluginManager pluginManager;
    private CordovaInterfaceImpl cordovaInterface;

    /**
     * Passed to the plugin manager on resume and, combined with any pending activity-result
     * callback, on pause; this private field is assigned only here.
     */
    private boolean keepRunning = true;

    @Override
    public void init(Context context, List<PluginEntry> pluginEntries) {
        Log.v("public void initArgs(context='", context, "', pluginEntries='", pluginEntries, "')");

        cordovaInterface = new CordovaInterfaceImpl(this);

        // The field must be set before getPluginManager() is read on the next line, otherwise
        // onCordovaInit would receive null.
        pluginManager = new PluginManager(this, cordovaInterface, pluginEntries);
        cordovaInterface.onCordovaInit(getPluginManager());
    }

    /**
     * Initialises this call with an already existing plugin manager.
     *
     * @param context       the current activity
     * @param pluginManager the plugin manager for the plugins
     */
    public void init(Context context, final PluginManager pluginManager) {
        Log.v("public void initArgs(context='", context, "', pluginEntries='", "')");

        cordovaInterface = new CordovaInterfaceImpl(this);

        // The existing manager is handed this call and the new interface before the field is
        // assigned, so getPluginManager() still returns the previous value until the last step.
        pluginManager.init(this, cordovaInterface);
        cordovaInterface.onCordovaInit(pluginManager);

        this.pluginManager = pluginManager;
    }

    @Override
    public boolean isInitialized() {
        // Both init methods create the interface, so a non-null interface means one of them has
        // run; the plugin manager itself is not checked.
        return cordovaInterface != null;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public Object postMessage(String id, Object data) {
        Log.v("public Object postMessage(id='", id, "', data='", data, "')");

        // There is no initialization guard here, so init must have run first or the null manager
        // field makes this call fail.
        return pluginManager.postMessage(id, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.v("public void onNewIntent(intent='", intent, "')");

        if (pluginManager != null) {
            pluginManager.onNewIntent(intent);
        }
    }

    @Override
    public void onPause() {
        Log.v("public void onPause()");

        if (!isInitialized()) {
            return;
        }

        // If app doesn't want to run in background
        boolean keepRunning = this.keepRunning || cordovaInterface.activityResultCallback != null;
        // The plugins are told to keep running when either the field is set or a plugin is still
        // waiting for an activity result.
        pluginManager.onPause(keepRunning);
    }

    @Override
    public void onResume() {
        Log.v("public void onResume()");

        if (!isInitialized()) {
            return;
        }
        pluginManager.onResume(this.keepRunning);
    }

    @Override
    public void onStart() {
        Log.v("public void onStart()");

        if (!isInitialized()) {
            return;
        }
        pluginManager.onStart();
    }

    @Override
    public void onStop() {
        Log.v("public void onStop()");

        if (!isInitialized()) {
            return;
        }
        pluginManager.onStop();
    }

    @Override
    public void onDestroy() {
        Log.v("public void onDestroy()");

        if (!isInitialized()) {
            return;
        }
        pluginManager.onDestroy();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        Log.v("public void startActivityForResult(intent='", intent, "', requestCode='", requestCode, "', options='",
                options, "')");

        // Recording the request code before starting the activity lets the interface tie the
        // result that later reaches onActivityResult to this request.
        cordovaInterface.setActivityResultRequestCode(requestCode);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.v("public void onActivityResult(requestCode='", requestCode, "', resultCode='", resultCode, "', intent='",
                intent, "')");
        Log.d("[CLIENT][CONTROLLER] Incoming Result. Request code = " + requestCode);

        cordovaInterface.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
        Log.v("public void onCreateOptionsMenu(menu='", menu, "')");

        // Menu events reach plugins as messages under fixed ids; like postMessage, these need init
        // to have run first.
        getPluginManager().postMessage("onCreateOptionsMenu", menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.v("public void onPrepareOptionsMenu(menu='", menu, "')");

        getPluginManager().postMessage("onPrepareOptionsMenu", menu);
    }

    @Override
    public void onOptionsItemSelected(MenuItem item) {
        Log.v("public void onOptionsItemSelected(item='", item, "')");

        getPluginManager().postMessage("onOptionsItemSelected", item);
    }

    /**
     * Does nothing here; concrete calls override it to read their arguments and run the plugin.
     */
    @Override
    public void invoke(Object[] args) throws RuntimeException {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The superclass saves its state first, then the Cordova interface adds its own to the
        // same bundle.
        super.onSaveInstanceState(outState);

        Log.v("public void onSaveInstanceState(outState='", outState, "')");

        cordovaInterface.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        PluginManager pm = getPluginManager();
        if (pm != null) {
            pm.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            // A JSONException from the interface is logged and swallowed, so it never reaches the
            // activity.
            cordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
        } catch (JSONException e) {
            Log.d("[CLIENT][CONTROLLER] JSONException: Parameters fed into the method are not valid");
            e.printStackTrace();
        }
    }

    /**
     * Empty here; subclasses override it to turn a plugin result into the value or error of this
     * call.
     */
    @Override
    public void sendPluginResult(PluginResult pluginResult, String callbackId) {

    }

    public void incrementCallId() {
        // Each call takes a new value from the shared counter, so repeated invocations get
        // distinct identifiers.
        mId = ATOMIC_IDENTIFIER.incrementAndGet();
    }

    protected void setPluginName(final String pluginName) {
        Log.v("protected void setPluginName(pluginName='", pluginName, "')");

        mPluginName = pluginName;
    }

    protected void setActionName(final String actionName) {
        Log.v("protected void setActionName(actionName='", actionName, "')");

        mActionName = actionName;
    }

    protected void setPluginArgs(final JSONArray pluginArgs) {
        mPluginArgs = pluginArgs;
    }

    protected String getPluginName() {
        return mPluginName;
    }

    protected String getActionName() {
        return mActionName;
    }

    protected JSONArray getPluginArgs() {
        return mPluginArgs;
    }

    /**
     * Builds the callback id used for exec and for queued results; plugin Foo, action bar and id 7
     * give Foo-bar:7. including the trailing period.
     */
    protected String getNamedIdentifier() {
        return String.format("%s-%s:%s.", mPluginName, mActionName, mId);
    }

    /**
     * This call is passed as the requester, so the helper's answer comes back through the
     * permission callbacks below rather than onRequestPermissionsResult.
     */
    @Override
    public void requestPermissions(String[] permissions, int mappedRequestCode, CordovaInterfaceImpl cordovaInterface) {
        ActivityPermissionsHelper.askForPermissions(getCurrentActivity(), permissions, mappedRequestCode, this);
    }

    @Override
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards to the same interface method as onRequestPermissionsResult; a JSONException is
        // only printed.
        try {

            cordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPermissionGranted(final int requestCode, final String... permissions) {

    }

    @Override
    public void onPermissionDenied(final int requestCode, final String... permissions) {

    }
}
