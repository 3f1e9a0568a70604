/*
 * Represents a named array in a property tree; the name is the only attribute it keeps itself,
 * with a presence flag, and every other type goes to AbstractNode. PropertyDictNode's serializer
 * writes the name as a JSON key and then each child as an array element.
 */
package com.torberex.gma.client.model;

public final class PropertyArrayNode extends com.torberex.gma.client.model.AbstractNode {

	private static final com.torberex.gma.client.model.AbstractNode.AttributeType[] mAttributeTypes = {

		com.torberex.gma.client.model.AbstractNode.AttributeType.NAME

	};

	private java.lang.String mAuiName = "";

	private boolean mHasAuiName = false;

	public PropertyArrayNode(final com.torberex.gma.client.Application app, final int idRef, final com.torberex.gma.client.model.AbstractNode parent) {
		super(app, idRef, parent);

		com.torberex.gma.core.android.Log.v("public PropertyArrayNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	@Override
	public final com.torberex.gma.client.model.AbstractNode.NodeType getType() {

		return com.torberex.gma.client.model.AbstractNode.NodeType.PROPERTY_ARRAY;
	}

	@Override
	public com.torberex.gma.client.model.AbstractNode.AttributeType[] getAttributeTypes() {

		return mAttributeTypes;
	}

	@Override
	public final boolean hasAttribute(final com.torberex.gma.client.model.AbstractNode.AttributeType attr) {

		switch(attr) {
			case NAME:
				return mHasAuiName;
			default:
				return super.hasAttribute(attr);
		}
	}

	@Override
	public final java.lang.String getAttribute(final com.torberex.gma.client.model.AbstractNode.AttributeType attr) {

		switch(attr) {
			case NAME:
				return mAuiName;
			default:
				return super.getAttribute(attr);
		}
	}

	/**
	 * NAME is stored here and also passed on to super.setAttribute. Other types skip the switch
	 * and reach only the superclass.
	 */
	@Override
	public void setAttribute(final com.torberex.gma.client.model.AbstractNode.AttributeType attr, final java.lang.String value) {

		com.torberex.gma.core.android.Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

		switch(attr) {
			case NAME:
				mAuiName = value;
				mHasAuiName = true;
				break;
		}

		super.setAttribute(attr, value);
	}

	public final java.lang.String getAuiName() {

		return mAuiName;
	}

	public final boolean hasAuiName() {

		return mHasAuiName;
	}
}
