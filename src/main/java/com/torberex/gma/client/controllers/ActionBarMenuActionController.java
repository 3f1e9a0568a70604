/*
 * Shows one action node as an item in the activity's options menu and keeps that item in step with
 * the node. The constructor adds the item, placing it after the parent toolbar's order offset, and
 * sets how it appears in the action bar from style attributes. Attribute changes, runtime status
 * and visibility calls then update the item's enabled state, visibility, title and icon. Icons are
 * requested from the DrawableFactory and arrive asynchronously in onDrawableRetrieved. onRemoved
 * deletes the item and clears mMenuItem.
 */
package com.torberex.gma.client.controllers;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IMenuActionNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.UriHelper;

public final class ActionBarMenuActionController extends AbstractActionController implements IDrawableRequester, MenuItem.OnMenuItemClickListener {

	private final IMenuActionNode mActionNode;

	private MenuItem mMenuItem;
	/**
	 * Acts as a veto: while it is false, setItemVisible and the HIDDEN attribute both keep the
	 * item hidden.
	 */
	private boolean mItemVisiblePermanently = true;

	private static final String STYLE_ACTION_WITH_TEXT = "androidActionWithText";
	private static final String STYLE_ACTION_WITH_ICON = "androidActionWithIcon";
	private static final String STYLE_ACTION_POSITION = "androidActionPosition";

	public ActionBarMenuActionController(IMenuActionNode actionNode) {
		super(actionNode);
		Log.v("public ActionBarMenuActionController(actionNode='", actionNode, "')");
		
		mActionNode = actionNode;

		// The parent node's controller must be an ActionBarMenuController; its offset groups this
		// item with the other actions of the same toolbar.
		ActionBarMenuController parentActionBar = (ActionBarMenuController) actionNode.getParent().getController();
		Menu menu = actionNode.getApplication().getActivity().getMenu();

		int groupId = 0; // No groups
		int orderOffset = parentActionBar.getOrderOffset();

		// The item id is the node's idRef, which onRemoved uses to remove the item. The order is
		// the index plus the offset, so the third action (index 2) of a form toolbar (offset 2500)
		// gets order 2502. The title starts empty until NAME or TEXT is set.
		mMenuItem = menu.add(groupId, actionNode.getIdRef(), actionNode.getSameTypeIndex() + orderOffset, "");
		mMenuItem.setOnMenuItemClickListener(this);

		int showAsAction;

		if (actionNode.getStyleAttributeBool(STYLE_ACTION_WITH_TEXT, true)) {
			showAsAction = MenuItem.SHOW_AS_ACTION_WITH_TEXT;
		} else {
			showAsAction = 0;
		}

		String position = actionNode.getStyleAttributeString(STYLE_ACTION_POSITION, "default");
		// "default" shows the item in the bar when there is room, and "button" always shows it.
		// "overflow" and any unknown value add neither flag, so the item goes to the overflow
		// menu.
		switch (position) {
			case "default":
				showAsAction |= MenuItem.SHOW_AS_ACTION_IF_ROOM;
				break;
			case "button":
				showAsAction |= MenuItem.SHOW_AS_ACTION_ALWAYS;
				break;
			case "overflow":
				break;
			default:
				break;
		}

		mMenuItem.setShowAsAction(showAsAction);
	}

	@Override
	public final void onSetAttribute(AbstractNode.AttributeType attributeType) {
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
		
		String title;

		switch(attributeType) {
			case ACTIVE:
			case ACTION_ACTIVE:
				// Disabled items stay visible, but their icon is dimmed by toggleIconAlpha.
				mMenuItem.setEnabled(mActionNode.isActionActive());
				toggleIconAlpha(mActionNode.isActionActive());
				break;
			case DEFAULT_VIEW:
				// Fallthrough
			case HIDDEN:
				// The item is visible only if the permanent flag and the node's own visibility
				// allow it. Outside prompt windows, the window must also be able to display
				// actions.
				boolean isVisible = mItemVisiblePermanently && mActionNode.isVisible();

				WindowNode windowNode = mActionNode.getAncestor(WindowNode.class);

				if (windowNode != null && !windowNode.isPromptWindow()) {
					isVisible &= windowNode.canDisplayActions();	
				}

				mMenuItem.setVisible(isVisible);
				break;
			case IMAGE:
				if (mActionNode.getStyleAttributeBool(STYLE_ACTION_WITH_ICON, true)) {
					// Requests a square icon of MENU_ICON_SIZE; the result arrives later in
					// onDrawableRetrieved.
					mActionNode.getApplication().getDrawableFactory().build(this, mActionNode).setUri(UriHelper.parseAndCleanUri(mActionNode.getAuiImage()))
					.setWidth(Application.MENU_ICON_SIZE).setHeight(Application.MENU_ICON_SIZE).fire();
				}
				
				break;
			case NAME:
				// Without its own image, an action gets a default image chosen by its name.
				// Control then falls through to set the title.
				if (!mActionNode.hasAuiImage() && mActionNode.getStyleAttributeBool(STYLE_ACTION_WITH_ICON, true)) {
					fetchDefaultActionImageWithName(mActionNode, mActionNode.getActionName());
				}
				// Fallthrough is intended
			case TEXT:
				// Action text takes precedence over the action name, and the same string is used
				// for the condensed title.
				if (mActionNode.hasActionText()) {
					title = mActionNode.getActionText();
				} else {
					title = mActionNode.getActionName();
				}
				mMenuItem.setTitle(title);
				mMenuItem.setTitleCondensed(title);
				break;
			default:
				break;
		}
		
		
	}

