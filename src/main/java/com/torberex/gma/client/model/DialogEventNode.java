/*
 * Holds three plain string attributes of a dialog-event node: DIALOG_EVENT_TYPE, NAME and TAG,
 * each paired with a has-flag. setAttribute stores a recognised value unchanged, marks its flag,
 * and always forwards the call to the base class. hasAttribute and getAttribute answer these three
 * types locally and delegate every other type upward. The event type is kept as raw text and is
 * not parsed or checked here.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class DialogEventNode extends AbstractNode {
	/**
	 * Lists the types handled locally, in the same order as the switch cases below. The array is
	 * shared by all instances.
	 */
	private static final AttributeType[] mAttributeTypes = new AttributeType[] {
		AttributeType.DIALOG_EVENT_TYPE,
		AttributeType.NAME,
		AttributeType.TAG
	};

	private String mAuiDialogEventType = "";
	private String mAuiName = "";
	private String mAuiTag = "";

	/**
	 * Each flag turns true on its first set and is never reset here, so setting an empty string
	 * still counts as present.
	 */
	private boolean mHasAuiDialogEventType = false;
	private boolean mHasAuiName = false;
	private boolean mHasAuiTag = false;

	public DialogEventNode(final Application app, final int idRef, final AbstractNode parent) {
		super(app, idRef, parent);

		Log.v("public DialogEventNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	@Override
	public final NodeType getType() {
		return NodeType.DIALOG_EVENT;
	}

	@Override
	public AttributeType[] getAttributeTypes() {
		return mAttributeTypes;
	}

	@Override
	public final boolean hasAttribute(final AttributeType attr) {
		switch (attr) {
		case DIALOG_EVENT_TYPE:
			return mHasAuiDialogEventType;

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
		case DIALOG_EVENT_TYPE:
			return mAuiDialogEventType;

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

		// Types not matched here change no local field and only reach the base class below.
		switch (attr) {
		case DIALOG_EVENT_TYPE:
			mAuiDialogEventType = value;
			mHasAuiDialogEventType = true;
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

		// Runs after local storage, so the base class sees the value even for the three types kept
		// here.
		super.setAttribute(attr, value);
	}

	public final String getAuiDialogEventType() {
		return mAuiDialogEventType;
	}

	public final String getAuiName() {
		return mAuiName;
	}

	public final String getAuiTag() {
		return mAuiTag;
	}

	public final boolean hasAuiDialogEventType() {
		return mHasAuiDialogEventType;
	}

	public final boolean hasAuiName() {
		return mHasAuiName;
	}

	public final boolean hasAuiTag() {
		return mHasAuiTag;
	}
}
