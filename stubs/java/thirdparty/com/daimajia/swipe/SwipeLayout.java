// A small replacement, written for this project, of the swipe layout that table and matrix lines use (no registry serves the original).
package thirdparty.com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A FrameLayout whose last child is the surface view and whose first child (when there are two or
 * more) is the bottom view. Dragging the surface sideways reveals the bottom view; it opens at most
 * by the bottom view's width. A bottom view placed at the left edge (layout_gravity left/start) is
 * revealed by a drag to the right, any other by a drag to the left. In LayDown mode the bottom view
 * stays in place under the surface; in PullOut mode (the default) it is pulled in beside it.
 */
public class SwipeLayout extends FrameLayout {

    public enum Status {
        Open, Close, Middle
    }

    public enum ShowMode {
        LayDown, PullOut
    }

    public interface SwipeListener {
        /** The surface leaves the closed position. */
        void onStartOpen(SwipeLayout layout);

        /** The surface reaches the fully open position. */
        void onOpen(SwipeLayout layout);

        /** The surface leaves the fully open position. */
        void onStartClose(SwipeLayout layout);

        /** The surface reaches the closed position. */
        void onClose(SwipeLayout layout);

        /** The surface moved; the offsets are its left and top in this layout. */
        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        /** The finger let go of the surface, with its velocity in pixels per second. */
        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> mSwipeListeners = new ArrayList<>();
    private final ViewDragHelper mDragHelper;
    private ShowMode mShowMode = ShowMode.PullOut;
    private boolean mSwipeEnabled = true;
    private Status mLastStatus = Status.Close;
    /** The surface's offset from where the frame lays it out: 0 closed, getOpenOffset() open. */
    private int mOffset;
    private int mSurfaceRestLeft;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDragHelper = ViewDragHelper.create(this, new DragCallback());
    }

    public void addSwipeListener(SwipeListener listener) {
        mSwipeListeners.add(listener);
    }

    public void setShowMode(ShowMode showMode) {
        mShowMode = showMode;
        requestLayout();
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        mSwipeEnabled = swipeEnabled;
    }

    public View getSurfaceView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    public View getBottomView() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    public Status getOpenStatus() {
        final int openOffset = getOpenOffset();
        if (mOffset == 0 || openOffset == 0) {
            return Status.Close;
        }
        return mOffset == openOffset ? Status.Open : Status.Middle;
    }

    /**
     * Moves the surface back to the closed position, sliding when smooth.
     */
    public void close(boolean smooth) {
        slideTo(0, smooth);
    }

    private void slideTo(int offset, boolean smooth) {
        final View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        if (smooth) {
            if (mDragHelper.smoothSlideViewTo(surface, mSurfaceRestLeft + offset, surface.getTop())) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        } else {
            mDragHelper.abort();
            final int dx = offset - mOffset;
            surface.offsetLeftAndRight(dx);
            onSurfaceMoved(surface, dx);
        }
    }

    /**
     * The signed offset of the surface when fully open: minus the bottom view's width when the
     * bottom view is revealed on the right, plus it on the left.
     */
    private int getOpenOffset() {
        final View bottom = getBottomView();
        if (bottom == null) {
            return 0;
        }
        final int gravity = Gravity.getAbsoluteGravity(((LayoutParams) bottom.getLayoutParams()).gravity, getLayoutDirection());
        final boolean revealedOnLeft = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
        return revealedOnLeft ? bottom.getMeasuredWidth() : -bottom.getMeasuredWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        final View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        mSurfaceRestLeft = surface.getLeft();
        final int openOffset = getOpenOffset();
        // A relayout keeps the current position, within the (possibly new) open distance.
        mOffset = openOffset < 0 ? Math.max(openOffset, Math.min(0, mOffset)) : Math.min(openOffset, Math.max(0, mOffset));
        surface.offsetLeftAndRight(mOffset);
        final View bottomView = getBottomView();
        if (bottomView != null && mShowMode == ShowMode.PullOut) {
            bottomView.offsetLeftAndRight(mOffset - openOffset);
        }
    }

    private void onSurfaceMoved(View surface, int dx) {
        mOffset = surface.getLeft() - mSurfaceRestLeft;
        final View bottomView = getBottomView();
        if (bottomView != null && mShowMode == ShowMode.PullOut) {
            bottomView.offsetLeftAndRight(dx);
        }
        invalidate();

        final Status status = getOpenStatus();
        if (status != mLastStatus && mLastStatus != Status.Middle) {
            for (SwipeListener listener : new ArrayList<>(mSwipeListeners)) {
                if (mLastStatus == Status.Close) {
                    listener.onStartOpen(this);
                } else {
                    listener.onStartClose(this);
                }
            }
        }
        for (SwipeListener listener : new ArrayList<>(mSwipeListeners)) {
            listener.onUpdate(this, surface.getLeft(), surface.getTop());
        }
        if (status != mLastStatus && status != Status.Middle) {
            for (SwipeListener listener : new ArrayList<>(mSwipeListeners)) {
                if (status == Status.Open) {
                    listener.onOpen(this);
                } else {
                    listener.onClose(this);
                }
            }
        }
        mLastStatus = status;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mSwipeEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mSwipeEnabled) {
            return super.onTouchEvent(event);
        }
        mDragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return mSwipeEnabled && child == getSurfaceView() && getOpenOffset() != 0;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return Math.abs(getOpenOffset());
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            final int openLeft = mSurfaceRestLeft + getOpenOffset();
            return Math.max(Math.min(mSurfaceRestLeft, openLeft), Math.min(Math.max(mSurfaceRestLeft, openLeft), left));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            // The list holding the line must not take the gesture over once the surface moves.
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            onSurfaceMoved(changedView, dx);
        }

        /**
         * Listeners hear of the release first; then the surface settles open when flung toward the
         * open side or let go past half way, else closed.
         */
        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            for (SwipeListener listener : new ArrayList<>(mSwipeListeners)) {
                listener.onHandRelease(SwipeLayout.this, xvel, yvel);
            }
            final int openOffset = getOpenOffset();
            final float towardOpen = openOffset < 0 ? -xvel : xvel;
            final boolean open = towardOpen > mDragHelper.getMinVelocity()
                    || (towardOpen >= -mDragHelper.getMinVelocity() && Math.abs(mOffset) * 2 > Math.abs(openOffset));
            if (mDragHelper.settleCapturedViewAt(mSurfaceRestLeft + (open ? openOffset : 0), releasedChild.getTop())) {
                ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
            }
        }
    }
}
