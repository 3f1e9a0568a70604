/*
 * Builds absolute directory paths in the app's private storage and in its external, user-visible
 * storage, and creates or deletes those directories. Every path is joined by string concatenation
 * onto one of four roots: the data directory, the internal cache directory, the external cache
 * directory and the external files directory. Per-connection paths place the numeric connection id
 * as a folder under "connections", with the same layout on the private and public sides. The
 * create and delete methods log each FileHelper result and go on, so one failure does not stop the
 * later steps. Static folders are created once for the app's lifetime; per-connection folders are
 * created by createApplicationCacheFolders and removed by deleteApplicationCacheFolders.
 */
package com.torberex.gma.core;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.FileHelper;

import java.io.File;
import java.io.IOException;

public class Path
{

    // Application path keys private to Genero-UL/BDL/Binary => getPrivate...
    public static String getPrivateRootPath(Context context) { return context.getApplicationInfo().dataDir; }

    /**
     * Sits directly under the data directory, next to fgldir and ur.
     */
    public static String getPrivateAppsPath(Context context) { return getPrivateRootPath(context) + File.separatorChar + "InternalGeneroApps"; }
    public static String getPrivateFglDirPath(Context context) { return getPrivateRootPath(context) + File.separatorChar + "fgldir"; }
    /**
     * Example: with data directory D the result is D/fgldir/web_utilities/gbc/gbc.
     */
    public static String getPrivateFglURPath(Context context) { return getPrivateFglDirPath(context) + File.separatorChar + "web_utilities" + File.separatorChar + "gbc" + File.separatorChar + "gbc"; }

    public static String getPrivateCachePath(Context context) { return context.getCacheDir().getAbsolutePath(); }
    public static String getPrivateRootDumpsPath(Context context) { return getPrivateCachePath(context) + File.separatorChar + "dumps"; }
    public static String getPrivateLogcatLogsPath(Context context) { return getPrivateCachePath(context) + File.separatorChar + "logcat_logs"; }

    public static String getPrivateURPath(Context context) { return getPrivateRootPath(context) + File.separatorChar + "ur"; }
    public static String getPrivateGbcPath(Context context) { return getPrivateURPath(context) + File.separatorChar + "gbc"; }

    /**
     * Parent of all per-connection folders; connection id 42 gives cacheDir/connections/42.
     */
    public static String getPrivateCacheConnectionsPath(Context context) { return getPrivateCachePath(context) + File.separatorChar + "connections"; }
    public static String getPrivateCacheTmpPath(Context context) { return getPrivateCachePath(context) + File.separatorChar + "tmp"; }
    public static String getPrivateHttpCachePath(Context context) { return getPrivateCachePath(context) + File.separatorChar + "http"; }
    // Application path keys private to Genero-UL/BDL/Binary => getPrivate...


    public static String getPrivateAppCacheRootPath(Context context, long dvmConnectionId) { return  getPrivateCacheConnectionsPath(context) + File.separatorChar + dvmConnectionId; }
    public static String getPrivateFglResourcesCachePath(Context context) { return  getPrivateCachePath(context) + File.separatorChar + "fgl_resources"; }

    /**
     * These three sit inside the per-connection root, so this tmp is separate from the cache-level
     * tmp of getPrivateCacheTmpPath.
     */
    public static String getPrivateAppHttpTempCachePath(Context context, long dvmConnectionId) { return getPrivateAppCacheRootPath(context, dvmConnectionId) + File.separatorChar + "http_tmp"; }
    public static String getPrivateAppVMLogsCachePath(Context context, long dvmConnectionId) { return getPrivateAppCacheRootPath(context, dvmConnectionId) + File.separatorChar + "vm_logs"; }
    public static String getPrivateAppTempCachePath(Context context, long dvmConnectionId) { return getPrivateAppCacheRootPath(context, dvmConnectionId) + File.separatorChar + "tmp"; }

    // Application path keys public to the user => getPublic...
    // On devices that include dedicated external/sdcard storage
    // getExternal{Files,Cache}Dir return paths on the dedicated storage device
    // On devices that do not have dedicated external/sdcard storage the paths returned are under
    // /mnt/shell/emulated/0/Android/data/com.example.android.testapps/cache
    public static boolean doesExternalCacheDirExists(Context context)
    {
        Log.v("public boolean doesExternalCacheDirExists(context='", context, "')");
        // getExternalCacheDir returns null when shared storage is unavailable, so null is checked
        // before exists is called.
        return (context.getExternalCacheDir() != null && context.getExternalCacheDir().exists());
    }
    /**
     * Calls getExternalCacheDir without a null check, so with no shared storage this throws
     * NullPointerException; doesExternalCacheDirExists lets a caller test first. Id 7 gives
     * externalCache/connections/7.
     */
    public static String getPublicCacheRootPath(Context context, long dvmConnectionId) { return context.getExternalCacheDir().getAbsolutePath() + File.separatorChar + "connections" + File.separatorChar + dvmConnectionId; }
    public static String getPublicVCardCachePath(Context context, long dvmConnectionId) { return getPublicCacheRootPath(context, dvmConnectionId) + File.separatorChar + "vcard"; }

