// A small replacement of Cordova's plugin API for this project: a plugin's service name with its instance or class name.
package org.apache.cordova;

/**
 * A plugin known to a PluginManager under its service name: either an instance, or the name of a
 * class that the manager instantiates when the service is first used.
 */
public final class PluginEntry {
    public final String service;
    public final String pluginClass;
    public final CordovaPlugin plugin;

    public PluginEntry(String service, CordovaPlugin plugin) {
        this.service = service;
        this.pluginClass = plugin.getClass().getName();
        this.plugin = plugin;
    }

    public PluginEntry(String service, String pluginClass) {
        this.service = service;
        this.pluginClass = pluginClass;
        this.plugin = null;
    }
}
