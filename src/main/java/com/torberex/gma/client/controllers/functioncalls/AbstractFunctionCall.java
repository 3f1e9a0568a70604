package com.torberex.gma.client.controllers.functioncalls;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.FileHelper;
import com.torberex.gma.extension.v1.IFunctionCall;
import com.torberex.gma.extension.v1.IFunctionCallController;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for all function calls.
 * Its provides basic methods for container communication.
 * The class provide prototypes for the different function calls that can be
 * called from the client-side.
 */
public abstract class AbstractFunctionCall implements IFunctionCall {
    /**
     * The defined constants for function return <i>String</i> status.
     */
    public static final String OK = "ok"; //NON-NLS
    /**
     * Status strings passed to returnValues so the client core can tell success, failure and
     * cancellation apart.
     */
    public static final String FAILED = "failed"; //NON-NLS
    public static final String CANCEL = "cancel"; //NON-NLS

    /**
     * The functionCallController that he can use to interact with the
     * container.
     */
    private IFunctionCallController mController;

    /**
     * Set the function call controller that this function call can use to interact with the container.
     * @param aController The {@link IFunctionCallController} to set
     */
    @Override
    public void setFunctionCallController(final IFunctionCallController aController) {
        Log.v("public void setFunctionCallController(controller='", aController, "')");
        this.mController = aController;
    }

    /**
     * Null until setFunctionCallController has been called; every helper below goes through this
     * controller.
     */
    public IFunctionCallController getFunctionCallController() {
        return mController;
    }

    /**
     * Transmit the context to save current state.
     * See {@link Activity#onSaveInstanceState(Bundle)}
     *
     * @param aState The context used to keep the data state.
     */
    @Override
    public void onSaveInstanceState(final Bundle aState) {
        Log.v("public void onSaveInstanceState(state='", aState, "')");
    }

    /**
     * Transmit the context to recreate the previous state.
     * See {@link Activity#onRestoreInstanceState(Bundle)}
     *
     * @param aState The used to recreate the context.
     */
    @Override
    public void onRestoreInstanceState(final Bundle aState) {
        Log.v("public void onRestoreInstanceState(state='", aState, "')");
    }

    /**
     * Result the result of another activity.
     * See {@link Activity#onActivityResult(int, int, Intent)}
     *
     * @param aResultCode The result sended by the other activity.
     * @param aData The data returned by the other activity.
     */
    @Override
    public void onActivityResult(final int aResultCode, final Intent aData) {
        Log.v("public void onActivityResult(resultCode='", aResultCode, "', data='", aData, "')");
    }

    /**
     * Result the result of another activity.
     * See {@link Activity#onActivityResult(int, int, Intent)}
     *
     * @param aRequestCode The request code the other activity was started with.
     * @param aResultCode  The result sended by the other activity.
     * @param aData        The data returned by the other activity.
     */
    @Override
    public void onActivityResult(final int aRequestCode, final int aResultCode, final Intent aData) {
        Log.v("public void onActivityResult(requestCode='",aRequestCode,"',resultCode='", aResultCode, "', data='", aData, "')");
    }

    /**
     * Called when the function call execution is complete.
     *
     * @param aReturnValues Any param to return to the client core.
     */
    public void returnValues(final Object... aReturnValues) {
        Log.v("public void returnValues(values='", aReturnValues, "')");

        // mController must be set before any call is invoked, since every helper here dereferences
        // it without a check.
        this.mController.returnValues(this, aReturnValues);
    }

    /**
     * Raise an error during the call to forward by the container.
     *
     * @param aMessage The message to forward.
     */
    public void raiseError(final String aMessage) {
        Log.v("public void raiseError(message='", aMessage, "')");
        this.mController.raiseError(this, aMessage);
    }

    /**
     * Start an new Android activity with the given {@link Intent} and the params of the call.
     *
     * @param aIntent The {@link Intent} to used to start the activity.
     */
    public void startActivity(final Intent aIntent) {
        Log.v("public void startActivity(intent='", aIntent, "')");
        this.mController.startActivity(this, aIntent);
    }

    /**
     * Start an new Android activity for result with given {@link Intent} and the params of the call.
     *
     * @param aIntent The {@link Intent} to used to start the activity.
     */
    public void startActivityForResult(final Intent aIntent) {
        Log.v("public void startActivityForResult(intent='", aIntent, "')");
        this.mController.startActivityForResult(this, aIntent);
    }

