package com.torberex.gma.client.model;

/**
 * A node that holds the value nodes of a field and the field's state (FormField, Matrix,
 * TableColumn...): its widget controller reads the cursors, dialog type, type and flags here.
 */
public interface IValueContainerNode extends INode {
    String getAuiName();

    String getAuiText();

    boolean hasAuiText();

    int getAuiCursor();

    int getAuiCursor2();

    AbstractNode.DialogType getAuiDialogType();

    boolean hasAuiDialogType();

    AbstractNode.Visibility getAuiHidden();

    boolean hasAuiHidden();

    AbstractNode.VariableType getAuiVarType();

    boolean isAuiActive();

    boolean isAuiNoEntry();

    boolean isAuiNumAlign();

    boolean hasAuiNumAlign();
}
