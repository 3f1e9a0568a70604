package com.torberex.gma.client.model;

/**
 * A node that holds a field's value (ValueNode).
 */
public interface IValueNode extends INode {
    String getAuiName();

    boolean hasAuiName();

    String getAuiValue();

    boolean hasAuiValue();
}
