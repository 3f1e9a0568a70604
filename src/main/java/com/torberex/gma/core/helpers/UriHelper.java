package com.torberex.gma.core.helpers;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.core.android.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Locale;

public class UriHelper {

    private static final String CONTENT_SCHEME = "content";

    /**
     * Parses an image name, URL or content reference as the runtime sends it back: trimmed, with
     * Windows separators turned into '/', and a content reference whose "//" the runtime's path
     * handling folded into one '/' repaired. A null or blank text gives null.
     */
    public static Uri parseAndCleanUri(String uri) {
        Log.v("public static Uri parseAndCleanUri(uri='", uri, "')");

        if (uri == null || uri.trim().isEmpty()) {
            return null;
        }
        String cleaned = uri.trim().replace('\\', '/');
        final String prefix = CONTENT_SCHEME + ":/";
        if (cleaned.regionMatches(true, 0, prefix, 0, prefix.length()) && !cleaned.startsWith("//", prefix.length() - 1)) {
            cleaned = CONTENT_SCHEME + "://" + cleaned.substring(prefix.length());
        }
        return Uri.parse(cleaned);
    }

    /**
     * The text a front call returns to the runtime for a content URI (a picked or taken photo, a
     * file): the URI's encoded form, which parseAndCleanUri, getInputStreamFromPath and the image
     * widgets read back.
     */
    public static String encodeGeneroContent(Context context, Uri uri) {
        Log.v("public static String encodeGeneroContent(context='", context, "', uri='", uri, "')");

        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        return uri.toString();
    }

    /**
     * Opens a file that the runtime names: a content URI through the content resolver, an existing
     * absolute path, or a name searched in each directory of the connection's file search path, as
     * is, then with each extension (".png" or "png" form). Returns null when nothing is found.
     *
     * @throws FileNotFoundException when a content URI or a found file cannot be opened
     */
    public static InputStream getInputStreamFromPath(AbstractClientActivity activity, String path, String[] extensions)
            throws FileNotFoundException {
        Log.v("public static InputStream getInputStreamFromPath(activity='", activity, "', path='", path,
              "', extensions='", extensions, "')");

        if (path == null || path.isEmpty()) {
            return null;
        }
        final Uri uri = parseAndCleanUri(path);
        if (uri != null && CONTENT_SCHEME.equals(uri.getScheme())) {
            return activity == null ? null : activity.getContentResolver().openInputStream(uri);
        }
        final String name = path.startsWith("file://") ? path.substring("file://".length()) : path;
        final File file = new File(name);
        if (file.isAbsolute() && file.isFile()) {
            return new FileInputStream(file);
        }
        if (activity == null || activity.getDvmConnection() == null) {
            return null;
        }
        for (final String directory : activity.getDvmConnection().getFileSearchPath()) {
            File candidate = new File(directory, name);
            if (candidate.isFile()) {
                return new FileInputStream(candidate);
            }
            if (extensions != null) {
                for (final String extension : extensions) {
                    candidate = new File(directory, name + (extension.startsWith(".") ? "" : ".") + extension);
                    if (candidate.isFile()) {
                        return new FileInputStream(candidate);
                    }
                }
            }
        }
        return null;
    }

    /**
     * The MIME type guessed from the extension of the URI's last path segment, or null.
     */
    public static String getMimeType(Uri uri) {
        Log.v("public static String getMimeType(uri='", uri, "')");

        final String segment = uri == null ? null : uri.getLastPathSegment();
        if (segment == null || segment.lastIndexOf('.') < 0) {
            return null;
        }
        final String extension = segment.substring(segment.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null ? mimeType : URLConnection.guessContentTypeFromName(segment);
    }
}
