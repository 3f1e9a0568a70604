/*
 * Builds one matrix line from a decoration controller per value node plus controllers for the
 * non-matrix items around them, and places each view in one of two containers. A child whose
 * nearest grid-layoutable ancestor is a ScrollGridNode goes to the GridGeneroController built on
 * the container node. Any other child goes to the controller registered for that ancestor in
 * mStaticNodesControllers. After onRemoved, both maps and the grid controller are null, and a
 * runnable still in the queue checks for that.
 */
package com.torberex.gma.client.controllers;

import android.view.View;

import com.torberex.gma.client.model.AbstractDecorationNode;
import com.torberex.gma.client.model.AbstractGridLayoutableNode;
import com.torberex.gma.client.model.AbstractLineController;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.MatrixNode;
import com.torberex.gma.client.model.ScrollGridNode;
import com.torberex.gma.client.model.SpacerItemNode;
import com.torberex.gma.client.model.ValueNode;
import com.torberex.gma.core.android.Log;

import java.util.HashMap;

public abstract class AbstractMatrixLineController extends AbstractLineController {

    /**
     * One decoration controller per value node, filled by addValueNodeDecorationNode and emptied
     * entry by entry in onValueNodeRemoved.
     */
    private HashMap<ValueNode, AbstractController> mValueNodesDecorationControllers = new HashMap<>();
    /**
     * Controllers for grid-layoutable containers outside a scroll grid and for the static items
     * they hold; addView and removeView look up their target here.
     */
    private HashMap<AbstractNode, AbstractController> mStaticNodesControllers = new HashMap<>();


    private AbstractGeneroGridController mGeneroGridController;

    AbstractMatrixLineController(ValueNode valueNode) {
        super(valueNode);
        Log.v("public AbstractMatrixLineController(node='", valueNode, "')");

        // One grid controller for the line, so every scroll-grid child is routed to it regardless
        // of which matrix it belongs to.
        mGeneroGridController = new GridGeneroController(getMultipleValuesContainerNode());
    }

    @Override
    public void removeView(AbstractNode child, View viewToRemove) {
        Log.v("public void removeView(node='", child, "', widget='", viewToRemove, "')");
        final AbstractGridLayoutableNode parentGridLayoutableNode = child.getAncestor(AbstractGridLayoutableNode.class);
        if (parentGridLayoutableNode instanceof ScrollGridNode) {
            mGeneroGridController.removeView(child, viewToRemove);
        } else {
            // Requires a controller already registered for that ancestor, which onValueNodeAdded
            // creates before any decoration view is added.
            mStaticNodesControllers.get(parentGridLayoutableNode).removeView(child, viewToRemove);
        }
    }

    @Override
    public void addView(AbstractNode child, AbstractController controllerChild, View viewToAttach, int xOffset, int yOffset) {
        Log.v("public void addView(child='", child, "', childController='", controllerChild, "', view='", viewToAttach,
                "', xOffset='", xOffset, "', yOffset='", yOffset, "')");
        final AbstractGridLayoutableNode parentGridLayoutableNode = child.getAncestor(AbstractGridLayoutableNode.class);
        if (parentGridLayoutableNode instanceof ScrollGridNode) {
            mGeneroGridController.addView(child, controllerChild, viewToAttach, xOffset, yOffset);
        } else {
            mStaticNodesControllers.get(parentGridLayoutableNode).addView(child, controllerChild, viewToAttach, xOffset, yOffset);
        }
    }

    @Override
    public final void onRemoved() {
        Log.v("public void onRemoved()");

        mGeneroGridController.onRemoved();
        mValueNodesDecorationControllers.clear();
        mStaticNodesControllers.clear();

        mValueNodesDecorationControllers = null;
        mStaticNodesControllers = null;
        mGeneroGridController = null;
    }

    @Override
    public void onValueNodeAdded(final ValueNode valueNode) {
        Log.v("public void onValueNodeAdded(valueNode='", valueNode, "')");
        AbstractGridLayoutableNode parentGridLayoutableNode = valueNode.getAncestor(AbstractGridLayoutableNode.class);

        // The first value node in a non-scroll grid creates, configures and attaches that grid's
        // controller; later value nodes find it in the map.
        if (!(parentGridLayoutableNode instanceof ScrollGridNode)) {
            if (!mStaticNodesControllers.containsKey(parentGridLayoutableNode)) {
                AbstractController controller = parentGridLayoutableNode.createController(null, null);
                mStaticNodesControllers.put(parentGridLayoutableNode, controller);
                controller.invalidateSetAttributesFromNode(parentGridLayoutableNode);
                controller.onUpdateStyles();
                addView(parentGridLayoutableNode, controller, controller.getFullView());
            }
        }
        addValueNodeDecorationNode(valueNode);


        // Deferred to the grid layout's queue; the null check covers removal in the meantime, and
        // static items are added only when this value node's matrix is the last MatrixNode child
        // of its parent.
        getGeneroContainer().getGridLayout().post(new Runnable() {
            @Override
            public void run() {
                if (null == mStaticNodesControllers) {
                    return;
                }


                final MatrixNode matrixNode = valueNode.getAncestor(MatrixNode.class);
                //we check if the adding concerns last child of parent
                AbstractNode matrixParentNode = matrixNode.getParent();
                // we add static grid layoutable items only when the last matrix has been parsed
                if (matrixParentNode.getLastChild(MatrixNode.class) == matrixNode) {
                    addStaticGridLayoutableNodes(valueNode);
                }
            }
        });
    }

