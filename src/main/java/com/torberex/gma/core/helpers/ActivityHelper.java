package com.torberex.gma.core.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Boast;
import com.torberex.gma.core.android.Log;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This class keep some functions related to the activity
 */
public class ActivityHelper {

    /**
     * Fallback prefix tried by getDrawableItentifier when the plain name has no drawable.
     */
    private static final String DRAWABLE_ICON_PREFIX = "gma_ic_";
    /**
     * -1 means not computed yet. Once set, the value is reused for the whole process, taken from
     * the first context's theme.
     */
    private static int        DEFAULT_TEXT_SIZE = -1;
    /**
     * {@link TypedArray} accessor.
     *
     * @param context       calling context
     * @param attrResources array of resources
     * @return TypedArray
     */
    public static TypedArray getAttribute(Context context, int... attrResources) {
        // The caller owns the returned TypedArray and must recycle it.
        return context.obtainStyledAttributes(attrResources);
    }

    public static TypedArray getStyleAttributes(Context context, int styleRId, int... attrResources) {
        return context.obtainStyledAttributes(styleRId, attrResources);
    }

    public static Drawable getDrawable(Context context, int resourceId) {
        return ResourcesCompat.getDrawable(context.getResources(), resourceId, context.getTheme());
    }

    public static void setBackground(View view, Drawable background) {
        Log.v("public void setBackground(view='", view, "', background='", background, "')");

        view.setBackground(background);
    }

