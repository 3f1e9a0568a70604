/*
 * Keeps the grid placement and sizing contract shared by laid-out nodes and changes how attribute
 * updates are delivered when the node sits inside a scroll grid. Subclasses supply positions,
 * spans, sizes, font pitch, visibility and layout flags through the abstract getters, each paired
 * with a has-method that tells whether the attribute was set. A scroll grid holds one controller
 * per node in each line rather than one per node, so attribute changes are sent to those per-line
 * controllers instead of taking the base node path.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.AbstractMatrixLineController;
import com.torberex.gma.client.controllers.MatrixLineController;
import com.torberex.gma.core.android.Log;

import java.util.List;

/**
 * Base class for nodes laid out in a grid
 */
public abstract class AbstractGridLayoutableNode extends AbstractNode {

    public AbstractGridLayoutableNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public AbstractGridLayoutableNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    /**
     * Builds the controller for this node when it is shown for one value of a container; the
     * container and value are passed so that each line can get its own controller.
     */
    public abstract AbstractController createController(IValueContainerNode container, IValueNode value);

    public abstract SizeAttribute getHeight();

    public abstract boolean hasAuiHeight();

    public abstract SizeAttribute getWidth();

    public abstract boolean hasAuiWidth();

    public abstract int getAuiPosX();

    public abstract boolean hasAuiPosX();

    public abstract int getAuiPosY();

    public abstract boolean hasAuiPosY();

    public abstract int getAuiGridWidth();

    public abstract boolean hasAuiGridWidth();

    public abstract int getAuiGridHeight();

    public abstract boolean hasAuiGridHeight();

    public abstract FontPitch getAuiFontPitch();

    public abstract boolean hasAuiFontPitch();

    public abstract Visibility getAuiHidden();

    public abstract boolean hasAuiHidden();

    public abstract SizeAttribute getAuiHeight();

    public abstract SizeAttribute getAuiWidth();

    public abstract int getGridMinimumHeight();

    public abstract int getGridMinimumWidth();

    public abstract int getGridWidthLayoutFlags();

    public abstract int getGridHeightLayoutFlags();

    /**
     * Method to resend attributes even when node is value.<br/>
     * It resend attributes to lines controller if this node is a grid cell of ScrollGrid.
     *
     * @param attributes List of the attributes that have changed
     */
    @Override
    public void onSetAttributes(List<AttributeType> attributes) {
        Log.v("public void onSetAttributes(attributes='", attributes, "')");
        // A null ancestor means the node is not inside a scroll grid, so the else branch takes the
        // normal single-controller path.
        ScrollGridNode scrollGrid = getAncestor(ScrollGridNode.class);
        if (scrollGrid != null) {
            for (AbstractLineController lineController : scrollGrid.getLineControllers()) {
                // The cast requires each line controller of the scroll grid to be a
                // MatrixLineController; any other type throws ClassCastException here.
                AbstractMatrixLineController line = (MatrixLineController) lineController;
                // Each line maps its grid nodes to the controllers it made for them; a line with
                // no entry for this node is skipped by the null check.
                AbstractController controller = line.getGridLayoutableNodesControllers().get(this);
                if (controller != null) {
                    controller.onSetAttributes(attributes);
                }
            }
        } else {
            super.onSetAttributes(attributes);
        }
    }
}