    @Override
    public void onValueNodeRemoved(ValueNode valueNode) {
        Log.v("public void onValueNodeRemoved(valueNode='", valueNode, "')");
        // The value node must have been added earlier; its controller leaves the map, and its view
        // is taken down through removeView's routing.
        AbstractController controller = mValueNodesDecorationControllers.remove(valueNode);
        removeView(valueNode, controller.getFullView());
    }

    public HashMap<ValueNode, AbstractController> getValueNodesDecorationControllers() {
        return mValueNodesDecorationControllers;
    }

    public HashMap<AbstractNode, AbstractController> getGridLayoutableNodesControllers() {
        return mStaticNodesControllers;
    }

    /**
     * Attaches each non-matrix child of the value node's grid-layoutable ancestor. Nested
     * grid-layoutables get their own controller and spacer items a SpacerItemController, while
     * other types are logged as errors and skipped.
     */
    private void addStaticGridLayoutableNodes(ValueNode valueNode) {
        Log.v("private void addStaticGridLayoutableNodes(valueNode='", valueNode, "')");


        final AbstractGridLayoutableNode parentGridLayoutableNode = valueNode.getAncestor(AbstractGridLayoutableNode.class);
        //here we will add views of controllers which are not a matrix controller

        Iterable<AbstractNode> children = parentGridLayoutableNode.getChildrenNot(MatrixNode.class);

        for (AbstractNode child : children) {

            if (child instanceof AbstractGridLayoutableNode) {
                AbstractGridLayoutableNode gridLayoutableNode = (AbstractGridLayoutableNode) child;
                // Each controller follows the same order as in onValueNodeAdded: register it in
                // the map, apply the node's attributes, apply styles, then attach its view.
                AbstractController controller = gridLayoutableNode.createController(null, null);
                mStaticNodesControllers.put(gridLayoutableNode, controller);
                controller.invalidateSetAttributesFromNode(gridLayoutableNode);
                controller.onUpdateStyles();
                addView(gridLayoutableNode, controller, controller.getFullView());
            } else {
                AbstractController controller = null;
                switch (child.getType()) {
                    case SPACER_ITEM:
                        controller = new SpacerItemController((SpacerItemNode) child);
                        break;

                    default:
                        Log.e("[CLIENT][CONTROLLER] Unhandled node type for matrix line: ", child.getType());
                }
                if (null != controller) {
                    mStaticNodesControllers.put(child, controller);
                    controller.invalidateSetAttributesFromNode(child);
                    controller.onUpdateStyles();
                    addView(child, controller, controller.getFullView());
                }
            }
        }

    }

    /**
     * Needs a MatrixNode ancestor with at least one AbstractDecorationNode child, and throws
     * AssertionError otherwise; the first such child serves as the template for each value node of
     * that matrix.
     */
    private void addValueNodeDecorationNode(final ValueNode valueNode) {
        Log.v("private void addValueNodeDecorationNode(valueNode='", valueNode, "')");
        MatrixNode matrixNode = valueNode.getAncestor(MatrixNode.class);
        if (null == matrixNode) {
            throw new AssertionError();
        }

        AbstractDecorationNode child = matrixNode.getFirstChild(AbstractDecorationNode.class);

        if (null == child) {
            throw new AssertionError();
        }

        // Built from the shared decoration node together with the matrix and this value node, so
        // each value node gets its own controller, keyed by that value node for later removal.
        AbstractController controller = child.createController(matrixNode, valueNode);
        mValueNodesDecorationControllers.put(valueNode, controller);
        controller.invalidateSetAttributesFromNode(child);
        controller.onUpdateStyles();
        matrixNode.resetAttributes();
        addView(child, controller, controller.getFullView());
    }


    public AbstractGeneroGridController getGeneroContainer() {
        return mGeneroGridController;
    }
}
