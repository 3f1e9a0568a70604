/*
 * Binds a scroll-grid node to a GeneroListView and keeps the two in step in both directions.
 * Attribute changes on the node reach onSetAttribute, which pushes offset, size, current row,
 * visibility and enabled state into the list view. The list view calls back, through the Callback
 * set in the constructor, with page size, offset, current-row and line-height changes. Those
 * callbacks become ConfigureEvents, sent only when they differ from the node's attributes. Line
 * controllers add or remove their own views in the list view. mCurrentRowHighlited carries the
 * last current row across CURRENT_ROW updates so the old line can be unhighlighted.
 */
package com.torberex.gma.client.controllers;

import android.view.View;
import android.view.ViewParent;

import com.torberex.gma.client.model.AbstractLineController;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IMenuActionNode;
import com.torberex.gma.client.model.INode;
import com.torberex.gma.client.model.MatrixNode;
import com.torberex.gma.client.model.ScrollGridNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.ValueListNode;
import com.torberex.gma.client.model.ValueNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.userevents.ConfigureEvent;
import com.torberex.gma.client.widgets.GeneroListView;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

public class ScrollGridController extends AbstractLineActionsContainerController implements IMultipleValuesContainerController, GeneroListView.Callback {

    private final ScrollGridNode mScrollGridNode;
    private final GeneroListView mGeneroListView;
    /**
     * Absolute row index last set by a CURRENT_ROW update, or -1 when there is none. It is 0 until
     * the first update; the offset is subtracted from it to find the line controller index.
     */
    private       int            mCurrentRowHighlited;

    public ScrollGridController(ScrollGridNode node) {
        super(node);

        Log.v("public ScrollGridController(node=\'", node, "\')");

        mScrollGridNode = node;

        mGeneroListView = new GeneroListView(getActivity());
        // Registers this controller for the list view's page-size, offset, current-row and
        // line-height callbacks.
        mGeneroListView.setCallback(this);
        mGeneroListView.enableNestedScrolling(false);
        addViewToParent(node, this, mGeneroListView);
    }

