/*
 * Lays out a screen node's children as a vertical stack in a full-width LinearLayout rather than a
 * grid. The constructor builds the layout and attaches it to the parent view. addView then stacks
 * each grid-layoutable child at full width with a 5 pixel bottom margin and throws for any other
 * node type. HIDDEN toggles between visible and GONE, and onRemoved detaches the layout and drops
 * the reference to it.
 */
package com.torberex.gma.client.controllers;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.torberex.gma.client.model.AbstractGridLayoutableNode;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.AbstractNode.AttributeType;
import com.torberex.gma.client.model.AbstractNode.Visibility;
import com.torberex.gma.client.model.ScreenNode;
import com.torberex.gma.core.android.Log;

/**
 * Controller laying out a {@link ScreenNode} as a vertical prompt layout.
 */
public class ScreenPromptController extends AbstractController {

	private ScreenNode mScreenNode;
	private LinearLayout mPromptLayout;

	/**
	 * Constructor.
	 *
	 * @param screenNodeAsScreenNodePrompt the screen node handled by this controller.
	 */
	public ScreenPromptController(AbstractNode screenNodeAsScreenNodePrompt) {
		super(screenNodeAsScreenNodePrompt);
		Log.d("[CLIENT][CONTROLLER] public AbstractLayoutableController(node='", screenNodeAsScreenNodePrompt, "')");

		// The cast requires the node to be a ScreenNode; any other type throws ClassCastException
		// here.
		mScreenNode = (ScreenNode) screenNodeAsScreenNodePrompt;
		
		mPromptLayout = new LinearLayout(mScreenNode.getApplication().getActivity());
		// Full parent width, height only as tall as the stacked children.
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mPromptLayout.setOrientation(LinearLayout.VERTICAL);
		mPromptLayout.setLayoutParams(layoutParams);
		mPromptLayout.setGravity(Gravity.CLIP_VERTICAL);
		// 2 pixels of padding on each side.
		mPromptLayout.setPadding(2, 2, 2, 2);

		// Add this prompt to the parent layout.
		addViewToParent(mScreenNode, this, mPromptLayout);
	}

	@Override
	public AbstractNode getNode() {
		return mScreenNode;
	}

	@Override
	public View getView() {
		return mPromptLayout;
	}

	@Override
	public final void onSetAttribute(final AttributeType aAttributeType) {
		Log.d("[CLIENT][CONTROLLER] public void onSetAttribute(attributeType='", aAttributeType, "')");

		switch (aAttributeType) {
		case HIDDEN:	
			mPromptLayout.setVisibility(mScreenNode.getAuiHidden() == Visibility.VISIBLE ? View.VISIBLE : View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	public void removeView(AbstractNode child, View grandChildView) {
		Log.d("[CLIENT][CONTROLLER] public void removeView(node='", child, "', widget='", grandChildView, "')");
		mPromptLayout.removeView(grandChildView);
	}

	@Override
	public void addView(AbstractNode child, AbstractController grandChildController, View grandChildView, int xOffset, int yOffset) {
		Log.d("[CLIENT][CONTROLLER] public void addView(child='", child, "', childController='", grandChildController, "', view='", grandChildView,
				"', xOffset='", xOffset, "', yOffset='", yOffset, "')");

		// Children are appended in call order, each at full width and content height with a 5
		// pixel gap below.
		if (child instanceof AbstractGridLayoutableNode) {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.bottomMargin = 5;
			
			mPromptLayout.addView(grandChildView, layoutParams);
		} 
		else {
			// Any node that is not grid-layoutable is rejected with a RuntimeException naming its
			// class.
			throw new RuntimeException("Grid layout cannot handle node that doesn't implement ILayoutableNode interface. (" + child.getClass().getName() + ")");
		}

	}

	@Override
	public final void onRemoved() {
		Log.d("[CLIENT][CONTROLLER] public void onRemoved()");
		removeViewFromParent(getNode(), mPromptLayout);
		// After this, getView returns null, so onRemoved has to be the last call on this
		// controller.
		mPromptLayout = null;

	}

}
