/*
 * Builds an Android Intent from up to six client arguments and launches it through the function
 * call controller. createIntent fixes the argument order, turns local file paths into FileProvider
 * content URIs and returns null on unreadable extras JSON, which invoke reports as an error;
 * invoke answers the client once the launch call returns.
 */
package com.torberex.gma.client.controllers.functioncalls.android;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.UriHelper;

import java.io.FileNotFoundException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This controller allows to start new Android activity
 */
public class StartActivity extends AbstractFunctionCall {

    /**
     * Argument positions are action, data, categories, type, component class and extras; type
     * comes before class and extras is last, so a caller wanting only extras must pass null for
     * positions 1 to 4.
     */
    public Intent createIntent(final Object[] aArguments) throws IllegalArgumentException {
        Log.v("public Intent createIntent(args='", aArguments, "')");

        // Zero or more than six arguments throw before any element is read.
        if (aArguments.length < 1 || aArguments.length > 6) {
            throwIllegalArgumentException(Arg.ONE, Arg.TWO, Arg.THREE, Arg.FOUR, Arg.FIVE, Arg.SIX);
        }

        String action = (String) aArguments[0];
        String data       = null;
        String categories = null;
        String extras     = null;
        String type       = null;
        String cls        = null;

        if (aArguments.length > 1)
            data = (String) aArguments[1];
        if (aArguments.length > 2)
            categories = (String) aArguments[2];
        if (aArguments.length > 3)
            type = (String) aArguments[3];
        if (aArguments.length > 4)
            cls = (String) aArguments[4];
        if (aArguments.length > 5)
            extras = (String) aArguments[5];


        // The read grant is set on every intent so the receiving app can open a FileProvider URI
        // produced below.
        final Intent intent = new Intent(action);
        // give permission to use the data uri
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (data != null) {
            Uri uri = Uri.parse(data);
            String scheme = uri.getScheme();

            // Content URIs are cleaned. A path with no scheme or a file: URI is treated as an
            // absolute file path and rewritten to a FileProvider content URI. Any other URI, such
            // as http(s), tel:, mailto: or geo:, is kept as given.
            if (scheme != null && scheme.contains("content")){
                uri = UriHelper.parseAndCleanUri(data);
            } else if (scheme == null || scheme.toLowerCase(Locale.US).equals("file")) {
                try {
                    uri = getFinalUriFromFileProvider(uri);
                }catch (FileNotFoundException e){
                    // The call ends here: the controller answers with this message as its only error.
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }

            if (type == null){
                type = UriHelper.getMimeType(uri);
            }

            // Intent.setData and setType each clear the other field, so setDataAndType is needed
            // to keep both.
            if (type != null) {
                intent.setDataAndType(uri, type);
            } else {
                intent.setData(uri);
            }

        } else if (type != null) {
            // Without data, a given type is set on its own.
            intent.setType(type);
        }
        if (categories != null) {
            // Categories arrive as one comma-separated string; "a, b" adds the categories "a" and
            // "b" after trimming.
            for (String category : categories.split(",")) { //NON-NLS
                intent.addCategory(category.trim());
            }
        }
        if (cls != null) {
            // A value with a slash is read as package/class by ComponentName.unflattenFromString;
            // without one, the class is resolved inside the current activity's package.
            if (cls.contains("/")) {
                intent.setComponent(ComponentName.unflattenFromString(cls));
            } else {
                intent.setComponent(new ComponentName(getCurrentActivity(), cls));
            }
        }
        if (extras != null) {
            try {
                final JSONObject json = new JSONObject(extras);
                parseExtras(intent, json);
            } catch (final JSONException e) {
                Log.e("[CLIENT][CONTROLLER] Unable to read the given JSON", extras, e.getMessage());
                // Null makes invoke raise "Cannot create intent" instead of starting anything.
                return null;
            }
        }

        return intent;
    }

    @Override
    public void invoke(final Object[] aArguments) throws RuntimeException {
        Log.v("public void invoke(args='", aArguments, "')");

        final Intent intent = createIntent(aArguments);
        if(intent != null) {
            try {
                startActivity(intent);

                // Answers with no values right after the launch; the result of the started
                // activity is not waited for.
                returnValues();
            } catch (final ActivityNotFoundException e) {
                Log.e("[CLIENT][CONTROLLER] Activity not found");
                // Rethrown after logging so the caller of invoke sees the missing-activity
                // failure.
                throw e;
            }
        } else {
            raiseError("Cannot create intent");
        }
    }
}
