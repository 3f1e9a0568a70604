/*
 * Joins elements into one string with ", " between them, and StringBuilder.append turns a null
 * element into "null". The array overload wraps the array in a fixed-size list view and delegates.
 */
package com.torberex.gma.core.helpers;

import com.torberex.gma.core.android.Log;

import java.util.Arrays;
import java.util.List;

public class ListHelper {

    public static String formatToString(Object[] elements) {
        Log.v("public String formatToString(elements='", elements, "')");

        return formatToString(Arrays.asList(elements));
    }

    public static String formatToString(List<Object> elements) {
        Log.v("public String formatToString(elements='", elements, "')");

        final StringBuilder stringBuilder = new StringBuilder();
        int index = 0;
        for (Object element: elements) {
            stringBuilder.append(element);
            // The separator goes only before a following element: [1, 2, 3] gives "1, 2, 3", and
            // an empty list gives an empty string.
            if (++index < elements.size()) {
                stringBuilder.append(", ");
            }
        }

        return stringBuilder.toString();
    }
}
