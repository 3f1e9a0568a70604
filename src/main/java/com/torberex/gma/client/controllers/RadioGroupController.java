/*
 * Builds a radio group widget with one button per item child of a radio group node, and keeps it
 * in step with the node's attributes and styles. The constructor creates the buttons, tags each
 * with its item node and sets its typeface. It wires each click to send the widget value if
 * modified and then fire the dialog touched action. onSetAttribute reacts to attribute changes:
 * the VALUE case checks the buttons whose item names appear in a pipe-separated string, and
 * getWidgetValue builds the same form of string back from the checked buttons. A button stored
 * through setButtonPressed is clicked once the group gains focus from a motion event.
 */
package com.torberex.gma.client.controllers;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Iterator;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.AbstractNode.AttributeType;
import com.torberex.gma.client.model.AbstractNode.DialogType;
import com.torberex.gma.client.model.AbstractNode.FontPitch;
import com.torberex.gma.client.model.AbstractNode.Orientation;
import com.torberex.gma.client.model.AbstractNode.StylePseudoSelector;
import com.torberex.gma.client.model.AbstractNode.Visibility;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.ItemNode;
import com.torberex.gma.client.model.RadioGroupNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StyleHelper.From;
import com.torberex.gma.client.styles.StylesManager.Status;
import com.torberex.gma.client.styles.StylesManager.Style;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.widgets.FRadioButton;
import com.torberex.gma.client.widgets.RadioGroup;
import com.torberex.gma.core.android.Log;

/**
 * Controller class for a group of {@link FRadioButton} (grouped by a {@link RadioGroup}).
 *
 */
public final class RadioGroupController extends AbstractFocusableController implements IDecorationController
{
	/**
	 * Joins checked item names in getWidgetValue; the VALUE case splits on the regex "\\|", which
	 * matches this same character, so "a|c" maps back to items a and c.
	 */
	private static final String VALUE_SEPARATOR = "|";

	/**
	 * Model associated to the controller.
	 */
	private final RadioGroupNode mRadioGroupNode;

	/**
	 * Queried for editability, dialog type and hidden state in onSetAttribute.
	 */
	private final IValueContainerNode mContainerNode;

	/**
	 * Holds the group's value string, read by the VALUE case and by getNodeValue.
	 */
	private final IValueNode mValueNode;

	/**
	 * View associated to the controller.
	 */
	private final RadioGroup mRadioGroup;

	/**
	 * Radio button pressed, clicked once the group gets the focus by a motion event.
	 */
	private FRadioButton mButtonPressed;

