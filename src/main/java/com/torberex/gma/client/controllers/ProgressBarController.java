/*
 * Shows a value as a horizontal progress bar fed by three nodes. The decoration node gives the
 * range, name and text and owns the bar's place in the layout. The container node gives the active
 * and hidden state, and the value node gives the value as a string. The bar counts from the
 * minimum: its max is valueMax minus valueMin, and its progress is value minus valueMin. Padding
 * is reported as the grid's extra width and height.
 */
package com.torberex.gma.client.controllers;

import android.view.View;
import android.widget.ProgressBar;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.ProgressBarNode;
import com.torberex.gma.core.android.Log;

public class ProgressBarController extends AbstractLayoutableController
{
    private ProgressBarNode mDecorationNode;
    private ProgressBar mProgressBar;
    private IValueContainerNode mContainerNode;
    private IValueNode mValueNode;

    public ProgressBarController(final ProgressBarNode decorationNode,
                                 final IValueContainerNode valueContainerNode, final IValueNode valueNode)
    {
        super(decorationNode);
        Log.v("public ProgressBarController(decorationNode='", decorationNode, "', valueContainerNode='", valueContainerNode,
                "', valueNode='", valueNode, "')");

        mDecorationNode = decorationNode;
        mContainerNode = valueContainerNode;
        mValueNode = valueNode;

        mProgressBar = new ProgressBar(mDecorationNode.getApplication().getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        // Stays disabled until an ACTIVE attribute reports the container as active.
        mProgressBar.setEnabled(false);

        // The bar is attached to its parent at construction, under the decoration node.
        addViewToParent(mDecorationNode, this, mProgressBar);
    }

    @Override
    public void onSetAttribute(final AbstractNode.AttributeType attributeType)
    {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

        switch (attributeType)
        {
        case ACTIVE:
            mProgressBar.setEnabled(mContainerNode.isAuiActive());
            break;

        case HIDDEN:
        {
            final boolean isHidden = (mContainerNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE);
            mProgressBar.setVisibility(isHidden ? View.GONE : View.VISIBLE);
            break;
        }

        case NAME:
            // NAME and TEXT both write the content description, so whichever of them was set last
            // wins.
            mProgressBar.setContentDescription(mDecorationNode.getAuiName());
            break;

        case TEXT:
            mProgressBar.setContentDescription(mDecorationNode.getAuiText());
            break;

        case VALUE_MIN:
        case VALUE_MAX:
            // For example, a range of 10 to 50 gives a max of 40. The case then falls through so
            // the progress is recomputed against the new minimum.
            mProgressBar.setMax(mDecorationNode.getAuiValueMax() - mDecorationNode.getAuiValueMin());
            // no break and fall through the next case to update the value
        case VALUE:
            try
            {
                int value = 0;
                // An empty value leaves the progress at zero
                if (!mValueNode.getAuiValue().isEmpty())
                {
                    // With a value of 30 and a minimum of 10, the progress becomes 20.
                    value = Integer.parseInt(mValueNode.getAuiValue()) - mDecorationNode.getAuiValueMin();
                }
                mProgressBar.setProgress(value);
            }
            catch (final NumberFormatException e)
            {
                // A value that is not an integer leaves the previous progress unchanged; only this
                // error is logged.
                Log.e("[CLIENT][CONTROLLER] '" + mValueNode.getAuiValue() + "' cannot be converted to int");
            }
            break;
        default:
            break;
        }
    }

    @Override
    public final View getView()
    {
        return mProgressBar;
    }

    @Override
    public void onRemoved()
    {
        Log.v("public void onRemoved()");

        removeViewFromParent(mDecorationNode, mProgressBar);
    }

    @Override
    public int getGridExtraWidth()
    {
        // Horizontal padding is the width the grid must add around the bar's content.
        return mProgressBar.getPaddingLeft() + mProgressBar.getPaddingRight();
    }

    @Override
    public int getGridExtraHeight()
    {
        // Vertical padding is likewise the height the grid must add.
        return mProgressBar.getPaddingTop() + mProgressBar.getPaddingBottom();
    }
}
