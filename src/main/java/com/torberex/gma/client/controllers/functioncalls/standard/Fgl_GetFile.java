/*
 * Uploads a local file, or a resource named by a content URI, to the server over the HTTP DVM
 * connection. invoke checks for two arguments and for the connection type, then starts a
 * background task. The task opens the source, POSTs its bytes as application/octet-stream and
 * returns any IOException instead of throwing it. onPostExecute then raises that exception's
 * message as an error, or returns 1. Relative file paths are resolved against the public app-data
 * cache path, which is read before the task starts.
 */
package com.torberex.gma.client.controllers.functioncalls.standard;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.android.AsyncTasksFactory;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.FileHelper;
import com.torberex.gma.core.helpers.UriHelper;
import com.torberex.gma.core.helpers.http.HttpRequests;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.HttpDvmConnection;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

public class Fgl_GetFile extends AbstractFunctionCall {


  /**
   * 10 seconds allowed for the connection to be set up.
   */
  private static final int CONNECTION_TIMEOUT_MS = 10_000;

  /**
   * Used in finally blocks so that closing a stream that may already be closed, or whose close
   * fails, cannot replace the task's result.
   */
  private static void closeQuietly(final Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException e) {
        // nothing more can be done here
      }
    }
  }

  @Override
  public void invoke(final Object[] args) throws RuntimeException {
    Log.v("public void invoke(args='", args, "')");
    if (args.length != 2) {
      throwIllegalArgumentException(Arg.TWO);
    }
    final AbstractClientActivity activity = (AbstractClientActivity) getCurrentActivity();
    final AbstractDvmConnection connection = activity.getDvmConnection();
    // Other connection types have no URL to upload to, so they get an error.
    if (connection instanceof HttpDvmConnection) {

      // Read on the calling thread before the task is created; the task only reads this captured
      // value.
      final String fileTransferRootPath = Path.getPublicAppdataCachePath(getCurrentActivity());

      AsyncTasksFactory.create(new AsyncTasksFactory.Callback<String, Exception>() {
        @Override
        public Exception doInBackground(final AsyncTask task, final String... args) {
          Log.v("public Exception doInBackground(args='", args, "')");
          final String fileName = args[0];
          InputStream inputStream = null;
          // Unknown for a content URI: the connection then counts the bytes itself
          long contentLength = -1;
          try {
            // Backslashes become slashes so that Windows-style names parse as paths, for example
            // "dir\a.txt" becomes "dir/a.txt".
            String sanitizedFileName = fileName.replaceAll("\\\\","/");
            Uri fileUri = Uri.parse(sanitizedFileName);
            String scheme = fileUri.getScheme();
            // Any scheme containing "content" is opened through the ContentResolver, and its
            // length stays unknown.
            if(scheme != null && scheme.contains(("content"))) {
              fileUri = UriHelper.parseAndCleanUri(sanitizedFileName);
              ContentResolver contentResolver = getCurrentActivity().getContentResolver();
              inputStream = contentResolver.openInputStream(fileUri);
            } else {
              File fileRequested = new File(fileUri.toString());
              final File srcFile;

              // Without a transfer root, the name is used as given.
              if (fileTransferRootPath == null || fileTransferRootPath.isEmpty()) {
                srcFile = new File(fileRequested.getPath());
              } else {
                // Absolute Unix or Windows paths are kept. Relative ones are joined to the root,
                // for example "a.txt" with root "/x/cache" becomes "/x/cache/a.txt".
                if (FileHelper.isUnixOrWindowsAbsolute(fileRequested)) {
                  srcFile = new File(fileRequested.getPath());
                } else {
                  srcFile = new File(fileTransferRootPath, fileRequested.getPath());
                }
              }
              inputStream = new FileInputStream(srcFile);
              // The file length becomes the Content-Length header below.
              contentLength = srcFile.length();
            }
            // ContentResolver.openInputStream can return null. Turning that into a
            // FileNotFoundException sends it through the IOException path that the task returns.
            if (inputStream == null) {
              throw new FileNotFoundException("Cannot get the input stream from the file name '" + fileName + "'");
            }
            final String url = args[1];
            Log.d("[CLIENT][CONTROLLER] Sending file to the GAS, path: '", fileUri.toString() + "', url: '" + url + "'");
            URL formatUrl = new URL(url);
            Map<String, String> requestProperties = new HashMap<>();
            requestProperties.put("User-Agent", "GMA");
            requestProperties.put("Content-Type", "application/octet-stream");
            // The header is sent only when the length is known, so uploads from content URIs go
            // without it.
            if (contentLength >= 0) {
              requestProperties.put("Content-Length", Long.toString(contentLength));
            }
            OutputStream outputStream = null;
            HttpURLConnection conn = null;
            try {
              HttpRequests.Builder builder = new HttpRequests.Builder(connection, formatUrl)
                  .setMethod(HttpRequests.Method.POST)
                  .setFollowRedirects(true)
                  .setDoOutput(true)
                  .setRequestProperties(requestProperties)
                  .setConnectTimeout(CONNECTION_TIMEOUT_MS);
              conn = builder.connect();
              outputStream = conn.getOutputStream();
              FileHelper.copy(inputStream, outputStream);
              // The input is closed as soon as it is copied; the outer finally closes it again
              // quietly.
              inputStream.close();
              outputStream.flush();
              outputStream.close();
              // Reading the response completes the exchange, and HttpURLConnection throws an
              // IOException here on an error status, which the task then returns as its failure.
              conn.getInputStream().close();
              conn.disconnect();
            } catch(CertificateException e) {
              String serverIssueMsg = "Stopping HTTP connection: certificate not allowed";
              Log.d(serverIssueMsg);
              throw new FileNotFoundException(serverIssueMsg);
            } catch(GeneralSecurityException e) {
              throw new FileNotFoundException("Cannot get the input stream from the file name '" + fileName + "'");
            } finally {
              closeQuietly(outputStream);
              if (conn != null) {
                conn.disconnect();
              }
            }
          } catch(IOException ioe) {
            return ioe;
          } finally {
            closeQuietly(inputStream);
          }
          return null;
        }

        @Override
        public void onPostExecute(final Exception exception) {
          Log.v("public void onPostExecute(exception='", exception, "')");
          if (exception != null) {
            Log.e(exception);
            raiseError(exception.getMessage());
          } else {
            // 1 signals a finished upload to the caller.
            returnValues(1);
          }
        }
      }).execute((String) args[0], (String) args[1]);
    } else {
      raiseError("fgl_getfile front call is only available with HTTP connections");
    }
  }
}