	/**
	 * Constructor. Creates the radio group view.
	 *
	 * @param radioGroupNode the radio group node.
	 * @param valueContainerNode the node containing the radio group.
	 * @param valueNode the node containing the radio group value.
	 */
	public RadioGroupController(final RadioGroupNode radioGroupNode, final IValueContainerNode valueContainerNode, final IValueNode valueNode)
	{
		super(radioGroupNode);

		Log.v("public RadioGroupController(radioGroupNode='", radioGroupNode, "', valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");

		mRadioGroupNode = radioGroupNode;
		mContainerNode = valueContainerNode;
		mValueNode = valueNode;

		// View reference creation

		final int radioGroupOrientation = radioGroupNode.getAuiOrientation() == Orientation.HORIZONTAL ?
				LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
		// HORIZONTAL maps to a horizontal LinearLayout; any other orientation gives a vertical
		// one.
		mRadioGroup = new RadioGroup(getActivity(), radioGroupOrientation);
		mRadioGroup.setFocusable(true);
		// Lets a touch give the group focus, which is what leads to onFocusedChangedByMotionEvent
		// replaying the pressed button.
		mRadioGroup.setFocusableInTouchMode(true);
		mRadioGroup.setId(getNextViewId());

		FRadioButton button;
		AbstractNode node;
		for (final ItemNode itemNode : radioGroupNode.getChildren(ItemNode.class))
		{
			button = new FRadioButton(getActivity());
			button.setText(itemNode.getAuiText());
			// The tag carries the item node; getWidgetValue and the VALUE case cast it back to
			// ItemNode to read its name.
			button.setTag(itemNode);

			// The nearest ancestor with a font pitch sets the typeface first; any pitch other than
			// FIXED gives the default typeface.
			node = itemNode.getFirstParentWithAttributeSet(AttributeType.FONT_PITCH);
			if (null != node)
			{
				if (FontPitch.fromDvmName(node.getAttribute(AttributeType.FONT_PITCH)) == FontPitch.FIXED)
				{
					applyTypeface(button, Typeface.MONOSPACE);
				}
				else
				{
					applyTypeface(button, Typeface.DEFAULT);
				}
			}

			// if radio group has font_pitch, use it
			if (mRadioGroupNode.hasAuiFontPitch())
			{
				if (mRadioGroupNode.getAuiFontPitch() == FontPitch.FIXED)
				{
					applyTypeface(button, Typeface.MONOSPACE);
				}
				else
				{
					applyTypeface(button, Typeface.DEFAULT);
				}
			}

			// apply bold if radio group is bold
			applyTypefaceStyle(button, Typeface.BOLD, mRadioGroupNode.isAuiBold());

			// Buttons are added in item order, so the group's children are all FRadioButtons,
			// which the casts in the loops below depend on.
			mRadioGroup.addView(button);

			// Sends the value on click and fires the dialog touched action
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View view)
				{
					Log.v("public void onClick(v='", view, "')");
					// The value is sent before the dialog touched action is fired, so the action
					// sees the new selection already sent.
					sendValueAndCursorsIfModified();

					// Dialog touched event
					final ActionNode dialogTouchedNodeToFire = getDialogTouchedNode(mRadioGroupNode);
					if (null != dialogTouchedNodeToFire)
					{
						new ActionEvent(dialogTouchedNodeToFire).fire();
					}
				}
			});

			// Listeners registration
			registerListeners(mRadioGroupNode.getParent(), button);
		}

		// Initially we disable the edition.
		mRadioGroup.setEnabled(false);

		// Attaches the group to its parent's view; listeners on the group itself are registered
		// next, in addition to the per-button listeners registered against the parent node.
		addViewToParent(mRadioGroupNode, this, mRadioGroup);

		registerListeners(mRadioGroupNode, mRadioGroup);
	}

	/**
	 * Applies every style kind: background goes on the group view, while text colour, typeface and
	 * font size go on every button; any status other than OK restores the earlier value instead of
	 * applying one.
	 */
	@Override
	public void onUpdateStyles(final StylePseudoSelector... args)
	{
		Log.v("public void onUpdateStyles(stylePseudoSelectors='", args, "')");
		super.onUpdateStyles(args);

		// Apply styles.
		getStylesManager().apply(new OnStyleChangedListener()
		{
			@Override
			public void onBackgroundColorChanged(final Status status, final int colorId, final From from)
			{
				Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
				if (status == Status.OK)
				{
					StyleHelper.applyBackgroundColor(mRadioGroup, colorId, from);
				}
				else
				{
					StyleHelper.restoreBackgroundColor(mRadioGroup, from);
				}
			}

			@Override
			public void onTextColorChanged(final Status status, final int colorId, final From from)
			{
				Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "')");
				if (status == Status.OK)
				{
					for (int currentChildIndex = 0; currentChildIndex < mRadioGroup.getChildCount(); currentChildIndex++)
					{
						// The cast holds because the constructor adds only FRadioButtons to the
						// group.
						final FRadioButton radioButton = (FRadioButton) mRadioGroup.getChildAt(currentChildIndex);
						StyleHelper.applyTextColor(radioButton, colorId, from);
					}
				}
				else
				{
					for (int currentChildIndex = 0; currentChildIndex < mRadioGroup.getChildCount(); currentChildIndex++)
					{
						final FRadioButton radioButton = (FRadioButton) mRadioGroup.getChildAt(currentChildIndex);
						StyleHelper.restoreTextColor(radioButton, from);
					}
				}
			}

			@Override
			public void onTextTypefaceChanged(final Status status, final Typeface typeFace)
			{
				Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");
				if (status == Status.OK)
				{
					for (int currentChildIndex = 0; currentChildIndex < mRadioGroup.getChildCount(); currentChildIndex++)
					{
						final FRadioButton radioButton = (FRadioButton) mRadioGroup.getChildAt(currentChildIndex);
						StyleHelper.applyTextTypeface(radioButton, typeFace);
					}
				}
				else
				{
					for (int currentChildIndex = 0; currentChildIndex < mRadioGroup.getChildCount(); currentChildIndex++)
					{
						final FRadioButton radioButton = (FRadioButton) mRadioGroup.getChildAt(currentChildIndex);
						StyleHelper.restoreTextTypeface(radioButton);
					}
				}
			}

			@Override
			public void onTextFontSizeChanged(final Status status, final float fontSize)
			{
				Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize, "')");
				if (status == Status.OK)
				{
					for (int currentChildIndex = 0; currentChildIndex < mRadioGroup.getChildCount(); currentChildIndex++)
					{
						final FRadioButton radioButton = (FRadioButton) mRadioGroup.getChildAt(currentChildIndex);
						StyleHelper.applyTextFontSize(radioButton, fontSize);
					}
				}
				else
				{
					for (int currentChildIndex = 0; currentChildIndex < mRadioGroup.getChildCount(); currentChildIndex++)
					{
						final FRadioButton radioButton = (FRadioButton) mRadioGroup.getChildAt(currentChildIndex);
						StyleHelper.restoreTextFontSize(radioButton);
					}
				}
			}
		}, mRadioGroupNode, mRadioGroup, Style.ALL);
	}

	/**
	 * Dispatches on the changed attribute; most cases re-read the current state from the stored
	 * nodes, while COLOR, REVERSE and UNDERLINE read it from the passed node.
	 */
	@Override
	public final void onSetAttribute(final IAttributeNode node, final AttributeType attributeType)
	{
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

		FRadioButton button;
		switch (attributeType)
		{
			case ACTIVE:

				// The group is enabled only when the container node is editable.
				mRadioGroup.setEnabled(isEditable(mContainerNode));
				break;

			case COLOR:
			case REVERSE:

				// Not reversed, the colour becomes the button text colour and the group background
				// is restored; reversed, the colour becomes the group background and the text
				// colour is restored. The background call targets the group view on every pass.
				for (int currentChildIndex = 0; currentChildIndex < mRadioGroup.getChildCount(); currentChildIndex++)
				{
					button = (FRadioButton) mRadioGroup.getChildAt(currentChildIndex);
					if (!node.isAuiReverse())
					{
						StyleHelper.restoreBackgroundColor(mRadioGroup, From.ATTRIBUTE);
						StyleHelper.applyTextColor(button, node.getAuiColor().getColorId(From.ATTRIBUTE), From.ATTRIBUTE);
					}
					else
					{
						StyleHelper.applyBackgroundColor(mRadioGroup, reverseBackgroundColor((AbstractNode) node, node.getAuiColor()).getColorId(From.ATTRIBUTE), From.ATTRIBUTE);
						StyleHelper.restoreTextColor(button, From.ATTRIBUTE);
					}
				}

				break;

			case DIALOG_TYPE:

				getView().setEnabled(isEditable(mContainerNode));
				// Several buttons may be checked only when the container's dialog type is
				// CONSTRUCT.
				final boolean isMultiSelectionAllowed = mContainerNode.getAuiDialogType() == DialogType.CONSTRUCT;
				mRadioGroup.setMultiSelectionAllowed(isMultiSelectionAllowed);

				break;

			case HIDDEN:

				// Any visibility other than VISIBLE gives GONE, so the hidden group takes no
				// layout space.
				if (mContainerNode.getAuiHidden() == Visibility.VISIBLE)
				{
					mRadioGroup.setVisibility(View.VISIBLE);
				}
				else
				{
					mRadioGroup.setVisibility(View.GONE);
				}

				break;
			case NAME:
				// The NAME attribute becomes the accessibility content description of the group.
				mRadioGroup.setContentDescription(mRadioGroupNode.getAttribute(AttributeType.NAME));
				break;

			case ORIENTATION:
				final Orientation radioGroupOrientation = mRadioGroupNode.getAuiOrientation();
				mRadioGroup.setOrientation(radioGroupOrientation == Orientation.HORIZONTAL ?
						LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

				break;

			case VALUE:

				// Getting the value split
				final String[] values = mValueNode.getAuiValue().split("\\|");

				// Clear all the options
				mRadioGroup.clearCheck();

				// Example: value "a|c" with items a, b and c checks a and c and leaves b cleared
				// by clearCheck.
				for (int currentChildIndex = 0; currentChildIndex < mRadioGroup.getChildCount(); currentChildIndex++)
				{
					button = (FRadioButton) mRadioGroup.getChildAt(currentChildIndex);

					for (final String aValue : values)
					{
						// The inner break stops at the first matching name, so each button is
						// checked at most once.
						if (((ItemNode) button.getTag()).getAuiName().equals(aValue))
						{
							button.setChecked(true);
							break;
						}
					}
				}

				break;

			case BOLD:

				for (int currentChildIndex = 0; currentChildIndex < mRadioGroup.getChildCount(); currentChildIndex++)
				{
					button = (FRadioButton) mRadioGroup.getChildAt(currentChildIndex);
					// Bold is set or cleared on each button from the group node's bold flag.
					applyTypefaceStyle(button, Typeface.BOLD, mRadioGroupNode.isAuiBold());
				}

				break;

			case FONT_PITCH:

				for (int currentChildIndex = 0; currentChildIndex < mRadioGroup.getChildCount(); currentChildIndex++)
				{
					button = (FRadioButton) mRadioGroup.getChildAt(currentChildIndex);
					// Only FIXED gives a monospace typeface; any other pitch resets the button to
					// the default typeface.
					final FontPitch fontPitch = mRadioGroupNode.getAuiFontPitch();

					if (fontPitch == FontPitch.FIXED)
					{
						applyTypeface(button, Typeface.MONOSPACE);
					}
					else
					{
						applyTypeface(button, Typeface.DEFAULT);
					}
				}
				break;

			case UNDERLINE:

				for (int currentChildIndex = 0; currentChildIndex < mRadioGroup.getChildCount(); currentChildIndex++)
				{
					button = (FRadioButton) mRadioGroup.getChildAt(currentChildIndex);

					if (node.isAuiUnderline())
					{
						// OR sets the underline flag and AND with its complement clears it,
						// leaving the other paint flags as they were.
						button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
					}
					else
					{
						button.setPaintFlags(button.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
					}
				}
				break;

			case NOT_NULL:

				// Disallows a group with nothing checked.
				mRadioGroup.setNoSelectionAllowed(false);
				break;

			case STYLE:

				// Re-applies all styles with no pseudo-selectors.
				onUpdateStyles();
				break;
			default:
				break;
		}
	}

	@Override
	public final View getView()
	{
		return mRadioGroup;
	}

	/**
	 * Returns the button whose item text equals subPart, or the whole group when none matches.
	 */
	@Override
	public View getView(String subIdRef, String subPart)
	{
		for(ItemNode itemNode : mRadioGroupNode.getChildren(ItemNode.class))
		{
			if(itemNode.getAuiText().equals(subPart))
			{
				// The index is looked up among all of the node's children, not only its item
				// children, and used as the child view index.
				int index = mRadioGroupNode.getChildren().indexOf(itemNode);
				return mRadioGroup.getChildAt(index);
			}
		}

		return mRadioGroup;
	}

	@Override
	public final void onRemoved()
	{
		Log.v("public void onRemoved()");

		// Detaches the group view from the parent's view.
		removeViewFromParent(mRadioGroupNode, mRadioGroup);
	}

	@Override
	protected final String getNodeValue()
	{
		return mValueNode.getAuiValue();
	}

	@Override
	protected final IValueNode getValueNode()
	{
		return mValueNode;
	}

	@Override
	protected final String getWidgetValue()
	{
		FRadioButton button;
		final StringBuilder value = new StringBuilder();
		// Names of checked buttons are joined with the separator only between them: checked a and
		// c gives "a|c", nothing checked gives an empty string.
		for (final Iterator<FRadioButton> iterator = mRadioGroup.getCheckedButtons().iterator(); iterator.hasNext();)
		{
			button = iterator.next();
			if (value.length() != 0)
			{
				value.append(VALUE_SEPARATOR);
			}
			value.append(((ItemNode) button.getTag()).getAuiName());
		}

		return value.toString();
	}

	@Override
	public void registerDialogTouchedListener()
	{
		// Only logs; each button's click listener already fires the dialog touched action.
		Log.v("public void registerDialogTouchedListener()");
	}

	@Override
	public void onFocusedChangedByMotionEvent(final boolean hasFocus)
	{
		Log.v("public void onFocusedChangedByMotionEvent(polarity='", hasFocus, "')");
		// The base class handles the focus change before any stored press is replayed.
		super.onFocusedChangedByMotionEvent(hasFocus);

		if (hasFocus)
		{
			if (null != mButtonPressed)
			{
				// performClick runs the button's click listener, sending the value and firing the
				// dialog touched action.
				mButtonPressed.performClick();
			}

			// Cleared on every focus gain, so a stored press is replayed at most once; losing
			// focus leaves it in place.
			mButtonPressed = null;
		}
	}

	/**
	 * Setter on {@link #mButtonPressed}.
	 *
	 * @param button the button to set as {@link #mButtonPressed}.
	 */
	void setButtonPressed(final FRadioButton button)
	{
		Log.v("public void setButtonPressed(button='", button, "')");
		mButtonPressed = button;
	}

	@Override
	public int getGridExtraWidth()
	{
		// Horizontal padding of the group counts as extra grid width; vertical padding is used the
		// same way for height.
		return mRadioGroup.getPaddingLeft() + mRadioGroup.getPaddingRight();
	}

	@Override
	public int getGridExtraHeight()
	{
		return mRadioGroup.getPaddingTop() + mRadioGroup.getPaddingBottom();
	}
}
