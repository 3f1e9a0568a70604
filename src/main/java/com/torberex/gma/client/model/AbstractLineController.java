/*
 * Drives one visible line of a multiple-values container: it keeps the value nodes drawn in that
 * line, builds the swipe-to-delete button and turns swipe gestures into row selection and delete
 * requests. The line is tied to the value node it was created from, whose index plus the container
 * offset gives its row number. setRootLayout must run before enableSwipeToDelete or the swipe
 * callbacks, because it binds the delete button views they use. Subclasses supply the views, style
 * and attribute updates, highlighting and row-bound actions.
 */
package com.torberex.gma.client.model;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.controllers.AbstractFocusableController;
import com.torberex.gma.client.controllers.IDrawableRequester;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.graphics.GeneroIconicsDrawable;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.ImageViewHelper;
import com.torberex.gma.core.helpers.UriHelper;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;

import java.util.ArrayList;
import java.util.List;

import thirdparty.com.daimajia.swipe.SwipeLayout;

/**
 * Base class for handling lines of value containers
 */
public abstract class AbstractLineController extends AbstractFocusableController implements SwipeLayout.SwipeListener {

    /**
     * Found once in the constructor and used by the swipe callbacks to select rows and send delete
     * requests.
     */
    private final AbstractMultipleValuesContainerNode mMultipleValuesContainerNode;
    /**
     * Fixes the row identity of the line; getRowNumberFromIndex reads its index.
     */
    private final ValueNode mCreationValueNode;
    /**
     * Starts with the creation node; further nodes of the same line can be appended through
     * getValueNodes.
     */
    private final List<ValueNode> mValueNodes = new ArrayList<>();

    /**
     * Null until setRootLayout binds them from the swipe layout.
     */
    private ImageView mDeleteButtonImage;
    private TextView mDeleteButtonText;

    private static final String DELETE = "delete";
    private boolean mIsHighlighted;

    public AbstractLineController(ValueNode valueNode) {
        super(valueNode);
        Log.v("public AbstractLineController(valueNode='", valueNode, "')");
        mMultipleValuesContainerNode = valueNode.getAncestor(AbstractMultipleValuesContainerNode.class);
        mCreationValueNode = valueNode;
        // The creation node is always the first entry, so the list is never empty after
        // construction.
        mValueNodes.add(valueNode);
    }

    public abstract void onValueNodeAdded(final ValueNode valueNode);

    public abstract void onValueNodeRemoved(final ValueNode valueNode);

    public abstract void onUpdateStyles(final ValueNode valueNode);

    public abstract View getViewForValueNode(final ValueNode valueNode);

    public abstract void onSetAttribute(AbstractNode node, final AbstractNode.AttributeType attributeType);

    protected AbstractMultipleValuesContainerNode getMultipleValuesContainerNode() {
        return mMultipleValuesContainerNode;
    }

    protected final void setRootLayout(SwipeLayout layout) {
        Log.v("protected void setRootLayout(swipeLayout='", layout, "')");
        // Both views are looked up by fixed ids, so the layout passed in must contain them.
        mDeleteButtonImage = (ImageView) layout.findViewById(R.id.gmaWidgetLineDeleteImage);
        mDeleteButtonText = (TextView) layout.findViewById(R.id.gmaWidgetLineDeleteText);
    }

    public void enableSwipeToDelete(final IMenuActionNode actionNode) {
        Log.v("public void enableSwipeToDelete(actionNode='", actionNode, "')");

        String label;
        // The action text is preferred; the action name is used only when no text was set.
        if (actionNode.hasActionText()) {
            label = actionNode.getActionText();
        } else {
            label = actionNode.getActionName();
        }
        mDeleteButtonText.setText(label);

        // A label equal to delete in any letter case is replaced by the built-in delete icon
        // tinted with the accent color, and the text is hidden.
        if (label.equalsIgnoreCase(DELETE)) {
            mDeleteButtonText.setVisibility(View.GONE);
            mDeleteButtonImage.setVisibility(View.VISIBLE);

            mDeleteButtonImage.setImageDrawable(new GeneroIconicsDrawable(getActivity()).icon(MaterialDesignIconic.Icon.gmi_delete)
                    .color(ActivityHelper.getColor(getActivity(), R.color.accent)));
        } else {
            // The image is requested only when the image attribute is set and not empty; otherwise
            // the text label is shown.
            if (actionNode.hasAuiImage() && !actionNode.getAuiImage().isEmpty()) {
                IDrawableRequester drawableRequester = new IDrawableRequester() {
                    @Override
                    public void onDrawableRetrieved(Drawable drawable, DrawableFactory.LoadedBy loadedBy) {
                        Log.v("public void onDrawableRetrieved(drawable='", drawable, "', loadedBy='", loadedBy, "')");
                        if (drawable != null) {
                            mDeleteButtonText.setVisibility(View.GONE);
                            mDeleteButtonImage.setVisibility(View.VISIBLE);
                            mDeleteButtonImage.setImageDrawable(drawable);
                        } else {
                            mDeleteButtonText.setVisibility(View.VISIBLE);
                            mDeleteButtonImage.setVisibility(View.GONE);
                        }
                    }
                };

                // The image is asked for at menu-icon size in both directions from the URI cleaned
                // of the image attribute.
                actionNode.getApplication()
                        .getDrawableFactory()
                        .build(drawableRequester, actionNode)
                        .setUri(UriHelper.parseAndCleanUri(actionNode.getAuiImage()))
                        .setWidth(Application.MENU_ICON_SIZE)
                        .setHeight(Application.MENU_ICON_SIZE)
                        .setAskToVm(actionNode.hasAuiImage())
                        .fire();
            } else {
                mDeleteButtonText.setVisibility(View.VISIBLE);
                mDeleteButtonImage.setVisibility(View.GONE);
            }
        }
    }

