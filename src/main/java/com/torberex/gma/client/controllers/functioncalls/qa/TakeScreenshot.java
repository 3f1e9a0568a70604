package com.torberex.gma.client.controllers.functioncalls.qa;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.UriHelper;
import com.torberex.gma.extension.v1.ActivityPermissionsHelper;
import com.torberex.gma.extension.v1.IPermissionsRequester;

import java.io.OutputStream;
import java.util.Objects;

/**
 * Native function implementation used to take a screenshot.
 */
public class TakeScreenshot extends AbstractFunctionCall {

    /**
     * public entry point of the native function.
     * @param args (0 args)
     */
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");
        if (args.length != 0) {
            throwIllegalArgumentException(Arg.NO);
        }
        // Below Marshmallow these permissions are granted at install, so the capture runs
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Starting from Marshmallow, the external storage is protected by permission 
            // we MUST ask for the permissions first    
            ActivityPermissionsHelper.askForPermissions(getCurrentActivity(),
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, new IPermissionsRequester() {

                    // Only logs; the outcome is handled in onPermissionGranted and
                    // onPermissionDenied.
                    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                        Log.v("public void onPermissionResult(requestCode='", requestCode, "', permissions='",
                              permissions, "', grantResults='", grantResults, "')");
                    }

                    public void onPermissionGranted(int requestCode, String... permissions) {
                        Log.v("public void onPermissionGranted(permissions='", permissions, "')");
                        // Proceeds only when both requested permissions were granted.
                        if (permissions.length == 2) {
                            // permission granted, you can proceed with desired action
                            takeScreenshot();
                        }
                    }

                    public void onPermissionDenied(int requestCode, String... permissions) {
                        Log.v("public void onPermissionDenied(permissions='", permissions, "')");
                        raiseError("Permission '" + Manifest.permission.WRITE_EXTERNAL_STORAGE + ", " +
                                   Manifest.permission.READ_EXTERNAL_STORAGE +
                                   "' has been denied. Couldn't read or write to external storage");
                    }
                });

        } else {
            takeScreenshot();
        }
    }

    /**
     * Method called if all permissions are granted. Take a screenshot and store it with a generated filename
     * Post an error if something went wrong
     */
    private void takeScreenshot() {
        Log.v("private void takeScreenshot()");
        try {
            // get view or view group
            View view = getCurrentActivity().getWindow().getDecorView().getRootView();

            // The drawing cache must be on to read the window content; the bitmap is copied before
            // the cache is disabled, which frees it.
            view.setDrawingCacheEnabled(true);

            // create bitmap screen capture
            Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);
           
            
            // Name built from the current time in milliseconds, e.g. "SCREENSHOT1234.png", so
            // captures differ unless taken in the same millisecond.
            String screenShotFilename = "SCREENSHOT" + System.currentTimeMillis() + ".png";
            
            // Store the file through the MediaStore
            ContentResolver resolver = getCurrentActivity().getContentResolver();
            Uri collection;
            // From Android Q the primary external volume is addressed explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            else
                collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            ContentValues newPhotos = new ContentValues();
            newPhotos.put(MediaStore.Images.Media.DISPLAY_NAME, screenShotFilename);

            // Our result is returned by the insert method as content Uri object.
            Uri screenshotFile = resolver.insert(collection, newPhotos);
            // A null insert result throws NullPointerException, which the outer catch reports
            // through raiseError.
            OutputStream fos = resolver.openOutputStream(Objects.requireNonNull(screenshotFile));
            // Quality 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

            Objects.requireNonNull(fos).close();

            String fgpURL;
            try {
               
                // The caller receives the Genero-encoded form of the content URI, not a file path.
                fgpURL = UriHelper.encodeGeneroContent(getCurrentActivity(), screenshotFile);
                returnValues(fgpURL);

            } catch (Exception e) {
                raiseError(e.getMessage());
            }
        } catch (Exception e) {
            raiseError(e.getMessage());
        }
    }
}
