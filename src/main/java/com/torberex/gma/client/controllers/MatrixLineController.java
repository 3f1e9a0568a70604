/*
 * Builds and drives the view for one line of a matrix shown in a scroll grid. It inflates a
 * swipe-capable layout, puts the line's grid layout inside a card, and turns touches into tap and
 * long-press calls on the scroll grid controller, with the line's current row number. Touch state
 * is shared between two kinds of listener. Value-view listeners, installed by invalidate, record
 * which matrix node was touched. The grid's intercept listener then feeds each event to a gesture
 * detector. Attribute changes are forwarded to per-value-node decoration controllers, and
 * invalidate also rebuilds the row-bound action buttons.
 */
package com.torberex.gma.client.controllers;

import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import com.torberex.gma.client.model.AbstractDecorationNode;
import com.torberex.gma.client.model.AbstractMultipleValuesContainerNode;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IMenuActionNode;
import com.torberex.gma.client.model.MatrixNode;
import com.torberex.gma.client.model.ScrollGridNode;
import com.torberex.gma.client.model.TableActionNode;
import com.torberex.gma.client.model.ValueNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.widgets.GeneroGridLayout;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

import thirdparty.com.daimajia.swipe.SwipeLayout;

public class MatrixLineController extends AbstractMatrixLineController {

    private final GestureDetector mGestureDetector;
    private final ScrollGridNode mScrollGridNode;

    private final SwipeLayout mSwipeLayout;
    private final CardView mCardView;
    private final ViewGroup mRowBoundActionButtonsContainer;

    /**
     * Set by a value view's ACTION_DOWN listener and cleared by the grid's intercept listener
     * after every event. While it is true, the intercept listener keeps the node the value view
     * recorded instead of overwriting it.
     */
    private boolean mValueNodeHasBeenTouched=false;
    /**
     * Matrix node reported on tap or long press. It stays null until the first touch, and gestures
     * are ignored while it is null.
     */
    private MatrixNode mTouchedMatrixNode;

    public MatrixLineController(ValueNode valueNode) {
        super(valueNode);
        Log.v("public MatrixLineController(valueNode='", valueNode, "')");

        // Precondition: the value node must have a ScrollGridNode ancestor, because its controller
        // is read on the next line.
        mScrollGridNode = valueNode.getAncestor(ScrollGridNode.class);
        final ScrollGridController scrollGridController = mScrollGridNode.getController();

        final GeneroGridLayout gridLayout = getGeneroContainer().getGridLayout();

        // Inflated with the scroll grid's view as parent only for layout params, without
        // attaching. The tag lets code holding the view find this controller. Swipe stays off
        // until enableSwipeToDelete turns it on.
        mSwipeLayout = createEmptyView(valueNode, scrollGridController.getView());
        mSwipeLayout.setTag(R.id.multiple_values_view_controller, this);
        mSwipeLayout.addSwipeListener(this);
        mSwipeLayout.setSwipeEnabled(false);
        final FrameLayout matrixGeneroContainer = mSwipeLayout.findViewById(R.id.gmaWidgetMatrixLineGeneroGridContainer);
        // Index 0 makes the grid the first child of the FrameLayout, so any other children in that
        // container draw over it.
        matrixGeneroContainer.addView(gridLayout, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mCardView = mSwipeLayout.findViewById(R.id.gmaWidgetMatrixLineCardView);
        mRowBoundActionButtonsContainer = mSwipeLayout.findViewById(R.id.gmaWidgetLineRowboundActionButtonsContainer);

        /* Add gestures detection and listen to the matrix gesture instead of the widget one */
        mGestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent ev) {
                Log.v("public boolean onSingleTapUp(ev='", ev, "')");
                if (mTouchedMatrixNode != null) {
                    // The row number is computed when the tap fires, not when the line is built.
                    scrollGridController.onItemClicked(mTouchedMatrixNode, getRowNumberFromIndex());
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent ev) {
                Log.v("public void onLongPress(ev='", ev, "')");
                if (mTouchedMatrixNode != null) {
                    scrollGridController.onItemLongClicked(mTouchedMatrixNode, getRowNumberFromIndex());
                }
                super.onLongPress(ev);
            }
        } );

        // Runs for events the grid layout intercepts, so it sees touches on the line's padding as
        // well as on its value views.
        gridLayout.setOnInterceptTouchEventListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.v("public boolean onTouch(v='", v, "', event='", event, "')");
                // Calling performClick lets accessibility services see the touch as a click.
                v.performClick();

