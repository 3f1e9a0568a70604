/*
 * Switches one slot of a view flipper among three states: an empty placeholder, a progress bar and
 * an image. The constructor adds the children in that order and starts on the progress bar. The
 * progress bar and image view can be inflated from layouts named in XML attributes. The flipTo
 * methods pick a child by index; the empty and progress states also clear the image.
 */
package com.torberex.gma.client.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

public class ProgressImage extends ViewFlipper {
	private ImageView mImageView;

	public ProgressImage(Context context) {
		this(context, null);
		Log.v("public ProgressImage(context='", context, "')");
	}

	public ProgressImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.v("public ProgressImage(context='", context, "', attrs='", attrs, "')");

		int progressLayoutResId = 0;
		int imageLayoutResId = 0;

		// Decode the layout attributes.
		if (attrs != null && context.getTheme() != null) {
			// Reads the progressLayout and imageLayout resource ids from the ProgressImage
			// styleable. The TypedArray is recycled in finally even if reading fails, and an id
			// stays 0 when its attribute is absent.
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ProgressImage, 0, 0);

			if (a != null) {
				try {
					progressLayoutResId = a.getResourceId(R.styleable.ProgressImage_progressLayout, 0);
					imageLayoutResId = a.getResourceId(R.styleable.ProgressImage_imageLayout, 0);
				} finally {
					a.recycle();
				}
			}
		}

		// Create the internal views
		addView(new View(context));

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ProgressBar progressViews = null;

		// A custom progress layout's root must be a ProgressBar, and an image layout's root an
		// ImageView, or the casts throw ClassCastException. Inflating with a null root drops the
		// layout root's own layout_ attributes.
		if (progressLayoutResId != 0) {
			progressViews = (ProgressBar) inflater.inflate(progressLayoutResId, null);
		} else {
			progressViews = new ProgressBar(context);
		}

		if (imageLayoutResId != 0) {
			mImageView = (ImageView) inflater.inflate(imageLayoutResId, null);
		} else {
			mImageView = new ImageView(context);
		}

		if (progressViews != null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			// Added second, at child index 1, which flipToProgress relies on, and centered within
			// the flipper.
			params.gravity = Gravity.CENTER;
			addView(progressViews, params);
		}

		// Added last, so getChildCount() - 1 in flipToBitmap and flipToDrawable points at it.
		addView(mImageView);

		flipToProgress();
	}

	public void flipToEmpty() {
		Log.v("public void flipToEmpty()");
		
		mImageView.setImageDrawable(null);
		// Index 0 is the empty placeholder View added first in the constructor.
		setDisplayedChild(0);
	}

	public void flipToProgress() {
		Log.v("public void flipToProgress()");
		
		mImageView.setImageDrawable(null);
		setDisplayedChild(1);
	}

	public void flipToBitmap(Bitmap bitmap) {
		Log.v("public void flipToBitmap(bitmap='", bitmap, "')");
		
		mImageView.setImageBitmap(bitmap);
		setDisplayedChild(getChildCount() - 1);
	}

	public void flipToDrawable(Drawable drawable) {
		Log.v("public void flipToDrawable(drawable='", drawable, "')");
		
		mImageView.setImageDrawable(drawable);
		setDisplayedChild(getChildCount() - 1);
	}

	public ImageView getImageView() {
		return mImageView;
	}

	@Override
	protected void onDetachedFromWindow() {
		Log.v("protected void onDetachedFromWindow()");
		
		// If detaching throws an IllegalArgumentException, just stop flipping
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			stopFlipping();
		}
	}
}