    protected ValueNode getCreationNode() {
        return mCreationValueNode;
    }

    protected List<ValueNode> getValueNodes() {
        return mValueNodes;
    }

    /**
     * Converts the line position to an absolute row: with offset 20 and creation node index 3, the
     * row is 23.
     */
    public int getRowNumberFromIndex() {
        final AbstractMultipleValuesContainerNode container = mCreationValueNode.getAncestor(AbstractMultipleValuesContainerNode.class);
        return container.getAuiOffset() + mCreationValueNode.getIndex();
    }

    protected void setIsHighlighted(boolean isHighlighted) {
        Log.v("public void setIsHighlighted(isHighlighted='", isHighlighted, "')");
        this.mIsHighlighted = isHighlighted;
    }

    protected boolean isHighlighted() {
        return mIsHighlighted;
    }

    public abstract void invalidate();

    public abstract void highlight(boolean highlight);

    public abstract void enableRowBoundActions(boolean enable);

    public abstract ViewGroup getRowboundActionsContainer();

    @Override
    public void onStartOpen(SwipeLayout layout) {
        Log.v("public void onStartOpen(layout='", layout, "')");
        int lineIndex = getRowNumberFromIndex();
        // The row is selected only when it is not already current, so starting to open the current
        // row sends no selection request.
        if (mMultipleValuesContainerNode.getAuiCurrentRow() != lineIndex) {
            mMultipleValuesContainerNode.getController().selectRow(mMultipleValuesContainerNode, getRowNumberFromIndex());
        }
        // The delete image is dimmed to alpha 100 while the swipe is in progress and restored to
        // full 255 once fully open.
        ImageViewHelper.setImageAlpha(mDeleteButtonImage, 100);
    }

    @Override
    public void onOpen(SwipeLayout layout) {
        Log.v("public void onOpen(layout='", layout, "')");
        ImageViewHelper.setImageAlpha(mDeleteButtonImage, 255);
    }

    @Override
    public void onStartClose(SwipeLayout layout) {
        Log.v("public void onStartClose(layout='", layout, "')");
        ImageViewHelper.setImageAlpha(mDeleteButtonImage, 100);
    }

    @Override
    public void onClose(SwipeLayout layout) {
        Log.v("public void onClose(layout='", layout, "')");
    }

    @Override
    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
        Log.v("public void onUpdate(layout='", layout, "', leftOffset='", leftOffset, "', topOffset='", topOffset, "')");
    }

    @Override
    public void onHandRelease(final SwipeLayout layout, float xvel, float yvel) {
        Log.v("public void onHandRelease(layout='", layout, "', xvel='", xvel, "', yvel='", yvel, "')");
        // A delete request is sent only if the line is fully open when the finger lifts, using the
        // row number worked out at that moment.
        if (layout.getOpenStatus() == SwipeLayout.Status.Open) {
            final int rowNumber = getRowNumberFromIndex();
            mMultipleValuesContainerNode.getController().onDeleteButtonClicked(mMultipleValuesContainerNode, rowNumber);
            ActivityHelper.vibrate(getActivity(), 200);
        }
        // The line is closed in every case, opened or not; the close is posted to the layout's
        // message queue so it runs after the current touch handling finishes.
        layout.post(new Runnable() {
            @Override
            public void run() {
                layout.close(true);
            }
        });
    }
}
