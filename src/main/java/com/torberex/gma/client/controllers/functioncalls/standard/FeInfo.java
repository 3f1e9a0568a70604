/*
 * Answers one query about the front end, the device or its display, given as a single property
 * name. The name is lowercased and mapped to an integer code by the first switch, and the second
 * switch works out the value for that code. The value goes back through returnValues, or a failure
 * is reported through raiseError. On API 23 and above, the phone identifiers (device id, IMEI,
 * ICCID) first ask for READ_PHONE_STATE, and their result is sent from the permission callbacks,
 * so it may arrive after invoke has returned.
 */
package com.torberex.gma.client.controllers.functioncalls.standard;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.torberex.gma.client.GeneroURActivity;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.NetHelper;
import com.torberex.gma.extension.v1.ActivityPermissionsHelper;
import com.torberex.gma.extension.v1.IPermissionsRequester;

import java.util.Formatter;
import java.util.Locale;

public class FeInfo extends AbstractFunctionCall {

  /**
   * Internal codes for the supported property names, all distinct from 0 to 19. The first switch
   * in invoke turns names into these codes and the second dispatches on them, so adding a property
   * needs a constant, a name case and a value case.
   */
  private static final int FE_NAME = 0;
  private static final int FE_PATH = 1;
  private static final int FE_VERSION = 2;
  private static final int FREE_STORAGESPACE = 3;
  private static final int OS_TYPE = 4;
  private static final int OS_VERSION = 5;
  private static final int NUM_SCREENS = 6;
  private static final int SCREEN_RESOLUTION = 7;
  private static final int IP = 8;
  private static final int DATA_DIRECTORY = 9;
  private static final int DEVICE_MODEL = 10;
  private static final int DEVICE_ID = 11;
  private static final int UDID = 12;
  private static final int ICCID = 13;
  private static final int IMEI = 14;
  private static final int ISACTIVEX = 15;
  private static final int PPI = 16;
  private static final int TARGET = 17;
  private static final int USER_PREFERRED_LANG = 18;
  private static final int WINDOW_SIZE = 19;