    /**
     * Same root as the per-connection overload, without the connections/id suffix; the about and
     * appdata folders hang from it.
     */
    public static String getPublicCacheRootPath(Context context) { return context.getExternalCacheDir().getAbsolutePath(); }

    public static String getPublicAboutCachePath(Context context) { return getPublicCacheRootPath(context) + File.separatorChar + "about"; }
    public static String getPublicAppdataCachePath(Context context) { return getPublicCacheRootPath(context) + File.separatorChar + "appdata"; }

    public static String getPublicRootPath(Context context) { return context.getExternalFilesDir(null).getAbsolutePath(); }
    /**
     * A non-null type names a subfolder of the external files directory; getPublicAppsPath passes
     * "GeneroApps".
     */
    public static String getPublicRootPath(Context context, String type) { return context.getExternalFilesDir(type).getAbsolutePath(); }
    public static String getPublicAppsPath(Context context) { return getPublicRootPath(context, "GeneroApps"); }
    // Application path keys public to the user => getPublic...

    // "static" directories live as long as the application lives
    public static void createStaticFolders(final Context context)
    {
        Log.v("public void createStaticFolders(context='", context, "')");
        // Create the public applications folder
        File publicAppsFile = new File(getPublicAppsPath(context));
        // The placeholder is made whenever it is missing, creating the folder first if needed.
        if (! new File(publicAppsFile, "Place any Genero executable here").exists())
        {
            // Short-circuits: the folder is created only when missing, and an existing folder
            // counts as success.
            boolean success = publicAppsFile.exists() || FileHelper.createFolder(publicAppsFile);
            Log.d("[CORE] Try to create public Genero applications folder: ", publicAppsFile.getAbsolutePath(), " > ", success);
            if (success) {
                // Create a placeholder file in the folder and make it known to the media scanner
                final File dummy = new File(publicAppsFile, "Place any Genero executable here");
                if (! dummy.exists())
                {
                    try {
                        // createNewFile returns false if the file appeared in the meantime; the
                        // result is kept in success for the log line.
                        if ((success = dummy.createNewFile()) == true)
                        {
                            // Run the scanner to refresh
                            Log.d("[CORE] Try to create placeholder text file: ", dummy.getAbsolutePath(), " > ", success);
                            // Registers the placeholder with the media scanner so the folder shows
                            // up to file browsers; the listener runs later, asynchronously, and
                            // only logs.
                            MediaScannerConnection.scanFile(context, new String[]{dummy.getAbsolutePath()}, new String[]{"text/plain"},
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {
                                            Log.v("public void onScanCompleted(path='", path, "', uri='", uri, "')");
                                            Log.e("[CORE] Scan completed ", path);
                                        }
                                    }
                            );
                        }
                        else
                        {
                            Log.e("[CORE] Couldn't create file ", dummy.getAbsolutePath());
                        }
                    }
                    catch (IOException exception)
                    {
                        // The IOException is logged and the method returns normally, leaving the
                        // folder without a placeholder.
                        Log.e("[CORE] Unable to create the placeholder text", exception);
                    }
                }
            }
            else
            {
                Log.e("[CORE] Unable to create folder ", publicAppsFile);
            }
        }
    }

    /**
     * Creates the per-connection root first and then its vm_logs child; the first result does not
     * gate the second.
     */
    public static void createVMLogsCacheFolder(Context context, long dvmConnectionId) {
        Log.v("public void createVMLogsCacheFolder(context='", context, "', dvmConnectionId='", dvmConnectionId, "')");
        boolean success = FileHelper.createFolder(getPrivateAppCacheRootPath(context, dvmConnectionId));
        Log.d("[CORE] Try to create cache folder: ", getPrivateAppCacheRootPath(context, dvmConnectionId), " > ", success);

        success = FileHelper.createFolder(getPrivateAppVMLogsCachePath(context, dvmConnectionId));
        Log.d("[CORE] Try to create cache folder: ", getPrivateAppVMLogsCachePath(context, dvmConnectionId), " > ", success);
    }

    // "static" cache folders live as long as the application lives
    public static void createStaticCacheFolders(Context context)
    {
        Log.v("public void createStaticCacheFolders(context='", context, "')");
        // Each result is logged and then overwritten, so a failed folder does not stop the next
        // one.
        boolean    success = FileHelper.createFolder(getPrivateRootDumpsPath(context));
        Log.d("[CORE] Try to create cache folder: ", getPrivateRootDumpsPath(context), " > ", success);
        success = FileHelper.createFolder(getPrivateLogcatLogsPath(context));
        Log.d("[CORE] Try to create cache folder: ", getPrivateLogcatLogsPath(context), " > ", success);
        success = FileHelper.createFolder(getPrivateHttpCachePath(context));
        Log.d("[CORE] Try to create cache folder: ", getPrivateHttpCachePath(context), " > ", success);
        success = FileHelper.createFolder(getPrivateCacheTmpPath(context));
        Log.d("[CORE] Try to create cache folder: ", getPrivateCacheTmpPath(context), " > ", success);
        // Goes through the external cache root, so with no shared storage this throws before the
        // log line runs.
        success = FileHelper.createFolder(getPublicAppdataCachePath(context));
        Log.d("[CORE] Try to create cache folder: ", getPublicAppdataCachePath(context), " > ", success);
    }

    // Application folders live as long as the application connects
    public static void createApplicationCacheFolders(Context context, long dvmConnectionId)
    {
        Log.v("public void createApplicationCacheFolders(context='", context, "', dvmConnectionId='", dvmConnectionId, "')");
        // Private folders (application)
        boolean success = FileHelper.createFolder(getPrivateAppCacheRootPath(context, dvmConnectionId));
        Log.d("[CORE] Try to create cache folder: ", getPrivateAppCacheRootPath(context, dvmConnectionId), " > ", success);
        success = FileHelper.createFolder(getPrivateAppTempCachePath(context, dvmConnectionId));
        Log.d("[CORE] Try to create cache folder: ", getPrivateAppTempCachePath(context, dvmConnectionId), " > ", success);
        // Public folders (user)
        success = FileHelper.createFolder(getPublicCacheRootPath(context, dvmConnectionId));
        Log.d("[CORE] Try to create cache folder: ", getPublicCacheRootPath(context, dvmConnectionId), " > ", success);
        success = FileHelper.createFolder(getPublicVCardCachePath(context, dvmConnectionId));
        Log.d("[CORE] Try to create cache folder: ", getPublicVCardCachePath(context, dvmConnectionId), " > ", success);
    }

    public static void deleteApplicationCacheFolders(Context context, long dvmConnectionId)
    {
        Log.v("public void deleteApplicationCacheFolders(context='", context, "', dvmConnectionId='", dvmConnectionId, "')");
        // Only the two per-connection roots, private and public, are deleted here; their
        // subfolders get no separate calls.
        boolean success = FileHelper.delete(getPrivateAppCacheRootPath(context, dvmConnectionId));
        Log.d("[CORE] Try to delete cache folder: ", getPrivateAppCacheRootPath(context, dvmConnectionId), " > ", success);
        // Public folders (user)
        success = FileHelper.delete(getPublicCacheRootPath(context, dvmConnectionId));
        Log.d("[CORE] Try to delete cache folder: ", getPublicCacheRootPath(context, dvmConnectionId), " > ", success);
    }

    /**
     * Creates only the private per-connection root, without tmp, vm_logs or any public folder.
     */
    public static void createURCacheFolders(Context context, long dvmConnectionId)
    {
        Log.v("public void createURCacheFolders(context='", context, "', dvmConnectionId='", dvmConnectionId, "')");
        // Private folders (application)
        boolean success = FileHelper.createFolder(getPrivateAppCacheRootPath(context, dvmConnectionId));
        Log.d("[CORE] Try to create cache folder: ", getPrivateAppCacheRootPath(context, dvmConnectionId), " > ", success);
    }

    public static void createAboutCacheFolder(Context context)
    {
        Log.v("public void createAboutCacheFolder(context='", context, "')");
        // Public folders (user)
        boolean success = FileHelper.createFolder(getPublicAboutCachePath(context));
        Log.d("[CORE] Try to create cache folder: ", getPublicAboutCachePath(context), " > ", success);
    }

    public static void deleteAboutCacheFolder(Context context)
    {
        Log.v("public void deleteAboutCacheFolder(context='", context, "')");
        // Public folders (user)
        boolean success = FileHelper.delete(getPublicAboutCachePath(context));
        Log.d("[CORE] Try to delete cache folder: ", getPublicAboutCachePath(context), " > ", success);
    }
}
