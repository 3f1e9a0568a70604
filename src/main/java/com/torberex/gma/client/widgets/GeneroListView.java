/*
 * Virtualized vertical list that scrolls across mSize rows while holding only a window of row
 * views. It is a ScrollView whose single child stacks a top spacer, the container of row views and
 * a bottom spacer. The spacers are sized in whole line heights, so the scroll range covers every
 * row. Scrolling turns scrollY into a first-visible-row offset, which is reported through Callback
 * after a short delay; scrollToOffset moves the other way. The line height is learned from the
 * first row's layout and the page size from the view height, and layout() does nothing until both
 * the line height and setSize() are known.
 */
package com.torberex.gma.client.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.core.android.Log;

/**
 * This component has a scroll view behaviour :
 * It contains a big view that is scrollable as big as there are possible elements, made of a top spacer,
 * the container of the line items and a bottom spacer.
 * We have a position (offset) that indicates the top-most visible line. This offset is used to scroll
 * itself in the element using the {@link #scrollToOffset(int)} method.
 * Unless the height is given exactly, {@link #MAX_HEIGHT_PERCENTAGE} percent of the root height is used as the
 * maximum grid height.
 */
public class GeneroListView extends ScrollView implements View.OnLayoutChangeListener {
    public final static int MAX_HEIGHT_PERCENTAGE = 70;
    public final static int BUFFER_SIZE = 5;

    /**
     * Full width and content height; one shared instance serves both the container and the spacer
     * layout.
     */
    private static final FrameLayout.LayoutParams ITEM_PARAM =
            new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * Attached only to the first row added, so that row alone supplies the line height.
     */
    private View.OnLayoutChangeListener mOnItemLayoutChangeListener;
    private AbstractClientActivity mActivity;
    private View mTopSpacer;
    private View mBottomSpacer;
    private LinearLayout mContainer;
    // Indicates the size of the elements of the grid
    private int mLineHeight = -1;
    // Indicates how many elements can be displayed in the grid view
    private int mPageSize;
    // Indicates how many elements are contained on the MOE's side
    private int mSize = -1;
    /**
     * When true and the line height is known, onMeasure forces the height to exactly mLines rows.
     */
    private boolean mHasWantFixedPageSize = false;
    private int mLines = -1;
    private Callback mCallback;
    // Indicates how many elements can be displayed in the grid view dynamically
    private int mDynamicBufferSize = 0;
    // Indicates the first displayed line in the grid
    private int mOffset = 0;
    /**
     * Set by scrollToOffset so that its own scrollTo does not feed back through onScroll and
     * overwrite mOffset.
     */
    private boolean mScrollEventsDisabled = false;
    /**
     * True from each scroll event until 200 ms pass without another one; mScrollingCallback clears
     * it.
     */
    private boolean mIsScrolling;
    private Runnable mScrollingCallback = new Runnable() {
        @Override
        public void run() {
            mIsScrolling = false;
        }
    };
    /**
     * Reports mOffset as it is when this runs, not when it was scheduled, then clears the pending
     * flag so the next change schedules a new report.
     */
    private Runnable mOffsetChangeCallback = new Runnable() {
        @Override
        public void run() {
            if (mCallback != null)
                mCallback.onOffsetChanged(mOffset);
            mHasPendingOffsetCallback = false;
        }
    };
    private boolean mHasPendingOffsetCallback = false;
    /**
     * Absolute position of the current row, or -1 for none; setCurrentRow sets it.
     */
    private int mCurrentRowPosition = -1;
    /**
     * Container index last reported as selected through onCurrentRowPositionChanged, or -1 when
     * none is marked.
     */
    private int mLastOffsetCurrentRow = -1;
    /**
     * Set once setSize has been called; computePageSize waits for it.
     */
    private boolean mHasSize = false;
    private boolean mNestedScrollingEnabled = true;
    /**
     * Only created below API 23, where scroll changes come from the view tree observer.
     */
    private ViewTreeObserver.OnScrollChangedListener mScrollChangedListener;
    public GeneroListView(Context context) {
        super(context);
        Log.v("public GeneroListView(context='", context, "')");
        init(context);
    }

