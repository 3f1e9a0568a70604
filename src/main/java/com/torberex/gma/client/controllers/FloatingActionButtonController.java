/*
 * Creates a floating action button for a menu action node and places it in the bottom trailing
 * corner of the enclosing window's frame layout. onSetAttribute then keeps the button's enabled
 * state, visibility, icon and content description in step with the node. The button starts
 * disabled with a dimmed icon, and a click fires an ActionEvent for the node. The icon is either a
 * default chosen from the action name at construction or a drawable loaded by the drawable
 * factory, which arrives through onDrawableRetrieved. onRemoved takes the button out of the layout
 * and sets the field to null, and onDrawableRetrieved checks for that null.
 */
package com.torberex.gma.client.controllers;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.torberex.gma.client.FloatingActionDefault;
import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IMenuActionNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.graphics.GeneroIconicsDrawable;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.UriHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.iconics.IconicsDrawable;

public class FloatingActionButtonController extends AbstractActionController {
	public static final String TAG_FLOATING_ACTION_BUTTON = "FLOATING_ACTION_BUTTON";
	private final IMenuActionNode mActionNode;
	private FloatingActionButton mFloatingActionButton;
	/**
	 * When false, set through setItemVisiblePermanently, HIDDEN and DEFAULT_VIEW updates keep the
	 * button hidden whatever the node's own visibility is.
	 */
	private boolean mItemVisiblePermanently = true;

