package com.torberex.gma.core.helpers;

import androidx.core.text.HtmlCompat;

import com.torberex.gma.core.android.Log;

import org.json.JSONObject;

import java.util.Map;

public class StringHelper {

    /**
     * Quotes a text for a double-quoted value of the UI orders (what client/Parser reads back) or
     * of a JavaScript string: \ " and the control chars \n \r \t \f get a backslash. null gives "".
     */
    public static String escape(String value) {
        Log.v("public static String escape(value='", value, "')");

        if (value == null) {
            return "";
        }
        final StringBuilder result = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
                case '\\': result.append("\\\\"); break;
                case '"': result.append("\\\""); break;
                case '\n': result.append("\\n"); break;
                case '\r': result.append("\\r"); break;
                case '\t': result.append("\\t"); break;
                case '\f': result.append("\\f"); break;
                default: result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Joins the elements' texts with the separator, e.g. ('\n', [a, b]) -> "a\nb".
     */
    public static String join(char separator, Iterable<?> elements) {
        Log.v("public static String join(separator='", separator, "', elements='", elements, "')");

        final StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Object element : elements) {
            if (!first) {
                result.append(separator);
            }
            result.append(element);
            first = false;
        }
        return result.toString();
    }

    /**
     * Renders an HTML text as styled text for a TextView.
     */
    public static CharSequence toHtml(String html) {
        Log.v("public static CharSequence toHtml(html='", html, "')");

        return HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * A push message's data as a JSON object text, each value kept as a string.
     */
    public static String dataToJson(Map<String, String> data) {
        Log.v("public static String dataToJson(data='", data, "')");

        return new JSONObject(data).toString();
    }
}