    @Override
    public void onUpdateStyles(AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
        Log.v("public void onUpdateStyles(stylePseudoSelectors=\'", stylePseudoSelectors, "\')");

        super.onUpdateStyles(stylePseudoSelectors);

        getStylesManager().apply(new OnStyleChangedListener() {
            @Override
            public void onBackgroundColorChanged(final StylesManager.Status status, final int colorId, final StyleHelper.From from) {
                Log.v("public void onBackgroundColorChanged(status=\'", status, "\', colorId=\'", colorId, "\')");

                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyBackgroundColor(mGeneroListView, colorId, from);
                } else {
                    StyleHelper.restoreBackgroundColor(mGeneroListView, from);
                }
            }
        }, mScrollGridNode, mGeneroListView, StylesManager.Style.BACKGROUND);
    }

    @Override
    public int getFirstVisiblePosition() {
        // Clamps the list view's first visible position so the result is never below 0; for
        // example -1 is reported as 0.
        return Math.max(0, mGeneroListView.firstVisiblePosition());
    }

    @Override
    public GeneroListView getView() {
        return mGeneroListView;
    }

    @Override
    public boolean isViewHighlighted(View view, INode node) {
        boolean shouldHighlightView = false;
        // The on-screen line for the node's current row. When it is null, nothing is highlighted.
        View currentLineView = mGeneroListView.getLineAtPosition(mScrollGridNode.getAuiCurrentRow());

        if (currentLineView != null) {
            MatrixNode matrixNode = node.getAncestor(MatrixNode.class);
            boolean isField = matrixNode != null;

            if (isField) {
                // A cell inside a matrix is highlighted only if cell highlighting is on. It is
                // also left unhighlighted when focus is on a field and that matrix has no current
                // row (-1).
                shouldHighlightView = shouldHighlightCurrentCell() && !(mScrollGridNode.isFocusOnField() && matrixNode.getAuiCurrentRow() == -1);
            } else {
                shouldHighlightView = shouldHighlightCurrentRow();
            }
        }

        if (shouldHighlightView) {
            ViewParent viewParent = view.getParent();

            // Walks up from the view's parent until the list view itself. The result is true only
            // when the view sits somewhere inside the current line's view; the view's own identity
            // is not compared.
            while (viewParent != null && viewParent != mGeneroListView) {
                if (viewParent == currentLineView) {
                    return true;
                }

                viewParent = viewParent.getParent();
            }
        }

        return false;
    }

    @Override
    public ScrollGridNode getNode() {
        return mScrollGridNode;
    }

    @Override
    public View getView(final String subIdRef, final String subPart) {
        // subPart is expected as "<column name>_<value index>", for example "price_3" selects
        // value 3 of the matrix whose column name is "price". A column name containing "_" splits
        // into more than two parts and yields null.
        String[] parts = subPart.split("_");

        if (parts.length != 2) {
            Log.e("[CLIENT][CONTROLLER] Sub parts should have a length of 2");

            return null;
        }

        for (MatrixNode matrixNode : mScrollGridNode.getChildren(MatrixNode.class)) {
            if (matrixNode.getAuiColName().equals(parts[0])) {
                ValueListNode valueListNode = matrixNode.getFirstChild(ValueListNode.class);

                int index = Integer.parseInt(parts[1]);

                // An index at or past the value list's child count, or a matrix with no value
                // list, falls through and the search continues with the other matrices.
                if (valueListNode != null && index < valueListNode.getChildCount()) {
                    ValueNode valueNode = valueListNode.getChild(ValueNode.class, index);

                    return valueNode.getController().getViewForValueNode(valueNode);
                }
            }
        }

        return null;
    }

    @Override
    public void onSetAttribute(AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType=\'", attributeType, "\')");

        switch (attributeType) {
            case ACTIVE:
                mGeneroListView.setEnabled(mScrollGridNode.isAuiActive());
                postInvalidateFilterMenuItem(mGeneroListView);
                break;
            case CURRENT_ROW:
                int position = mScrollGridNode.getAuiCurrentRow();
                // Updates the list view's current row before any highlighting or line action runs.
                getView().setCurrentRow(position);

                if (position != -1) {
                    if (isFocused()) {
                        // The line action for the new row runs only while the grid or one of its
                        // descendants holds focus.
                        tryToExecuteTableLineAction(position);
                    }
                } else {
                    // Converts the previous absolute row into a line controller index. For
                    // example, previous row 12 with offset 10 gives index 2. A negative result
                    // means the row lies before the offset and is skipped.
                    int highlitedIndex = mCurrentRowHighlited - mScrollGridNode.getAuiOffset();
                    if (mCurrentRowHighlited != -1 && highlitedIndex >= 0) {
                        changeHighLightLineController(highlitedIndex, false);
                    }
                }

                // Remembered so that a later change to -1 can unhighlight this row.
                mCurrentRowHighlited = position;
                break;
            case OFFSET:
                mGeneroListView.scrollToOffset(mScrollGridNode.getAuiOffset());
                break;
            case SIZE:
                mGeneroListView.setSize(mScrollGridNode.getAuiSize());
                break;
            case PAGE_SIZE:
                mGeneroListView.invalidateLayout();
                // After the layout is invalidated, the node's offset is applied again so the
                // scroll position still matches the node.
                mGeneroListView.scrollToOffset(mScrollGridNode.getAuiOffset());
                break;
            case NO_FILTER:
                invalidateFilterMenuItem();
                break;
            case HIDDEN:
                mGeneroListView.setVisibility(mScrollGridNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE ? View.VISIBLE : View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLineControllerAdded(int position, AbstractLineController lineController) {
        Log.v("public void onLineControllerAdded(position=\'", position, "\', lineController=\'", lineController, "\')");

        // Swipe-to-delete is enabled only when the node exposes an action named "delete".
        IMenuActionNode deleteNode = mScrollGridNode.getActionNode("delete");

        if (deleteNode != null) {
            lineController.enableSwipeToDelete(deleteNode);
        }

        // The line controller is invalidated before its view is attached to the list view.
        lineController.invalidate();

        mGeneroListView.addView(lineController.getView());
        mGeneroListView.requestLayout();
    }

    @Override
    public void onLineControllerRemoved(AbstractLineController lineController) {
        Log.v("public void onLineControllerRemoved(lineController=\'", lineController, "\')");

        mGeneroListView.removeView(lineController.getView());
        mGeneroListView.requestLayout();
    }

    private boolean isFocused() {
        // The grid counts as focused when the focused node is the grid itself or any node below
        // it. This needs the grid to sit under a UserInterfaceNode.
        UserInterfaceNode userInterfaceNode = mScrollGridNode.getAncestor(UserInterfaceNode.class);
        AbstractNode focusedNode = userInterfaceNode.getFocusedNode();

        return (focusedNode == mScrollGridNode) || mScrollGridNode.hasChildRecursively(focusedNode);
    }

    @Override
    public void onPageSizeChanged(int pageSize) {
        Log.v("public void onPageSizeChanged(pageSize=\'", pageSize, "\')");

        // Keep a few more rows buffered than are visible
        int wantedBufferSize = pageSize + 5;
        ConfigureEvent configureEvent = new ConfigureEvent(mScrollGridNode);

        // Only attributes that differ from the node's current values are added. The event is fired
        // only if at least one was added, so an unchanged layout sends nothing.
        if (pageSize != mScrollGridNode.getAuiPageSize()) {
            configureEvent.add(AbstractNode.AttributeType.PAGE_SIZE, Integer.toString(pageSize));
        }

        if (wantedBufferSize != mScrollGridNode.getAuiBufferSize()) {
            configureEvent.add(AbstractNode.AttributeType.BUFFER_SIZE, Integer.toString(wantedBufferSize));
        }

        if (configureEvent.getAttributes().size() > 0) {
            configureEvent.fire();
        }
    }

    @Override
    public void onOffsetChanged(int offset) {
        Log.v("public void onOffsetChanged(offset=\'", offset, "\')");

        // An offset equal to the node's offset is not sent again.
        if (offset != mScrollGridNode.getAuiOffset()) {
            new ConfigureEvent(mScrollGridNode).add(AbstractNode.AttributeType.OFFSET, Integer.toString(offset)).fireUniq();
        }
    }

    private void changeHighLightLineController(int currentRowPosition,boolean highlighted) {
        Log.v("private void changeHighLightLineController(currentRowPosition=\'", currentRowPosition, "\', highlighted=\'", highlighted, "\')");

        // Indexes at or past the number of line controllers are ignored. Callers pass positions
        // relative to the first buffered line.
        if (currentRowPosition < mScrollGridNode.getLineControllers().size()) {
            AbstractLineController highlightedController =  mScrollGridNode.getLineControllers().get(currentRowPosition);
            highlightedController.highlight(highlighted);
        }
    }

    @Override
    public void onCurrentRowPositionChanged(int currentRowPosition, boolean highlighted) {
        Log.v("public void onCurrentRowPositionChanged(currentRowPosition=\'", currentRowPosition, "\', highlighted=\'", highlighted, "\')");

        changeHighLightLineController(currentRowPosition, highlighted);
    }

    @Override
    public void onLineHeightChanged(int lineHeight) {
        Log.v("public void onLineHeightChanged(lineHeight=\'", lineHeight, "\')");

        // The grid's minimum height is set from the height of one line.
        mScrollGridNode.setGridMinimumHeight(lineHeight);
    }

    @Override
    public void onRemoved() {
        Log.v("public void onRemoved()");

        super.onRemoved();

        // The parent class's removal runs first, then the list view is detached from its parent.
        removeViewFromParent(mScrollGridNode, mGeneroListView);
    }

    @Override
    public int getGridExtraWidth() {
        // Sums the two dimensions in pixels and rounds once; for example, 8.5 + 16.0 = 24.5 rounds
        // to 25.
        return Math.round(getActivity().getResources().getDimension(R.dimen.base_padding) + getActivity().getResources().getDimension(R.dimen.activity_horizontal_margin));
    }

    @Override
    public int getGridExtraHeight() {
        // Vertical counterpart: base padding plus the group's top and bottom margins, rounded
        // after summing.
        return Math.round(getActivity().getResources().getDimension(R.dimen.base_padding) + getActivity().getResources().getDimension(R.dimen.group_margin_top) + getActivity().getResources().getDimension(R.dimen.group_margin_bottom));
    }

    @Override
    protected String getNodeValue() {
        // The grid holds no single value of its own, so both node and widget values are null.
        return null;
    }

    @Override
    protected String getWidgetValue() {
        return null;
    }

    @Override
    public void registerDialogTouchedListener() {
        // Only logs; the grid registers no dialog-touched listener.
        Log.v("public void registerDialogTouchedListener()");
    }
}
