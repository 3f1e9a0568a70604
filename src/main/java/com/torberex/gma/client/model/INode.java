/*
 * Declares what controllers and the other node interfaces may ask of a tree node: identity, parent
 * and controller, typed lookups up and down the tree, attribute and focus state, and style
 * attributes read with a default.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.NodesManager;
import com.torberex.gma.client.controllers.AbstractController;

import java.util.List;

/**
 * A node of the client-side tree, as the controllers and the other node interfaces see it.
 * AbstractNode implements every method.
 */
public interface INode {
    Application getApplication();

    int getIdRef();

    AbstractNode getParent();

    AbstractController getController();

    NodesManager getNodesManager();

    <T> T getAncestor(Class<T> ancestorClass);

    <T> T getFirstChild(Class<T> cls);

    <T> Iterable<T> getChildren(Class<T> type);

    <T> List<T> getDescendants(Class<T> type);

    int getSameTypeIndex();

    /**
     * Returns the attribute as its wire string. In the node classes shown, an attribute never
     * received gives its default string.
     */
    String getAttribute(AbstractNode.AttributeType attr);

    boolean isFocused();

    String getStyleAttributeString(String attributeName);

    String getStyleAttributeString(String attributeName, Class<?> limitParentNode);

    String getStyleAttributeString(String attributeName, String defaultValue);

    int getStyleAttributeInt(String attributeName, int defaultValue);

    boolean getStyleAttributeBool(String attributeName, boolean defaultValue);
}
