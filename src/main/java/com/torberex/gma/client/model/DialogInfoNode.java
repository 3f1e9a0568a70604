/*
 * Holds a dialog-info node's DIALOG_TYPE, NAME and TAG attributes, each with a has-flag.
 * DIALOG_TYPE is stored as a DialogType enum: setAttribute converts the incoming text with
 * fromDvmName, and getAttribute turns it back into text with getDvmName. NAME and TAG are kept as
 * given. Every setAttribute call is also forwarded to the base class, and unknown types are
 * delegated for reads.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class DialogInfoNode extends AbstractNode {
	private static final AttributeType[] mAttributeTypes = new AttributeType[] {
		AttributeType.DIALOG_TYPE,
		AttributeType.NAME,
		AttributeType.TAG
	};

	/**
	 * Starts as NONE, so getAttribute(DIALOG_TYPE) returns NONE's DVM name before any set, while
	 * hasAttribute(DIALOG_TYPE) still returns false.
	 */
	private DialogType mAuiDialogType = DialogType.NONE;
	private String mAuiName = "";
	private String mAuiTag = "";

	private boolean mHasAuiDialogType = false;
	private boolean mHasAuiName = false;
	private boolean mHasAuiTag = false;

	public DialogInfoNode(final Application app, final int idRef, final AbstractNode parent) {
		super(app, idRef, parent);

		Log.v("public DialogInfoNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	@Override
	public final NodeType getType() {
		return NodeType.DIALOG_INFO;
	}

	@Override
	public AttributeType[] getAttributeTypes() {
		return mAttributeTypes;
	}

	@Override
	public final boolean hasAttribute(final AttributeType attr) {
		switch (attr) {
		case DIALOG_TYPE:
			return mHasAuiDialogType;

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
		case DIALOG_TYPE:
			// Returns the enum's DVM name rather than the raw string that was passed to
			// setAttribute.
			return mAuiDialogType.getDvmName();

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
		case DIALOG_TYPE:
			// The flag is set only after the conversion returns. If fromDvmName throws, the flag,
			// the field and the base class all stay untouched.
			mAuiDialogType = DialogType.fromDvmName(value);
			mHasAuiDialogType = true;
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

	public final DialogType getAuiDialogType() {
		return mAuiDialogType;
	}

	public final String getAuiName() {
		return mAuiName;
	}

	public final String getAuiTag() {
		return mAuiTag;
	}

	public final boolean hasAuiDialogType() {
		return mHasAuiDialogType;
	}

	public final boolean hasAuiName() {
		return mHasAuiName;
	}

	public final boolean hasAuiTag() {
		return mHasAuiTag;
	}
}
