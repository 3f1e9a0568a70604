/*
 * Hosts one page of a folder: a frame layout that holds the page's content, plus the tab text view
 * the folder controller returns when the page registers. The page's parent must be a folder node.
 * Attribute changes drive the tab: hidden enables or disables the tab and shows or hides the
 * frame, text sets the label, and image loads an icon asynchronously that arrives in
 * onDrawableRetrieved. Because the folder controller attaches the frame, removal goes through
 * removeViewFromParent.
 */
package com.torberex.gma.client.controllers;

import android.animation.LayoutTransition;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.FolderNode;
import com.torberex.gma.client.model.PageNode;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.UriHelper;

public class PageController extends AbstractController implements IDrawableRequester
{
    private final FrameLayout mFrameLayout;
    private TextView mTabTextView;
    private FolderNode mFolderNode;
    private PageNode mPageNode;

    public PageController(final PageNode pageNode)
    {
        super(pageNode);
        Log.v("public PageController(pageNode='", pageNode, "')");

        mPageNode = pageNode;
        // The cast throws if the page's parent is not a folder node.
        mFolderNode = (FolderNode) pageNode.getParent();
        mFrameLayout = new FrameLayout(pageNode.getApplication().getActivity());
        // Animates children as they are added to or removed from the page.
        mFrameLayout.setLayoutTransition(new LayoutTransition());

        // The folder controller attaches the frame and creates the tab, so mFrameLayout must
        // already be set when this runs.
        mTabTextView = mFolderNode.getController().addPageView(mPageNode, mFrameLayout);
    }

    @Override
    public final FrameLayout getView()
    {
        return mFrameLayout;
    }

    public final TextView getTabView()
    {
        return mTabTextView;
    }

    @Override
    public final void onSetAttribute(final AbstractNode.AttributeType attributeType)
    {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

        switch (attributeType)
        {
        case HIDDEN:
        {
            // Any visibility other than VISIBLE counts as hidden, which both disables the tab and
            // collapses the frame.
            final boolean isHidden = (mPageNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE);
            mFolderNode.getController().getView().enableTab(mTabTextView, !isHidden);
            mFrameLayout.setVisibility(isHidden ? View.GONE : View.VISIBLE);
            break;

        }

        case IMAGE:
            // The icon is requested square at the menu icon size; the loaded drawable is delivered
            // to onDrawableRetrieved.
            final float menuIconSize = mPageNode.getApplication().getActivity().getResources().getDimension(R.dimen.menu_icon_size);
            mPageNode.getApplication().getDrawableFactory().build(this, mPageNode).setUri(UriHelper.parseAndCleanUri(mPageNode.getAuiImage()))
            .setWidth(menuIconSize).setHeight(menuIconSize).fire();
            break;

        case TEXT:
            mTabTextView.setText(mPageNode.getAuiText());
            break;

        default:
            break;
        }
    }

    @Override
    public void removeView(final AbstractNode node, final View widget)
    {
        Log.v("public void removeView(node='", node, "', widget='", widget, "')");

        mFrameLayout.removeView(widget);
    }

    @Override
    public void onRemoved()
    {
        Log.v("public void onRemoved()");

        removeViewFromParent(mPageNode, mFrameLayout); // the view is added through the folder controller
    }

    @Override
    public final void addView(final AbstractNode child, final AbstractController childController, final View view)
    {
        Log.v("public void addView(child='", child, "', childController='", childController, "', view='", view, "')");

        // Each child fills the whole frame, so several children stack on top of each other.
        mFrameLayout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onDrawableRetrieved(final Drawable drawable, final DrawableFactory.LoadedBy loadedBy)
    {
        Log.v("public void onDrawableRetrieved(drawable='", drawable, "')");

        // Places the icon to the left of the tab label, at its intrinsic size.
        mTabTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }
}
