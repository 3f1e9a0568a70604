package com.torberex.gma.client.widgets;

import android.content.Context;
import android.view.View;

import com.torberex.gma.core.android.Log;

/**
 * The empty view of a SpacerItem node. It wants no size of its own, so it only takes the room the
 * layout gives it.
 */
public class SpacerItemView extends View {

    public SpacerItemView(Context context) {
        super(context);
        Log.v("public SpacerItemView(context='", context, "')");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }
}
