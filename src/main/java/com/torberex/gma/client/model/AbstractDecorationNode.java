package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.core.android.Log;

import java.util.List;

/**
 * Contains base methods and attributes used by all field node (DateEdit, TextEdit...)
 */
public abstract class AbstractDecorationNode extends AbstractGridLayoutableNode implements IWidgetNode {

    /**
     * Constructor for the decoration node base class
     *
     * @param app    The currently used application
     * @param idRef  reference to the node's id (also used as its synchronization id)
     * @param parent reference to the parent node
     */
    public AbstractDecorationNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public AbstractDecorationNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    /**
     * Get the controller of the node (it is the controller of the container)
     *
     * @return controller (can be null)
     */
    @Override
    public AbstractController getController() {
        // A decoration has no controller of its own. It uses its parent's, so the parent must be
        // set.
        return getParent().getController();
    }

    /**
     * Method to specify if the form field can take full if decoration node is present
     *
     * @return false
     */
    public boolean canFormFieldTakeFullScreen() {
        Log.v("public boolean canFormFieldTakeFullScreen()");
        return false;
    }

    /**
     * Inherit = Propagate attributes to the value nodes.
     *
     * @param attributes List of attributes.
     */
    @Override
    public void onSetAttributes(List<AttributeType> attributes) {
        Log.v("public void onSetAttributes(attributes='", attributes, "')");
        // In table columns and matrices, the decoration's attributes are applied to each value
        // node, with this node passed as the source. This replaces the inherited handling.
        if (getParent() instanceof TableColumnNode || getParent() instanceof MatrixNode) {
            ValueListNode valueList = getParent().getFirstChild(ValueListNode.class);
            if (valueList != null) {
                for (ValueNode valueNode : valueList.getChildren(ValueNode.class)) {
                    valueNode.onSetAttributes(this, attributes);
                }
            }
        } else {
            super.onSetAttributes(attributes);
        }
    }

    /**
     * Inherit = Propagate styles to the value nodes with a "Decoration" specific style.
     */
    @Override
    public void onUpdateStyles() {
        Log.v("public void onUpdateStyles()");
        // This test is broader than the one in onSetAttributes: any value container qualifies. If
        // it has no value list yet, the parent restyles itself instead.
        if (getParent() instanceof IValueContainerNode) {
            ValueListNode valueList = getParent().getFirstChild(ValueListNode.class);
            if (valueList != null) {
                for (ValueNode valueNode : valueList.getChildren(ValueNode.class)) {
                    valueNode.onUpdateStylesFromDecorationNode();
                }
            } else {
                getParent().onUpdateStyles();
            }
        } else {
            super.onUpdateStyles();
        }
    }
}
