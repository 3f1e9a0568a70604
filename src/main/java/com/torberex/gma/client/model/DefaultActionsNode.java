/*
 * Holds the NAME and TAG attributes of a default-actions node, each with a flag recording whether
 * it has been set. setAttribute stores a NAME or TAG value in its field, sets the matching flag,
 * and then passes every attribute on to the base class. hasAttribute and getAttribute answer NAME
 * and TAG from these fields and defer any other type to the base class. Before any set, the
 * getters return empty strings and the flags read false.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class DefaultActionsNode extends AbstractNode {
	/**
	 * getAttributeTypes returns this same shared array on every call, so a write into it is seen
	 * by every instance.
	 */
	private static final AttributeType[] mAttributeTypes = new AttributeType[] {
		AttributeType.NAME,
		AttributeType.TAG
	};

	private String mAuiName = "";
	private String mAuiTag = "";

	/**
	 * The flags tell "never set" apart from "set to an empty string", because the value fields
	 * also start empty.
	 */
	private boolean mHasAuiName = false;
	private boolean mHasAuiTag = false;

	public DefaultActionsNode(final Application app, final int idRef, final AbstractNode parent) {
		super(app, idRef, parent);

		Log.v("public DefaultActionsNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	@Override
	public final NodeType getType() {
		return NodeType.DEFAULT_ACTIONS;
	}

	@Override
	public AttributeType[] getAttributeTypes() {
		return mAttributeTypes;
	}

	@Override
	public final boolean hasAttribute(final AttributeType attr) {
		switch (attr) {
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
		case NAME:
			mAuiName = value;
			mHasAuiName = true;
			break;

		case TAG:
			mAuiTag = value;
			mHasAuiTag = true;
			break;
		}

		// This also runs for NAME and TAG after they are stored locally, so the base class sees
		// every update.
		super.setAttribute(attr, value);
	}

	public final String getAuiName() {
		return mAuiName;
	}

	public final String getAuiTag() {
		return mAuiTag;
	}

	public final boolean hasAuiName() {
		return mHasAuiName;
	}

	public final boolean hasAuiTag() {
		return mHasAuiTag;
	}
}