    public GeneroListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.v("public GeneroListView(context='", context, "', attrs='", attrs, "')");
        init(context);
    }

    public GeneroListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Log.v("public GeneroListView(context='", context, "', attrs='", attrs, "', defStyleAttr='", defStyleAttr, "')");
        init(context);
    }

    public GeneroListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Log.v("public GeneroListView(context='", context, "', attrs='", attrs, "', defStyleAttr='", defStyleAttr, "', defStyleRes='", defStyleRes, "')");
        init(context);
    }

    private void init(final Context context) {
        Log.v("private void init(context='", context, "')");
        // The context must be an AbstractClientActivity; onMeasure reads the root height through
        // it.
        mActivity = (AbstractClientActivity) context;

        setNestedScrollingEnabled(true);

        mOnItemLayoutChangeListener = new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Log.v("public void onLayoutChange(v='", v, "', left='", left, "', top='", top, "', right='", right,
                        "', bottom='", bottom, "', oldLeft='", oldLeft, "', oldTop='", oldTop, "', oldRight='",
                        oldRight, "', oldBottom='", oldBottom, "')");
                // Compute the maximum line height
                int h = bottom - top;
                // The line height only grows: a row measured at 40 px after one at 48 px leaves it
                // at 48.
                if (h > 0 && h > mLineHeight) {
                    mLineHeight = h;
                    if (mCallback != null)
                        mCallback.onLineHeightChanged(mLineHeight);

                    // Giving every row the same minimum height keeps offset * mLineHeight in step
                    // with the real pixel positions of the rows.
                    for (int i = 0; i < mContainer.getChildCount(); ++i) {
                        View v1 = mContainer.getChildAt(i);
                        v1.setMinimumHeight(mLineHeight);
                    }
                    invalidateLayout();
                }
            }
        };

        mTopSpacer = new View(context);
        mBottomSpacer = new View(context);

        LinearLayout spaceLayout = new LinearLayout(context);
        spaceLayout.setOrientation(LinearLayout.VERTICAL);

        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.VERTICAL);

        // Both spacers start at zero height until layout(offset) sizes them.
        spaceLayout.addView(mTopSpacer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        spaceLayout.addView(mContainer, ITEM_PARAM);
        spaceLayout.addView(mBottomSpacer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

        // Listens to its own bounds so that a change in height recomputes the page size.
        addOnLayoutChangeListener(this);
        defineScrollChangeListener();

        setFocusable(true);
        setFocusableInTouchMode(true);

        // The two-argument addView is not overridden, so the spacer layout becomes the
        // ScrollView's direct child, while the one-argument addView below routes rows into the
        // container.
        addView(spaceLayout, ITEM_PARAM);
    }

    private void defineScrollChangeListener() {
        Log.v("private void defineScrollChangeListener()");
        // API 23+ has a per-view scroll listener; older versions use the tree observer, which the
        // attach and detach overrides keep registered.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    Log.v("public void onScrollChange(v='", v, "', scrollX='", scrollX, "', scrollY='", scrollY,
                            "', oldScrollX='", oldScrollX, "', oldScrollY='", oldScrollY, "')");
                    onScroll(scrollX, scrollY);
                }
            });
        else {
            mScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    Log.v("public void onScrollChanged()");
                    onScroll(getScrollX(), getScrollY());
                }
            };
            getViewTreeObserver().addOnScrollChangedListener(mScrollChangedListener);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mScrollChangedListener != null) {
            // Keeps exactly one registration on the window's observer.
            getViewTreeObserver().removeOnScrollChangedListener(mScrollChangedListener);
            getViewTreeObserver().addOnScrollChangedListener(mScrollChangedListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mScrollChangedListener != null) {
            getViewTreeObserver().removeOnScrollChangedListener(mScrollChangedListener);
        }
        super.onDetachedFromWindow();
    }


    @Override
    public void addView(View view) {
        Log.v("public void addView(view='", view, "')");
        // Only the first row gets the height listener.
        if (mContainer.getChildCount() == 0) {
            view.addOnLayoutChangeListener(mOnItemLayoutChangeListener);
        }
        mContainer.addView(view);

        invalidateLayout();
    }

    @Override
    public void removeView(View view) {
        Log.v("public void removeView(view='", view, "')");
        view.removeOnLayoutChangeListener(mOnItemLayoutChangeListener);

        mContainer.removeView(view);
        invalidateLayout();
    }

    /**
     * Total number of rows the list represents, which drives the spacer sizes and offset clamping.
     */
    public void setSize(int size) {
        Log.v("public void setSize(size='", size, "')");
        mHasSize = true;
        mSize = size;
        layout();
    }

    public void setCallback(Callback callback) {
        Log.v("public void setCallback(callback='", callback, "')");
        mCallback = callback;
    }

    public int firstVisiblePosition() {
        Log.v("public int firstVisiblePosition()");
        return mOffset;
    }

    public void layout() {
        Log.v("public void layout()");
        layout(mOffset);
    }

    /**
     * Sizes the spacers for the given offset without changing mOffset; with size 100, page size
     * 10, line height 50 and offset 20, the top spacer is 1000 px and the bottom spacer 3450 px.
     */
    public void layout(int offset) {
        Log.v("public void layout()");
        if (!hasSizes()) {
            return;
        }
        // Rows left below the page; mPageSize plus this equals mSize - offset, which
        // updateItemsVisibility uses.
        mDynamicBufferSize = mSize - mPageSize - offset;

        int topHeight = offset * mLineHeight;
        int viewHeight = mSize * mLineHeight;
        int containerHeight = (mPageSize + BUFFER_SIZE) * mLineHeight;
        // Reduces to mPageSize * mLineHeight, because BUFFER_SIZE is added and then removed again.
        int extraSpaceRequired = (containerHeight - mLineHeight * BUFFER_SIZE);

        // Equals (size - offset - pageSize - 1) lines, so in the example 69 * 50 = 3450.
        int bottomHeight = viewHeight - topHeight - extraSpaceRequired - mLineHeight;

        // The spacer layout params are changed in place, and the requestLayout below makes the new
        // heights take effect.
        ViewGroup.LayoutParams params = mTopSpacer.getLayoutParams();
        params.height = topHeight;

        params = mBottomSpacer.getLayoutParams();
        params.height = bottomHeight;

        requestLayout();

        updateItemsVisibility();
        invalidateCurrentRow();
    }

    /**
     * Recomputes the page size from the current height before sizing the spacers for mOffset.
     */
    public void invalidateLayout() {
        Log.v("public void invalidateLayout()");
        computePageSize();
        layout();
    }

    private boolean hasSizes() {
        return mLineHeight != -1 && mSize != -1;
    }

    public void setPageSize(int pageSize) {
        Log.v("public void setPageSize(pageSize='", pageSize, "')");
        mPageSize = pageSize;
    }

    public int getPageSize() {
        return mPageSize;
    }

    /**
     * Page size is the number of whole rows that fit, for example floor(530 / 50) = 10.
     */
    private void computePageSize() {
        Log.v("private void computePageSize()");
        if (mLineHeight > 0 && mHasSize) {
            int h = getHeight();
            int viewSize = (int)Math.floor((float) h / mLineHeight);
            if (viewSize !=  mPageSize) {
                mPageSize = viewSize;
                // With no callback, the new page size is stored but no relayout happens here; with
                // one, the nested invalidateLayout finds the size unchanged on its second pass, so
                // the recursion stops.
                if (mCallback != null) {
                    mCallback.onPageSizeChanged(viewSize);
                    invalidateLayout();
                }
            }
        }
    }

    /**
     * Turns a scroll position into a first-visible-row offset and schedules its report.
     */
    private void onScroll(int scrollX, int scrollY) {
        Log.v("private void onScroll(scrollX='", scrollX, "', scrollY='", scrollY, "')");
        mIsScrolling = true;
        removeCallbacks(mScrollingCallback);
        postDelayed(mScrollingCallback, 200L);

        // The busy flag is updated even for ignored events, so programmatic scrolls also count as
        // scrolling.
        if (scrollY < 0 || mScrollEventsDisabled || mLineHeight == -1) {
            return;
        }

        int newOffset = 0;
        // Example: scrollY 1234 with line height 50 gives row 24; with size 30 and page size 10 it
        // is clamped to 20, and the offset stays 0 whenever the page holds every row.
        double offset = Math.floor((float) scrollY / mLineHeight);
        if (mPageSize < mSize) {
            newOffset = (int)Math.min(offset, mSize - mPageSize);
        }
        if (newOffset != mOffset) {
            mOffset = newOffset;
            // Reports are coalesced: further changes within the 100 ms window only update mOffset,
            // and the one pending report sends the latest value.
            if (!mHasPendingOffsetCallback) {
                mHasPendingOffsetCallback = true;
                postDelayed(mOffsetChangeCallback, 100);
            }
        }
    }

    /**
     * Shows min(max(1, min(size - offset, childCount)), size) rows and hides the rest; with size
     * 100, offset 95 and 15 rows, only the first 5 are visible, and with size 0 none are.
     */
    private void updateItemsVisibility() {
        Log.v("private void updateItemsVisibility()");
        for (int i = 0; i < mContainer.getChildCount(); ++i) {
            View item = mContainer.getChildAt(i);
            int dynamicBufferSize = mPageSize + mDynamicBufferSize;
            int onScreenItemCount = Math.min(dynamicBufferSize, mContainer.getChildCount());
            int itemCountToDisplay = Math.max(1, onScreenItemCount);
            int numberOfEntries = Math.min(itemCountToDisplay, mSize);
            item.setVisibility(i < numberOfEntries ? VISIBLE : GONE);
        }
    }

    /**
     * Translates the absolute current row into a container index and tells the callback which
     * index to select or deselect; mCallback is used without a null check once a current row is
     * set.
     */
    private void invalidateCurrentRow() {
        Log.v("private void invalidateCurrentRow()");
        if (mCurrentRowPosition != -1) {
            int currentRow = mCurrentRowPosition - mOffset;
            // Allows an index equal to the visible count, one past the last visible row.
            if (currentRow >= 0 && currentRow < (getContainerVisibleChildCount() + 1)) {
                // Deselects the previously marked index before selecting the new one, so only one
                // row is marked at a time.
                if (mLastOffsetCurrentRow != -1 && mLastOffsetCurrentRow != currentRow) {
                    mCallback.onCurrentRowPositionChanged(mLastOffsetCurrentRow, false);
                }
                mCallback.onCurrentRowPositionChanged(currentRow, true);
                mLastOffsetCurrentRow = currentRow;
            } else if (mLastOffsetCurrentRow != -1 && mLastOffsetCurrentRow < getContainerVisibleChildCount()) {
                mCallback.onCurrentRowPositionChanged(mLastOffsetCurrentRow, false);
                mLastOffsetCurrentRow = -1;
            }
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Log.v("public void onLayoutChange(v='", v, "', left='", left, "', top='", top, "', right='", right,
                "', bottom='", bottom, "', oldLeft='", oldLeft, "', oldTop='", oldTop, "', oldRight='", oldRight,
                "', oldBottom='", oldBottom, "')");
        // Only vertical changes affect how many rows fit.
        if (oldBottom != bottom || oldTop != top) {
            computePageSize();
        }
    }

    /**
     * Moves the list to a given first row; it does nothing until the line height is known.
     */
    public void scrollToOffset(final int offset) {
        if (mLineHeight != -1) {
            // Set before posting, so every scroll event until the posted work finishes is ignored.
            mScrollEventsDisabled = true;
            // During a user scroll, the scroll position is left alone and only the spacers and
            // selection follow the new offset; mOffset is not changed in that branch.
            if (!mIsScrolling) {
                this.post(new Runnable() {
                    @Override
                    public void run() {
                        mOffset = offset;
                        layout(offset);
                        invalidateCurrentRow();

                        // Row offset back to pixels, e.g. offset 20 with line height 50 scrolls to
                        // y = 1000.
                        int newScrollY = offset * mLineHeight;
                        if (getScrollY() != newScrollY) {
                            // Scroll events are disabled here, to prevent an endless loop
                            scrollTo(0, newScrollY);
                        }
                        mScrollEventsDisabled = false;
                    }
                });
            } else {
                layout(offset);
                invalidateCurrentRow();
                mScrollEventsDisabled = false;
            }
        }
    }

    /**
     * True when the container is exactly as tall as this view.
     */
    public boolean isContentFullyDisplayed() {
        return mContainer.getHeight() == getHeight();
    }

    /**
     * Maps an absolute row position to a container index through mOffset; getChildAt returns null
     * when the position lies outside the window.
     */
    public View getLineAtPosition(int position) {
        return mContainer.getChildAt(position - mOffset);
    }

    /**
     * Counts rows not set to GONE, which is the current window size after updateItemsVisibility.
     */
    public int getContainerVisibleChildCount() {
        int max = 0;
        for (int i = 0; i < mContainer.getChildCount(); ++i) {
            View child = mContainer.getChildAt(i);
            if (child.getVisibility() != View.GONE)
                max++;
        }
        return max;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.v("protected void onMeasure(widthMeasureSpec='", widthMeasureSpec, "', heightMeasureSpec='", heightMeasureSpec, "')");
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);
        int desiredHeight = getMeasuredHeight();
        // Without a known line height, the ScrollView's own measured height is kept.
        if (mLineHeight > 0) {
            if (mode == MeasureSpec.EXACTLY) {
                desiredHeight = size;
            } else {
                // Caps an unconstrained height at 70% of the root height, rounded down to whole
                // rows: a root of 1000 px gives 700, and a line height of 48 gives 14 rows, or 672
                // px.
                int maxHeight = (mActivity.getCurrentApplication().getRootHeight() * MAX_HEIGHT_PERCENTAGE) / 100;
                if (desiredHeight > maxHeight) {
                    // Integer division has already floored the value, so the rounding leaves it
                    // unchanged.
                    int linesCount = Math.round(maxHeight / mLineHeight);
                    desiredHeight = linesCount * mLineHeight;
                }
            }
        }
        // A fixed page size overrides the other branches, using the line count from setLinesCount.
        if (mHasWantFixedPageSize && mLineHeight > 0) {
            this.setMeasuredDimension(getMeasuredWidth(), mLineHeight * mLines);
        } else {
            this.setMeasuredDimension(getMeasuredWidth(), desiredHeight);
        }
    }

    public int getOffset() {
        return mOffset;
    }

    public View getTopSpacer() {
        return mTopSpacer;
    }

    public int getLineHeight() {
        return mLineHeight;
    }

    public boolean isScrolling() {
        return mIsScrolling;
    }

    public void setCurrentRow(int position) {
        Log.v("public void setCurrentRow(position='", position, "')");
        mCurrentRowPosition = position;
        layout();
    }

    public void enableNestedScrolling(boolean isNestedScrollingEnabled) {
        Log.v("public void enableNestedScrolling(isNestedScrollingEnabled='", isNestedScrollingEnabled, "')");
        mNestedScrollingEnabled = isNestedScrollingEnabled;
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        Log.v("public void onNestedScroll(target='", target, "', dxConsumed='", dxConsumed, "', dyConsumed='", dyConsumed, "', dxUnconsumed='", dxUnconsumed, "', dyUnconsumed='", dyUnconsumed, "')");
        // When disabled, unconsumed scroll from a nested child is dropped instead of scrolling
        // this view.
        if (mNestedScrollingEnabled)
            super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }


    public void setLinesCount(int linesCount) {
        Log.v("public void setLinesCount(linesCount='", linesCount, "')");
        this.mLines = linesCount;
    }

    public interface Callback {
        void onOffsetChanged(int offset);

        void onPageSizeChanged(int pageSize);

        void onLineHeightChanged(int lineHeight);

        void onCurrentRowPositionChanged(int currentRow, boolean isSelected);
    }

    public void setHasAuiWantFixedPageSize(boolean hasAuiWantFixedPageSize) {
        Log.v("public void setHasAuiWantFixedPageSize(hasAuiWantFixedPageSize='", hasAuiWantFixedPageSize, "')");
        this.mHasWantFixedPageSize = hasAuiWantFixedPageSize;
    }
}
