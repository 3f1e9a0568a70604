package com.torberex.gma.client.widgets.webview;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.widgets.StackLayout;
import com.torberex.gma.core.android.Log;

/**
 * WebView that can cap its own height inside a StackLayout and that hands scrolling back to its
 * ancestors at the content edge.
 */
@SuppressWarnings("deprecation")
public class FWebView extends WebView {
	private final View mContentView;
	/**
	 * -1 means no cap yet. Once set, the cap is kept for all later measure passes.
	 */
	private int mMaxHeightPixels = -1;

	public FWebView(AbstractClientActivity context) {
		super(context);
		Log.v("public FWebView(activity='",context,"')");
		mContentView = context.getWindow().findViewById(android.R.id.content);
		
		getSettings().setAllowFileAccess(true);
	}

    @SuppressWarnings("unused")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Log.v("protected void onMeasure(widthMeasureSpec='",widthMeasureSpec,"', heightMeasureSpec='",heightMeasureSpec,"')");

		// The cap only applies when any ancestor, not just the direct parent, is a StackLayout.
		if (isInStackLayout()) {
		    int h = getMeasuredHeight();
		    // A measured height of 0 takes the content view's current measured height as the cap.
		    if (h == 0) {
		        // Inside a StackLayout, cap the height to the content view height
		        mMaxHeightPixels = mContentView.getMeasuredHeight();
		    }

		    if (mMaxHeightPixels != -1 && h > mMaxHeightPixels) {
		        // Keeps the width from super and replaces only the height.
		        setMeasuredDimension(getMeasuredWidth(), mMaxHeightPixels);
		    }
		}
	}

	/**
	 * A Webview can absorb the touch event and not let it scroll to be underlying parent (like a scrollable).<br />
	 * Let the parent decide if it wants or not to intercept.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.v("public boolean onTouchEvent(event='",event,"')");
	    // Claims the gesture so that scrollable ancestors stop intercepting it. onOverScrolled
	    // gives it back at an edge.
	    requestDisallowInterceptTouchEvent(true);
	    return super.onTouchEvent(event);
	}

    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		Log.v("protected void onOverScrolled(scrollX='",scrollX,"', scrollY='",scrollY,"', clampedX='",clampedX,"', clampedY='",clampedY,"')");

        // Clamped means this view hit its scroll limit, so the rest of the gesture can go to an
        // ancestor.
        if (clampedY || clampedX) {
            // Any ancestors potentially needing to receive touched event to scroll.
            requestDisallowInterceptTouchEvent(false);
        }
    }

	private boolean isInStackLayout() {
		for (ViewParent parentView = getParent(); parentView != null; parentView = parentView.getParent()) { 
			if (parentView instanceof StackLayout) {
				return true;
			}
		}

		return false;
	}
}
