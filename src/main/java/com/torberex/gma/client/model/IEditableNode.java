package com.torberex.gma.client.model;

/**
 * A text field node with a maximum length (Edit, ButtonEdit...): TextWatcherAutoNext moves to
 * the next field when the text reaches it.
 */
public interface IEditableNode extends INode {
    /**
     * @return the maximum length, 0 for none
     */
    int getAuiMaxLength();
}