	@Override
	public void onUpdateStyles(AbstractNode.StylePseudoSelector... activesPseudoStates) {
		Log.v("public void onUpdateStyles(stylePseudoSelectors='", activesPseudoStates, "')");
		
		final MenuItem item = mMenuItem;
		// Captured because inside the anonymous Runnables below, this would refer to the Runnable
		// rather than the controller used as the drawable requester.
		final ActionBarMenuActionController controller = this;
		super.onUpdateStyles(activesPseudoStates);
		OnStyleChangedListener callback = new OnStyleChangedListener() {
			@Override
			public void onDefaultTTFColorChanged(StylesManager.Status status, final int color, StyleHelper.From from) {
				Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", color, "')");
				
				// The work hops to the UI thread and is then posted to the DVM input handler. It
				// is dropped when that handler is null or the activity is finishing.
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run(){
						Handler handler = getActivity().getCurrentApplication().getDvmInputHandler();
						if (handler != null) {
							handler.post(new Runnable(){
								@Override
								public void run(){
									boolean isActivityFinishing = getActivity().isFinishing();
									if(!isActivityFinishing) {
										if (status == StylesManager.Status.OK) {
											String imagePath = mActionNode.getAuiImage();
											// When the text colour lookup succeeds and the node
											// has an image path, the icon is requested again at
											// menu size.
											if (!imagePath.isEmpty() && mActionNode.getStyleAttributeBool(STYLE_ACTION_WITH_ICON, true)) {
												onDrawableRetrieved(null, DrawableFactory.LoadedBy.INIT); 
												mActionNode.getApplication().getDrawableFactory().build(controller, mActionNode).setUri(UriHelper.parseAndCleanUri(mActionNode.getAuiImage()))
													.setWidth(Application.MENU_ICON_SIZE).setHeight(Application.MENU_ICON_SIZE).fire();
											}
										}
									}
								}
							});
						}
					}
				});
			}
		};
		getStylesManager().apply(callback, mActionNode, item, IMenuActionNode.class, StylesManager.Style.DEFAULTTTF_COLOR);
	}

	@Override
	public final void onDrawableRetrieved(Drawable drawable, DrawableFactory.LoadedBy parsedBy) {
		Log.v("public void onDrawableRetrieved(drawable='", drawable, "', loadedBy='", parsedBy, "')");
		
		// Skips both a failed load and an item already removed by onRemoved, since mMenuItem is
		// null after removal.
		if (drawable != null && mMenuItem != null) {
			mMenuItem.setIcon(drawable);
			toggleIconAlpha(mActionNode.isActionActive());
		}
	}

	@Override
	public void onRemoved() {
		Log.v("public void onRemoved()");
		
		// Removes the item by id from the activity's menu and clears the listener and field.
		mActionNode.getApplication().getActivity().getMenu().removeItem(mMenuItem.getItemId());

		// Remove references to mMenuItem
		mMenuItem.setOnMenuItemClickListener(null);
		mMenuItem = null;
	}

	private void toggleIconAlpha(boolean enabled) {
		Log.v("private void toggleIconAlpha(enabled='", enabled, "')");
		
		// Alpha ranges from 0 to 255, so inactive icons are drawn at about 40% opacity.
		final int ACTIVATED_ALPHA = 255;
		final int DEACTIVATED_ALPHA = 100;

		if (mMenuItem.getIcon() == null) {
			return;
		}

		mMenuItem.getIcon().setAlpha(enabled ? ACTIVATED_ALPHA : DEACTIVATED_ALPHA);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		Log.v("public boolean onMenuItemClick(item='", item, "')");
		
		new ActionEvent(mActionNode).fire();

		// Returning true tells Android the click is consumed.
		return true;
	}

	@Override
	public void onRuntimeStatusUpdated(AbstractNode.RuntimeStatus runtimeStatus) {
		Log.v("public void onRuntimeStatusChanged(status='", runtimeStatus, "')");
		
		// Only the action named "interrupt" reacts, and it is shown only while the runtime status
		// is PROCESSING.
		if ((mActionNode.getActionName()).equals("interrupt")) {
			mMenuItem.setVisible(runtimeStatus == AbstractNode.RuntimeStatus.PROCESSING);
		}	
	}

	@Override
	public void setItemVisible(boolean visible) {
		Log.v("public void setItemVisible(visible='", visible, "')");
		
		mMenuItem.setVisible(mItemVisiblePermanently && visible && mActionNode.isVisible());
	}

	@Override
	public void setItemVisiblePermanently(boolean isVisible) {
		Log.v("public void setItemVisiblePermanently(visible='", isVisible,"')");
		
		// The flag is stored before the visibility is applied, so setItemVisible sees the new
		// value.
		mItemVisiblePermanently = isVisible;
		setItemVisible(isVisible);
	}

	@Override
	public Object getComponent() {
		return mMenuItem;
	}

	@Override
	public int getFallBackColor() {
		return ActivityHelper.getColor(mActionNode.getApplication().getActivity(), R.color.action_bar_text);
	}

	@Override
	public Drawable getImageDrawable() {
		return mMenuItem.getIcon();
	}
}
