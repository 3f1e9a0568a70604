/*
 * Opens a URL or file in whichever app handles ACTION_VIEW, then returns 1. Content URIs are
 * cleaned, HTTP or HTTPS URLs are passed unchanged, and anything else goes through the file
 * provider with a detected MIME type.
 */
package com.torberex.gma.client.controllers.functioncalls.standard;

import android.content.Intent;
import android.net.Uri;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.UriHelper;

import java.io.FileNotFoundException;
import java.util.Locale;

public class LaunchUrl extends AbstractFunctionCall {

  @Override
  public void invoke(final Object[] args) throws RuntimeException {
    Log.v("public void invoke(args='", args, "')");

    if (args.length < 1 || args.length > 2) {
      throwIllegalArgumentException(Arg.ONE, Arg.TWO);
    }

    String urlString = null;

    if (args[0] != null) {
      urlString = (String) args[0];
      Log.d("URL is ", urlString);
    }

    Intent intent = new Intent(Intent.ACTION_VIEW);
    // Lets the receiving app read content and provider URIs passed in the intent.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    if (urlString != null) {

      Uri uri = Uri.parse(urlString);
      String scheme = uri.getScheme();

      String mimeType = null;

      if (scheme != null && scheme.contains("content")) {
        uri = UriHelper.parseAndCleanUri(urlString);
      } else if (scheme == null || !scheme.toLowerCase(Locale.US).startsWith("http")) {
        try {
          uri = getFinalUriFromFileProvider(uri);
          mimeType = UriHelper.getMimeType(uri);
          Log.d("Detected mime type is ", mimeType);
        } catch (FileNotFoundException e) {
          // On failure the parsed URI is kept and no MIME type is set.
          Log.w(e.getMessage());
        }
      }

      if (mimeType != null) {
        intent.setDataAndType(uri, mimeType);
      } else {
        intent.setData(uri);
      }
    }
    // When the first argument is null, the intent is started with no data.
    startActivity(intent);
    returnValues(1);
  }

}
