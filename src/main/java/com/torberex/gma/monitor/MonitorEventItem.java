/*
 * Plain holder for an event entry's text, progress-bar flag and click listener, filled through
 * setters and read back by the code that displays it.
 */
package com.torberex.gma.monitor;

import android.view.View;

import com.torberex.gma.core.android.Log;

public class MonitorEventItem {
	private String mText;
	/**
	 * Defaults to false, so no progress bar is wanted unless setShowProgressBar(true) is called.
	 */
	private boolean mShowProgressBar = false;
	private View.OnClickListener mOnClickListener;
	public MonitorEventItem() {
		Log.v( "public MonitorEventItem()");
	}
	/**
	 * Set up the menu text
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
	
	public void setShowProgressBar(boolean showProgressBar) {
		Log.v( "public void setShowProgressBar(showProgressBar='", showProgressBar, "')" );
		mShowProgressBar = showProgressBar;
	}
	/**
	 * Getter for the flag despite its verb-like name; it displays nothing itself.
	 */
	public boolean showProgressBar() {
		Log.v( "public boolean showProgressBar()");
		return mShowProgressBar;
	}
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
