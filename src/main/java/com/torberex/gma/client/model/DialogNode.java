/*
 * Models a dialog in the node tree that also serves as an action container. It stores the ACTIVE,
 * NAME and TAG attributes with has-flags. Once the node is added to the tree, onAdded picks a
 * controller based on the enclosing window. The node can also find a child menu action by its
 * qualified name and report whether any ActionNode child carries an image. getController returns
 * null until onAdded has run.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractActionContainerController;
import com.torberex.gma.client.controllers.ActionBarMenuController;
import com.torberex.gma.client.controllers.NavigatorDialogController;
import com.torberex.gma.core.android.Log;

import java.util.Iterator;

public final class DialogNode extends AbstractNode implements IActionContainerNode {
	private static final AttributeType[] mAttributeTypes = new AttributeType[] {
		AttributeType.ACTIVE,
		AttributeType.NAME,
		AttributeType.TAG,
	};

	/**
	 * Assigned only in onAdded. It stays null before that call, and also when the dialog sits in a
	 * navigator window but is not that window's sole action container.
	 */
	private AbstractActionContainerController mActionContainerController;

	private boolean mAuiActive = false;
	private String mAuiName = "";
	private String mAuiTag = "";

	private boolean mHasAuiActive = false;
	private boolean mHasAuiName = false;
	private boolean mHasAuiTag = false;

	public DialogNode(final Application app, final int idRef, final AbstractNode parent) {
		super(app, idRef, parent);

		Log.v("public DialogNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	@Override
	public final NodeType getType() {
		return NodeType.DIALOG;
	}

	@Override
	public AttributeType[] getAttributeTypes() {
		return mAttributeTypes;
	}

	@Override
	public final boolean hasAttribute(final AttributeType attr) {
		switch (attr) {
		case ACTIVE:
			return mHasAuiActive;

		case NAME:
			return mHasAuiName;

		case TAG:
			return mHasAuiTag;

		default:
			return super.hasAttribute(attr);
		}
	}

	@Override
	public final String getAttribute(final AttributeType attr) {
		switch (attr) {
		case ACTIVE:
			// ACTIVE is read back as "1" or "0", whatever integer text set it.
			return mAuiActive ? "1" : "0";

		case NAME:
			return mAuiName;

		case TAG:
			return mAuiTag;

		default:
			return super.getAttribute(attr);
		}
	}

	@Override
	public void setAttribute(final AttributeType attr, final String value) {
		Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

		switch (attr) {
		case ACTIVE:
			// Any nonzero integer means active: "2" is stored as true and read back as "1".
			// Non-numeric text makes parseInt throw before the flag is set and before the base
			// class is called.
			mAuiActive = Integer.parseInt(value) != 0;
			mHasAuiActive = true;
			break;

		case NAME:
			mAuiName = value;
			mHasAuiName = true;
			break;

		case TAG:
			mAuiTag = value;
			mHasAuiTag = true;
			break;
		}

		super.setAttribute(attr, value);
	}

	public final boolean isAuiActive() {
		return mAuiActive;
	}

	@Override
	public final String getAuiName() {
		return mAuiName;
	}

	public final String getAuiTag() {
		return mAuiTag;
	}

	public final boolean hasAuiActive() {
		return mHasAuiActive;
	}

	@Override
	public final boolean hasAuiName() {
		return mHasAuiName;
	}

	public final boolean hasAuiTag() {
		return mHasAuiTag;
	}

	@Override
	public final void onAdded() {
		Log.v("public void onAdded()");

		// When there is no window ancestor, or the window type is not NAVIGATOR, the else branch
		// gives the dialog a menu controller.
		final WindowNode windowNode = getAncestor(WindowNode.class);
		if ( (windowNode != null) && (windowNode.getAuiWindowType() == WindowType.NAVIGATOR) ) {
			// next() assumes the window has at least one action-container child; with none it
			// throws NoSuchElementException.
			Iterator<IActionContainerNode> iterator = windowNode.getChildren(IActionContainerNode.class).iterator();
			IActionContainerNode windowNavigatorDialogNode = iterator.next();
			// The navigator controller is used only when this dialog is the first and only
			// container. For example, with two dialogs in one navigator window, neither gets a
			// controller here.
			if((windowNavigatorDialogNode == this) && (!iterator.hasNext())){
				mActionContainerController = new NavigatorDialogController(this);
			}
		}else{mActionContainerController = new ActionBarMenuController(this);}
	}

	@Override
	public final AbstractActionContainerController getController() {
		return mActionContainerController;
	}

	@Override
	public IMenuActionNode getActionNode(final String actionName) {
		// Scans the menu-action children in order, compares names with case-sensitive equals,
		// returns the first match, and returns null when nothing matches.
		for (final IMenuActionNode action : getChildren(IMenuActionNode.class)) {
			if (action.getQualifiedActionName().equals(actionName)) {
				return action;
			}
		}
		return null;
	}

	@Override
	public boolean containsActionWithImage() {
		Log.v("public boolean containsActionWithImage()");
		// Checks only ActionNode children, not every IMenuActionNode, and stops at the first one
		// that has an image.
		for (final ActionNode action: this.getChildren(ActionNode.class)) {
			if (action.hasAuiImage()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reports the same ACTIVE value as isAuiActive, so it reads false until ACTIVE has been set.
	 */
	@Override
	public boolean isActive() {
		return mAuiActive;
	}
}
