/*
 * Displays a label node's text in an FLabel and keeps it in step with the node's attributes and
 * styles. The constructor creates and pads the label, drops multi-line mode inside a grid layout,
 * inherits a parent's font pitch and adds the view to its parent. onUpdateStyles wires style
 * callbacks for colours, typeface, font size and text format; a text-format change sets
 * mIsHTMLFormatted and re-renders the value. onSetAttribute maps each attribute change to view
 * properties. It reads the optional value container for the enabled state, numeric alignment and
 * visibility.
 */
package com.torberex.gma.client.controllers;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.AbstractNode.AttributeType;
import com.torberex.gma.client.model.AbstractNode.FontPitch;
import com.torberex.gma.client.model.AbstractNode.SizePolicy;
import com.torberex.gma.client.model.AbstractNode.StylePseudoSelector;
import com.torberex.gma.client.model.AbstractNode.TextJustify;
import com.torberex.gma.client.model.AbstractNode.Visibility;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.LabelNode;
import com.torberex.gma.client.model.SizeAttribute;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StyleHelper.From;
import com.torberex.gma.client.styles.StylesManager.Status;
import com.torberex.gma.client.styles.StylesManager.Style;
import com.torberex.gma.client.widgets.FLabel;
import com.torberex.gma.client.widgets.GeneroGridLayout;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.StringHelper;

