/*
 * Maps alignment names used in styles to Android Gravity flags through an enum whose entries each
 * pair a name with a gravity, and fromName finds an entry by name ignoring case.
 */
package com.torberex.gma.client.styles;

import android.view.Gravity;

import com.torberex.gma.core.android.Log;

import java.util.Locale;

public class StyleAlignment {
    public enum Alignment {
        /**
         * LEFT and RIGHT map to START and END, so they follow the layout direction rather than
         * fixed screen sides.
         */
        LEFT("left", Gravity.START),
        RIGHT("right", Gravity.END),
        HORIZONTAL_CENTER("horizontalCenter", Gravity.CENTER_HORIZONTAL),
        TOP("top", Gravity.TOP),
        VERTICAL_CENTER("verticalCenter", Gravity.CENTER_VERTICAL),
        BOTTOM("bottom", Gravity.BOTTOM),
        CENTER("center", Gravity.CENTER);

        private final String mName;
        private final int mGravity;

        Alignment(String alignment, int gravity) {
            mName = alignment;
            mGravity = gravity;
        }

        public String getName() {
            return mName;
        }

        public int getGravity() {
            return mGravity;
        }

        /**
         * Both sides are lowercased with Locale.US, so "HorizontalCenter" finds HORIZONTAL_CENTER;
         * an unknown name returns null, and a null name throws NullPointerException.
         */
        public static Alignment fromName(String name) {
            Log.v("public Alignment fromName(name='", name, "')");
            for (Alignment alignment : Alignment.values()) {
                if (alignment.getName().toLowerCase(Locale.US).equals(name.toLowerCase(Locale.US))) {
                    return alignment;
                }
            }

            return null;
        }
    }
}
