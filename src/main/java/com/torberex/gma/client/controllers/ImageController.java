/*
 * Shows a node's image inside a padded LinearLayout and fires an action event when the image is
 * tapped. The image source comes from the IMAGE or VALUE attribute. askForImage records that
 * source in mLastImage and posts a request to the application's drawable factory, which calls back
 * onDrawableRetrieved with the loaded drawable. processDrawable then sizes the image view and
 * places it using the gravity that applyGravityFromAlignment derives from the alignment style. The
 * size is either the drawable's own or, with autoscale, filling the layout along its shorter side.
 * An empty source clears the image, and any result that arrives after that is dropped.
 */
package com.torberex.gma.client.controllers;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.cache.DrawableFactory.LoadedBy;
import com.torberex.gma.client.model.AbstractNode.AttributeType;
import com.torberex.gma.client.model.AbstractNode.StylePseudoSelector;
import com.torberex.gma.client.model.AbstractNode.Visibility;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.ImageNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleAlignment.Alignment;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StyleHelper.From;
import com.torberex.gma.client.styles.StylesManager.Status;
import com.torberex.gma.client.styles.StylesManager.Style;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ListHelper;
import com.torberex.gma.core.helpers.UriHelper;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.Locale;

public class ImageController extends AbstractLayoutableController
	implements IDrawableRequester {
	
	/**
	 * Style attribute read in onUpdateStyles; its words, split on non-word characters, are the
	 * alignment names.
	 */
	private static final String			ALIGNMENT_STYLE_ATTRIBUTE		= "alignment";
	
	private final LinearLayout	  		mLinearLayout;
	private final ImageView		  		mImageView;
	private final ImageNode				mImageNode;
	private final IValueNode			mValueNode;
	private final IValueContainerNode	mContainerNode;
	
	private String						mName;
	private	Drawable					mDrawable						= null;
	/**
	 * Starts as TOP|START: the no-argument call returns before it touches mImageNode, which is
	 * still unassigned while field initializers run.
	 */
	private int							mAlignmentGravity				= applyGravityFromAlignment();
	/**
	 * Source of the last request, or "" once cleared; it is never null, so equals() can be called
	 * on it, and while it is empty onDrawableRetrieved ignores late results.
	 */
	private String						mLastImage						= "";
	
	public ImageController(ImageNode imageNode, IValueContainerNode valueContainerNode, IValueNode valueNode) {
		super(imageNode);
		Log.v("public ImageController(imageNode='", imageNode, "', valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')"); 
		mImageNode = imageNode;
		mValueNode = valueNode;
		mContainerNode = valueContainerNode;
		
		mLinearLayout = new LinearLayout(getActivity());
		mLinearLayout.setHorizontalGravity(Gravity.START);
		mLinearLayout.setVerticalGravity(Gravity.START);
		mLinearLayout.setPadding(
				Application.TEXT_PADDING_LEFT,
				Application.TEXT_PADDING_TOP,
				Application.TEXT_PADDING_RIGHT,
				Application.TEXT_PADDING_BOTTOM);
		
		mImageView = new ImageView(getActivity());
		mImageView.setClickable(true);
		mImageView.setScaleType(ScaleType.FIT_START);
		mImageView.setAdjustViewBounds(true);
		mImageView.setTag("IMAGE_CONTROLLER");
		mImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v("public void onClick(v='", v, "')");
				// Each tap fires an action event for the image node; setClickable above lets the
				// view receive the taps.
				new ActionEvent(mImageNode).fire();
			}
		});
		
		mLinearLayout.addView(
				mImageView,
				new LinearLayout.LayoutParams(
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// The wrapping layout, not the image view, is what the parent receives, so padding and
		// gravity apply around the image.
		addViewToParent(imageNode, this, mLinearLayout);
	}
	
	@Override
	final public LinearLayout getView() {
		return mLinearLayout;
	}
	
	@Override
	public View getView(final String subIdRef, final String subPart) {
		// The sub-part name is matched case-insensitively, so "Container" or "CONTAINER" return
		// the layout; any other name returns the image view.
		if (subPart.toLowerCase(Locale.US).equals("container")) {
			return mLinearLayout;
		}
		return mImageView;
	}
	
	public ImageView getImageView() {
		return mImageView;
	}
	
	public int getAlignmentGravity() {
		return mAlignmentGravity;
	}
	
	@Override
	public void onUpdateStyles(final StylePseudoSelector... stylePseudoSelectors) {
		Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
		super.onUpdateStyles(stylePseudoSelectors);
		
		String alignmentAttribute = mImageNode.getStyleAttributeString(ALIGNMENT_STYLE_ATTRIBUTE);
		if (alignmentAttribute != null) {
			// Example: "bottom right" splits into {"bottom","right"}, giving BOTTOM's gravity ORed
			// with RIGHT's. The drawable is reprocessed so the new gravity reaches the layout.
			// Without an alignment style the previous gravity stays.
			mAlignmentGravity = applyGravityFromAlignment(alignmentAttribute.split("\\W"));
			processDrawable();
		}
		
		// Background colour goes to the wrapping layout rather than the image view, so it also
		// covers the padding around the image.
		getStylesManager().apply(
			new OnStyleChangedListener() {
				@Override
				public void onBackgroundColorChanged(Status status, int colorId, From from) {
					Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
					if (status == Status.OK) {
						StyleHelper.applyBackgroundColor(mLinearLayout, colorId, from);
					}
					else {
						StyleHelper.restoreBackgroundColor(mLinearLayout, from);
					}
				}
			},
			mImageNode,
			mLinearLayout,
			Style.BACKGROUND);
	}
	
	@Override
	final public void onSetAttribute(AttributeType attributeType) {
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
		String value;
		switch (attributeType) {
		case NAME:
			mName = mImageNode.hasAuiName() ? mImageNode.getAuiName() : mValueNode.getAttribute(AttributeType.NAME);
			break;
			
		case IMAGE:
			value = mImageNode.getAuiImage();
			// ignoreCache is true when the node sends the same source again, so repeating an image
			// forces a fresh load; a new source may be served from the cache.
			askForImage(value, mLastImage.equals(mImageNode.getAuiImage()));
			break;
			
		case VALUE:
			value = mValueNode.getAuiValue();
			// Same rule for the bound value, compared against the same mLastImage.
			askForImage(value, mLastImage.equals(mValueNode.getAuiValue()));
			break;
			
		case HIDDEN:
			boolean hidden;
			// The container's hidden attribute, when it sets one, overrides the image node's own.
			if ((mContainerNode != null) && (mContainerNode.hasAuiHidden()))
				hidden = mContainerNode.getAuiHidden() != Visibility.VISIBLE;
			else
				hidden = mImageNode.getAuiHidden() != Visibility.VISIBLE;
			mLinearLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
			break;
			
		default:
			break;
		}
	}
	
	private void invalidateDrawable() {
		Log.v("private void invalidateDrawable()");
		// Clears both the view and the field, so processDrawable does nothing until a new drawable
		// arrives.
		mImageView.setImageDrawable(null);
		mDrawable = null;
	}
	
	@Override
	final public void onRemoved() {
		Log.v("public void onRemoved()");
		invalidateDrawable();
		removeViewFromParent(mImageNode, mLinearLayout);
	}
	
	@Override
	public void onDrawableRetrieved(Drawable drawable,
									LoadedBy loadedBy) {
		Log.v("public void onDrawableRetrieved(drawable='", drawable, "')");
		// A load that arrives after the value was cleared is dropped
		if (mLastImage.isEmpty()) {
			return;
		}
		mDrawable = drawable;
		mImageView.setImageDrawable(mDrawable);
		// Resizes and aligns the image for the newly loaded drawable.
		processDrawable();
	}
	
	// Process current drawable : change image size depending on autoscale attribute
	private void processDrawable() {
		Log.v("private void processDrawable()");
		if (mDrawable != null) {
			int dw;
			int dh;
			// For IconicsDrawable the size comes from its bounds; other drawables report their
			// intrinsic size.
			if (mDrawable instanceof IconicsDrawable) {
				IconicsDrawable iconicsDrawable = (IconicsDrawable) mDrawable;
				dw = iconicsDrawable.getBounds().width();
				dh = iconicsDrawable.getBounds().height();
			} else {
				dw = mDrawable.getIntrinsicWidth();
				dh = mDrawable.getIntrinsicHeight();
			}
			
			Log.d("[CLIENT][CONTROLLER] Image(", mImageNode.getIdRef(), ") drawable initial dimensions w(", dw, "), h(", dh, ")");
	
			// Gravity is applied on every pass, so an alignment change takes effect as soon as a
			// drawable is present.
			mLinearLayout.setGravity(mAlignmentGravity);
	
			// Reset the image dimensions
			if (mImageNode.isAuiAutoScale()) {
				// Posted so the layout has been measured before its width and height are compared.
				// Example: a 400x200 layout is wider than tall, so the image wraps its width and
				// fills the height; a 200x400 layout makes it fill the width and wrap the height.
				mLinearLayout.post(new Runnable() {
					@Override
					public void run() {
						final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								mLinearLayout.getWidth() > mLinearLayout.getHeight() ? android.view.ViewGroup.LayoutParams.WRAP_CONTENT
										: android.view.ViewGroup.LayoutParams.MATCH_PARENT,
								mLinearLayout.getWidth() > mLinearLayout.getHeight() ? android.view.ViewGroup.LayoutParams.MATCH_PARENT
										: android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
						mImageView.setLayoutParams(params);
						mLinearLayout.requestLayout();
					}
				});
			} else {
				// Without autoscale the image view is sized exactly to the drawable's dimensions
				// read above.
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dw, dh);
				mImageView.setLayoutParams(params);
			}
			
			mLinearLayout.requestLayout();
		}
	}
	
	private void askForImage(final String value, final boolean ignoreCache) {
		Log.v("private void askForImage(value='", value, "', ignoreCache='", ignoreCache, "')");
		Log.d("[CLIENT][CONTROLLER] Ask for image '", value, "'");
		
		// No image: clear the current drawable
		if ((value == null) || (value.isEmpty())) {
			// Nothing is requested for an empty value; mLastImage is reset to "" so equals()
			// keeps working.
			invalidateDrawable();
			mLastImage = "";
			return;
		}
		
		// Set the content description
		mImageView.setContentDescription((((mName != null) && !mName.isEmpty()) ? mName + "_" : "") + value);
		
		// The request is queued on the layout while mLastImage is set right away below, so the
		// callback finds it non-empty unless the value was cleared in between.
		mLinearLayout.post(new Runnable() {
			@Override
			public void run() {
				// This controller is the requester, so the result comes back through
				// onDrawableRetrieved; UriHelper parses and cleans the URI first.
				mImageNode.getApplication().getDrawableFactory()
					.build(ImageController.this, mImageNode)
					.setUri(UriHelper.parseAndCleanUri(value))
					.ignoreCache(ignoreCache)
					.fire();
			}
		});
		mLastImage = value;
	}
	
	/**
	 * Vertical names are scanned first and the last one wins; horizontal names are then ORed onto
	 * it, and START is added when none was given. Unknown names are skipped. Example:
	 * {"right","top"} gives TOP's gravity ORed with RIGHT's; {"bottom"} gives BOTTOM's gravity
	 * ORed with START.
	 */
	private int applyGravityFromAlignment(String... alignments) {
		Log.v("private int applyGravityFromAlignment(alignments='", alignments, "')");
		int gravity = Gravity.TOP;
		boolean isAlignmentHorizontalSpecified = false;
		
		if (alignments.length == 0) {
			return gravity | Gravity.START;
		}
		// A lone CENTER returns its own gravity whole, skipping the TOP default; CENTER mixed with
		// other names counts only as a horizontal alignment.
		if (alignments.length == 1) {
			Alignment alignment = Alignment.fromName(alignments[0]);
			if (alignment == Alignment.CENTER) {
				return alignment.getGravity();
			}
		}
		
		Log.d("[CLIENT][CONTROLLER] Apply gravity to image ",
			mImageNode,
			" with alignments ",
			ListHelper.formatToString(alignments));
		
		Alignment alignment;
		
		// Apply vertical alignment
		for (String alignmentString : alignments) {
			alignment = Alignment.fromName(alignmentString);
			if (alignment != null) {
				switch (alignment) {
				case TOP:
				case BOTTOM:
				case VERTICAL_CENTER:						
					gravity = alignment.getGravity();
					break;
				}
			}
		}
		
		// Apply horizontal alignment
		for (String alignmentString : alignments) {
			alignment = Alignment.fromName(alignmentString);
			if (alignment != null) {
				switch (alignment) {
				case LEFT:
				case RIGHT:
				case CENTER:
				case HORIZONTAL_CENTER:
					isAlignmentHorizontalSpecified = true;
					gravity |= alignment.getGravity();
					break;
				}
			}
		}
				
		// If no horizontal alignment, apply START gravity
		if (!isAlignmentHorizontalSpecified) {
			gravity |= Gravity.START;
		}
		
		return gravity;
	}

	@Override
	public int getGridExtraWidth() {
		// The image adds no extra width or height to grid cell sizing.
		return 0;
	}

	@Override
	public int getGridExtraHeight() {
		return 0;
	}

}
