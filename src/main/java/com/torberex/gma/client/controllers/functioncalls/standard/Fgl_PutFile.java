/*
 * Downloads a file from a URL into local storage over the HTTP DVM connection, the reverse of the
 * upload call. A background task sends a GET that accepts gzip, decompresses when the response
 * says so, and writes the body to the target file. Any checked failure is returned to
 * onPostExecute, which raises its message as an error or returns 1.
 */
package com.torberex.gma.client.controllers.functioncalls.standard;

import android.os.AsyncTask;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.android.AsyncTasksFactory;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.FileHelper;
import com.torberex.gma.core.helpers.http.HttpRequests;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.HttpDvmConnection;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class Fgl_PutFile extends AbstractFunctionCall {

  @Override
  public void invoke(final Object[] args) throws RuntimeException {
    Log.v("public void invoke(args='", args, "')");
    if (args.length != 2) {
      throwIllegalArgumentException(Arg.TWO);
    }
    final AbstractClientActivity activity = (AbstractClientActivity) getCurrentActivity();
    final AbstractDvmConnection connection = activity.getDvmConnection();
    if (connection instanceof HttpDvmConnection) {

      final String fileTransferRootPath = Path.getPublicAppdataCachePath(getCurrentActivity());

      AsyncTasksFactory.create(new AsyncTasksFactory.Callback<String, Exception>() {
        @Override
        public Exception doInBackground(final AsyncTask task, final String... args) {
          Log.v("public Exception doInBackground(args='", args, "')");
          final String downloadUrl = args[0];
          final String destFilePath = args[1];

          HttpURLConnection conn = null;
          InputStream in = null;
          OutputStream out = null;
          try {
            URL url = new URL(downloadUrl);
            Map<String, String> requestProperties = new HashMap<>();
            requestProperties.put("User-Agent", "GMA");
            requestProperties.put("Accept", "application/octet-stream");
            // gzip is offered, and the check below decides whether the response body needs
            // unwrapping.
            requestProperties.put("Accept-Encoding", "gzip");
            HttpRequests.Builder builder = new HttpRequests.Builder(connection, url)
                    .setMethod(HttpRequests.Method.GET)
                    .setDoInput(true)
                    .setRequestProperties(requestProperties)
                    .setConnectTimeout(5000); // 5s

            conn = builder.connect();

            String contentEncoding = conn.getContentEncoding();
            // Only a Content-Encoding of exactly "gzip" is wrapped in a GZIPInputStream; any other
            // value is read raw.
            if (contentEncoding != null && contentEncoding.equals("gzip")) {
              in = new GZIPInputStream(conn.getInputStream());
            } else {
              in = conn.getInputStream();
            }

            // A leading "/" marks an absolute target. Anything else goes under the transfer root;
            // if that root is null, File(String, String) treats the name alone as the path.
            if (destFilePath.startsWith("/")) {
              out = new FileOutputStream(new File(destFilePath));
            } else {
              out = new FileOutputStream(new File(fileTransferRootPath, destFilePath));
            }

            FileHelper.copy(in, out);

            in.close();
            out.close();
          } catch (IOException ioe) {
            return ioe;
          } catch(CertificateException e) {
            String serverIssueMsg = "Stopping HTTP connection: certificate not allowed";
            Log.d(serverIssueMsg);
            return e;
          } catch(GeneralSecurityException e) {
            Log.d(e);
            return e;
          } finally {
            // Quietly closes anything left open after an early failure; streams already closed
            // above are closed again without effect.
            closeQuietly(in);
            closeQuietly(out);
            if (conn != null) {
              conn.disconnect();
            }
          }
          return null;
        }

        @Override
        public void onPostExecute(final Exception exception) {
          Log.v("public void onPostExecute(exception='", exception, "')");
          if (exception != null) {
            raiseError(exception.getMessage());
          } else {
            // 1 signals a finished download; args[0] is the URL and args[1] is the target path.
            returnValues(1);
          }
        }
      }).execute((String) args[0], (String) args[1]);
    } else {
      raiseError("fgl_putfile front call is only available with HTTP connections");
    }
  }

  private static void closeQuietly(final Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException ignored) {
        // nothing more to do
      }
    }
  }
}
