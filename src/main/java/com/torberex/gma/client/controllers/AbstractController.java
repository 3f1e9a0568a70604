/*
 * Base class for controllers that tie a model node to Android views. It holds the node and reaches
 * the application, nodes manager, activity and styles manager through it. Attribute changes come
 * in through setAllAttributes, invalidateSetAttributesFromNode or onSetAttributes and are sent on
 * one at a time to onSetAttribute, or to the IDecorationController hook when the subclass
 * implements that interface. Adding and removing views goes up the node tree to the nearest
 * ancestor that has a controller. Most lifecycle and view methods are logging no-ops or null
 * defaults for subclasses to override; the rest are helpers for input types, typefaces, view ids
 * and colors.
 */
package com.torberex.gma.client.controllers;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.Application;
import com.torberex.gma.client.NodesManager;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.AbstractNode.AttributeType;
import com.torberex.gma.client.model.AbstractNode.Color;
import com.torberex.gma.client.model.AbstractNode.KeyboardHint;
import com.torberex.gma.client.model.AbstractNode.RuntimeStatus;
import com.torberex.gma.client.model.AbstractNode.StylePseudoSelector;
import com.torberex.gma.client.model.AbstractNode.VariableType;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.INode;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("unused")
public abstract class AbstractController
{
	public static final String STYLE_DEFAULT_TTF_COLOR = "defaultTTFColor";
	private final INode mNode;
	/**
	 * Shared by all controllers; holds the next id that getNextViewId will hand out, and always
	 * stays between 1 and 0x00FFFFFF.
	 */
	private static final AtomicInteger sNextViewId = new AtomicInteger(1);

	public AbstractController(final INode node)
	{
		Log.v("public AbstractController(node='", node, "')");
		mNode = node;
	}

	public INode getNode()
	{
		return mNode;
	}

	public Application getApplication()
	{
		return mNode.getApplication();
	}

	public NodesManager getNodesManager()
	{
		return mNode.getNodesManager();
	}

	public AbstractClientActivity getActivity()
	{
		return getApplication().getActivity();
	}

	public StylesManager getStylesManager()
	{
		return getApplication().getStylesManager();
	}

	/**
	 * This two-argument form is the one subclasses override. The one-argument form below forwards
	 * to it with a null bundle.
	 */
	public void configureView(final Bundle savedInstanceState, final ViewGroup parent)
	{
		Log.v("public void configureView(bundle='", savedInstanceState, "', parent='", parent, "')");
	}

	public void configureView(final ViewGroup parent)
	{
		Log.v("public void configureView(parent='", parent, "')");
		configureView(null, parent);
	}

	/**
	 * Calls getView, which returns null in this base class, so only a subclass that returns a real
	 * view may call this.
	 */
	void defineViewReadOnly()
	{
		final View view = getView();
		//In order for the style to be applicable, the component view must not be disabled
		view.setEnabled(true);
		//But it must not be able to get focus or operate
		view.setClickable(false);
		view.setFocusable(false);
		view.setFocusableInTouchMode(false);
	}

	public void resetViewState()
	{
		Log.v("public void resetViewState()");
	}

	/**
	 * Defaults to null. The getFullView and getView overloads below all fall back to this, so
	 * overriding it alone is enough for them.
	 */
	public View getView()
	{
		return null;
	}

	public View getFullView()
	{
		return getView();
	}

	public Object getComponent()
	{
		return null;
	}

	public View getView(final int childRef)
	{
		return getView();
	}

	public View getView(final String tag, final String hierarchy)
	{
		return getView();
	}


	//Returns the controller of the nearest ancestor node that has one
	public final AbstractController getAncestorController(final AbstractNode node)
	{
		// The search starts at the parent, so the node's own controller is never returned.
		AbstractNode currentNode = node.getParent();
		AbstractController ancestorController = null;
		// Stops at the first ancestor whose controller is non-null, or returns null once it passes
		// the root.
		while (currentNode != null && ancestorController == null)
		{
			ancestorController = currentNode.getController();
			currentNode = currentNode.getParent();
		}

		return ancestorController;
	}

	//Forwards the view to the first ancestor that has a controller
	public void addViewToParent(final AbstractNode child, final AbstractController childController, final View view)
	{
		Log.v("public void addViewToParent(child='", child, "', childController='", childController, "', view='", view, "')");
		final AbstractController ancestorController = getAncestorController(child);
		if (ancestorController != null)
		{
			ancestorController.addView(child, childController, view);
		}
	}

