package com.torberex.gma.client.model;

/**
 * A node whose display attributes a decoration controller applies to its widget.
 */
public interface IAttributeNode extends INode {
    AbstractNode.Color getAuiColor();

    boolean isAuiReverse();

    boolean isAuiUnderline();

    boolean isAuiIsPassword();
}
