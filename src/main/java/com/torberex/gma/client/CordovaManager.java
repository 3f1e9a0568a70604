/*
 * Holds Cordova plugin results waiting to be delivered, keyed by a named plugin identifier in
 * insertion order, together with the plugin managers currently running. Results go in through
 * addPluginResult and come out either all at once or by identifier prefix, and each of those reads
 * removes what it returns. cleanup pauses, stops and destroys every registered manager and empties
 * both maps. The getters return the maps themselves, so callers that change them change this
 * manager's state.
 */
package com.torberex.gma.client;

import com.torberex.gma.core.android.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;

public class CordovaManager {

    public static final String CORDOVA_CALLBACK_ACTION_NAME = "cordovacallback";

    /**
     * <p>
     * Keep track of all the pending results.
     * This map maintains order so we can run them in order
     */
    private final LinkedHashMap<String,List<PluginResult>> mCordovaPluginsPendingData = new LinkedHashMap<>();

    /**
     * Keep track of all the running cordova plugins managers so later we can pause them
     */
    private final HashMap<String,PluginManager> mRunningCordovaPluginsManagers = new HashMap<>();

    public LinkedHashMap<String,List<PluginResult>> getPendingData() {
        return mCordovaPluginsPendingData;
    }

    public void addPluginResult(String namedPluginIdentifier, PluginResult pluginResult) {
        Log.d( "[CLIENT] Add plugin result: ", namedPluginIdentifier );
        if( mCordovaPluginsPendingData.containsKey(namedPluginIdentifier) ) {
            List<PluginResult> pluginResults = mCordovaPluginsPendingData.get(namedPluginIdentifier);
            // A result already queued under this identifier (compared with equals) is not added a
            // second time.
            if (!pluginResults.contains(pluginResult)) {
                pluginResults.add(pluginResult);
            }
        } else {
            List<PluginResult> pluginResults = new ArrayList<>();
            pluginResults.add(pluginResult);
            mCordovaPluginsPendingData.put(namedPluginIdentifier, pluginResults);
        }
    }

    public List<PluginResult> getAllPluginResults() {
        List<PluginResult> pluginResults = new ArrayList<>();
        // Results come out grouped by identifier, in the order each identifier was first added and
        // in arrival order within a group; the map is then emptied, so a second call returns an
        // empty list.
        for( String pluginNamedIdentifier : mCordovaPluginsPendingData.keySet() ) {
            pluginResults.addAll( mCordovaPluginsPendingData.get(pluginNamedIdentifier) );
        }
        mCordovaPluginsPendingData.clear();
        return pluginResults;
    }

    public List<PluginResult> getPluginResultsForIdentifier(String identifier) {
        List<String> cordovaPluginResultsKeys = new ArrayList<>();
        // Matching is by prefix: the identifier "cam" collects both "cam" and "camera#1". Keys are
        // gathered first and removed in a second loop, because removing from the map while
        // iterating its key set would fail.
        for( String pluginNamedIdentifier : mCordovaPluginsPendingData.keySet() ) {
            if (pluginNamedIdentifier.equals(identifier)) {
                cordovaPluginResultsKeys.add(pluginNamedIdentifier);
            } else if (pluginNamedIdentifier.startsWith(identifier)) {
                cordovaPluginResultsKeys.add(pluginNamedIdentifier);
            }
        }

        List<PluginResult> pluginResults = new ArrayList<>();
        for( String pluginNamedIdentifier : cordovaPluginResultsKeys ) {
            // remove returns the list it detaches, so each matched identifier's results are handed
            // over and are no longer pending.
            pluginResults.addAll( mCordovaPluginsPendingData.remove(pluginNamedIdentifier) );
        }
        return pluginResults;
    }

    public HashMap<String,PluginManager> getRunningPluginManagers() {
        return mRunningCordovaPluginsManagers;
    }

    public boolean hasPendingData() {
        return !mCordovaPluginsPendingData.isEmpty();
    }

    public void cleanup() {
        // Each manager gets onPause(false), onStop and onDestroy, in that order, before the map is
        // cleared.
        for(PluginManager pluginManager : mRunningCordovaPluginsManagers.values()) {
            pluginManager.onPause(false);
            pluginManager.onStop();
            pluginManager.onDestroy();
        }
        mRunningCordovaPluginsManagers.clear();
        mCordovaPluginsPendingData.clear();
    }
}
