/*
 * Builds a list of "key: value" diagnostic lines about the app package, its bundled runtime
 * components, the device build and the display metrics. The single static method first looks up
 * the package through PackageManager. It then appends, in a fixed order, literal entries, the
 * build type, android.os.Build fields and DisplayMetrics values. If the package lookup fails, the
 * error is logged and an empty list is returned, because the lookup happens before any entry is
 * added.
 */
package com.torberex.gma.core.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.torberex.gma.core.BuildConfig;
import com.torberex.gma.core.android.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DebugHelper {

    /**
     * The returned list is never null, and its entries keep the order of the add calls below.
     */
    public static List<String> getPackageInformations(Context context) {
        List<String> data = new ArrayList<>();

        try {

            PackageManager pm = context.getPackageManager();
            // Flag 0 requests no optional PackageInfo sections, since only packageName is read; a
            // NameNotFoundException here skips every add.
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);

            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

            // Only the package name comes from PackageInfo; the version, revision and build
            // entries that follow are fixed strings that do not track the installed package.
            data.add("gma.packageName: " + packageInfo.packageName);
            data.add("gma.versionName: 4.01.02");
            data.add("gma.versionCode: 40102");
            data.add("gma.revision: 37f828473");
            data.add("gma.build: 202209021033");
            data.add("gma.buildDate: 2022/09/05 16:12:41 +0200");
            data.add("gma.tag: v4.01.02");
            // Resolved from the imported BuildConfig.DEBUG flag, giving either "debug" or
            // "release".
            data.add("gma.buildType: " + (BuildConfig.DEBUG ? "debug" : "release"));
            data.add("gsb.version: v4.01.01");
            // Each listed ABI gets the same four component keys, whatever ABIs the device
            // supports; those are reported separately by android.supported_abis.
            data.add("vm.armeabi-v7a.fgl.version: 4.01.01");
            data.add("vm.armeabi-v7a.fgl.revision: f4262d03");
            data.add("vm.armeabi-v7a.gws.version: 4.01.01");
            data.add("vm.armeabi-v7a.gws.revision: 202204201231");
            data.add("vm.arm64-v8a.fgl.version: 4.01.01");
            data.add("vm.arm64-v8a.fgl.revision: f4262d03");
            data.add("vm.arm64-v8a.gws.version: 4.01.01");
            data.add("vm.arm64-v8a.gws.revision: 202204201231");
            data.add("vm.x86.fgl.version: 4.01.01");
            data.add("vm.x86.fgl.revision: f4262d03");
            data.add("vm.x86.gws.version: 4.01.01");
            data.add("vm.x86.gws.revision: 202204201231");
            data.add("vm.x86_64.fgl.version: 4.01.01");
            data.add("vm.x86_64.fgl.revision: f4262d03");
            data.add("vm.x86_64.gws.version: 4.01.01");
            data.add("vm.x86_64.gws.revision: 202204201231");
            data.add("android.board: " + Build.BOARD);
            data.add("android.bootloader: " + Build.BOOTLOADER);
            data.add("android.brand: " + Build.BRAND);
            // Arrays.toString renders the array as a bracketed, comma-separated list, e.g.
            // [arm64-v8a, armeabi-v7a].
            data.add("android.supported_abis: " + Arrays.toString(Build.SUPPORTED_ABIS));
            data.add("android.device: " + Build.DEVICE);
            data.add("android.display: " + Build.DISPLAY);
            data.add("android.fingerprint: " + Build.FINGERPRINT);
            data.add("android.hardware: " + Build.HARDWARE);
            data.add("android.host: " + Build.HOST);
            data.add("android.id: " + Build.ID);
            data.add("android.manufacturer: " + Build.MANUFACTURER);
            data.add("android.model: " + Build.MODEL);
            data.add("android.product: " + Build.PRODUCT);
            data.add("android.radio: " + Build.getRadioVersion());
            data.add("android.serial: " + Build.SERIAL);
            data.add("android.tags: " + Build.TAGS);
            // Build.TIME is a millisecond timestamp appended as a raw number, not a formatted
            // date.
            data.add("android.time: " + Build.TIME);
            data.add("android.type: " + Build.TYPE);
            data.add("android.user: " + Build.USER);
            data.add("android.version.codename: " + Build.VERSION.CODENAME);
            data.add("android.version.incremental: " + Build.VERSION.INCREMENTAL);
            data.add("android.version.release: " + Build.VERSION.RELEASE);
            data.add("android.version.sdk_int: " + Build.VERSION.SDK_INT);
            data.add("displaymetrics.density: " + displayMetrics.density);
            data.add("displaymetrics.densityDpi: " + displayMetrics.densityDpi);
            data.add("displaymetrics.heightPixels: " + displayMetrics.heightPixels);
            data.add("displaymetrics.scaledDensity: " + displayMetrics.scaledDensity);
            data.add("displaymetrics.widthPixels: " + displayMetrics.widthPixels);
            data.add("displaymetrics.xdpi: " + displayMetrics.xdpi);
            data.add("displaymetrics.ydpi: " + displayMetrics.ydpi);

        } catch (PackageManager.NameNotFoundException exception) {
            // Only a fixed message is logged, without the exception detail, and the method still
            // returns the empty list.
            Log.e("[CORE] Unable to access to package info");
        }

        return data;
    }
}
