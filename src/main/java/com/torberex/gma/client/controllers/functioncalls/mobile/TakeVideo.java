/*
 * Records a video with the device camera app and returns the encoded content URI of the saved
 * file. On Android M and later it asks for storage and camera permissions first, and records only
 * when all of them are granted. takeVideo inserts an empty MediaStore video row, keeps its URI in
 * mMovieFile and starts the capture intent with that URI as output. onActivityResult returns the
 * encoded URI on success, or deletes the row and clears the field on cancel. The field is carried
 * through the instance-state bundle so that a recreated activity still knows where the video went.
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
 *  FUNCTION takeVideo() RETURNS String
 */
public class TakeVideo extends AbstractFunctionCall {
    private static final String MOVIE_FILE_NAME_PREFIX = "MP4";
    private static final String MOVIE_FILE_EXTENSION = "mp4";
    private static final String MOVIE_PATH = "MOVIE_PATH";

    /**
     * URI of the MediaStore video row made before recording. It is set in takeVideo and read in
     * onActivityResult. It is reset to null after a cancel deletes the row.
     */
    private Uri mMovieFile;

    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");

        // The function takes no arguments. Any argument is reported as an argument error.
        if (args.length != 0) throwIllegalArgumentException(Arg.NO);

        // Below M, permissions come with installation, so recording begins without a runtime
        // request.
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

                            // Recording begins only when the grant callback carries all three
                            // requested permissions. Fewer does nothing here.
                            if (permissions.length == 3) {
                                takeVideo();
                            }
                        }

                        @Override
                        public void onPermissionDenied(int requestCode, String... permissions) {
                            Log.v("public void onPermissionDenied(permissions='", permissions, "')");

                            // Any denied permission ends the call with an error that lists the
                            // denied names.
                            raiseError("Permissions '" + ListHelper.formatToString(permissions) + "' has been denied.");
                        }
                    }
            );
        } else {
            takeVideo();
        }
    }

    private void takeVideo() {
        Log.v("private void takeVideo()");

        // A count of 0, which also results from a camera access failure, leads to the "No camera
        // available" error.
        int countOfCameras = getNumberOfCamerasApi21(getCurrentActivity());

        if (countOfCameras > 0) {
            // build movie path
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            // Produces a display name of the form MP4_GMA_<yyyyMMdd_HHmmss>.mp4, formatted with
            // the default locale.
            String movieFileName = MOVIE_FILE_NAME_PREFIX + "_GMA_" + timeStamp + "." + MOVIE_FILE_EXTENSION;

            ContentResolver resolver = getCurrentActivity().getContentResolver();

            // Find the correct scoped storage collection based on the volume and type of the media.
            Uri videoCollection;
            // From Q on, the collection URI is taken for the primary external volume. Before Q,
            // the fixed external video URI is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                videoCollection =  MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else {
                videoCollection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }

            // Publish a new video.
            ContentValues newVideo = new ContentValues();
            newVideo.put(MediaStore.Images.Media.DISPLAY_NAME, movieFileName);
            // Seconds since the epoch, as MediaStore expects. For example, 7999 ms gives "7" after
            // integer division.
            newVideo.put(MediaStore.MediaColumns.DATE_MODIFIED, String.valueOf(System.currentTimeMillis() / 1000));

            // Keeps a handle to the new video's URI in case we need to use it later.
            Uri newVideoUri = resolver.insert(videoCollection, newVideo);
            // The URI is kept in the field because the recording result comes back later through
            // onActivityResult.
            mMovieFile = newVideoUri;

            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // EXTRA_OUTPUT makes the capture app write the recording into the inserted row.
            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, newVideoUri);
            ActivityHelper.grantUriPermissionOnIntent(getCurrentActivity(), takeVideoIntent, newVideoUri);

            // A null from resolveActivity means no app can record video. The placeholder row is
            // then deleted before the error is raised.
            if (takeVideoIntent.resolveActivity(getCurrentActivity().getPackageManager()) != null) {
                // Continue only if an activity can handle the capture
                startActivityForResult(takeVideoIntent);
            } else {
                if (newVideoUri != null) {
                    resolver.delete(newVideoUri, null, null);
                }
                raiseError("No activity resolved for video capture");
            }
        } else {
            raiseError("No camera available, cannot capture video");
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int getNumberOfCamerasApi21(Context context) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            return cameraManager.getCameraIdList().length;
        } catch (CameraAccessException e) {
            Log.e(e);
        }

        return 0;
    }

    @Override
    public void onActivityResult(int resultCode, Intent data) {
        Log.v("public void onActivityResult(resultCode='", resultCode, "', data='", data, "')");

        Activity activity = getCurrentActivity();

        if (resultCode == Activity.RESULT_OK) {
            // The recording is already stored in the row at mMovieFile, so success returns its
            // encoded content URI and ignores the intent data.
            returnValues(UriHelper.encodeGeneroContent(getCurrentActivity(), mMovieFile));
        }
        else if (resultCode == Activity.RESULT_CANCELED) {
            Log.d("[CLIENT][CONTROLLER] Activity canceled");
            if (mMovieFile != null) {
                // Deleting the placeholder on cancel leaves no empty video entry behind. Nulling
                // the field stops a later save of instance state from storing the deleted URI.
                activity.getContentResolver().delete(mMovieFile, null, null);
                mMovieFile = null;
            }
            // A one-element array holding null returns a single null value rather than a null
            // array.
            returnValues(new Object[] { null });
        }
        else {
            returnValues("Activity doesn't succeeded, code: " + resultCode);
        }
    }

    // The following two methods are used to recover the video file referenced in onActivityResult(...) after a
    // destroy/create of the current Activity (auto-rotate for example)
    @Override
    public void onSaveInstanceState(Bundle state) {
        Log.v("public void onSaveInstanceState(state='", state, "')");
        // Only a non-null URI is saved, as a string, under MOVIE_PATH.
        if (mMovieFile != null) {
            state.putString(MOVIE_PATH, mMovieFile.toString());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        Log.v("public void onRestoreInstanceState(state='", state, "')");
        // The field is restored only when the key exists. Otherwise the current value is kept.
        if (state.containsKey(MOVIE_PATH)) {
            mMovieFile = Uri.parse(state.getString(MOVIE_PATH));
        }
    }
}
