/*
 * Lays out the children of a box node in a single-row or single-column grid, putting each child in
 * the next cell along the box orientation. Children may be reported in any order. addView parks
 * the ones that arrive early in a map keyed by their index in the box, and releases them once
 * every lower index has been placed, so _addView sees children in index order. _addView turns each
 * layoutable child into grid layout parameters with lazily computed size callbacks, while spacer
 * items get only their layout flags. Style and visibility changes act on the same grid view that
 * the constructor attaches to the parent.
 */
package com.torberex.gma.client.controllers;

import android.util.SparseArray;
import android.view.View;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.model.AbstractGridLayoutableNode;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.BoxNode;
import com.torberex.gma.client.model.SpacerItemNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.widgets.GeneroGridLayout;
import com.torberex.gma.core.android.Log;

public class BoxGeneroController extends AbstractLayoutableController {
    /**
     * Next free cell along the box axis. It advances once for every child that _addView places,
     * whatever that child's box index is.
     */
    private int mNextElementPosition = 0;
    /**
     * Lowest box index not yet placed; any child with a higher index waits in mPendingChildren
     * until this index catches up.
     */
    private int mCurrentIndex = 0;
    /**
     * Children that arrived early, keyed by their box index, each holding the arguments of its
     * deferred addView call.
     */
    private SparseArray<PendingChild> mPendingChildren = new SparseArray<>();
    private BoxNode mBoxNode;
    private GeneroGridLayout mLayout;


    public BoxGeneroController(BoxNode boxNode) {
        super(boxNode);
        Log.v("public BoxGeneroController(boxNode='", boxNode, "')");
        mBoxNode = boxNode;
        mLayout = new GeneroGridLayout(getActivity(), mBoxNode);

        // The grid gets one cell more than the box's current child count. For example, three
        // children give setSize(4, 1) when horizontal and setSize(1, 4) when vertical.
        int childCount = mBoxNode.getChildCount() + 1;

        if (mBoxNode.getOrientation() == AbstractNode.Orientation.HORIZONTAL) {
            mLayout.setSize(childCount, 1);
        } else {
            mLayout.setSize(1, childCount);
        }
        // The grid is attached to the parent during construction, and getView returns this same
        // instance afterwards.
        addViewToParent(mBoxNode, this, mLayout);
    }

