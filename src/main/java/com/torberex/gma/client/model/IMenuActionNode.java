package com.torberex.gma.client.model;

/**
 * An action shown in a menu, a toolbar, an action bar or as the floating action button.
 */
public interface IMenuActionNode extends IActionNode {
    String getAuiComment();

    boolean hasAuiComment();

    AbstractNode.Visibility getAuiHidden();

    boolean hasAuiHidden();

    String getAuiImage();

    boolean hasAuiImage();

    String getAuiTag();

    boolean hasAuiTag();

    boolean isVisible();

    boolean isFloating();
}
