package com.torberex.gma.client.model;

/**
 * A node that holds actions (Dialog, Menu, ToolBar, Table...).
 */
public interface IActionContainerNode extends INode {
    String getAuiName();

    boolean hasAuiName();

    /**
     * @return the child action whose qualified name is actionName, or null
     */
    IMenuActionNode getActionNode(String actionName);

    boolean containsActionWithImage();

    boolean isActive();
}
