/*
 * Renders font-glyph icons as a drawable that is never smaller than 24dp and has 2dp padding by
 * default. Every constructor passes its arguments to the parent and then runs init. init converts
 * 24dp to pixels for this device, applies the padding and sets that size. The overridden sizePx
 * clamps later size requests to the same floor, and the three-argument icon overload also records
 * a font name for getFontName.
 */
package com.torberex.gma.core.graphics;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;

import com.torberex.gma.core.android.Log;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.ITypeface;

/**
 * class for icons TTF rendering
 */
public class GeneroIconicsDrawable extends IconicsDrawable
{
    private static final int DEFAULT_PADDING_DP = 2;
    /**
     * Lower bound for sizePx, in pixels; on a screen with density 2.0 it is 48.
     */
    private int mDefaultTTFSizePx;
    private String mFontName;
    private int mSizePx;

    public GeneroIconicsDrawable(Context ctx)
    {
        super(ctx);
        Log.v("public GeneroIconicsDrawable(context='", ctx, "')");

        init(ctx);
    }


    public GeneroIconicsDrawable(Context ctx, Character icon)
    {
        super(ctx, icon);
        Log.v("public GeneroIconicsDrawable(context='", ctx, "', icon='", icon, "')");

        init(ctx);
    }

    public GeneroIconicsDrawable(Context ctx, String icon)
    {
        super(ctx, icon);
        Log.v("public GeneroIconicsDrawable(context='", ctx, "', icon='", icon, "')");

        init(ctx);
    }

    public GeneroIconicsDrawable(Context ctx, IIcon icon)
    {
        super(ctx, icon);
        Log.v("public GeneroIconicsDrawable(context='", ctx, "', icon='", icon, "')");

        init(ctx);
    }

    protected GeneroIconicsDrawable(Context ctx, ITypeface typeface, IIcon icon)
    {
        super(ctx, typeface, icon);
        Log.v("protected GeneroIconicsDrawable(context='", ctx, "', typeface='", typeface, "', icon='", icon, "')");

        init(ctx);
    }

    private void init(Context ctx)
    {
        Log.v("private void init(context='", ctx, "')");

        // 24dp
        mDefaultTTFSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, ctx.getResources().getDisplayMetrics());
        paddingDp(DEFAULT_PADDING_DP);
        // Must follow the default computation above, because sizePx clamps against
        // mDefaultTTFSizePx, which is still 0 until then.
        sizePx(mDefaultTTFSizePx);
    }

    public IconicsDrawable icon(Character icon, final Typeface typeface, String fontName)
    {
        Log.v("public IconicsDrawable icon(icon='", icon, "', typeface='", typeface, "', fontName='", fontName, "')");

        // Stored before delegating; getFontName returns null until this overload runs.
        mFontName = fontName;
        return icon(icon, typeface);
    }

    public String getFontName()
    {
        return mFontName;
    }

    /**
     * sets the size for this IconicsDrawable in pixel
     *
     * @param sizePx the requested size in pixels
     * @return this IconicsDrawable
     */
    @Override
    public IconicsDrawable sizePx(int sizePx)
    {
        Log.v("public IconicsDrawable sizePx(size='", sizePx, "')");

        // If the requested size is less than the default TTF size, use the latter.
        mSizePx = Math.max(mDefaultTTFSizePx, sizePx);

        // With a 48px floor, a request of 30 stores and applies 48, while a request of 96 passes
        // through unchanged.
        return super.sizePx(mSizePx);

    }

    /**
     * @return The current size of this IconicsDrawable's font.
     */
    public int getSizePx()
    {
	    // Returns the clamped size, which may exceed what the caller requested.
	    return mSizePx;
    }

}
