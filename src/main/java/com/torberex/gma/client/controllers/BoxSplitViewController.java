/*
 * Shows the children of a box node as a split view whose form depends on device orientation. In
 * portrait each child is a page of a ViewPager. In landscape the children sit side by side in a
 * LinearLayout, weighted 0.3 and 0.7, with a drop-shadow divider between them. The controller
 * keeps its own list of child views, and every add, removal or orientation change clears all
 * containers and rebuilds them from that list in invalidateLayout. Children that are not already
 * ScrollViews are wrapped in vertical and horizontal scroll views, and the root is a FrameLayout
 * subclass that hands its full size to its single child.
 */
package com.torberex.gma.client.controllers;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.BoxNode;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;

import java.util.ArrayList;
import java.util.List;

public class BoxSplitViewController extends AbstractLayoutableController {

    private BoxNode mBoxNode;
    private FrameLayout mLayout;
    private LinearLayout mLinearLayout;
    private ViewPager mViewPager;
    private SplitViewAdapter mSplitViewAdapter;
    /**
     * Child views in arrival order. This list is the only source invalidateLayout rebuilds from,
     * and a child's position in it picks its landscape weight.
     */
    private List<View> mChildrenViews = new ArrayList<>();

    /**
     * Landscape weights by child position; positions past the end reuse the last entry.
     */
    private static final float[] SPLIT_VIEW_PROPERTIES = {0.3f, 0.7f};

