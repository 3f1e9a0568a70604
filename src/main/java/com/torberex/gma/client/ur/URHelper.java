package com.torberex.gma.client.ur;

import android.content.Context;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;

import java.util.Locale;

class URHelper {

    /**
     * The device's language as the web front-end takes it: "language-COUNTRY" ("fr-FR"), or the
     * language alone when the locale has no country.
     */
    static String getFormattedLocale(Context context) {
        Log.v("static String getFormattedLocale(context='", context, "')");

        Locale locale = ActivityHelper.getLocale(context);
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + locale.getCountry();
    }
}
