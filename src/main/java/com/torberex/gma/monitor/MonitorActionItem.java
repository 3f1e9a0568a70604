package com.torberex.gma.monitor;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.torberex.gma.core.android.Log;

/**
 * Plain holder for one monitor menu entry: text, icon, optional control widget and click listener.
 * Every field starts as null and is stored without checks.
 */
public class MonitorActionItem  {
	private String mText;
	private Drawable mDrawable;
	private View mControlWidget;
	private View.OnClickListener mOnClickListener;
	
	public MonitorActionItem() {
		Log.v( "public MonitorActionItem()");
	}
	
	/**
	 * Setup the menu text
	 */
	public void setText(String text) {
		Log.v( "public void setText(text='", text, "')" );
		mText = text;
	}

	/**
	 * Return the menu text
	 */
	public String getText() {
		return mText;
	}

	/**
	 * Setup the icon that will appear next to the text
	 */
	public void setDrawable(Drawable drawable) {
		Log.v( "public void setDrawable(drawable='", drawable, "')" );
		mDrawable = drawable;
	}

	/**
	 * Return the drawable (icon)
	 */
	public Drawable getDrawable() {
		return mDrawable;
	}

	/**
	 * Optional extra view for the entry; stays null until set.
	 */
	public void setControlWidget(View controlWidget) {
		Log.v( "public void setControlWidget(view='", controlWidget, "')" );
		mControlWidget = controlWidget;
	}

	public View getControlWidget() {
		return mControlWidget;
	}

	/**
	 * Setup a listener triggered when the menu is actioned
	 */
	public void setOnClickListener(View.OnClickListener onClickListener) {
		Log.v( "public void setOnClickListener(onClickListener='", onClickListener, "')" );
		mOnClickListener = onClickListener;
	}

	/**
	 * Return the click listener
	 */
	public View.OnClickListener getOnClickListener() {
		return mOnClickListener;
	}
}