	public void addView(final AbstractNode child, final AbstractController childController, final View view)
	{
		Log.v("public void addView(child='", child, "', childController='", childController, "', view='", view, "')");
		addView(child, childController, view, 0, 0);
	}

	public void addView(final AbstractNode child, final AbstractController childController, final View view, final int xOffset, final int yOffset)
	{
		Log.v("public void addView(child='", child, "', childController='", childController, "', view='", view, "', xOffset='", xOffset, "', yOffset='", yOffset, "')");
	}

	public void onSetAttribute(final AttributeType attributeType)
	{
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
	}

	/**
	 * Passes every attribute type the node declares, whether or not the node holds a value for it;
	 * invalidateSetAttributesFromNode instead passes only the ones it holds.
	 */
	public void setAllAttributes(final AbstractNode node)
	{
		Log.v("public void setAllAttributes(node='", node, "')");
		onSetAttributes(Arrays.asList(node.getAttributeTypes()));
	}

	public void onSetAttributes(final List<AttributeType> modified)
	{
		Log.v("public void onSetAttributes(attributes='", modified, "')");
		for (final AttributeType modifiedType : modified)
		{
			// A decoration controller gets the node, cast to IAttributeNode, along with each type
			// and never reaches onSetAttribute; any other controller gets one onSetAttribute call
			// per type, in list order.
			if (this instanceof IDecorationController)
			{
				final IAttributeNode node = (IAttributeNode) this.getNode();
				((IDecorationController) this).onSetAttribute(node, modifiedType);
			}
			else
			{
				onSetAttribute(modifiedType);
			}
		}
	}

	public void onRemoved()
	{
		Log.v("public void onRemoved()");
	}

	public void onSaveInstanceState(final Bundle bundle)
	{
		Log.v("public void onSaveInstanceState(state='", bundle, "')");
	}

	public void onRestoreInstanceState(final Bundle bundle)
	{
		Log.v("public void onRestoreInstanceState(state='", bundle, "')");
	}

	public void removeViewFromParent(final AbstractNode child, final View view)
	{
		Log.v("public void removeViewFromParent(child='", child, "', view='", view, "')");
		// Removal goes to the nearest ancestor controller found from the child, like
		// addViewToParent. The result is used directly, with no null check.
		getAncestorController(child).removeView(child, view);
	}

	public void removeView(final AbstractNode child, final View view)
	{
		Log.v("public void removeView(child='", child, "', view='", view, "')");
	}

	/**
	 * Lock-free id allocator: it returns the current value and uses compareAndSet to store the
	 * next one, retrying if another thread got there first. After 0x00FFFFFF it wraps to 1, so
	 * results stay in 1..0x00FFFFFF and are never 0. Example: a stored value of 0x00FFFFFF is
	 * returned and 1 is stored.
	 */
	public static int getNextViewId()
	{
		int result, newValue;
		do
		{
			result = sNextViewId.get();
			newValue = result + 1;
			if (newValue > 0x00FFFFFF)
			{
				newValue = 1; // Roll over to 1, not 0.
			}
		}
		while (!sNextViewId.compareAndSet(result, newValue));
		return result;
	}

	public void onOrientationChanged()
	{
		Log.v("public void onOrientationChanged()");
	}

	public void onRuntimeStatusUpdated(final RuntimeStatus runtimeStatus)
	{
		Log.v("public void onRuntimeStatusChanged(status='", runtimeStatus, "')");
	}

	//Receives the new style and needs to be applied to the node
	public void onUpdateStyles(final StylePseudoSelector... stylePseudoSelectors)
	{
		Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
	}

	/**
	 * Text types and unknown types get plain text, date types get a date keyboard, integer types
	 * get signed numbers, and fractional types also get the decimal flag. Example: MONEY yields
	 * TYPE_CLASS_NUMBER | SIGNED | DECIMAL.
	 */
	public int getInputTypeFromVarType(final VariableType variableType)
	{
		switch (variableType.getVarType())
		{
			case CHAR:
			case VARCHAR:
			case STRING:
			case TEXT:
				return InputType.TYPE_CLASS_TEXT;
			case DATE:
			case DATETIME:
				return InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
			case BIGINT:
			case INTERVAL:
			case SMALLINT:
			case TINYINT:
			case INTEGER:
				return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;

			case FLOAT:
			case SMALLFLOAT:
			case DECIMAL:
			case MONEY:
				return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
			default:
				return InputType.TYPE_CLASS_TEXT;
		}
	}

