// A small replacement of Cordova's plugin API for this project: the host of the plugins, which is a front call here (in Cordova, the web view and its activity).
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.List;

/**
 * What the plugin manager, the callback contexts and the Cordova interface need from the front
 * call that runs a plugin: results go back through sendPluginResult, activities and permission
 * requests are started through it, and it forwards the activity's events to the plugins.
 */
public interface ICordovaFunctionCall {
    void init(Context context, List<PluginEntry> pluginEntries);

    boolean isInitialized();

    PluginManager getPluginManager();

    Activity getCurrentActivity();

    /** Receives each result a plugin sends for the given callback id. */
    void sendPluginResult(PluginResult pluginResult, String callbackId);

    /** Starts an activity whose result comes back to the Cordova interface's onActivityResult. */
    void startActivityForResult(Intent intent, int requestCode, Bundle options);

    /** Asks for permissions; the answer comes back to cordovaInterface.onRequestPermissionResult with the same code. */
    void requestPermissions(String[] permissions, int mappedRequestCode, CordovaInterfaceImpl cordovaInterface);

    Object postMessage(String id, Object data);

    void onNewIntent(Intent intent);

    void onPause();

    void onResume();

    void onStart();

    void onStop();

    void onDestroy();

    void onCreateOptionsMenu(Menu menu);

    void onPrepareOptionsMenu(Menu menu);

    void onOptionsItemSelected(MenuItem item);

    void onConfigurationChanged(Configuration newConfig);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