	public FloatingActionButtonController(IMenuActionNode actionNode) {
		super(actionNode);
		Log.v("public FloatingActionButtonController(actionNode='", actionNode, "')");
		this.mActionNode = actionNode;

		final Activity activity = actionNode.getApplication().getActivity();
		// fromName can return null for names with no default, and then no icon is set here.
		final FloatingActionDefault floatingActionDefault = FloatingActionDefault.fromName(actionNode.getActionName());

		IconicsDrawable fontDrawable = null;
		if (floatingActionDefault != null) {
			fontDrawable = new GeneroIconicsDrawable(getActivity()).icon(floatingActionDefault.getIcon())
					.color(activity.getResources().getColor(R.color.action_bar_text));
		}

		// createFloatingActionButton also adds the button to the window's frame layout, so the
		// node needs a WindowNode ancestor when the controller is constructed.
		this.mFloatingActionButton = createFloatingActionButton(fontDrawable);
		// The button stays disabled until an ACTIVE or ACTION_ACTIVE update reports the action as
		// active.
		this.mFloatingActionButton.setEnabled(false);

		// Dims the default icon to match the disabled state; it does nothing when no icon was set.
		toggleIconAlpha(false);

		this.mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v("public void onClick(v='", v, "')");
				new ActionEvent(mActionNode).fire();
			}
		});
	}

	@Override
	public FloatingActionButton getView() {
		return this.mFloatingActionButton;
	}

	@Override
	public final void onSetAttribute(AbstractNode.AttributeType attributeType) {
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

		switch (attributeType) {
			case ACTIVE:
			case ACTION_ACTIVE: {
				// Enabled state and icon alpha both follow isActionActive: an active action gets
				// alpha 255 and an inactive one gets 100.
				this.mFloatingActionButton.setEnabled(this.mActionNode.isActionActive());
				toggleIconAlpha(this.mActionNode.isActionActive());
				break;
			}
			case HIDDEN:
			case DEFAULT_VIEW: {
				final WindowNode window = this.mActionNode.getAncestor(WindowNode.class);
				// A node with no WindowNode ancestor is treated as belonging to the current
				// window.
				boolean isWindowCurrent = (window == null || window.isCurrentWindow());
				// All three conditions must hold for the button to be shown: not forced hidden,
				// window current, and node visible.
				if (mItemVisiblePermanently && isWindowCurrent && this.mActionNode.isVisible()) {
					this.mFloatingActionButton.show();
				} else {
					this.mFloatingActionButton.hide();
				}
				break;
			}
			case IMAGE: {
				final float menuIconSize = getActivity().getResources().getDimension(R.dimen.menu_icon_size);
				// Passes this controller to the factory with a square size of menu_icon_size; the
				// loaded drawable comes back through onDrawableRetrieved.
				this.mActionNode.getApplication().getDrawableFactory()
						.build(this, this.mActionNode)
						.setUri(UriHelper.parseAndCleanUri(this.mActionNode.getAuiImage()))
						.setWidth(menuIconSize)
						.setHeight(menuIconSize)
						.fire();
				break;
			}
			case NAME: {
				// A name change only fetches the default image when no explicit image is set, so
				// an explicit image takes precedence.
				if (!this.mActionNode.hasAuiImage()) {
					fetchDefaultActionImageWithName(this.mActionNode, this.mActionNode.getActionName());
				}
				break;
			}
			case TEXT: {
				final String title;
				// The action text is used when present, and the action name otherwise, so the
				// button always gets some accessibility label.
				if (this.mActionNode.hasActionText()) {
					title = this.mActionNode.getActionText();
				} else {
					title = this.mActionNode.getActionName();
				}
				this.mFloatingActionButton.setContentDescription(title);
				break;
			}
			default:
				break;
		}
	}

	@Override
	void setItemVisible(boolean visible) {
		// Unlike the HIDDEN branch, this does not check whether the window is current; it only
		// combines the request with the node's visibility.
		if (visible && mActionNode.isVisible()) {
			mFloatingActionButton.show();
		} else {
			mFloatingActionButton.hide();
		}
	}

	@Override
	void setItemVisiblePermanently(boolean visiblePermanently) {
		// Stores the flag first so that later HIDDEN and DEFAULT_VIEW updates respect it, then
		// applies it at once.
		this.mItemVisiblePermanently = visiblePermanently;
		setItemVisible(visiblePermanently);
	}

	@Override
	public void onRemoved() {
		Log.v("public void onRemoved()");
		// Detaches the button from the same frame layout that createFloatingActionButton added it
		// to. The field is set to null so that a drawable delivered later is dropped.
		final FrameLayout frameLayout = this.mActionNode.getAncestor(WindowNode.class).getController().getView();
		frameLayout.removeView(this.mFloatingActionButton);
		this.mFloatingActionButton.setOnClickListener(null);
		this.mFloatingActionButton = null;
	}

	private void toggleIconAlpha(boolean enabled) {
		Log.v("private void toggleIconAlpha(enabled='", enabled, "')");

		if (this.mFloatingActionButton.getDrawable() != null) {
			// The alpha is set on the button's current drawable, so it has to be reapplied
			// whenever a new drawable is set.
			this.mFloatingActionButton.getDrawable().setAlpha(enabled ? 255 : 100);
		}
	}

	public FloatingActionButton createFloatingActionButton(IconicsDrawable fontDrawable) {
		Log.v("public FloatingActionButton createFloatingActionButton(fontDrawable='", fontDrawable, "')");

		final Activity activity = mActionNode.getApplication().getActivity();
		// The window controller's view is a FrameLayout, and the button is layered over its other
		// children.
		final FrameLayout frameLayout = this.mActionNode.getAncestor(WindowNode.class).getController().getView();

		final int fabMarginRight = activity.getResources()
				.getDimensionPixelSize(R.dimen.floating_action_button_margin_right);
		final int fabMarginBottom = activity.getResources()
				.getDimensionPixelSize(R.dimen.floating_action_button_margin_bottom);

		final FloatingActionButton floatingActionButton = new FloatingActionButton(activity);
		// The tag lets other code find this button among the frame layout's children.
		floatingActionButton.setTag(TAG_FLOATING_ACTION_BUTTON);
		floatingActionButton.setRippleColor(activity.getResources().getColor(R.color.primary));
		if (fontDrawable != null) {
			floatingActionButton.setImageDrawable(fontDrawable);
		}
		final FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.
				WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		// BOTTOM together with RIGHT and END anchors the button to the lower trailing corner, and
		// the right and bottom margins keep it away from the edges.
		frameLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT | Gravity.END;
		frameLayoutParams.setMargins(0, 0, fabMarginRight, fabMarginBottom);
		frameLayout.addView(floatingActionButton, frameLayoutParams);
		return floatingActionButton;
	}

	@Override
	public void onDrawableRetrieved(final Drawable drawable, DrawableFactory.LoadedBy loadedBy) {
		Log.v("public void onDrawableRetrieved(drawable='", drawable, "')");

		// The field is null after onRemoved, so a drawable that arrives late is ignored.
		if (mFloatingActionButton != null) {
			mFloatingActionButton.setImageDrawable(drawable);
			// A new drawable starts fully opaque, so the alpha for the current enabled state is
			// applied again.
			toggleIconAlpha(mFloatingActionButton.isEnabled());
		}
	}

	@Override
	public int getFallBackColor() {
		return ActivityHelper.getColor(mActionNode.getApplication().getActivity(), R.color.action_bar_text);
	}

	@Override
	public Drawable getImageDrawable() {
		return mFloatingActionButton.getDrawable();
	}
}