    @Override
    public void onUpdateStyles(AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
        Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
        super.onUpdateStyles(stylePseudoSelectors);
        // Only the background style is handled here. An OK status applies the resolved color to
        // the grid; any other status restores the grid background through StyleHelper for the same
        // source.
        getStylesManager().apply(new OnStyleChangedListener() {
            @Override
            public void onBackgroundColorChanged(StylesManager.Status status, int colorId, StyleHelper.From from) {
                Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
                if (status == StylesManager.Status.OK)
                    StyleHelper.applyBackgroundColor(mLayout, colorId, from);
                else
                    StyleHelper.restoreBackgroundColor(mLayout, from);
            }
        }, mBoxNode, mLayout, StylesManager.Style.BACKGROUND);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final View getView() {
        return mLayout;
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public void onSetAttribute(AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
        // HIDDEN treats every value other than VISIBLE as gone. HIDDEN and STYLE both go on to a
        // restyle, while any other attribute returns without one.
        switch (attributeType) {
            case HIDDEN:
                if (mBoxNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE)
                    mLayout.setVisibility(View.GONE);
                else
                    mLayout.setVisibility(View.VISIBLE);
                break;
            case STYLE:
                break;
            default:
                return;
        }
        onUpdateStyles();
    }

    @Override
    public void onRemoved() {
        Log.v("public void onRemoved()");
        removeViewFromParent(mBoxNode, mLayout);
    }

    @Override
    public void removeView(AbstractNode node, View widget) {
        Log.v("public void removeView(node='", node, "', widget='", widget, "')");
        mLayout.removeView(widget);
    }

    @Override
    public void addView(AbstractNode child, AbstractController childController, View view, int xOffset, int yOffset) {
        Log.v("public void addView(child='", child, "', childController='", childController, "', view='", view, "')");
        // child can come in any order
        int index = child.getIndexFrom(mBoxNode);
        // Trace: with mCurrentIndex 0, children with index 2 and then 1 are parked. When index 0
        // arrives it is placed, then 1 and 2 are pulled from the map in turn, and mCurrentIndex
        // ends at 3. An index at or below mCurrentIndex is placed at once.
        if (index > mCurrentIndex) {
            mPendingChildren.put(index, new PendingChild(child, childController, view, xOffset, yOffset));
        } else {
            _addView(child, childController, view, xOffset, yOffset);
            index++;
            PendingChild pendingChild = mPendingChildren.get(index);
            while (pendingChild != null) {
                // Each entry is removed before it is placed, so the map only ever holds children
                // that are still waiting.
                mPendingChildren.remove(index);
                index++;

                _addView(pendingChild.mNode, pendingChild.mController, pendingChild.mView, pendingChild.mXOffset, pendingChild.mYOffset);

                pendingChild = mPendingChildren.get(index);
            }
            // index now names the first slot with no parked child, which is the next one addView
            // will accept directly.
            mCurrentIndex = index;
        }
    }

    private void _addView(final AbstractNode child, final AbstractController childController, View view, int xOffset, int yOffset) {
        Log.v("private void _addView(child='", child, "', childController='", childController, "', view='", view, "', xOffset='", xOffset, "', yOffset='", yOffset, "')");
        // Only a node that is grid-layoutable and also has a layoutable controller gets full
        // sizing. Spacers are handled in the next branch, and any other node throws.
        if (child instanceof AbstractGridLayoutableNode && childController instanceof AbstractLayoutableController) {

            AbstractGridLayoutableNode layoutableNode = (AbstractGridLayoutableNode) child;
            final AbstractLayoutableController layoutableController = (AbstractLayoutableController) childController;

            final GeneroGridLayout.LayoutParams layoutParams;
            int minimumWidth;
            // A non-positive grid minimum falls back to the application's base width; the height
            // below follows the same rule with the base height.
            if (layoutableNode.getGridMinimumWidth() > 0)
                minimumWidth = layoutableNode.getGridMinimumWidth();
            else
                minimumWidth = Application.BASE_WIDTH;

            int minimumHeight;
            if (layoutableNode.getGridMinimumHeight() > 0)
                minimumHeight = layoutableNode.getGridMinimumHeight();
            else
                minimumHeight = Application.BASE_HEIGHT;

            layoutParams = new GeneroGridLayout.LayoutParams();

            layoutParams.widthSize = layoutableNode.getWidth();
            layoutParams.heightSize = layoutableNode.getHeight();

            // The grid calls these callbacks later, so they read the finished layoutParams. Each
            // returns the fixed size computed from those params plus the child controller's grid
            // margin on that axis.
            layoutParams.fixedWidthCallback = new GeneroGridLayout.LayoutParams.SizeCallback() {
                @Override
                public int computeFixedBounds(View view) {
                    Log.v("public int computeFixedBounds(view='", view, "')");
                    return AbstractGeneroGridController.computeFixedWidth(layoutableController, layoutParams)
                            + layoutableController.getGridMarginWidth();
                }
            };
            layoutParams.fixedHeightCallback = new GeneroGridLayout.LayoutParams.SizeCallback() {
                @Override
                public int computeFixedBounds(View view) {
                    Log.v("public int computeFixedBounds(view='", view, "')");
                    return AbstractGeneroGridController.computeFixedHeight(layoutableController, layoutParams)
                            + layoutableController.getGridMarginHeight();
                }
            };

            // The cell comes from mNextElementPosition, not from the child's box index; the
            // ordering in addView is what makes the two line up.
            if (mBoxNode.getOrientation() == AbstractNode.Orientation.HORIZONTAL) {
                layoutParams.column = mNextElementPosition;
                layoutParams.columnSpan = 1;
                layoutParams.row = 0;
                ++mNextElementPosition;
            } else {
                layoutParams.column = 0;
                layoutParams.row = mNextElementPosition;
                layoutParams.rowSpan = 1;
                ++mNextElementPosition;
            }

            // The gravity style attribute is read as a string and converted to a gravity value for
            // the grid.
            String gravity = layoutableNode.getStyleAttributeString("gravity");
            layoutParams.gravity = AbstractNode.getGravityFromDvmValue(gravity);

            layoutParams.widthFlags = layoutableNode.getGridWidthLayoutFlags();
            layoutParams.heightFlags = layoutableNode.getGridHeightLayoutFlags();

            layoutParams.minimumWidth = minimumWidth;
            layoutParams.minimumHeight = minimumHeight;

            layoutParams.nodeType = layoutableNode.getType();

            mLayout.addView(view, layoutParams);

        } else if (child instanceof SpacerItemNode) {
            SpacerItemNode spacerItem = (SpacerItemNode) child;
            GeneroGridLayout.LayoutParams layoutParams = new GeneroGridLayout.LayoutParams();

            if (mBoxNode.getOrientation() == AbstractNode.Orientation.HORIZONTAL) {
                layoutParams.column = mNextElementPosition;
                layoutParams.columnSpan = 1;
                layoutParams.row = 0;
            } else {
                layoutParams.column = 0;
                layoutParams.row = mNextElementPosition;
                layoutParams.rowSpan = 1;
            }

            mNextElementPosition++;

            layoutParams.widthFlags = spacerItem.getWidthLayoutFlags();
            layoutParams.heightFlags = spacerItem.getHeightLayoutFlags();

            layoutParams.nodeType = spacerItem.getType();

            mLayout.addView(view, layoutParams);
        } else {
            throw new RuntimeException("Grid layout cannot handle node that doesn't implement ILayoutableNode interface. (" + child.getClass().getName() + ")");
        }

    }

    @Override
    public int getGridExtraWidth() {
        // The box adds no extra width of its own to grid measurements; the height below is
        // likewise zero.
        return 0;
    }

    @Override
    public int getGridExtraHeight() {
        return 0;
    }

    /**
     * Holds the exact arguments of an addView call that had to wait for lower-indexed siblings, so
     * they can be replayed unchanged.
     */
    private class PendingChild {
        @SuppressWarnings("WeakerAccess")
        public final AbstractNode mNode;
        public final AbstractController mController;
        public final View mView;
        public final int mXOffset;
        public final int mYOffset;

        @SuppressWarnings("unused")
        public PendingChild(AbstractNode node, AbstractController controller, View view, int xOffset, int yOffset) {
            Log.v("public PendingChild(node='", node, "', controller='", controller, "', view='", view, "', xOffset='", xOffset, "', yOffset='", yOffset, "')");
            mNode = node;
            mController = controller;
            mView = view;
            mXOffset = xOffset;
            mYOffset = yOffset;
        }
    }
}
