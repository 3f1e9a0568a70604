/*
 * Reports how many plugin results are queued across all identifiers, without removing any; it
 * takes no arguments.
 */
package com.torberex.gma.client.controllers.functioncalls.cordova;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.Application;
import com.torberex.gma.client.CordovaManager;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;

import java.util.List;
import java.util.Map;

import org.apache.cordova.PluginResult;

public class Getcallbackdatacount extends AbstractFunctionCall {

    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");


        if (args.length != 0) {
            throwIllegalArgumentException(Arg.NO);
        }

        int pendingDataItemsCount = 0;
        AbstractClientActivity androidClientActivity = (AbstractClientActivity) getCurrentActivity();
        Application application = androidClientActivity.getCurrentApplication();
        CordovaManager cordovaManager = application.getCordovaManager();
        Map<String, List<PluginResult>> pendingData = cordovaManager.getPendingData();
        // Sums every list, NO_RESULT entries included, e.g. lists of 2 and 3 results under two
        // identifiers give 5; an empty map gives 0.
        for (Map.Entry<String, List<PluginResult>> entry : pendingData.entrySet()) {
            pendingDataItemsCount += entry.getValue().size();
        }

        // Each Getcallbackdata call removes one counted result, so this many polls drain the queue
        // if nothing new arrives.
        this.returnValues(pendingDataItemsCount);
    }
}
