package com.torberex.gma.client.model;

/**
 * A field's decoration node (Edit, Label, Image...): the display attributes of its widget.
 */
public interface IWidgetNode extends INode {
    boolean isAuiBold();

    boolean hasAuiBold();

    AbstractNode.Color getAuiColor();

    boolean hasAuiColor();

    boolean isAuiIsPassword();

    boolean hasAuiIsPassword();

    AbstractNode.TextJustify getAuiJustify();

    boolean hasAuiJustify();

    boolean isAuiReverse();

    boolean hasAuiReverse();

    boolean isAuiUnderline();

    boolean hasAuiUnderline();
}
