/*
 * Keeps a process-wide list of bundled Cordova plugin descriptions, read from two raw JSON
 * resources, and answers lookups and name listings from it. lookForEmbeddedCordovaPlugins must run
 * first; until then lookups return null and listings are empty.
 */
package com.torberex.gma.client.controllers.functioncalls.cordova;

import android.content.Context;
import android.content.res.Resources;

import com.torberex.gma.cordova.EmbeddedCordovaPlugin;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class EmbeddedCordovaPlugins {
    /**
     * Read in this order, so entries from the first file come before those of the second and win
     * lookups that match both.
     */
    private static final String[] CORDOVA_PLUGINS_CONFIG_FILES = {"scaffold_cordova_plugins", "embedded_cordova_plugins"};
    private static final List<EmbeddedCordovaPlugin> CORDOVA_PLUGINS = new ArrayList<>();

    public static void lookForEmbeddedCordovaPlugins(Context context) {
        Log.v("public void lookForEmbeddedCordovaPlugins(context='", context, "')");

        // Clearing first makes each load replace the list instead of appending duplicates.
        CORDOVA_PLUGINS.clear();

        for (String cordovaPluginName : CORDOVA_PLUGINS_CONFIG_FILES) {
            int cordovaPluginsResourceId = ActivityHelper.getIdentifier(context, cordovaPluginName, "raw");

            // A resource id of zero or less is taken as a missing file, and the loop still goes on
            // to the other file.
            if (cordovaPluginsResourceId > 0) {
                Resources resources = context.getResources();
                InputStream inputStream = resources.openRawResource(cordovaPluginsResourceId);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder parsedJson = new StringBuilder();

                try {
                    String line;
                    // Lines are joined before parsing, since the whole file must form one JSON
                    // array.
                    while ((line = bufferedReader.readLine()) != null) {
                        parsedJson.append(line);
                    }

                    JSONArray jsonArray = new JSONArray(parsedJson.toString());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        EmbeddedCordovaPlugin embeddedCordovaPlugin = EmbeddedCordovaPlugin.fromJson(jsonArray.getJSONObject(i));
                        CORDOVA_PLUGINS.add(embeddedCordovaPlugin);
                    }
                } catch (Exception e) {
                    // Any failure stops the rest of this file, but plugins already added from it
                    // stay in the list.
                    Log.e("[CLIENT][CONTROLLER] Raised exception when reading cordova plugins JSON file: ", e);
                } finally {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        Log.e("[CLIENT][CONTROLLER] Raised exception when closing cordova plugins JSON file: ", e);
                    }
                }
            } else {
                Log.e("[CLIENT][CONTROLLER] Couldn't load cordova plugins JSON file");
            }
        }
    }

    public static EmbeddedCordovaPlugin getCordovaPluginFromName(String featureName) {
        Log.v("public EmbeddedCordovaPlugins getCordovaPluginFromName(featureName='", featureName, "')");

        for (EmbeddedCordovaPlugin embeddedCordovaPlugin : CORDOVA_PLUGINS) {
            // Matches feature name, id or name case-insensitively and returns the first plugin in
            // list order that fits; a null query matches nothing because equalsIgnoreCase(null) is
            // false.
            if (embeddedCordovaPlugin.getFeatureName() != null && embeddedCordovaPlugin.getFeatureName().equalsIgnoreCase(featureName) ||
                    embeddedCordovaPlugin.getId() != null && embeddedCordovaPlugin.getId().equalsIgnoreCase(featureName) ||
                    embeddedCordovaPlugin.getName() != null && embeddedCordovaPlugin.getName().equalsIgnoreCase(featureName)) {
                return embeddedCordovaPlugin;
            }
        }

        return null;
    }

    static List<String> listNames() {
        List<String> featureNames = new ArrayList<>();
        for (EmbeddedCordovaPlugin embeddedCordovaPlugin : CORDOVA_PLUGINS) {
            // Each plugin is listed by the first non-null of its feature name, id and name, and is
            // skipped if all three are null.
            String name = embeddedCordovaPlugin.getFeatureName();
            if (name == null) {
                name = embeddedCordovaPlugin.getId();
            }
            if (name == null) {
                name = embeddedCordovaPlugin.getName();
            }
            if (name != null) {
                featureNames.add(name);
            }
        }
        return featureNames;
    }

}