    public static int getColor(Context context, int resourceId) {
        // The themed overload exists only from API 23. Older releases use the untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getResources().getColor(resourceId, context.getTheme());
        }
        else {
            //noinspection deprecation
            return context.getResources().getColor(resourceId);
        }
    }

    public static Locale getLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the configuration holds a locale list, and the first entry is the
            // primary one.
            return context.getResources().getConfiguration().getLocales().get(0);
        }
        else {
            //noinspection deprecation
            return context.getResources().getConfiguration().locale;
        }
    }

    public static String getLocaleLanguage(Context context) {
        Locale locale = getLocale(context);
        // A missing locale is reported as "unknown" rather than null.
        if (locale == null)
            return "unknown";
        return locale.getLanguage();
    }

    public static String getLocaleWithCountry(Context context) {
        Locale locale = getLocale(context);
        if (locale == null)
            return "unknown";
        return locale.toString();
    }

    /**
     * Returns the resource identifier from name, type and packageName
     *
     * @param context the context
     * @param name The name of the desired resource
     * @param defType The default resource type to find, if "type/" is not included in the name
     * @return int The associated resource identifier. Returns 0 if no such resource was found.
     */
    public static int getIdentifier(Context context, String name, String defType) {
        // The result is never negative, and 0 means no resource was found.
        return Math.max(context.getResources().getIdentifier(name, defType, context.getPackageName()), 0);
    }

    /**
     * Returns the resource identifier of the drawable from the image name
     *
     * @param context the context
     * @param imageName The name of the desired resource
     * @return int The associated resource identifier. Returns 0 if no such resource was found.
     */
    public static int getDrawableItentifier(Context context, String imageName) {
        // Tries four names in order and keeps the first non-zero id. For "Accept" that is
        // "Accept", "accept", "gma_ic_Accept", then "gma_ic_accept".
        int resourceId = getIdentifier(context, imageName, "drawable");
        if (resourceId == 0)
            resourceId = getIdentifier(context, imageName.toLowerCase(Locale.US), "drawable");
        if (resourceId == 0)
            resourceId = getIdentifier(context, DRAWABLE_ICON_PREFIX + imageName, "drawable");
        if (resourceId == 0)
            resourceId = getIdentifier(context, DRAWABLE_ICON_PREFIX + imageName.toLowerCase(Locale.US), "drawable");
        return resourceId;
    }

    /**
     * Dump the heap in "hprof" format into the private dumps folder
     *
     * @return the absolute path of the dump file
     */
    public static String dumpHprofData(Context context) {
        Log.v("public String dumpHprofData(context='", context, "')");

        // The stamp has second resolution, so two dumps in the same second get the same file name.
        // Locale.US keeps the digits ASCII.
        DateFormat    nameDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        String        timeStamp = nameDateFormat.format(new Date());
        String        fileName = "gma-dump-id-" + timeStamp + ".hprof";
        File          file = new File(Path.getPrivateRootDumpsPath(context), fileName);

        try {
            Debug.dumpHprofData(file.getAbsolutePath());
        }
        catch (IOException e) {
            Log.e("[CORE] Unable to create the dump file:", e);
        }

        // The path is returned even when the dump threw, so the file may not exist.
        return file.getAbsolutePath();
    }

    /**
     * Get available disk space
     *
     * @return available disk space in bytes
     */
    public static long getDeviceInternalFreeMemory(Context context) {
        // Measures free disk space on the file system holding the private apps path, not RAM.
        String  path               = Path.getPrivateAppsPath(context);
        StatFs  statFs             = new StatFs(path);

        return getDeviceFreeMemoryFromStatFsL18(statFs);
    }

    /**
     * Get available disk space
     *
     * @param statFs the statics filesystem
     * @return device free memory
     */
    private static long getDeviceFreeMemoryFromStatFsL18(StatFs statFs) {
        // The long-returning getters avoid int overflow on large volumes. For example, 4096-byte
        // blocks times 1,000,000 free blocks gives 4,096,000,000 bytes.
        long blockSize  = statFs.getBlockSizeLong();
        long freeBlocks = statFs.getAvailableBlocksLong();

        return blockSize * freeBlocks;
    }

    /**
     * Get the device IMEI
     *
     * @param context The context to get the TELEPHONY_SERVICE
     * @return the IMEI or null
     */
    public static String getDeviceIMEI(Context context) {
        TelephonyManager m_telephonyManager;
        String           m_device_IMEI = null;

        m_telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Null when there is no telephony service or it reports no id.
        if (m_telephonyManager != null && m_telephonyManager.getDeviceId() != null)
            m_device_IMEI = m_telephonyManager.getDeviceId();
        return m_device_IMEI;
    }

    /**
     * Get the device ICCID
     *
     * @param context The context to get the TELEPHONY_SERVICE
     * @return the ICCID or null
     */
    public static String getDeviceUCCID(Context context) {
        TelephonyManager m_telephonyManager;
        String           m_device_ICCID = null;

        m_telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (m_telephonyManager != null && m_telephonyManager.getSimSerialNumber() != null)
            m_device_ICCID = m_telephonyManager.getSimSerialNumber();
        return m_device_ICCID;
    }

    /**
     * This method return a device id in order with this priority:
     * <ul>
     * <li>IMEI if available</li>
     * <li>Settings.Secure.ANDROID_ID</li>
     * </ul>
     *
     * @param context context
     * @return device identifier
     */
    public static String getDeviceId(Context context) {
        // Read the device IMEI
        String deviceId = getDeviceIMEI(context);

        // Falls back to Settings.Secure.ANDROID_ID when no IMEI is available.
        if (deviceId != null)
            return deviceId;
        else
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Helps to hide soft keyboard
     *
     * @param activity activity
     */
    public static void hideSoftKeyboard(Activity activity) {
        Log.v("public void hideSoftKeyboard(activity='", activity, "')");

        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Does nothing if there is no input method service or no focused view.
        if (inputMethodManager != null) {
            View currentFocus = activity.getCurrentFocus();
            if (currentFocus != null)
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    /**
     * Get default textSize of views
     *
     * @param context The context
     * @return The textSize
     */
    public static int getDefaultTextSize(Context context) {
        if (DEFAULT_TEXT_SIZE == -1) {
            TypedValue typedValue = new TypedValue();
            // Resolves the theme's textAppearance style and reads its textSize. A missing size
            // yields -1, which leaves the cache empty so it is retried on the next call.
            context.getTheme().resolveAttribute(android.R.attr.textAppearance, typedValue, true);
            int[] textSizeAttrValue = new int[]{android.R.attr.textSize};
            TypedArray a = context.obtainStyledAttributes(typedValue.data, textSizeAttrValue);
            DEFAULT_TEXT_SIZE = a.getDimensionPixelSize(0, -1);
            a.recycle();
        }
        return DEFAULT_TEXT_SIZE;
    }

    /**
     * Return the support action bar of the activity attach to this abstract node
     *
     * @param node the node
     * @return The android action bar used by the activity
     */
    public static ActionBar getSupportActionBar(AbstractNode node) {
        // The node must belong to an application that has an activity, since every link in the
        // chain is dereferenced.
        return node.getApplication().getActivity().getSupportActionBar();
    }

    /**
     * Check if the class exist or not
     *
     * @param className the class name
     * @return true if exists, otherwise false
     */
    public static boolean hasClass(String className) {
        try {
            // Class.forName also initializes the class, so its static initializers run here.
            Class.forName(className);
        }
        catch (ClassNotFoundException ignored) {
            return false;
        }
        return true;
    }

    /**
     * Helper method used to grant an URI permission to all the compatible receivers of the given intent.
     * The package on the intent must not be specified. The granted permissions will be read permission and write permission.
     *
     * @param context The context uses to grant the permission
     * @param intent  The intent to use to search receivers
     * @param uri     The uri to grant the permission
     */
    public static void grantUriPermissionOnIntent(Context context, Intent intent, Uri uri) {
        Log.v("public void grantUriPermissionOnIntent(context='", context, "', intent='", intent, "', uri='", uri, "')");

        // MATCH_DEFAULT_ONLY limits the list to activities accepting CATEGORY_DEFAULT. Each
        // matching package gets both read and write access.
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    /**
     * Check if the natural orientation of the device is landscape.
     *
     * @param context The context used to get the orientation
     * @return true if the natural orientation is landscape, false otherwise
     */
    public static boolean isNaturalOrientationLandscape(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation;
        Configuration configuration = context.getResources().getConfiguration();

        if (wm != null) {
            rotation = wm.getDefaultDisplay().getRotation();
            // A landscape configuration at rotation 0 or 180, or a portrait one at 90 or 270,
            // means the device's natural orientation is landscape. A tablet held wide at
            // ROTATION_0 gives true.
            return (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ||
                    (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
        }
        // Reports false when no window manager is available.
        return false;
    }

    /**
     * Retrieve a DiplayMetrics for a given activity
     *
     * @param context the context
     * @return the display metrics
     */
    @Nullable
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager  wm             = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics;
        }
        return null;
    }

    /**
     * Retrieve the device display width for a given activity
     *
     * @param context the context
     * @return the width in pixels, or -1
     */
    public static int getDeviceWidth(Context context) {
        DisplayMetrics displayMetrics = getDisplayMetrics(context);

        // -1 signals that no window manager was available.
        if (displayMetrics != null)
            return displayMetrics.widthPixels;
        return -1;
    }

    /**
     * Retrieve the device display height for a given activity
     *
     * @param context the context
     * @return the height in pixels, or -1
     */
    public static int getDeviceHeight(Context context) {
        DisplayMetrics displayMetrics = getDisplayMetrics(context);

        if (displayMetrics != null)
            return displayMetrics.heightPixels;
        return -1;
    }

    /**
     * Ask the device to vibrate
     *
     * @param context    the context
     * @param durationMs The desired duration of the vibration in ms
     */
    public static void vibrate(Context context, int durationMs) {
        Log.v("public void vibrate(context='", context, "', durationMs='", durationMs, "')");

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Devices without vibration hardware only log an error.
        if (vibrator != null && vibrator.hasVibrator())
            vibrator.vibrate(durationMs);
        else
            Log.e("[CORE] No vibrator service available");
    }


    /**
     * clear the GMA cache folder
     *
     * @param context application context needed for Path access
     */
    public static void clearCache(Context context) {
        Log.v("public void clearCache(context='", context, "')");

        File cachePath = context.getCacheDir();

        // The cache directory itself is deleted, so the static folders are recreated and the toast
        // shown only when the delete reports success.
        if (cachePath != null && FileHelper.delete(cachePath)) {
            Path.createStaticCacheFolders(context);
            Boast.showText(context, R.string.cache_cleared, Toast.LENGTH_SHORT);
        }
    }}
