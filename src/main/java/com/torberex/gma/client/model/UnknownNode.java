/*
 * Represents a node whose type is reported as UNKNOWN while keeping the raw type string it was
 * built with, which getTypeString returns. It declares no attributes of its own, so attribute
 * queries are answered entirely by AbstractNode.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public class UnknownNode extends AbstractNode {
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {};
    /**
     * Stored exactly as passed to the constructor, with no check, so it can be null or empty.
     */
    private final String                 mTypeString;

    public UnknownNode(final String type, final Application app, final int idRef, final AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public UnknownNode(type='", type, "', app='", app, "', idRef='", idRef, "', parent='", parent, "')");
        mTypeString = type;
    }

    @Override
    public NodeType getType() {
        return NodeType.UNKNOWN;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public String getTypeString() {
        return mTypeString;
    }
}