  @Override
  public void invoke(Object[] args) throws RuntimeException {
    Log.v("public void invoke(args='", args, "')");

    // Exactly one argument, the property name, is accepted.
    if(args.length != 1) {
      throwIllegalArgumentException(Arg.ONE);
    }
    // A null name is reported as an error and the method stops here, before the cast and
    // toLowerCase below would run on it.
    if(args[0] == null) {
      raiseError("No argument given");
      return;
    }
    // Lowercasing with Locale.US makes matching case-insensitive whatever the device language is,
    // for example "ScreenResolution" becomes "screenresolution". An argument that is not a String
    // fails this cast.
    String argStr = ((String)args[0]).toLowerCase(Locale.US);
    // -1 matches no value case, so any name missing from the first switch reaches the default
    // branch of the second switch and is reported as unknown.
    int argCode = -1;
    switch (argStr) {
      case "fename":
        argCode = FE_NAME;
        break;
      case "fepath":
        argCode = FE_PATH;
        break;
      case "feversion":
        argCode = FE_VERSION;
        break;
      case "osversion":
        argCode = OS_VERSION;
        break;
      case "ostype":
        argCode = OS_TYPE;
        break;
      case "numscreens":
        argCode = NUM_SCREENS;
        break;
      case "freestoragespace":
        argCode = FREE_STORAGESPACE;
        break;
      case "screenresolution":
        argCode = SCREEN_RESOLUTION;
        break;
      case "ip":
        argCode = IP;
        break;
      case "datadirectory":
        argCode = DATA_DIRECTORY;
        break;
      case "devicemodel":
        argCode = DEVICE_MODEL;
        break;
      case "deviceid":
        argCode = DEVICE_ID;
        break;
      case "udid":
        argCode = UDID;
        break;
      case "iccid":
        argCode = ICCID;
        break;
      case "imei":
        argCode = IMEI;
        break;
      case "isactivex":
        argCode = ISACTIVEX;
        break;
      case "ppi":
        argCode = PPI;
        break;
      case "target":
        argCode = TARGET;
        break;
      case "userpreferredlang":
        argCode = USER_PREFERRED_LANG;
        break;
      case "windowsize":
        argCode = WINDOW_SIZE;
        break;
      default:
        break;
    }

    switch (argCode) {
      case DEVICE_ID:
        // Runtime permissions exist from Android 6.0 (API 23), so only there is READ_PHONE_STATE
        // requested before the device id is read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          ActivityPermissionsHelper
            .askForPermission(getCurrentActivity(),
                              Manifest.permission.READ_PHONE_STATE,
                              new IPermissionsRequester() {
                                @Override
                                public void onPermissionResult(final int requestCode,
                                                               final String[] permissions,
                                                               final int[] grantResults) {
                                  // Only logged: the value or the error is sent from
                                  // onPermissionGranted or onPermissionDenied, not from here.
                                  Log.v("public void onPermissionResult(requestCode='", requestCode, "', permissions='", permissions,
                                        "', grantResults='", grantResults, "')");
                                }

                                @Override
                                public void onPermissionGranted(final int requestCode,
                                                                final String... permissions) {
                                  Log.v("public void onPermissionGranted(permissions='", permissions, "')");
                                  returnValues(ActivityHelper.getDeviceId(getCurrentActivity()));
                                }

                                @Override
                                public void onPermissionDenied(final int requestCode,
                                                               final String... permissions) {
                                  Log.v("public void onPermissionDenied(permissions='", permissions, "')");
                                  raiseError("Permission '" + Manifest.permission.READ_PHONE_STATE + "' has been denied. Couldn't access to phone information");
                                }
                              });
        } else {
          // Below API 23 the permission is granted at install time, so the id is read and returned
          // at once.
          returnValues(ActivityHelper.getDeviceId(getCurrentActivity()));
        }
        break;
      case DEVICE_MODEL:
        returnValues(Build.MODEL);
        break;
      case FE_NAME:
        // A fixed front-end name, returned whatever the device.
        returnValues("GMA");
        break;
      case FE_PATH:
        returnValues(Path.getPrivateFglDirPath(getCurrentActivity()));
        break;
      case OS_VERSION:
        returnValues(Build.VERSION.RELEASE);
        break;
      case FE_VERSION:
        // Reads versionName from this application's own package. A NameNotFoundException for its
        // own package name is rethrown unchecked rather than reported through raiseError.
        PackageManager packageManager = getCurrentActivity().getPackageManager();
        try {
          PackageInfo packageInfo = packageManager.getPackageInfo(getCurrentActivity().getPackageName(), 0);
          String feVersion = packageInfo.versionName;
          returnValues(feVersion);
        } catch (PackageManager.NameNotFoundException e) {
          throw new RuntimeException(e);
        }
        break;
      case OS_TYPE:
        returnValues("ANDROID");
        break;
      case NUM_SCREENS:
        // One screen is always reported, as the string "1".
        returnValues(Integer.toString(1));
        break;
      case FREE_STORAGESPACE:
        // The helper's free internal storage figure is returned as a decimal string.
        returnValues(Long.toString(ActivityHelper.getDeviceInternalFreeMemory(getCurrentActivity())));
        break;
      case SCREEN_RESOLUTION:
        Point size = new Point();
        // The size of the default display is written into the Point and joined as width "x"
        // height, for example 1080 by 1920 gives "1080x1920".
        getCurrentActivity().getWindowManager().getDefaultDisplay().getSize(size);
        String screenSize = Integer.toString(size.x) + "x" +
            Integer.toString(size.y);
        returnValues(screenSize);
        break;
      case IP:
        returnValues(NetHelper.getHostIpAddress(getCurrentActivity()));
        break;
      case DATA_DIRECTORY:
        // The same public app-data cache path that the file transfer calls use as the root for
        // relative paths.
        returnValues(Path.getPublicAppdataCachePath(getCurrentActivity()));
        break;
      case UDID:
        // UDID always fails. The return leaves invoke, just as a break would here.
        raiseError("Device UDID isn't accessible");
        return;
      case IMEI:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          ActivityPermissionsHelper
            .askForPermission(getCurrentActivity(),
                              Manifest.permission.READ_PHONE_STATE,
                              new IPermissionsRequester() {
                                @Override
                                public void onPermissionResult(final int requestCode,
                                                               final String[] permissions,
                                                               final int[] grantResults) {
                                  Log.v("public void onPermissionResult(requestCode='", requestCode, "', permissions='", permissions,
                                        "', grantResults='", grantResults, "')");
                                }

                                @Override
                                public void onPermissionGranted(final int requestCode,
                                                                final String... permissions) {
                                  Log.v("public void onPermissionGranted(permissions='", permissions, "')");
                                  // A null IMEI from the helper is reported as an error instead of
                                  // being returned.
                                  final String imei = ActivityHelper.getDeviceIMEI(getCurrentActivity());
                                  if(imei != null) {
                                    returnValues(imei);
                                  } else {
                                    raiseError("Device IMEI isn't accessible");
                                  }
                                }

                                @Override
                                public void onPermissionDenied(final int requestCode,
                                                               final String... permissions) {
                                  Log.v("public void onPermissionDenied(permissions='", permissions, "')");
                                  raiseError("Permission '" + Manifest.permission.READ_PHONE_STATE + "' has been denied. Couldn't access to phone information");
                                }
                              });

        } else {
          // Below API 23 no runtime request is needed, and the same null check as in the granted
          // callback applies.
          final String imei = ActivityHelper.getDeviceIMEI(getCurrentActivity());
          if(imei != null) {
            returnValues(imei);
          } else {
            raiseError("Device IMEI isn't accessible");
            return;
          }
        }
        break;
      case ICCID:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          ActivityPermissionsHelper
            .askForPermission(getCurrentActivity(),
                              Manifest.permission.READ_PHONE_STATE,
                              new IPermissionsRequester() {
                                @Override
                                public void onPermissionResult(final int requestCode,
                                                               final String[] permissions,
                                                               final int[] grantResults) {
                                  Log.v("public void onPermissionResult(requestCode='", requestCode, "', permissions='", permissions,
                                        "', grantResults='", grantResults, "')");

                                }

                                @Override
                                public void onPermissionGranted(final int requestCode,
                                                                final String... permissions) {
                                  Log.v("public void onPermissionGranted(permissions='", permissions, "')");
                                  // Read through getDeviceUCCID; a null result becomes an error,
                                  // as in the IMEI branches.
                                  String iccid = ActivityHelper.getDeviceUCCID(getCurrentActivity());
                                  if(iccid != null) {
                                    returnValues(iccid);
                                  } else {
                                    raiseError("Device ICCID isn't accessible");
                                  }
                                }

                                @Override
                                public void onPermissionDenied(final int requestCode,
                                                               final String... permissions) {
                                  Log.v("public void onPermissionDenied(permissions='", permissions, "')");
                                  raiseError("Permission '" + Manifest.permission.READ_PHONE_STATE + "' has been denied. Couldn't access to phone information");
                                }
                              });

        } else {
          String iccid = ActivityHelper.getDeviceUCCID(getCurrentActivity());
          if(iccid != null) {
            returnValues(iccid);
          } else {
            raiseError("Device ICCID isn't accessible");
          }
        }
        break;
      case TARGET:
        // A fixed string, returned unchanged.
        returnValues("d32a040,d32x040");
        break;
      case ISACTIVEX:
        // Always "0".
        returnValues("0");
        break;
      case PPI:
        DisplayMetrics displayMetrics = getCurrentActivity().getResources().getDisplayMetrics();
        // For a GeneroURActivity the value is the density scale times 96, cut to an int, for
        // example 1.5 gives 144 and 1.33 gives 127. Other activities get densityDpi as a string.
        if (getCurrentActivity() instanceof GeneroURActivity) {
          returnValues((int)(displayMetrics.density * 96));
        } else {
          returnValues(Integer.toString(displayMetrics.densityDpi));
        }
        break;
      case USER_PREFERRED_LANG:
        String localeAndCountry = ActivityHelper.getLocaleWithCountry(getCurrentActivity());
        returnValues(localeAndCountry);
        break;
      case WINDOW_SIZE:
        Display display = getCurrentActivity().getWindowManager().getDefaultDisplay();
        Point screenSizeHolder = new Point();
        display.getSize(screenSizeHolder);
        // Gives the same width "x" height text as SCREEN_RESOLUTION, built with a Formatter that
        // uses the default locale instead of Integer.toString.
        String screenSizeInfo = new Formatter().format("%dx%d", screenSizeHolder.x, screenSizeHolder.y).toString();
        returnValues(screenSizeInfo);
        break;
      default:
        // The message shows the lowercased name, not the text the caller passed.
        raiseError("Property: " + argStr + " unknown");
        break;
    }
  }

}
