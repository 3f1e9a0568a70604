package com.torberex.gma.client.controllers;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IAttributeNode;

/**
 * A controller whose widget takes the decoration attributes (color, reverse, underline...) of a
 * node other than its own: the value node or the decoration node that sets them.
 */
public interface IDecorationController {
    void onSetAttribute(IAttributeNode node, AbstractNode.AttributeType attributeType);
}