	/**
	 * Maps the hint alone and ignores the variable type; an unlisted hint falls back to plain
	 * text.
	 */
	public int getInputTypeFromKeyboardHint(final KeyboardHint keyboardHint)
	{
		switch (keyboardHint)
		{
			case DEFAULT:
				return InputType.TYPE_CLASS_TEXT;
			case NUMBER:
				return InputType.TYPE_CLASS_NUMBER;
			case PHONE:
				return InputType.TYPE_CLASS_PHONE;
			case URL:
				return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
			case EMAIL:
				return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			default:
				return InputType.TYPE_CLASS_TEXT;
		}
	}

	/**
	 * The hint picks the keyboard family first, then the variable type narrows it; where no case
	 * matches, the result is the same as getInputTypeFromVarType. Example: EMAIL with INTEGER is
	 * not a text type, so it falls through to signed number input.
	 */
	public int translateInputTypeFromKeyboardHintAndVarType(final VariableType variableType, final KeyboardHint hint)
	{
		Log.v("public int translateInputTypeFromKeyboardHintAndVarType(variableType='", variableType, "', hint='", hint, "')");
		switch (hint)
		{
			case DEFAULT:
				return getInputTypeFromVarType(variableType);
			case NUMBER:
				// With the NUMBER hint, the text types and TINYINT get the decimal flag, while the
				// other integer types get signed input only.
				switch (variableType.getVarType())
				{
					case BIGINT:
					case INTERVAL:
					case SMALLINT:
					case INTEGER:
						return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
					case FLOAT:
					case SMALLFLOAT:
					case DECIMAL:
					case MONEY:
					case CHAR:
					case VARCHAR:
					case STRING:
					case TINYINT:
					case TEXT:
						return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
					default:
						return getInputTypeFromVarType(variableType);
				}
			case URL:
				return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
			case EMAIL:
				switch (variableType.getVarType())
				{
					case CHAR:
					case VARCHAR:
					case STRING:
					case TEXT:
						return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
					default:
						return getInputTypeFromVarType(variableType);
				}
			case PHONE:
				switch (variableType.getVarType())
				{
					case BIGINT:
					case INTERVAL:
					case SMALLINT:
					case TINYINT:
					case INTEGER:
					case FLOAT:
					case SMALLFLOAT:
					case DECIMAL:
					case MONEY:
					case CHAR:
					case VARCHAR:
					case STRING:
					case TEXT:
						return InputType.TYPE_CLASS_PHONE;
					default:
						return getInputTypeFromVarType(variableType);
				}
			default:
				return getInputTypeFromVarType(variableType);
		}
	}

	/**
	 * The hint can only turn the result on: NUMBER makes it true even for a text variable, and any
	 * integer or fractional variable type makes it true whatever the hint.
	 */
	public boolean isInputNumeric(final VariableType variableType, final KeyboardHint keyboardHint)
	{
		boolean isNumeric = false;
		switch (keyboardHint)
		{
			case NUMBER:
				isNumeric = true;
				break;
			default:
		}

		switch (variableType.getVarType())
		{
			case BIGINT:
			case INTERVAL:
			case SMALLINT:
			case TINYINT:
			case INTEGER:
				isNumeric = true;
				break;
			case FLOAT:
			case SMALLFLOAT:
			case DECIMAL:
			case MONEY:
				isNumeric = true;
				break;
			default:
		}
		return isNumeric;
	}

	public void sendKeyEvent(final AbstractNode sourceNode, final KeyEvent keyEvent)
	{
		Log.v("public void sendKeyEvent(node='", sourceNode, "', keyEvent='", keyEvent, "')");
		new com.torberex.gma.client.userevents.KeyEvent(sourceNode, keyEvent).fire();
	}

	/**
	 * Base value 0 (fully transparent when read as an ARGB color int); subclasses may return their
	 * own color.
	 */
	public int getFallBackColor()
	{
		return 0;
	}

