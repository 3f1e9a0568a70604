package com.torberex.gma.client.model;

/**
 * A node that a stack layout sizes by its own height rules.
 */
public interface IStackLayoutableNode extends INode {
    SizeAttribute getAuiHeight();

    boolean hasAuiHeight();

    /**
     * @return the size policy flags of the node's height
     */
    int getStackHeightFlags();

    int getStackMinimumHeight();
}
