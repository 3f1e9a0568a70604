/*
 * Controls a toolbar whose actions appear as items in the activity's action bar menu. The
 * constructor picks a menu order offset from the kind of parent node, and each
 * ActionBarMenuActionController adds it to its item's order, which keeps each toolbar's actions
 * together. The constructor also saves the action bar container's original background so that a
 * failed style lookup can restore it. When the ACTIVE attribute changes, the child actions'
 * visibility is recomputed.
 */
package com.torberex.gma.client.controllers;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.FormNode;
import com.torberex.gma.client.model.IActionContainerNode;
import com.torberex.gma.client.model.IMenuActionNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

public class ActionBarMenuController extends AbstractActionContainerController {

	private IActionContainerNode mActionContainerNode;

	private final ActionBar mActionBar;

	private int mOrderOffset = 0;

	/**
	 * Each origin starts its own block of menu orders 2499 or 2500 apart: global toolbar actions
	 * from 1, form toolbar actions from 2500, left window actions from 5000, and other window
	 * actions from 7500.
	 */
	private final static int GLOBAL_TOOLBAR_DIALOG_ACTIONS = 1;
	private final static int FORM_TOOLBAR_DIALOG_ACTIONS   = 2500;
	private final static int LEFT_DIALOG_ACTIONS           = 5000;
	private final static int RIGHT_DIALOG_ACTIONS          = 7500;

	private final Drawable mOriginalBackgroundDrawable;

	public ActionBarMenuController(IActionContainerNode actionContainerNode) {
		super(actionContainerNode);
		Log.v("public ActionBarMenuController(actionContainerNode='", actionContainerNode, "')");
		
		mActionContainerNode = actionContainerNode;

		AbstractNode parentToolBar = actionContainerNode.getParent();

		// If the parent matches none of these types, the offset stays 0.
		if (parentToolBar instanceof UserInterfaceNode) {

			/*
			 * The menu order offset depends on where this toolbar is defined,
			 * so that actions of different toolbars are grouped in the menu.
			 */

			mOrderOffset = GLOBAL_TOOLBAR_DIALOG_ACTIONS; // Global toolbar actions
		} else if (parentToolBar instanceof FormNode) {
			mOrderOffset = FORM_TOOLBAR_DIALOG_ACTIONS; // Form toolbar actions
		} else if (parentToolBar instanceof WindowNode) {
			WindowNode windowNode = (WindowNode) parentToolBar;
			if (windowNode.getAuiWindowType() == AbstractNode.WindowType.LEFT) {
				mOrderOffset = LEFT_DIALOG_ACTIONS; // LEFT window type toolbar actions
			} else {
				mOrderOffset = RIGHT_DIALOG_ACTIONS; // Other window types toolbar actions
			} 
		}	

		mActionBar = mActionContainerNode.getApplication().getActivity().getSupportActionBar();

		View actionBarContainer = getActivity().getWindow().getDecorView().findViewById(R.id.action_bar_container);

		// Saved once here and put back by onUpdateStyles whenever the background style lookup does
		// not succeed.
		mOriginalBackgroundDrawable = actionBarContainer.getBackground();
	}


	@Override
	public void onUpdateStyles(AbstractNode.StylePseudoSelector... activesPseudoStates) {
		Log.v("public void onUpdateStyles(stylePseudoSelectors='", activesPseudoStates, "')");
		
		final ActionBar actionBar =  mActionBar;
		super.onUpdateStyles(activesPseudoStates);
		OnStyleChangedListener callback = new OnStyleChangedListener() {
			@Override
			public void onBackgroundColorChanged(StylesManager.Status status, final int color, StyleHelper.From from) {
				Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", color, "')");
				
				// Runs on the UI thread and is then posted to the DVM input handler. It is skipped
				// if the handler is null or the activity is finishing.
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run(){
						Handler handler = getActivity().getCurrentApplication().getDvmInputHandler();
						if (handler != null) {
							handler.post(new Runnable(){
								@Override
								public void run(){
									boolean isActivityFinishing = getActivity().isFinishing();
									if(!isActivityFinishing){
										if (status == StylesManager.Status.OK) {
											// A successful lookup replaces the bar background with
											// a solid colour.
											actionBar.setBackgroundDrawable(new ColorDrawable(color));
										} else {
											actionBar.setBackgroundDrawable(mOriginalBackgroundDrawable);
										}
									}
								}
							});
						}
					}
				});
			}
		};

		// The background style is resolved for this container node through WindowNode.
		getStylesManager().apply(callback, mActionContainerNode, actionBar.getCustomView(), WindowNode.class, StylesManager.Style.BACKGROUND);
	}

	@Override
	public void onSetAttribute(AbstractNode.AttributeType attributeType) {
		super.onSetAttribute(attributeType);
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
		
		switch (attributeType) {
			case ACTIVE:
				// Only ACTIVE triggers a refresh; every other attribute is handled by the
				// superclass alone.
				refreshActionsVisibility();
				break;
			default:
				break;
		}
	}

	/**
	 * @return The menu order offset determined by the parent of this toolbar (global, form, left or other window)
	 */
	int getOrderOffset() {
		return mOrderOffset;
	}

	/**
	 * The toolbar must have a UserInterfaceNode ancestor, since its controller is read without a
	 * null check. An active toolbar inside a window shows its actions only if the window can
	 * display them.
	 */
	void refreshActionsVisibility() {
		Log.v("public void refreshActionsVisibility()");
		
		boolean isActive = mActionContainerNode.isActive();

		WindowNode windowNode = mActionContainerNode.getAncestor(WindowNode.class);
		UserInterfaceNode ui = mActionContainerNode.getAncestor(UserInterfaceNode.class);
		UserInterfaceController uiController = ui.getController();

		if (isActive && windowNode != null) {
			isActive = windowNode.canDisplayActions();
		}
			
		// Items are updated only in a non-prompt window whose user interface has no prompt
		// children; otherwise their visibility is left unchanged. Each child still combines the
		// value with its own permanent flag and node visibility in setItemVisible.
		if (windowNode != null && !windowNode.isPromptWindow() && !uiController.isChildrenPrompt()) {
			for (IMenuActionNode node : mActionContainerNode.getChildren(IMenuActionNode.class)) {
				AbstractActionController controller = (AbstractActionController) node.getController();
				controller.setItemVisible(isActive);
			}
		}
	}
}