    /**
     * Same as above, but forwards an explicit request code to the controller.
     */
    public void startActivityForResult(final Intent aIntent, final int aRequestCode) {
        Log.v("public void startActivityForResult(intent='", aIntent, "')");
        this.mController.startActivityForResult(this, aIntent, aRequestCode);
    }

    /**
     * Return the most recent context of the application runtime.
     */
    public Activity getCurrentActivity() {
        return mController.getCurrentActivity();
    }

    /**
     * An enum to specify the possible number of arguments.
     */
    public enum Arg {
        /**
         * For NO to TEN the ordinal equals the argument count. Names are lowercased into the error
         * text, so renaming a constant changes the message.
         */
        NO, ONE, TWO, THREE, FOUR, FIVE, SIX, SEVEN, EIGHT, NINE, TEN, MORE
    }

    /**
     * Always throws and never returns. Code after a call to it runs only when the argument count
     * was accepted. Example: (NO, ONE) gives "expects no or one argument(s)".
     */
    protected void throwIllegalArgumentException(final Arg... aExpectedArguments) {
        Log.v("protected void throwIllegalArgumentException(arguments='", aExpectedArguments, "')");
        StringBuilder expected = new StringBuilder();

        for (final Arg argument : aExpectedArguments) {
            expected.append(argument.name().toLowerCase(Locale.US));
            // Pass each Arg once. The separator is left out after every element equal to the last
            // one.
            if (aExpectedArguments[aExpectedArguments.length - 1] != argument) {
                expected.append(" or ");
            }
        }

        throw new IllegalArgumentException("expects " + expected.toString() + " argument(s)"); //NON-NLS
    }

    /**
     * Get final uri (content-uri) from a file input uri.
     * @param aFileUri Uri of a file.
     * @return final uri (content-uri) of a file.
     * @throws FileNotFoundException Unable to find the file.
     */
    protected Uri getFinalUriFromFileProvider(Uri aFileUri) throws FileNotFoundException {
        // Only an absolute Unix path to an existing file is converted. Anything else throws
        // FileNotFoundException. The authority is the package name plus ".provider", which must
        // match a FileProvider declared under that authority.
        Uri finalUri = aFileUri;
        File file;

        // A null path and a relative path both get the same message as a missing file.
        if (finalUri.getPath() != null && FileHelper.isUnixAbsolute(finalUri.getPath())){
            file = new File(finalUri.getPath());

            if (file.exists()){
                finalUri = FileProvider.getUriForFile(getCurrentActivity(), getCurrentActivity().getPackageName()  + ".provider", file);
            } else {
                throw new FileNotFoundException("File from uri " + aFileUri.toString() + " doesn't exist");
            }
        } else {
            throw new FileNotFoundException("File from uri " + aFileUri.toString() + " doesn't exist");
        }

        return finalUri;
    }

    /**
     * Parses JSON to create extras in Intent.
     * @param aIntent      Intent for add extras.
     * @param aJsonObject  JSON object.
     * @throws org.json.JSONException jSONObject.
     */
    protected void parseExtras(Intent aIntent, JSONObject aJsonObject) throws JSONException {
        // Nested JSON objects are flattened into the same Intent. An inner key overwrites an outer
        // extra of the same name, and the last one iterated wins.
        Log.v("protected void parseExtras(intent='", aIntent, "', jsonObject='", aJsonObject, "')");
        // Parse JSON in order to create extras in Intent.
        Iterator<?> keys = aJsonObject.keys();

        String key;
        while( keys.hasNext() ) {
            key = (String)keys.next();

            Object value = aJsonObject.get(key);

            // org.json yields Integer for whole numbers that fit in an int and Long for larger
            // ones, so the extra type follows the magnitude. For example, 5 becomes an int extra
            // and 5000000000 a long extra. Anything not matched below, including arrays, is put as
            // a String.
            if(value instanceof Integer) {
                aIntent.putExtra(key, aJsonObject.getInt(key));
            } else if(value instanceof Boolean) {
                aIntent.putExtra(key, aJsonObject.getBoolean(key));
            } else if(value instanceof Long) {
                aIntent.putExtra(key, aJsonObject.getLong(key));
            } else if(value instanceof Double) {
                aIntent.putExtra(key, aJsonObject.getDouble(key));
            } else if(value instanceof JSONObject) {
                parseExtras(aIntent, aJsonObject.getJSONObject(key));
            }else {
                aIntent.putExtra(key, aJsonObject.getString(key));
            }
        }
    }
}
