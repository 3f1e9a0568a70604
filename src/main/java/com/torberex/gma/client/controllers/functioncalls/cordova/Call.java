/*
 * Runs one Cordova plugin action and waits for its answer. invoke parses the plugin name, action
 * and extra arguments. processCall then finds or builds a plugin manager and calls exec. The
 * plugin's reply arrives later through sendPluginResult, which turns it into this call's return
 * value or error. Plugin managers are shared by plugin name through the CordovaManager's running
 * map, so only the first call for a plugin creates one and hooks app lifecycle events into it.
 */
package com.torberex.gma.client.controllers.functioncalls.cordova;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.CordovaManager;
import com.torberex.gma.client.controllers.FunctionCallController;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.extension.v1.ApplicationState;
import com.torberex.gma.extension.v1.OnApplicationStateChangedListener;

import java.util.Collections;

import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class Call extends AbstractCordovaFunctionCall {
    @Override
    public void invoke(final Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");

        // Arguments must be set before processCall, which reads the plugin name to find the
        // manager and the action and arguments to run it.
        initArgs(args);
        processCall();
    }

    void initArgs(final Object[] args) {
        // At least the plugin name and the action name are required.
        if (args.length < 2) {
            throwIllegalArgumentException(Arg.TWO, Arg.MORE);
        }
        // A fresh id is taken on every invoke, so the identifier built from name, action and id
        // differs per call.
        incrementCallId();
        setPluginName(String.valueOf(args[0]));
        setActionName(String.valueOf(args[1]));

        // Everything after the first two arguments becomes the plugin's argument list, e.g. Foo,
        // bar, 1, x gives plugin Foo, action bar and [1,"x"]; with exactly two arguments the list
        // is empty.
        JSONArray parsedArgs = new JSONArray();
        if (args.length > 2) {
            for (int i = 2; i < args.length; i++) {
                parsedArgs.put(args[i]);
            }
        }
        setPluginArgs(parsedArgs);
    }

    void processCall() {
        FunctionCallController functionCallController = (FunctionCallController) getFunctionCallController();
        // An instance that already ran init skips the lookup and keeps its manager.
        if (!isInitialized()) {

            // A manager registered under this plugin name by an earlier call is reused; otherwise
            // a new one is built from the plugin's entry.
            PluginManager pluginManager = functionCallController.getPluginManager(getPluginName());
            if (pluginManager == null) {
                PluginEntry pluginEntry;
                try {
                    pluginEntry = functionCallController.getCordovaPlugin(getPluginName());
                } catch (IllegalAccessException | InstantiationException | ClassNotFoundException e) {
                    // Reflection failures while building the plugin entry become this call's
                    // error, and exec is not reached.
                    raiseError(e.getMessage());
                    return;
                }

                if (pluginEntry == null) {
                    raiseError("Cordova plugin '" + getPluginName() + "' doesn't exist");
                    return;
                }

                // The new manager holds only this one plugin.
                init(getCurrentActivity(), Collections.singletonList(pluginEntry));

                CordovaManager cordovaManager = functionCallController.getApplication().getCordovaManager();
                // Registering the manager under the plugin name lets later calls for the same
                // plugin take the else branch and share it.
                cordovaManager.getRunningPluginManagers().put(getPluginName(), getPluginManager());

                AbstractClientActivity activity = (AbstractClientActivity) getCurrentActivity();
                // Only the call that creates the manager installs this listener, and lifecycle
                // events reach the plugins through its forwards. It hands each event on to the
                // listener that it replaces, so the managers of other plugins get them too.
                final OnApplicationStateChangedListener previousListener = activity.getOnApplicationStateChangedListener();
                activity.setOnApplicationStateChangedListener(new OnApplicationStateChangedListener() {
                    @Override
                    public void stateChanged(final ApplicationState state) {
                        Log.v("public void stateChanged(state='", state, "')");

                        // The replaced listener handles each event first, then this manager;
                        // states other than the five below are ignored.
                        if (previousListener != null) {
                            previousListener.stateChanged(state);
                        }
                        switch (state) {
                            case PAUSE:
                                Call.this.onPause();
                                break;
                            case RESUME:
                                Call.this.onResume();
                                break;
                            case STOP:
                                Call.this.onStop();
                                break;
                            case START:
                                Call.this.onStart();
                                break;
                            case DESTROY:
                                Call.this.onDestroy();
                                break;
                            default:
                                break;
                        }
                    }
                });

            } else {
                // The shared manager is handed this call and a new interface through init, so its
                // results come back to this instance.
                init(getCurrentActivity(), pluginManager);
            }
        }

        // The named identifier serves as the callback id, and the arguments go as JSON text, so an
        // empty list is sent as [].
        getPluginManager().exec(getPluginName(), getActionName(), getNamedIdentifier(), getPluginArgs().toString());
    }

    @Override
    public void sendPluginResult(final PluginResult pluginResult, String callbackId) {
        Log.v("public void sendPluginResult(pluginResult='", pluginResult, "', callbackId='", callbackId, "')");

        Log.d("[CLIENT][CONTROLLER] Got plugin result: ", pluginResult.getMessage());

        // Statuses are compared by ordinal because the result reports its status as an int;
        // NO_RESULT ends the call with no values.
        if (pluginResult.getStatus() == PluginResult.Status.NO_RESULT.ordinal()) {
            this.returnValues();
        } else {
            String messageToReturn;
            // Message types 1 and 5 are returned as their string form
            switch (pluginResult.getMessageType()) {
                case PluginResult.MESSAGE_TYPE_STRING:
                case PluginResult.MESSAGE_TYPE_NULL:
                    messageToReturn = pluginResult.getStrMessage();
                    break;
                default:
                    messageToReturn = pluginResult.getMessage();
                    break;
            }

            // Only OK counts as success; every other status is raised as an error carrying the
            // same message text.
            if (pluginResult.getStatus() == PluginResult.Status.OK.ordinal()) {
                this.returnValues(messageToReturn);
            } else {
                this.raiseError(messageToReturn);
            }
        }
    }
}