                if(!mValueNodeHasBeenTouched) { // 2 cases can happen here, the user can either touch a child value node or the padding of the matrix
                    mTouchedMatrixNode = valueNode.getAncestor(MatrixNode.class);
                }

                // The flag is reset after each event, so a value view's mark affects only the next
                // intercept call. The whole gesture still goes through one detector.
                mGestureDetector.onTouchEvent(event);
                mValueNodeHasBeenTouched = false;

                // Returning false leaves the event with the children, so value views still receive
                // it and can set the touched node.
                return false;
            }
        });

        setRootLayout(mSwipeLayout);
    }

    /**
     * Static because the constructor calls it before the fields it would otherwise rely on are
     * set.
     */
    private static SwipeLayout createEmptyView(AbstractNode node, ViewGroup parentView) {
        Log.v("public SwipeLayout createEmptyView(node='", node, "', parentView='", parentView, "')");
        /** this layout will be used to add swipe to the matrix line */
        return (SwipeLayout) node.getApplication().getActivity().getLayoutInflater().inflate(R.layout.gma_widget_matrix_line, parentView, false);
    }

    @Override
    public SwipeLayout getView() {
        return mSwipeLayout;
    }

    @Override
    public int getGridExtraWidth() {
        return 0;
    }

    @Override
    public int getGridExtraHeight() {
        return 0;
    }

    @Override
    public void onSetAttribute(AbstractNode node, AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(node='", node, "', attributeType='", attributeType, "')");

        if(node instanceof ValueNode) {
            final AbstractController controller = getValueNodesDecorationControllers().get(node);
            if (controller != null) {
                if(controller instanceof IDecorationController) {
                    ((IDecorationController) controller).onSetAttribute((IAttributeNode) node, attributeType);
                } else {
                    controller.onSetAttribute(attributeType);
                }
            }
        } else if(node instanceof AbstractDecorationNode){ //matrix line need to propagate decoration attributes to its children value nodes
            final MatrixNode matrixNode = node.getAncestor(MatrixNode.class);
            for (ValueNode valueNode : matrixNode.getChildrenRecursively(ValueNode.class)) {
                final AbstractController controller = getValueNodesDecorationControllers().get(valueNode);

                if (controller != null) {
                    if(controller instanceof IDecorationController) {
                        ((IDecorationController) controller).onSetAttribute(valueNode, attributeType);
                    } else {
                        controller.onSetAttribute(attributeType);
                    }
                }
            }
        } else if(node instanceof MatrixNode) { //propagate to children value nodes
            for (ValueNode valueNode : node.getChildrenRecursively(ValueNode.class)) {
                final AbstractController controller = getValueNodesDecorationControllers().get(valueNode);

                if (controller != null) {
                    if(controller instanceof IDecorationController) {
                        ((IDecorationController) controller).onSetAttribute(valueNode, attributeType);
                    } else {
                        controller.onSetAttribute(attributeType);
                    }
                }
            }

            switch (attributeType) {
                // The grid's current row and the line styles are updated only while the scroll
                // grid reports focus on a field.
                case CURRENT_ROW: {
                    if(mScrollGridNode.isFocusOnField()) {
                        mScrollGridNode.getController().getView().setCurrentRow(mScrollGridNode.getAuiCurrentRow());
                        onUpdateStyles();
                    }
                    break;
                }
            }
        } else {
            throw new UnsupportedOperationException("Matrix line controller set attribute only handle value and matrix nodes set attributes");
        }
    }

    @Override
    protected String getNodeValue() {
        return null;
    }

    @Override
    protected String getWidgetValue() {
        return null;
    }

    @Override
    public void onUpdateStyles(final ValueNode valueNode) {
        Log.v("public void onUpdateStyles(valueNode='", valueNode, "')");
        // The controller is looked up when the runnable runs, so valueNode must still have a
        // decoration controller at that point.
        getGeneroContainer().getGridLayout().post(new Runnable() { //we need to do this on UI thread
            @Override
            public void run() {
                getValueNodesDecorationControllers().get(valueNode).onUpdateStyles();
            }
        });
    }

    @Override
    public void invalidate() {
        Log.v("public void invalidate()");
        for (final ValueNode valueNode : getValueNodesDecorationControllers().keySet()) {
            final AbstractController decorationController = getValueNodesDecorationControllers().get(valueNode);

            decorationController.defineViewReadOnly();
            decorationController.resetViewState();

            decorationController.getView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.v("public boolean onTouch(v='", v, "', event='", event, "')");
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            v.performClick();
                            // Recorded on ACTION_DOWN, so the intercept listener keeps this node
                            // for the gesture's later events.
                            mTouchedMatrixNode = valueNode.getAncestor(MatrixNode.class);
                            mValueNodeHasBeenTouched=true;
                            break;
                        }
                    }
                    return true;
                }
            });
        }

        invalidateRowBoundActions();
    }

    /**
     * Rebuilds the buttons from scratch each time, after clearing the container. Visibility is
     * decided from the unfiltered action list. Inserting each button at index 0 reverses the
     * order: actions A, B, C appear as C, B, A.
     */
    private void invalidateRowBoundActions() {
        Log.v("private void invalidateRowBoundActions()");

        final AbstractMultipleValuesContainerNode multipleValuesContainerNode = getCreationNode().getAncestor(AbstractMultipleValuesContainerNode.class);

        Iterable<TableActionNode> rowBoundActions = multipleValuesContainerNode.getRowBoundActions();

        ViewGroup rowboundActionsContainer = getRowboundActionsContainer();
        rowboundActionsContainer.removeAllViews();

        if(rowBoundActions.iterator().hasNext()) {

            rowboundActionsContainer.setVisibility(View.VISIBLE);

            for (final TableActionNode tableActionNode : rowBoundActions) {
                // An action is skipped when it has a hidden attribute that is not VISIBLE, or when
                // its name is exactly "delete". An action with no hidden attribute counts as
                // shown.
                if ( !(tableActionNode.hasAuiHidden() && tableActionNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE) && !tableActionNode.getAuiName().equals("delete")) { //check if the rowbound action is hidden

                    Button button = (Button) LayoutInflater.from(getActivity()).inflate(R.layout.gma_widget_button_borderless, rowboundActionsContainer, false);

                    // The label falls back to the action name when no text attribute is set.
                    button.setText(tableActionNode.hasAuiText() ? tableActionNode.getAuiText() : tableActionNode.getAuiName());

                    button.setEnabled(tableActionNode.isAuiActive());

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.v("public void onClick(v='", v, "')");
                            // The row number is read at click time and passed with the container
                            // node and the action to the container's controller.
                            multipleValuesContainerNode.getController().onRowBoundButtonClicked(multipleValuesContainerNode, getRowNumberFromIndex(), tableActionNode);
                        }
                    });
                    rowboundActionsContainer.addView(button, 0);
                }
            }
        } else {
            rowboundActionsContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public View getViewForValueNode(ValueNode valueNode) {
        return getValueNodesDecorationControllers().get(valueNode).getView();
    }

    @Override
    public void onUpdateStyles(AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
        Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
        super.onUpdateStyles(stylePseudoSelectors);

        getStylesManager().apply(new OnStyleChangedListener() {
            @Override
            public void onBackgroundColorChanged(StylesManager.Status status, int colorId, StyleHelper.From from) {
                Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyBackgroundColor(mCardView, colorId, from);
                } else {
                    StyleHelper.restoreBackgroundColor(mCardView, from);
                }
            }
        }, mScrollGridNode, mCardView, StylesManager.Style.BACKGROUND);
    }

    @Override
    public void highlight(boolean highlight) {
        Log.v("public void highlight(highlight='", highlight, "')");
        for (final ValueNode valueNode : getValueNodesDecorationControllers().keySet()) {
            getValueNodesDecorationControllers().get(valueNode).onUpdateStyles();
        }

        if(highlight != isHighlighted()) {
            onUpdateStyles();
            setIsHighlighted(highlight);
        }
    }

    @Override
    public void registerDialogTouchedListener() {
        Log.v("public void registerDialogTouchedListener()");
    }

    @Override
    public void enableRowBoundActions(boolean enable) {
        Log.v("public void enableRowBoundActions(enable='", enable, "')");
    }

    @Override
    public void enableSwipeToDelete(IMenuActionNode actionNode) {
        Log.v("public void enableSwipeToDelete(enable='", actionNode, "')");
        // The base class handles the action node first, and only then is swiping turned on for
        // this line.
        super.enableSwipeToDelete(actionNode);
        mSwipeLayout.setSwipeEnabled(true);
    }

    @Override
    public ViewGroup getRowboundActionsContainer() {
        return mRowBoundActionButtonsContainer;
    }
}
