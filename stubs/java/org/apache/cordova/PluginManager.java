// A small replacement of Cordova's plugin API for this project: the plugins of a front call, and the dispatch of their actions.
package org.apache.cordova;

import android.content.Intent;
import android.content.res.Configuration;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds plugin entries by service name (case does not matter) and creates each plugin the first
 * time its service is used, from the entry's instance or class name. exec runs an action and
 * answers the call through a CallbackContext; the host's events go to every created plugin. The
 * manager outlives the call that created it: init binds it to a later call, and the plugins keep
 * their state.
 */
public class PluginManager {
    private static final String TAG = "CordovaPluginManager";

    private final Map<String, PluginEntry> mEntries = new LinkedHashMap<>();
    private final Map<String, CordovaPlugin> mPlugins = new LinkedHashMap<>();
    private ICordovaFunctionCall mFunctionCall;
    private CordovaInterfaceImpl mCordovaInterface;

    public PluginManager(ICordovaFunctionCall functionCall, CordovaInterfaceImpl cordovaInterface, Collection<PluginEntry> pluginEntries) {
        for (PluginEntry entry : pluginEntries) {
            mEntries.put(entry.service.toLowerCase(Locale.US), entry);
        }
        init(functionCall, cordovaInterface);
    }

    /**
     * Binds the manager and its plugins to the call now running: later results, activity results
     * and permission answers go to it.
     */
    public void init(ICordovaFunctionCall functionCall, CordovaInterfaceImpl cordovaInterface) {
        mFunctionCall = functionCall;
        mCordovaInterface = cordovaInterface;
        for (CordovaPlugin plugin : mPlugins.values()) {
            plugin.cordova = cordovaInterface;
            plugin.webView = functionCall;
        }
    }

    /**
     * @return the plugin of the service, created on first use; null when there is no such service
     *         or its class can't be instantiated
     */
    public CordovaPlugin getPlugin(String service) {
        final String key = service.toLowerCase(Locale.US);
        CordovaPlugin plugin = mPlugins.get(key);
        final PluginEntry entry = mEntries.get(key);
        if (plugin == null && entry != null) {
            plugin = entry.plugin;
            if (plugin == null) {
                try {
                    plugin = (CordovaPlugin) Class.forName(entry.pluginClass).getDeclaredConstructor().newInstance();
                } catch (Exception | LinkageError e) {
                    android.util.Log.e(TAG, "Unable to instantiate the plugin class " + entry.pluginClass, e);
                    return null;
                }
            }
            plugin.privateInitialize(entry.service, mCordovaInterface, mFunctionCall);
            mPlugins.put(key, plugin);
        }
        return plugin;
    }

    /**
     * Runs an action of a service. Every call gets an answer: the plugin's own, or
     * CLASS_NOT_FOUND_EXCEPTION (no such service), INVALID_ACTION (execute returned false),
     * JSON_EXCEPTION (bad arguments) or ERROR with the exception's message.
     */
    public void exec(String service, String action, String callbackId, String rawArgs) {
        final CallbackContext callbackContext = new CallbackContext(callbackId, mFunctionCall);
        final CordovaPlugin plugin = getPlugin(service);
        if (plugin == null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            return;
        }
        try {
            if (!plugin.execute(action, rawArgs, callbackContext)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        } catch (Exception e) {
            android.util.Log.e(TAG, "Uncaught exception from plugin " + service + "." + action, e);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
        }
    }

    /**
     * @return the first non-null answer of a plugin, or null
     */
    public Object postMessage(String id, Object data) {
        for (CordovaPlugin plugin : plugins()) {
            final Object answer = plugin.onMessage(id, data);
            if (answer != null) {
                return answer;
            }
        }
        return null;
    }

    public void onPause(boolean multitasking) {
        for (CordovaPlugin plugin : plugins()) {
            plugin.onPause(multitasking);
        }
    }

    public void onResume(boolean multitasking) {
        for (CordovaPlugin plugin : plugins()) {
            plugin.onResume(multitasking);
        }
    }

    public void onStart() {
        for (CordovaPlugin plugin : plugins()) {
            plugin.onStart();
        }
    }

    public void onStop() {
        for (CordovaPlugin plugin : plugins()) {
            plugin.onStop();
        }
    }

    public void onDestroy() {
        for (CordovaPlugin plugin : plugins()) {
            plugin.onDestroy();
        }
    }

    public void onNewIntent(Intent intent) {
        for (CordovaPlugin plugin : plugins()) {
            plugin.onNewIntent(intent);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (CordovaPlugin plugin : plugins()) {
            plugin.onConfigurationChanged(newConfig);
        }
    }

    private Collection<CordovaPlugin> plugins() {
        return new ArrayList<>(mPlugins.values());
    }
}
