/*
 * Represents a named dictionary in a property tree, stores its NAME attribute with a presence
 * flag, and can write its whole subtree to a JSONStringer. Serialization walks the children
 * recursively: dictionaries become JSON objects, arrays become keyed arrays, and property nodes
 * become values with an optional key. Nodes of any other type write nothing. The caller must leave
 * the stringer in a state where the first write is valid.
 */
package com.torberex.gma.client.model;

public final class PropertyDictNode extends com.torberex.gma.client.model.AbstractNode {

	private static final com.torberex.gma.client.model.AbstractNode.AttributeType[] mAttributeTypes = {

		com.torberex.gma.client.model.AbstractNode.AttributeType.NAME

	};

	private java.lang.String mAuiName = "";

	private boolean mHasAuiName = false;

	public PropertyDictNode(final com.torberex.gma.client.Application app, final int idRef, final com.torberex.gma.client.model.AbstractNode parent) {
		super(app, idRef, parent);

		com.torberex.gma.core.android.Log.v("public PropertyDictNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	@Override
	public final com.torberex.gma.client.model.AbstractNode.NodeType getType() {

		return com.torberex.gma.client.model.AbstractNode.NodeType.PROPERTY_DICT;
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

	/**
	 * With isFirst true this dictionary is written as a bare object, for use as a top-level value
	 * or an array element. With false its name is written first as a key, so the stringer must
	 * already be inside an object.
	 */
	public void serializeProperties(final boolean isFirst, final org.json.JSONStringer stringer) throws org.json.JSONException {

		com.torberex.gma.core.android.Log.v("public void serializeProperties(isFirst='", isFirst, "', stringer='", stringer, "')");

		serializeProperties(isFirst, stringer, this);
	}

	/**
	 * Example: a root dictionary with a property named a and an array named list holding one
	 * unnamed property produces {"a":…,"list":[…]}. Dictionaries inside arrays get isFirst true,
	 * so they appear as keyless objects.
	 */
	private void serializeProperties(final boolean isFirst, final org.json.JSONStringer stringer, final com.torberex.gma.client.model.AbstractNode node) throws org.json.JSONException {

		com.torberex.gma.core.android.Log.v("private void serializeProperties(isFirst='", isFirst, "', stringer='", stringer, "', node='", node, "')");

		if(node instanceof com.torberex.gma.client.model.PropertyDictNode) {

			final com.torberex.gma.client.model.PropertyDictNode propertyDictNode = (com.torberex.gma.client.model.PropertyDictNode)node;

			if(!isFirst) {
				stringer.key(propertyDictNode.getAuiName());
			}

			stringer.object();

			// Children of an object always recurse with isFirst false, so each member is written
			// with its key.
			for(final com.torberex.gma.client.model.AbstractNode propChild : node.getChildren()) {
				serializeProperties(false, stringer, propChild);
			}

			stringer.endObject();

		} else if(node instanceof com.torberex.gma.client.model.PropertyArrayNode) {

			final com.torberex.gma.client.model.PropertyArrayNode propertyArrayNode = (com.torberex.gma.client.model.PropertyArrayNode)node;

			// An array always writes its name as a key, whatever isFirst says, so arrays can only
			// be written inside an object.
			stringer.key(propertyArrayNode.getAuiName());

			stringer.array();

			for(final com.torberex.gma.client.model.AbstractNode propChild : node.getChildren()) {
				serializeProperties(true, stringer, propChild);
			}

			stringer.endArray();

		} else if(node instanceof com.torberex.gma.client.model.PropertyNode) {

			final com.torberex.gma.client.model.PropertyNode propertyNode = (com.torberex.gma.client.model.PropertyNode)node;

			// This branch ignores isFirst; the key is written exactly when a name was received,
			// and the value goes through JSONStringer.value as returned.
			if(propertyNode.hasAuiName()) {
				stringer.key(propertyNode.getAuiName());
			}

			stringer.value(propertyNode.getAuiValue());
		}
	}
}
