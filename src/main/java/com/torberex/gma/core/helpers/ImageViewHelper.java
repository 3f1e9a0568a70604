/*
 * Passes an alpha value straight to ImageView.setImageAlpha, where 0 is fully transparent and 255
 * fully opaque.
 */
package com.torberex.gma.core.helpers;

import android.widget.ImageView;

import com.torberex.gma.core.android.Log;

public class ImageViewHelper {

    public static void setImageAlpha(ImageView imageView, int alpha) {
        Log.v("public void setImageAlpha(imageView='", imageView, "', alpha='", alpha, "')");
        imageView.setImageAlpha(alpha);
    }
}
