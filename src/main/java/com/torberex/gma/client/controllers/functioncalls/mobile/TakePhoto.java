/*
 * Takes a photo with the device camera app and returns the encoded content URI of the saved image.
 * On Android M and later it first requests storage and camera permissions and continues only after
 * they are granted. takePhoto inserts an empty MediaStore image row, stores its URI in mPhotoFile
 * and launches the capture intent with that URI as its output. onActivityResult then reads
 * mPhotoFile to return the image, or deletes the row when the user cancels. The URI is saved to
 * and restored from the instance-state bundle so that it survives the activity being recreated
 * while the camera app is open.
 */
package com.torberex.gma.client.controllers.functioncalls.mobile;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.ListHelper;
import com.torberex.gma.core.helpers.UriHelper;
import com.torberex.gma.extension.v1.ActivityPermissionsHelper;
import com.torberex.gma.extension.v1.IPermissionsRequester;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 *  FUNCTION takePhoto() RETURNS String
 */
public class TakePhoto extends AbstractFunctionCall {
    private static final String PHOTO_FILE_NAME_PREFIX = "JPEG";
    private static final String PHOTO_FILE_EXTENSION = "jpg";
    private static final String PHOTO_PATH = "PHOTO_PATH";

    /**
     * URI of the MediaStore row created before capture. It is set in takePhoto and read in
     * onActivityResult. It is null if the insert returned null.
     */
    private Uri mPhotoFile;

    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");

        // The function takes no arguments. Any argument is reported as an argument error.
        if (args.length != 0) throwIllegalArgumentException(Arg.NO);

        // Below M, permissions are granted at install time, so the capture starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityPermissionsHelper.askForPermissions(
                    getCurrentActivity(),
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA
                    },
                    new IPermissionsRequester() {
                        @Override
                        public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                            Log.v("public void onPermissionResult(requestCode='", requestCode, "', permissions='", permissions, "', grantResults='", grantResults, "')");
                        }

                        @Override
                        public void onPermissionGranted(int requestCode, String... permissions) {
                            Log.v("public void onPermissionGranted(permissions='", permissions, "')");

                            // The capture starts only when all three requested permissions arrive
                            // in this callback. A partial grant leaves the call without a result
                            // from this branch.
                            if (permissions.length == 3) {
                                takePhoto();
                            }
                        }

                        @Override
                        public void onPermissionDenied(int requestCode, String... permissions) {
                            Log.v("public void onPermissionDenied(permissions='", permissions, "')");

                            raiseError("Permissions '" + ListHelper.formatToString(permissions) + "' has been denied.");
                        }
                    }
            );
        } else {
            takePhoto();
        }
    }

    private void takePhoto() {
        Log.v("private void takePhoto()");

        // A count of 0 also comes back when the camera list cannot be read, which leads to the "No
        // camera available" error below.
        int countOfCameras = getNumberOfCamerasApi21(getCurrentActivity());

        if (countOfCameras > 0) {
            // build photo path
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            // Gives a display name of the form JPEG_GMA_<yyyyMMdd_HHmmss>.jpg, using the device's
            // default locale.
            String photoFileName = PHOTO_FILE_NAME_PREFIX + "_GMA_" + timeStamp + "." + PHOTO_FILE_EXTENSION;

            ContentResolver resolver = getCurrentActivity().getContentResolver();

            // Find the correct scoped storage collection based on the volume and type of the media.
            Uri photoCollection;
            // From Q on, the collection URI is taken for the primary external volume. Older
            // releases use the fixed external images URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                photoCollection =  MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else {
                photoCollection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }

            // Publish a new image.
            ContentValues newPhotos = new ContentValues();
            newPhotos.put(MediaStore.Images.Media.DISPLAY_NAME, photoFileName);
            // MediaStore dates are in seconds, so milliseconds are divided by 1000. For example,
            // 5250 ms gives "5".
            newPhotos.put(MediaStore.MediaColumns.DATE_MODIFIED, String.valueOf(System.currentTimeMillis() / 1000));

            // Keeps a handle to the new photos's URI in case we need to use it later.
            Uri newPhotoUri = resolver.insert(photoCollection, newPhotos);
            // The URI is stored before the camera app starts, because the result arrives later in
            // onActivityResult and possibly in a recreated activity.
            mPhotoFile = newPhotoUri;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the capture app write the full image into the inserted row
            // instead of returning it in the result intent.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, newPhotoUri);

            ActivityHelper.grantUriPermissionOnIntent(getCurrentActivity(), takePictureIntent, newPhotoUri);

            // resolveActivity returns null when no installed app handles image capture. In that
            // case the empty row inserted above is deleted so that no blank entry is left in the
            // gallery.
            if (takePictureIntent.resolveActivity(getCurrentActivity().getPackageManager()) != null) {
                // Continue only if an activity can handle the capture
                startActivityForResult(takePictureIntent);
            } else {
                if (newPhotoUri != null) {
                    resolver.delete(newPhotoUri, null, null);
                }
                raiseError("No activity resolved for photo capture");
            }
        } else {
            raiseError("No camera available");
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int getNumberOfCamerasApi21(Context context) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            return cameraManager.getCameraIdList().length;
        }
        catch (CameraAccessException e) {
            Log.e(e);
        }

        return 0;
    }


    @Override
    public void onActivityResult(int resultCode, Intent data) {
        Log.v("public void onActivityResult(resultCode='", resultCode, "', data='", data, "')");

        Activity activity = getCurrentActivity();

        if (resultCode == Activity.RESULT_OK) {
            // On success the image is already in the row at mPhotoFile, so only its encoded
            // content URI is returned. The intent data is not used.
            returnValues(UriHelper.encodeGeneroContent(getCurrentActivity(), mPhotoFile));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Log.d("[CLIENT][CONTROLLER] Activity canceled");
            // On cancel the placeholder row is removed so that no empty image remains in the
            // gallery.
            if (mPhotoFile != null) {
                activity.getContentResolver().delete(mPhotoFile, null, null);
            }
            // Wrapping null in a one-element array returns exactly one null value, instead of
            // passing a null array.
            returnValues(new Object[]{null});
        } else {
            returnValues("Activity doesn't succeeded, code: " + resultCode);
        }
    }

    // The following two methods are used to recover the picture file referenced in onActivityResult(...) after a
    // destroy/create of the current Activity (auto-rotate for example)
    @Override
    public void onSaveInstanceState(Bundle state) {
        Log.v("public void onSaveInstanceState(state='", state, "')");
        // Only a non-null URI is saved, in string form, under PHOTO_PATH.
        if (mPhotoFile != null) {
            state.putString(PHOTO_PATH, mPhotoFile.toString());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        Log.v("public void onRestoreInstanceState(state='", state, "')");
        // The field is restored only when the key is present. Otherwise its current value stays.
        if (state.containsKey(PHOTO_PATH)) {
            mPhotoFile = Uri.parse(state.getString(PHOTO_PATH));
        }
    }
}
