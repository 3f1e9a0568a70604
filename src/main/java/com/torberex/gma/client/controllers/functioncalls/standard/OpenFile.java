package com.torberex.gma.client.controllers.functioncalls.standard;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.UriHelper;
import com.torberex.gma.extension.v1.ActivityPermissionsHelper;
import com.torberex.gma.extension.v1.IPermissionsRequester;

import java.util.ArrayList;

/**
 * Opens a file search dialog box, in which the user can specify the file to open.
 */
public class OpenFile extends AbstractFunctionCall {
  /**
   * @param args - args[2]: file extensions (e.g. *.pdf *.jpg)
   *
   * @throws IllegalArgumentException when args length is different from 4
   */
  @Override
  public void invoke(Object[] args) throws RuntimeException {
    Log.v("public void invoke(args='", args, "')");
    if(args.length != 4) {
      throwIllegalArgumentException(Arg.FOUR);
    }

    // args[2] lists extensions as "*.ext" separated by spaces, e.g. "*.pdf *.jpg" loses its dots
    // to "*pdf *jpg", drops the leading star to "pdf *jpg", then splits on " *" into ["pdf",
    // "jpg"]. An empty args[2] makes substring(1) throw.
    final String[] fileTypes = ((String) args[2]).trim().replaceAll("\\.", "").substring(1).split(" \\*");

    // From Android M on, storage read access is a runtime permission, so the picker opens only
    // once it is granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      ActivityPermissionsHelper.askForPermissions(getCurrentActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new IPermissionsRequester() {
        @Override
        public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
          Log.v("public void onPermissionResult(requestCode='", requestCode, "', permissions='", permissions, "', grantResults='", grantResults, "')");
        }

        @Override
        public void onPermissionGranted(int requestCode, String... permissions) {
          Log.v("public void onPermissionGranted(permissions='", permissions, "')");
          // Runs asynchronously after the user answers, using the extensions captured above.
          openFile(fileTypes);
        }

        @Override
        public void onPermissionDenied(int requestCode, String... permissions) {
          Log.v("public void onPermissionDenied(permissions='", permissions, "')");
          // On denial no picker is shown and the call ends with an error.
          raiseError("Permission '" + Manifest.permission.READ_EXTERNAL_STORAGE + "' has been denied. Couldn't read to external storage");
        }
      });
    } else {
      openFile(fileTypes);
    }
  }

  private void openFile(String[] fileTypes) {
    Log.v("private void openFile()");
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    // The wildcard type is required alongside EXTRA_MIME_TYPES, which then narrows the picker to
    // the listed types.
    intent.setType("*/*");

    if (fileTypes.length != 0) {
      intent.putExtra(Intent.EXTRA_MIME_TYPES, buildExtraMimeTypes(fileTypes));
    }

    startActivityForResult(intent);
  }

  /**
   * Returns a String[] containing the MIME types known for the given extensions.
   *
   * @param fileTypes - file extensions without dot (e.g. pdf jpg)
   */
  private String[] buildExtraMimeTypes(final String[] fileTypes) {
    Log.v("private buildExtraMimeTypes(fileTypes='", fileTypes, "')");
    ArrayList<String> extraMimeTypes = new ArrayList<String>();
    for (String filetype : fileTypes) {
      // Extensions with no known MIME type are skipped, so the result can be shorter than the
      // input or empty.
      String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filetype);
      if(mimeType != null) {
        extraMimeTypes.add(mimeType);
      }
    }

    return extraMimeTypes.toArray(new String[0]);
  }

  /**
   * @param resultCode - need to be RESULT_OK in order to succeed
   * @param intent     - an intent which contains URI
   */
  @Override
  public void onActivityResult(int resultCode, Intent intent) {
    Log.v("public void onActivityResult(resultCode='", resultCode, "', intent='", intent, "')");
    if (resultCode == Activity.RESULT_OK) {
      Uri fileUri = intent.getData();
      if (fileUri != null) {
        // A persistable grant keeps read access to the document after this activity result is
        // handled.
        getCurrentActivity().getContentResolver().takePersistableUriPermission(fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        returnValues(UriHelper.encodeGeneroContent(getCurrentActivity(), fileUri));
      } else {
        raiseError("No file was found with the return content path: " + intent.getDataString());
      }
    } else if (resultCode == Activity.RESULT_CANCELED) {
      Log.d("[CLIENT][CONTROLLER] Activity canceled");
      // user don't entered anything. It is not an error
      returnValues(new Object[]{null});
    } else {
      // Any result code other than OK or CANCELED is reported as an error.
      raiseError("Activity doesn't succeeded, code: " + resultCode);
    }
  }
}