	//Re-applies every attribute the node already holds
	public void invalidateSetAttributesFromNode(final AbstractNode node)
	{
		Log.v("public void invalidateSetAttributesFromNode(node='", node, "')");
		final List<AttributeType> modified = new ArrayList<>();
		for (final AttributeType attribute : node.getAttributeTypes())
		{
			//Send the already existing attributes for the controller to apply on their behalf
			if (node.hasAttribute(attribute))
			{
				modified.add(attribute);
			}
		}
		// When the node holds none of its attributes, onSetAttributes is not called at all.
		if (!modified.isEmpty())
		{
			onSetAttributes(modified);
		}
	}

	/**
	 * Tags the view under R.id.view_name with "<controller simple class>_<view simple class>", for
	 * example "MyController_TextView" for a TextView.
	 */
	@SuppressWarnings({"PointlessArithmeticExpression", "WeakerAccess"})
	protected void setNameTag(final View view)
	{
		Log.v("protected void setNameTag(view='", view, "')");
		String viewName = getClass().getSimpleName();
		viewName += "_";
		viewName += view.getClass().getSimpleName();
		view.setTag(R.id.view_name, viewName);
	}

	/**
	 * Keeps the view's current style bits, such as bold or italic, when it swaps the font family;
	 * a view with no typeface just takes the new one as it is.
	 */
	public void applyTypeface(final TextView textView, final Typeface typefaceToApply)
	{
		Log.v("public void applyTypeface(textView='", textView, "', typefaceToApply='", typefaceToApply, "')");
		final Typeface typeface = textView.getTypeface();
		if (typeface == null)
		{
			textView.setTypeface(typefaceToApply);
		}
		else
		{
			textView.setTypeface(typefaceToApply, typeface.getStyle());
		}
	}

	/**
	 * Enabling adds the style only when some of its bits are missing. Disabling clears the
	 * style's bits only when all of them are present.
	 */
	public void applyTypefaceStyle(final TextView textView, final int style, final boolean enabled)
	{
		Log.v("public void applyTypefaceStyle(textView='", textView, "', style='", style, "', enabled='", enabled, "')");
		Typeface typeface = textView.getTypeface();
		if (typeface == null)
		{
			// A view with no typeface is given the normal default first, so the bit tests below
			// have a style to read.
			typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
			textView.setTypeface(typeface);
		}
		if (enabled)
		{
			if ((typeface.getStyle() & style) != style)
			{
				// Example: the view is ITALIC (2) and BOLD (1) is enabled; 2 & 1 != 1, so the
				// style becomes 3, bold italic.
				textView.setTypeface(typeface, typeface.getStyle() | style);
			}
		}
		else
		{
			if ((typeface.getStyle() & style) == style)
			{
				// Typeface.create builds a typeface from the cleared style. Example: BOLD_ITALIC
				// (3) with BOLD turned off gives 3 & ~1 = 2, italic only.
				textView.setTypeface(Typeface.create(typeface, typeface.getStyle() & ~style));
			}
		}
	}

	/**
	 * Walks up the ViewParent chain from the view's direct parent; the view itself is never tested
	 * against klass.
	 */
	boolean isViewChildOfLayoutWithType(final View view, final Class<?> klass)
	{
		@SuppressWarnings("ConstantConditions") ViewParent parent = view.getParent();
		while (parent != null)
		{
			if (klass.isInstance(parent))
			{
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}

	public void onNoVMResponse()
	{
		Log.v("public void onNoVMResponse");
	}

	public static Color reverseBackgroundColor(final AbstractNode node, final Color color)
	{
		Log.v("public reverseBackgroundColor(node='", node, "', color='", color, "')");
		// Returns GRAY when the node has no COLOR attribute or the color is BLACK or WHITE; any
		// other color is returned unchanged.
		return (!node.hasAttribute(AttributeType.COLOR) || color == Color.BLACK || color == Color.WHITE) ? Color.GRAY : color;
	}

	public void sendAcceleratorActionEvent(final int code)
	{
		Log.v("public void sendAcceleratorActionEvent");
		// Only the IME "next" and "done" actions move on, and both fire the same "nextfield"
		// accelerator; any other action code is ignored.
		if(code == EditorInfo.IME_ACTION_NEXT || code == EditorInfo.IME_ACTION_DONE)
		{
			getApplication().fireAcceleratorActionEvent("nextfield");
		}
	}

}
