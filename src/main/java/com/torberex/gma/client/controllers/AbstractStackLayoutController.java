/*
 * Manages a vertical StackLayout that holds the views of a container node's children. The layout
 * is created once in the constructor and animates children as they are added or removed. addView
 * picks each child's height and margins from the child node: full-screen children fill the parent,
 * nodes with a stack size policy get a computed height, and the rest wrap their content. onRemoved
 * detaches the container's own view from its parent.
 */
package com.torberex.gma.client.controllers;

import android.animation.LayoutTransition;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ButtonNode;
import com.torberex.gma.client.model.FormFieldNode;
import com.torberex.gma.client.model.GroupNode;
import com.torberex.gma.client.model.IStackLayoutableNode;
import com.torberex.gma.client.model.SizeAttribute;
import com.torberex.gma.client.widgets.StackLayout;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

public abstract class AbstractStackLayoutController extends AbstractLayoutableController {
	/**
	 * Created once per controller from the application's activity; children are added to and
	 * removed from it by addView and removeView.
	 */
	private final StackLayout mStackLayout;

	private final AbstractNode mAbstractLayoutContainerNode;

	AbstractStackLayoutController(AbstractNode abstractLayoutContainerNode) {
		super(abstractLayoutContainerNode);
		Log.v("public AbstractStackLayoutController(abstractLayoutContainerNode='", abstractLayoutContainerNode, "')");
		
		mAbstractLayoutContainerNode = abstractLayoutContainerNode;
		mStackLayout = new StackLayout(abstractLayoutContainerNode.getApplication().getActivity());

		/*
		 * Automatically animate transition of children added/removed
		 */
		mStackLayout.setLayoutTransition(new LayoutTransition());
	}


	@Override
	public AbstractNode getNode() {
		return mAbstractLayoutContainerNode;
	}

	StackLayout getStackedLayout() {
		return mStackLayout;
	}

	/**
	 * Removes only the given widget from the stack; the node argument is logged but not otherwise
	 * used.
	 */
	@Override
	public void removeView(AbstractNode node, View widget) {
		Log.v("public void removeView(node='", node, "', widget='", widget, "')");
		mStackLayout.removeView(widget);

	}

	@Override
	public void addView(AbstractNode child, AbstractController childController, View view) {
		Log.v("public void addView(child='", child, "', childController='", childController, "', view='", view, "')");
		// Height rule: full-screen nodes fill the parent, IStackLayoutableNode children use their
		// size policy, and every other child wraps its content. Width always matches the parent.
		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		if (child.canTakeFullScreen()) {
			height = ViewGroup.LayoutParams.MATCH_PARENT;
		} else if (child instanceof IStackLayoutableNode) {
			IStackLayoutableNode layoutableNode = (IStackLayoutableNode) child;
			height = getLayoutableHeight(layoutableNode);
		}

		StackLayout.LayoutParams params = new StackLayout.LayoutParams(StackLayout.LayoutParams.MATCH_PARENT, height);

		Resources res = mAbstractLayoutContainerNode.getApplication().getActivity().getResources();
		// Full-screen children lose their own padding, and only FormFieldNode children with text
		// get the activity margins on all four sides.
		if (child.canTakeFullScreen()) {
			view.setPadding(0, 0, 0, 0);

			if(child instanceof FormFieldNode) {
				FormFieldNode widget = (FormFieldNode) child;
				if(widget.hasAuiText()) {
					params.setMargins((int) res.getDimension(R.dimen.activity_horizontal_margin),
							(int) res.getDimension(R.dimen.activity_vertical_margin),
							(int) res.getDimension(R.dimen.activity_horizontal_margin),
							(int) res.getDimension(R.dimen.activity_vertical_margin));
				}
			}
		} else if (!(child instanceof GroupNode) && 
				mStackLayout.getChildCount() != 0 && 
				!(child instanceof IStackLayoutableNode)) {

			int margins = (int) res.getDimension(R.dimen.stacked_layout_vertical_margin);
			params.setMargins(0, margins, 0, margins);
		}

		mStackLayout.addView(view, params);
	}

	@Override
	public final void onRemoved() {
		Log.v("public void onRemoved()");
		removeViewFromParent(mAbstractLayoutContainerNode, getView());
	}

	/**
	 * Reads the policy bits from getStackHeightFlags; for example, flags 6 set both policies. A
	 * fixed height takes priority when an aui height exists with a known unit. Otherwise the
	 * minimum height is used if bit 4 is set, and the method falls back to WRAP_CONTENT.
	 */
	private int getLayoutableHeight(IStackLayoutableNode node) 
	{
		boolean sizePoliceResize = false;
		boolean sizePoliceMinimum = false;

		// Bit 2: fixed (resize) size policy, bit 4: minimum size policy
		int sizePolicyFlags = node.getStackHeightFlags();
		if ((sizePolicyFlags & 2) == 2)
		{
			sizePoliceResize = true;
		}
		if ((sizePolicyFlags & 4) == 4)
		{
			sizePoliceMinimum = true;
		}
		if (sizePoliceResize && node.hasAuiHeight())
		{
			SizeAttribute height = node.getAuiHeight();
			if (height.getUnit() == SizeAttribute.Unit.CHARACTER)
			{
				// For a non-button node with a height of 3 characters, the result is 3 ×
				// TEXT_LINE_HEIGHT + BASE_HEIGHT. Buttons use BUTTON_LINE_HEIGHT and get no base
				// height added.
				if (node instanceof ButtonNode)
				{
					return height.getValue() * Application.BUTTON_LINE_HEIGHT;
				}
				return (height.getValue() * Application.TEXT_LINE_HEIGHT) + Application.BASE_HEIGHT;
			}
			else if (height.getUnit() == SizeAttribute.Unit.PIXEL)
			{
				// The value is scaled as scaled pixels through the display metrics, then
				// BASE_HEIGHT is added.
				return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, height.getValue(), node.getApplication().getActivity().getResources().getDisplayMetrics()) + Application.BASE_HEIGHT;
			}
		}
		if (sizePoliceMinimum)
		{
			// COMPLEX_UNIT_PX leaves the minimum height unchanged, in pixels.
			return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, node.getStackMinimumHeight(), node.getApplication().getActivity().getResources().getDisplayMetrics());
		}
		return ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	
}
