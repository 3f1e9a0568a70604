/*
 * Models one action in a table, such as a button on a row, and exposes it through IActionNode.
 * setAttribute turns incoming strings into typed fields: integers for flags and ids, and a
 * Visibility for the hidden state. getAttribute turns those fields back into strings, so flags
 * read back as "1" or "0". Each attribute has a was-set flag, and every call is forwarded to
 * AbstractNode. The IActionNode methods read the same fields, with getActionName stripping any
 * qualifying prefix from the name.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class TableActionNode extends AbstractNode implements IActionNode {
	private static final AttributeType[] mAttributeTypes = new AttributeType[] { AttributeType.ACTIVE,
			AttributeType.ACTION_ID_REF, AttributeType.NAME, AttributeType.HIDDEN, AttributeType.TEXT,
			AttributeType.IMAGE, AttributeType.ROW_BOUND };

	/**
	 * Typed defaults apply until an attribute arrives: inactive, action id -1, VISIBLE, not
	 * row-bound. getAttribute reports these defaults even when the attribute was never set, for
	 * example "-1" for ACTION_ID_REF.
	 */
	private boolean mAuiActive = false;
	private int mAuiActionIdRef = -1;
	private String mAuiName = "";
	private Visibility mAuiHidden = Visibility.VISIBLE;
	private String mAuiImage = "";
	private boolean mAuiRowBound = false;
	private String mAuiText = "";
	private boolean mHasAuiActive = false;
	private boolean mHasAuiActionIdRef = false;
	private boolean mHasAuiName = false;
	private boolean mHasAuiHidden = false;
	private boolean mHasAuiText = false;
	private boolean mHasAuiRowBound = false;
	private boolean mHasAuiImage = false;

	public TableActionNode(Application app, int idRef, AbstractNode parent) {
		super(app, idRef, parent);
		Log.v("public TableActionNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	@Override
	public final NodeType getType() {
		return NodeType.TABLE_ACTION;
	}

	@Override
	public AttributeType[] getAttributeTypes() {
		return mAttributeTypes;
	}

	@Override
	public final boolean hasAttribute(AttributeType attr) {
		switch (attr) {
		case ACTIVE:
			return mHasAuiActive;
		case ACTION_ID_REF:
			return mHasAuiActionIdRef;
		case NAME:
			return mHasAuiName;
		case HIDDEN:
			return mHasAuiHidden;
		case ROW_BOUND:
			return mHasAuiRowBound;
		case IMAGE:
			return mHasAuiImage;
		case TEXT:
			return mHasAuiText;
		default:
			return super.hasAttribute(attr);
		}
	}

	@Override
	public final String getAttribute(AttributeType attr) {
		switch (attr) {
		case ACTIVE:
			// Booleans are rendered as "1" or "0", whatever string originally set them. For
			// example, ACTIVE set from "5" reads back as "1".
			return (mAuiActive ? "1" : "0");
		case ACTION_ID_REF:
			return Integer.toString(mAuiActionIdRef);
		case NAME:
			return mAuiName;
		case HIDDEN:
			// The hidden state goes out through Visibility's own name mapping, the counterpart of
			// fromDvmName in setAttribute.
			return mAuiHidden.getDvmName();
		case ROW_BOUND:
			return (mAuiRowBound ? "1" : "0");
		case IMAGE:
			return mAuiImage;
		case TEXT:
			return mAuiText;
		default:
			return super.getAttribute(attr);
		}
	}

	@Override
	public void setAttribute(AttributeType attr, String value) {
		Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
		switch (attr) {
		case ACTIVE:
			// Any nonzero integer counts as true. A non-numeric value makes Integer.parseInt throw
			// NumberFormatException before the flag is raised, so the field and its flag both keep
			// their previous values.
			mAuiActive = Integer.parseInt(value) != 0;
			mHasAuiActive = true;
			break;
		case ACTION_ID_REF:
			mAuiActionIdRef = Integer.parseInt(value);
			mHasAuiActionIdRef = true;
			break;
		case NAME:
			mAuiName = value;
			mHasAuiName = true;
			break;
		case HIDDEN:
			mAuiHidden = Visibility.fromDvmName(value);
			mHasAuiHidden = true;
			break;
		case ROW_BOUND:
			mAuiRowBound = Integer.parseInt(value) != 0;
			mHasAuiRowBound = true;
			break;
		case IMAGE:
			mAuiImage = value;
			mHasAuiImage = true;
			break;
		case TEXT:
			mAuiText = value;
			mHasAuiText = true;
			break;
		}
		// Reached for every attribute type, including those handled above. Unlisted types change
		// nothing locally.
		super.setAttribute(attr, value);
	}

	public final boolean isAuiActive() {
		return mAuiActive;
	}

	public final int getAuiActionIdRef() {
		return mAuiActionIdRef;
	}

	public final String getAuiName() {
		return mAuiName;
	}

	public final Visibility getAuiHidden() {
		return mAuiHidden;
	}

	public final String getAuiText() {
		return mAuiText;
	}

	public final String getAuiImage() {
		return mAuiImage;
	}

	public final boolean isAuiRowBound() {
		return mAuiRowBound;
	}

	public final boolean hasAuiActive() {
		return mHasAuiActive;
	}

	public final boolean hasAuiActionIdRef() {
		return mHasAuiActionIdRef;
	}

	public final boolean hasAuiName() {
		return mHasAuiName;
	}

	public final boolean hasAuiHidden() {
		return mHasAuiHidden;
	}

	public final boolean hasAuiImage() {
		return mHasAuiImage;
	}

	public final boolean hasAuiText() {
		return mHasAuiText;
	}

	public final boolean hasAuiRowBound() {
		return mHasAuiRowBound;
	}

	@Override
	public boolean isActionActive() {
		return mAuiActive;
	}

	@Override
	public boolean hasActionName() {
		return mHasAuiName;
	}

	@Override
	public boolean hasActionText() {
		return mHasAuiText;
	}

	@Override
	public String getActionName() {
		// When the name contains a dot, it is split on literal dots and the second piece is
		// returned. For example, "table.delete" gives "delete", and "a.b.c" gives "b". A name with
		// no dot is returned whole.
		if (mAuiName.contains(".")) {
			return mAuiName.split("\\.")[1];
		}
		return mAuiName;
	}

	@Override
	public String getQualifiedActionName() {
		// Returns the full stored name, including any prefix that getActionName removes.
		return mAuiName;
	}

	@Override
	public String getActionText() {
		return mAuiText;
	}
}
