/*
 * A model node with no attributes of its own: it reports its type as IMAGE_FONTS, and
 * getAttributeTypes returns an empty list.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class ImageFontsNode extends AbstractNode {
	/**
	 * Empty, and shared by every instance.
	 */
	static private final AttributeType[] mAttributeTypes = new AttributeType[] {};

	public ImageFontsNode(Application app, int idRef, AbstractNode parent) {
		super(app, idRef, parent);
		Log.v("public ImageFontsNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	@Override
	public final NodeType getType() {
		return NodeType.IMAGE_FONTS;
	}

	@Override
	public AttributeType[] getAttributeTypes() {
		return mAttributeTypes;
	}
}
