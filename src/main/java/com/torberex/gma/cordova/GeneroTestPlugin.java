/*
 * Answers test calls from Cordova JavaScript: execute picks a branch by action name, ignoring
 * case, and sends a result to the caller's callback, from the calling thread, a new thread or a
 * background task. Simple actions echo, increment or extend the first argument. startBgTimer and
 * stopBgTimer share two fields: a volatile stop flag polled by a background loop that reports
 * ticks on a kept callback, and a listener that the stop call installs so the loop's final count
 * reaches the stop call's own callback once the loop ends.
 */
package com.torberex.gma.cordova;

import android.os.AsyncTask;

import com.torberex.gma.core.android.AsyncTasksFactory;
import com.torberex.gma.core.android.Log;

import java.math.BigDecimal;
import java.nio.charset.Charset;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneroTestPlugin extends CordovaPlugin {


    /**
     * Set only by stopBgTimer and read when the timer task finishes; it stays null if the loop was
     * ended by onDestroy, so then no final count is sent.
     */
    private OnBgTimerChangedListener mOnBgTimerChangedListener = null;
    /**
     * Volatile so the background loop sees writes made by execute or onDestroy on other threads.
     * It starts true, so stopBgTimer before any start answers 0 at once.
     */
    private volatile boolean mTimerStopped = true;

    /**
     * Returns true for every action, unknown ones included, which get no result at all. A missing
     * argument makes the JSONArray getters throw JSONException out of execute.
     */
    @Override
    public boolean execute(String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {

        if (action.equalsIgnoreCase("stringEcho")) {
            String echo = data.getString(0);
            // An empty string is answered with an ERROR result instead of being echoed.
            if (echo.length() > 0) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, echo) );
            } else {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,"param must be non NULL and not empty"));
            }
        } else if (action.equalsIgnoreCase("stringEchoInBg")) {

            // run bg task
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The argument is read inside the new thread, so a JSONException here is
                        // only logged and the callback gets no result.
                        callbackContext.sendPluginResult(
                                new PluginResult(PluginResult.Status.OK, String.valueOf(data.getString(0))));
                    } catch (JSONException e) {
                        Log.e (e);
                    }
                }
            });
            thread.start();

        } else if (action.equalsIgnoreCase("stringEchoInThread")) {

            // run bg task
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Same behaviour as stringEchoInBg: a new thread reads the argument and
                        // sends it, logging any JSONException.
                        callbackContext.sendPluginResult(
                                new PluginResult(PluginResult.Status.OK, String.valueOf(data.getString(0))));
                    } catch (JSONException e) {
                        Log.e (e);
                    }
                }
            });
            thread.start();

        } else if (action.equalsIgnoreCase("intPlus")) {
            // int addition example
            int value = data.getInt(0);
            // Example: an argument of 41 is returned as the string "42".
            value++;
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, String.valueOf(value)) );

        } else if (action.equalsIgnoreCase("doublePlus")) {
            // double addition example
            BigDecimal value = BigDecimal.valueOf(data.getDouble(0));
            // BigDecimal.valueOf goes through the double's shortest decimal string, so 0.2 plus
            // 0.1 is returned as "0.3" instead of the double sum 0.30000000000000004.
            BigDecimal toAdd = BigDecimal.valueOf(0.1);
            BigDecimal result = value.add(toAdd);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result.toString()) );

        } else if (action.equalsIgnoreCase("testRecord")) {
            // record example
            JSONObject jo = data.optJSONObject(0);
            // Adds a key to the received object and returns that same object, e.g. {"a":1} comes
            // back as {"a":1,"test":"testSeen"}.
            jo.put ("test", "testSeen");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, jo));
        } else if (action.equalsIgnoreCase("testArray")) {
            // array example
            JSONArray ja = data.optJSONArray(0);
            JSONObject obj = new JSONObject();
            obj.put("i", 10);
            obj.put("str", "str10");
            // Appends {"i":10,"str":"str10"} after the existing elements of the received array.
            ja.put (obj);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ja));

        } else if (action.equalsIgnoreCase("testData")) {
            // data return example
            callbackContext.sendPluginResult(
                    new PluginResult(PluginResult.Status.OK, "test".getBytes(Charset.forName("UTF-8"))));

        } else if (action.equalsIgnoreCase("testBg")) {
            // return test in BG
            final String content = data.getString(0);

            // The argument was read before this thread starts, so a JSONException leaves execute
            // instead of being lost in the thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, content));
                }
            });
            thread.start();

        } else if (action.equalsIgnoreCase("startBgTimer")) {
            // keep callback example
            double interval = data.getDouble(0);
            // Converts seconds to milliseconds, e.g. 1.5 becomes 1500; the cast drops any fraction
            // of a millisecond.
            final long inter = (long) (interval * 1000 );

            mTimerStopped = false;
            AsyncTasksFactory.createAndExecute(new AsyncTasksFactory.Callback<Object, Integer>() {
                @Override
                public Integer doInBackground(AsyncTask asyncTask, Object... objects) throws Throwable {
                    Integer testCount = 0;
                    // Sleeps before each send, so tick 0 arrives one interval after the start. If
                    // stopped during a sleep, one more tick is still sent before the flag is
                    // checked again; the returned count equals the number of ticks sent.
                    while (!mTimerStopped) {
                        Thread.sleep(inter);

                        PluginResult result = new PluginResult(PluginResult.Status.OK, testCount);
                        // Keeping the callback lets every later tick reach the same JavaScript
                        // callback instead of only the first.
                        result.setKeepCallback(true);
                        callbackContext.sendPluginResult(result);
                        testCount++;
                    }
                    return testCount;
                }

                @Override
                public void onPostExecute(Integer testCount) {

                    // Runs after the loop exits; the final count is reported only if stopBgTimer
                    // installed the listener first.
                    if (mOnBgTimerChangedListener != null) {
                        mOnBgTimerChangedListener.onEnded(testCount);
                    }
                }
            });

        } else if (action.equalsIgnoreCase("stopBgTimer")) {
            // The stop call's callback is not answered here but later, by the listener, with the
            // count from onPostExecute.
            if (!mTimerStopped) {
                mTimerStopped = true;
                mOnBgTimerChangedListener = new OnBgTimerChangedListener() {
                    @Override
                    public void onEnded(int testCount) {
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, testCount));
                    }
                };
            } else {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 0));

            }
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // Ends the timer loop after its current sleep; no listener is set here, so the final count
        // goes nowhere.
        mTimerStopped = true;
    }

    /**
     * Carries the loop's final count from the background task to the callback of the stopBgTimer
     * call.
     */
    private interface OnBgTimerChangedListener {
        void onEnded(int testCount);
    }
}
