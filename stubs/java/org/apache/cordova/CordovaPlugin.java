// A small replacement of Cordova's plugin API for this project: the base class of plugins.
package org.apache.cordova;

import android.content.Intent;
import android.content.res.Configuration;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A plugin runs actions through execute and answers through the CallbackContext it gets. The
 * PluginManager that holds it sets cordova (the Cordova interface) and webView (the front call that
 * hosts it), then calls pluginInitialize, and forwards the host's events to the on... methods.
 */
public class CordovaPlugin {
    public CordovaInterfaceImpl cordova;
    public ICordovaFunctionCall webView;
    private String serviceName;

    final void privateInitialize(String serviceName, CordovaInterfaceImpl cordova, ICordovaFunctionCall webView) {
        this.serviceName = serviceName;
        this.cordova = cordova;
        this.webView = webView;
        pluginInitialize();
    }

    /** Called once, when the plugin is first used. */
    protected void pluginInitialize() {
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * Runs an action with its arguments as JSON array text.
     *
     * @return false when the action is unknown
     */
    public boolean execute(String action, String rawArgs, CallbackContext callbackContext) throws JSONException {
        return execute(action, new JSONArray(rawArgs), callbackContext);
    }

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    public void onPause(boolean multitasking) {
    }

    public void onResume(boolean multitasking) {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * A message posted to all plugins; the first plugin that returns non-null answers it.
     */
    public Object onMessage(String id, Object data) {
        return null;
    }

    /** The result of an activity that this plugin started through cordova.startActivityForResult. */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    /** The answer to a permission request this plugin made through cordova.requestPermissions. */
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    }
}
