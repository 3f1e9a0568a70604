package com.torberex.gma.client.model;

/**
 * A node that fires an action (ActionEvent) when the user or the client triggers it.
 */
public interface IActionNode extends INode {
    boolean isActionActive();

    boolean hasActionName();

    String getActionName();

    /**
     * @return the action name with its prefix, as the action containers look it up
     */
    String getQualifiedActionName();

    boolean hasActionText();

    String getActionText();
}
