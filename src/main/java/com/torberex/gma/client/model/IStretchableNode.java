package com.torberex.gma.client.model;

/**
 * A node with a STRETCH attribute (Image, TextEdit, WebComponent).
 */
public interface IStretchableNode extends INode {
    AbstractNode.Stretch getAuiStretch();

    boolean hasAuiStretch();
}