    public BoxSplitViewController(BoxNode node) {
        super(node);
        Log.v("public BoxSplitViewController(node='", node, "')");
        mBoxNode = node;
        mLayout = new FrameLayoutF(getActivity());
        // LayoutTransition animates views as they are added to or removed from this container
        // during rebuilds.
        mLayout.setLayoutTransition(new LayoutTransition());

        mSplitViewAdapter = new SplitViewAdapter();
        mViewPager = new ViewPager(getActivity());
        mViewPager.setAdapter(mSplitViewAdapter);
        mViewPager.setLayoutTransition(new LayoutTransition());
        setNameTag(mViewPager);

        mLinearLayout = new LinearLayout(getActivity());

        // The row or column direction follows the box node, but this container is only shown in
        // landscape.
        mLinearLayout.setOrientation(mBoxNode.getOrientation() == AbstractNode.Orientation.HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        final Drawable divider = ActivityHelper.getDrawable(getActivity(), R.drawable.gma_drop_shadow);
        mLinearLayout.setDividerDrawable(divider);
        mLinearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        mLinearLayout.setLayoutTransition(new LayoutTransition());
        addViewToParent(mBoxNode, this, mLayout);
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
    public void onOrientationChanged() {
        Log.v("public void onOrientationChanged()");
        // Portrait versus landscape decides between the pager and the row, so a full rebuild is
        // required.
        invalidateLayout();
    }

    @Override
    @SuppressWarnings("unchecked")
    public final ViewGroup getView() {
        return mLayout;
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public void onSetAttribute(AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
        // Only HIDDEN is handled, and any value other than VISIBLE hides the root. No restyle
        // follows here, unlike the other box controllers.
        switch (attributeType) {
            case HIDDEN:
                if (mBoxNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE)
                    mLayout.setVisibility(View.GONE);
                else
                    mLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onRemoved() {
        Log.v("public void onRemoved()");
        removeViewFromParent(mBoxNode, mLayout);
    }

    @Override
    public void removeView(AbstractNode node, View widget) {
        Log.v("public void removeView(node='", node, "', widget='", widget, "')");
        // The list is the source of truth, so removal only edits it and then rebuilds everything.
        mChildrenViews.remove(widget);
        invalidateLayout();
    }

    @Override
    public void addView(AbstractNode child, AbstractController childController, View view) {
        Log.v("public void addView(child='", child, "', childController='", childController, "', view='", view, "')");
        mChildrenViews.add(view);
        invalidateLayout();
    }

    private boolean isPortraitOrientation() {
        final int orientation = getActivity().getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private void invalidateLayout() {
        Log.v("private void invalidateLayout()");
        // Every container and the adapter are emptied first. notifyDataSetChanged lets the pager
        // drop its old pages before any new ones are added.
        mLayout.removeAllViews();
        mLinearLayout.removeAllViews();
        mViewPager.removeAllViews();
        mSplitViewAdapter.removeAllView();
        mSplitViewAdapter.notifyDataSetChanged();
        mLinearLayout.setWeightSum(1f);
        // Each child is detached from the wrapper built by the previous rebuild, because Android
        // refuses to add a view that still has a parent.
        for (View view : mChildrenViews) {
            if (view.getParent() != null)
                ((ViewGroup) view.getParent()).removeView(view);
        }

        for (View view : mChildrenViews) {
            View container = view;
            // Views that already scroll vertically are placed as they are. Others get a ScrollView
            // holding a HorizontalScrollView, both filling the viewport, so their content can
            // scroll both ways.
            if (!(view instanceof ScrollView)) {
                ScrollView scrollView = new ScrollView(getActivity());
                final HorizontalScrollView horizontalScrollView = new HorizontalScrollView(getActivity());
                horizontalScrollView.setFillViewport(true);
                // Nested scrolling is enabled only in portrait, where the wrappers are pages
                // inside the ViewPager.
                if (isPortraitOrientation()) {
                    scrollView.setNestedScrollingEnabled(true);
                    horizontalScrollView.setNestedScrollingEnabled(true);
                }

                scrollView.setFillViewport(true);
                scrollView.addView(horizontalScrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                horizontalScrollView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                container = scrollView;

                horizontalScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        Log.v("public void onLayoutChange(v='", v, "', left='", left, "', top='", top, "', right='", right, "', bottom='", bottom, "', oldLeft='", oldLeft, "', oldTop='", oldTop, "', oldRight='", oldRight, "', oldBottom='", oldBottom, "')");
                        // When the wrapper's bounds actually change, every child is asked to lay
                        // out again. The request is posted to run after the current layout pass
                        // rather than during it.
                        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                            horizontalScrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    for (View view : mChildrenViews) {
                                        view.requestLayout();
                                    }
                                }
                            });
                        }
                    }
                });
            }
            if (isPortraitOrientation()) {
                mSplitViewAdapter.addView(container);
                mSplitViewAdapter.notifyDataSetChanged();
            } else {
                // Width 0 with a weight makes the row split its width by weight against weightSum
                // 1. The first child gets 0.3 and the second 0.7; a third would use entry min(2,
                // 1) = 1, again 0.7.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, SPLIT_VIEW_PROPERTIES[Math.min(mChildrenViews.indexOf(view), SPLIT_VIEW_PROPERTIES.length - 1)]);
                mLinearLayout.addView(container, layoutParams);
            }
        }
        // Each rebuild gives the root exactly one child, either the pager or the row, which is the
        // case FrameLayoutF.onMeasure measures.
        if (isPortraitOrientation())
            mLayout.addView(mViewPager);
        else
            mLayout.addView(mLinearLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Pager adapter over a plain list of views, where each page object is the view itself.
     */
    private static class SplitViewAdapter extends PagerAdapter {

        private List<View> mViews = new ArrayList<>();

        public void addView(View view) {
            Log.v("public void addView(view='", view, "')");
            mViews.add(view);
        }

        public void removeView(View view) {
            Log.v("public void removeView(view='", view, "')");
            mViews.remove(view);
        }

        void removeAllView() {
            Log.v("public void removeAllView()");
            mViews.clear();
        }

        @Override
        public int getCount() {
            return mViews.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup collection, int position) {
            Log.v("public Object instantiateItem(collection='", collection, "', position='", position, "')");
            View view = mViews.get(position);
            // Each page view is inserted at position 0 of the pager and returned as its own key,
            // which isViewFromObject matches by identity.
            collection.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup collection, int position, @NonNull Object object) {
            Log.v("public void destroyItem(collection='", collection, "', position='", position, "', object='", object, "')");
            collection.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE marks every page as gone on notifyDataSetChanged, so the pager
            // destroys and re-creates all pages after each rebuild.
            return POSITION_NONE;
        }
    }

    /**
     * FrameLayout that takes the size offered by its parent instead of measuring its content.
     */
    private class FrameLayoutF extends FrameLayout {
        public FrameLayoutF(Context context) {
            super(context);
            Log.v("public FrameLayoutF(context='", context, "')");
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            Log.v("protected void onMeasure(widthMeasureSpec='", widthMeasureSpec, "', heightMeasureSpec='", heightMeasureSpec, "')");
            int count = getChildCount();

            final int measureMatchParent = MeasureSpec.EXACTLY;

            // The spec size is used whatever the mode, and resolveSizeAndState gives it back
            // unchanged. For example, AT_MOST 1080 yields a measured width of 1080.
            int widthDoneMeasuring = MeasureSpec.getSize(widthMeasureSpec);
            int heightDoneMeasuring = MeasureSpec.getSize(heightMeasureSpec);

            setMeasuredDimension(resolveSizeAndState(widthDoneMeasuring, widthMeasureSpec, 0), resolveSizeAndState(heightDoneMeasuring, heightMeasureSpec, 0));

            // A child is measured only when there is exactly one, and it is forced to EXACTLY the
            // full size. With zero children or several, nothing is measured here.
            if (count == 1) {
                final View child = getChildAt(0);

                int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthDoneMeasuring, measureMatchParent);
                int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightDoneMeasuring, measureMatchParent);

                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
        }
    }

}