final public class LabelController extends AbstractLayoutableController
	implements IDecorationController {
	
	private final FLabel						mLabel;
	private final LabelNode						mLabelNode;
	private final IValueNode					mValueNode;
	private final IValueContainerNode			mContainerNode;
	
	/**
	 * Set by the text-format style callback; while true, VALUE text goes through
	 * StringHelper.toHtml before display.
	 */
	private boolean 							mIsHTMLFormatted		= false;
	
	public LabelController(LabelNode labelNode, IValueContainerNode valueContainerNode, IValueNode valueNode) {
		super(labelNode);
		Log.v("public LabelController(labelNode='", labelNode, "', valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
		mLabelNode = labelNode;
		mValueNode = valueNode;
		mContainerNode = valueContainerNode;
		
		mLabel = new FLabel(getActivity());
		mLabel.setPadding(
			Application.TEXT_PADDING_LEFT,
			Application.TEXT_PADDING_TOP,
			Application.TEXT_PADDING_RIGHT,
			Application.TEXT_PADDING_BOTTOM
		);
		mLabel.setTag("LABEL_CONTROLLER");
		
		// Inside a grid layout the label is kept to a single line.
		if (isViewChildOfLayoutWithType(mLabel, GeneroGridLayout.class)) {
			mLabel.noMultiline();
		}
		
		// Follow the font pitch of the nearest parent that sets it: monospace if fixed
		AbstractNode node = labelNode.getFirstParentWithAttributeSet(AttributeType.FONT_PITCH);
		// When no parent sets a pitch, the typeface is left as FLabel's own until a FONT_PITCH
		// attribute arrives.
		if(node != null) {
			FontPitch fontPitch = FontPitch.fromDvmName(node.getAttribute(AttributeType.FONT_PITCH));
			if (fontPitch == FontPitch.FIXED) {
				applyTypeface(mLabel, Typeface.MONOSPACE);
			}
			else {
				applyTypeface(mLabel, Typeface.DEFAULT);
			}
		}
		
		addViewToParent(labelNode, this, mLabel);
	}
	
	@Override
	public void onUpdateStyles(final StylePseudoSelector... stylePseudoSelectors) {
		Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
		super.onUpdateStyles(stylePseudoSelectors);
		getStylesManager().apply(
			new OnStyleChangedListener() {
				@Override
				public void onBackgroundColorChanged(Status status, int colorId, From from) {
					Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
					if (status == Status.OK) {
						StyleHelper.applyBackgroundColor(mLabel, colorId, from);
					}
					else {
						StyleHelper.restoreBackgroundColor(mLabel, from);
					}
				}
				
				@Override
				public void onTextColorChanged(Status status, int colorId, From from) {
					Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "')");
					if (status == Status.OK) {
						StyleHelper.applyTextColor(mLabel, colorId, from);
					}
					else {
						StyleHelper.restoreTextColor(mLabel, from);
					}
				}
				
				@Override
				public void onTextTypefaceChanged(Status status, Typeface typeFace) {
					Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");
					if (status == Status.OK) {
						StyleHelper.applyTextTypeface(mLabel, typeFace);
					}
					else {
						StyleHelper.restoreTextTypeface(mLabel);
					}	
				}
				
				@Override
				public void onTextFontSizeChanged(Status status, float fontSize) {
					Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize, "')");
					if (status == Status.OK) {
						StyleHelper.applyTextFontSize(mLabel, fontSize);
					}
					else {
						StyleHelper.restoreTextFontSize(mLabel);
					}
				}

				@Override
				public void onTextFormatChanged(Status status, String textFormat) {
					Log.v("public void onSpellCheckChanged(status='", status, "', textFormat='", textFormat, "')");
					// Only a format equal to "html", ignoring case, turns HTML on; null or any
					// other format turns it off.
					mIsHTMLFormatted = (textFormat != null) && (textFormat.equalsIgnoreCase("html"));
					// Refresh the current value to take HTML formatting into account
					onSetAttribute(AttributeType.VALUE);
				}
			},
			mLabelNode,
			mLabel,
			Style.ALL);
	}
	
	@Override
	final public FLabel getView() {
		return mLabel;
	}
	
	@Override
	final public void onSetAttribute(IAttributeNode node, final AttributeType attributeType) {
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
		switch (attributeType) {
			case ACTIVE:
				// Without a value container the enabled state is left unchanged.
				if (mContainerNode != null)
					getView().setEnabled(mContainerNode.isAuiActive());
				break;

			case COLOR:
			case REVERSE:
				// Cleaning label background...
				if (!node.isAuiReverse()) {
					// Restore label background to default from DVM.
					StyleHelper.restoreBackgroundColor(mLabel, From.ATTRIBUTE);
					// Normal mode: default background, with the text in the attribute colour.
					StyleHelper.applyTextColor(mLabel,node.getAuiColor().getColorId(From.ATTRIBUTE),
							From.ATTRIBUTE);
				} 
				else {			
					// Reverse mode: the background takes the reversed colour; the text turns white
					// on a black background and otherwise returns to its default colour.
					StyleHelper.applyBackgroundColor(mLabel,reverseBackgroundColor((AbstractNode) node, node.getAuiColor()).getColorId(From.ATTRIBUTE),
							From.ATTRIBUTE);
					// Reverse text color if it is black
					if (StyleHelper.getBackgroundColor(mLabel) == Color.BLACK) {
						// Reverse text color
						StyleHelper.applyTextColor(mLabel, Color.WHITE, From.ATTRIBUTE);
					} else {
						// restore text color
						StyleHelper.restoreTextColor(mLabel,From.ATTRIBUTE);
					}
				}
				break;
				
			case NUM_ALIGN:
			case JUSTIFY:
				int gravity = Gravity.START;
				// JUSTIFY wins over the container's numeric alignment, and a LEFT or unlisted
				// justify keeps START. Numeric alignment, when present and true, gives END.
				if (mLabelNode.hasAuiJustify()) {
					TextJustify justify = mLabelNode.getAuiJustify();
					switch (justify) {
					case RIGHT:
						gravity = Gravity.END;
						break;
					case CENTER:
						gravity = Gravity.CENTER_HORIZONTAL;
						break;
					}
				} else if ((mContainerNode != null) && (mContainerNode.hasAuiNumAlign())) {
					if (mContainerNode.isAuiNumAlign()) {
						gravity = Gravity.END;
					}
				}
				// Vertical centring is always added. Example: justify CENTER gives
				// CENTER_HORIZONTAL | CENTER_VERTICAL; no justify with numeric alignment true
				// gives END | CENTER_VERTICAL.
				gravity |= Gravity.CENTER_VERTICAL;
				mLabel.setGravity(gravity);
				break;
			
			case HIDDEN:
				Visibility visibility;
				// The container's hidden value is used whenever a container exists. Any value
				// other than VISIBLE gives GONE, so a hidden label takes no layout space.
				if (mContainerNode != null) {
					visibility = mContainerNode.getAuiHidden();
				} else {
					visibility = mLabelNode.getAuiHidden();
				}
				mLabel.setVisibility(visibility == Visibility.VISIBLE ? View.VISIBLE : View.GONE);
				break;
				
			case TEXT:
				mLabel.setText(mLabelNode.getAuiText());
				break;
				
			case VALUE:
				CharSequence text = mValueNode.getAuiValue();
				// With HTML formatting on, the value's text is converted by StringHelper.toHtml;
				// otherwise it is shown as is.
				if (mIsHTMLFormatted) {
					text = StringHelper.toHtml(text.toString());
				}
				mLabel.setText(text);
				break;
				
			case BOLD:
				// Passes the node's bold flag to set or clear the BOLD style on the label's
				// typeface.
				applyTypefaceStyle(mLabel, Typeface.BOLD, mLabelNode.isAuiBold());
				break;
				
			case FONT_PITCH:
				FontPitch fontPitch = mLabelNode.getAuiFontPitch();
				if(fontPitch == FontPitch.FIXED) {
					applyTypeface(mLabel, Typeface.MONOSPACE);
				}
				else {
					applyTypeface(mLabel, Typeface.DEFAULT);
				}
				break;
				
			case UNDERLINE:
				if (node.isAuiUnderline()) {
					// Only the underline bit is set or cleared; the other paint flags are kept.
					mLabel.setPaintFlags(mLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				}
				else {
					mLabel.setPaintFlags(mLabel.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
				}
				break;
				
			case SIZE_POLICY:
				// Only FIXED limits the label to one line; other policies leave the current line
				// limit.
				if(mLabelNode.getAuiSizePolicy() == SizePolicy.FIXED) {
					mLabel.setMaxLines(1);
				}
				break;
				
			case HEIGHT:
				SizeAttribute height = mLabelNode.getAuiHeight();
				// HEIGHT and GRID_HEIGHT both set the maximum line count, so whichever of them is
				// applied last decides it.
				mLabel.setMaxLines(height.getValue());
				break;
				
			case GRID_HEIGHT:
				int gridHeight = mLabelNode.getAuiGridHeight();
				mLabel.setMaxLines(gridHeight);
				break;

			default:
				break;
		}
	}
	
	@Override
	final public void onRemoved() {
		Log.v("public void onRemoved()");
		removeViewFromParent(mLabelNode, mLabel);
	}

	@Override
	public int getGridMarginWidth() {
		// The grid margin is the left plus right padding, which the constructor set from the
		// application's text padding constants.
		return mLabel.getPaddingLeft() + mLabel.getPaddingRight();
	}

	@Override
	public int getGridMarginHeight() {
		// Same for height: top plus bottom padding.
		return mLabel.getPaddingTop() + mLabel.getPaddingBottom();
	}

	@Override
	public int getGridExtraWidth() {
		// The label adds no space beyond its padding to grid sizing.
		return 0;
	}

	@Override
	public int getGridExtraHeight() {
		return 0;
	}

}
