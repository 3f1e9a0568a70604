/*
 * Replies with one piece of device or locale information chosen by a key. The keys cover the
 * active window, decimal and thousands separators, emulator detection, the tablet flag, the
 * locale, the date pattern, the 24-hour setting, and the AM and PM strings. The key is lower-cased
 * first, so matching ignores case. An unmatched key replies with an empty string.
 */
package com.torberex.gma.client.controllers.functioncalls.qa;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.Window;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class GetInformation extends AbstractFunctionCall {

    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");

        if (args.length != 1) {
            throwIllegalArgumentException(Arg.ONE);
        }

        String what = ((String) args[0]).toLowerCase(Locale.US);
        String strResult = "";
        Log.d("[CLIENT][CONTROLLER] QA: getInformation ", what);
        Activity activity = getCurrentActivity();
        Resources resources = activity.getResources();
        Configuration configuration = resources.getConfiguration();
        // Since what is already lower case, equalsIgnoreCase and equals behave alike in these
        // comparisons.
        if (what.equalsIgnoreCase("activewindow")) {
            // "NULL" is the reply when the activity has no window; otherwise the reply is the
            // window's toString.
            strResult = "NULL";
            Window window = activity.getWindow();
            if (window != null) {
                strResult = window.toString();
            }
        } else if (what.equalsIgnoreCase("decimalseparator")) {
            // Both separators come from the default locale's DecimalFormatSymbols, e.g. '.' and
            // ',' for US English.
            strResult = String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());
        } else if (what.equalsIgnoreCase("thousandseparator")) {
            strResult = String.valueOf(DecimalFormatSymbols.getInstance().getGroupingSeparator());
        } else if (what.equalsIgnoreCase("isemulator")) {
            // True when any one of the product, fingerprint, manufacturer or model checks matches
            // its marker; a single match is enough.
            boolean emulator =
                    "google_sdk".equals(Build.PRODUCT) || "sdk_google_phone_x86"
                            .equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT) || "sdk_x86".equals(Build.PRODUCT) || "vbox86p".equals(Build.PRODUCT)
                            || Build.FINGERPRINT.contains("generic") || Build.MANUFACTURER.contains("Genymotion") || Build.MODEL.contains("Emulator") || Build.MODEL
                            .contains("Android SDK built for x86");
            strResult = String.valueOf(emulator);
        } else if (what.equalsIgnoreCase("istablet")) {
            // Read from a boolean resource, so the answer follows whichever resource qualifier the
            // device selects.
            boolean istablet = getCurrentActivity().getResources().getBoolean(R.bool.isTablet);
            strResult = String.valueOf(istablet);
        } else if (what.equalsIgnoreCase("locale")) {
            Locale locale = configuration.locale;
            // A null configuration locale leaves the reply empty.
            if (locale != null) {
                strResult = locale.toString();
            }
        } else if (what.equalsIgnoreCase("dateformat")) {
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity);
            // A DateFormat that isn't a SimpleDateFormat has no pattern to report and leaves the
            // reply empty.
            if (dateFormat instanceof SimpleDateFormat) {
                SimpleDateFormat sdf = (SimpleDateFormat) dateFormat;
                strResult = sdf.toPattern();
                // Expand a short year pattern to a four-digit year
                if (!strResult.contains("yyyy")) {
                    // replaceAll rewrites every run of y, so "M/d/yy" becomes "M/d/yyyy". A
                    // pattern already containing yyyy is left unchanged.
                    strResult = strResult.replaceAll("y+", "yyyy");
                }
            }
        } else if (what.equals("is24hourformat")) {
            // Follows the user's 24-hour setting for this context and replies "true" or "false".
            boolean is24Hour = android.text.format.DateFormat.is24HourFormat(activity);
            strResult = String.valueOf(is24Hour);
        } else if (what.equalsIgnoreCase("amstring")) {
            // In getAmPmStrings, index 0 is the AM marker and index 1 the PM marker, both for the
            // default locale.
            DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
            String[] ampmStrings = symbols.getAmPmStrings();
            strResult = ampmStrings[0]; // "AM".
        } else if (what.equalsIgnoreCase("pmstring")) {
            DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
            String[] ampmStrings = symbols.getAmPmStrings();
            strResult = ampmStrings[1]; // "PM".
        }

        returnValues(strResult);
    }

}
