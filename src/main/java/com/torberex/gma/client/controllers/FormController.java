/*
 * Registers the outer vertical view in the parent node's layout. Attribute updates toggle its
 * visibility, refresh the window icon, or ask the UserInterfaceController to switch to the tab of
 * the visible node. Any child that is itself a ScrollView is kept at the size of the outer
 * viewport by a layout listener on the outer view, and the listener is tracked per child so that
 * removeView can detach it. ensureItemVisible scrolls the outer view to reveal a child. Both
 * nested scroll view classes ignore scrollBy during focus requests and only intercept touches when
 * they can scroll.
 */
package com.torberex.gma.client.controllers;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.FormNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.core.android.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a form inside a vertical ScrollView that wraps a horizontal scroll view. Child views are
 * added to the inner horizontal view, and scroll position is saved and restored from both views.
 */
public class FormController extends AbstractController {

	/**
	 * Bundle key for the outer view's vertical scroll offset.
	 */
	private static final String SCROLL_Y = "SCROLL_Y";
	/**
	 * Bundle key for the inner view's horizontal scroll offset.
	 */
	private static final String SCROLL_X = "SCROLL_X";
	private final FormNode mFormNode;
	private final VerticalScrollView mVerticalScrollView;
	private final HorizontalScrollView mHorizontalScrollView;
	/**
	 * Maps each ScrollView child to the listener registered for it on the outer view, so that
	 * removeView unregisters exactly that listener.
	 */
	private final Map<View, View.OnLayoutChangeListener> mLayoutListeners = new HashMap<>();

	public FormController(FormNode formNode) {
		super(formNode);
		Log.v("public FormController(formNode='", formNode, "')");
		this.mFormNode = formNode;

		mVerticalScrollView = new VerticalScrollView(getActivity());
		// fillViewport stretches the content to at least the viewport height, even when the form
		// is short.
		mVerticalScrollView.setFillViewport(true);

		mHorizontalScrollView = new HorizontalScrollView(getActivity());
		mHorizontalScrollView.setFillViewport(true);
		mHorizontalScrollView.setElevation(10.0F);

		final FrameLayout.LayoutParams layoutParams =
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
		mVerticalScrollView.addView(mHorizontalScrollView, layoutParams);

		addViewToParent(formNode, this, mVerticalScrollView);
	}

	@Override
	public final View getView() {
		return mVerticalScrollView;
	}

	@Override
	public final void onSetAttribute(AbstractNode.AttributeType attributeType) {
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

		switch (attributeType) {
			case HIDDEN: {
				// The desired visibility is compared with the current one, so setVisibility runs
				// only on a change; a hidden form becomes GONE.
				boolean isWidgetHidden = mFormNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE;
				boolean isViewHidden = mVerticalScrollView.getVisibility() != View.VISIBLE;

				if (isWidgetHidden != isViewHidden) {

					mVerticalScrollView.setVisibility(isWidgetHidden ? View.GONE : View.VISIBLE);
				}
				break;
			}
			case IMAGE: {
				// A change to the form's image is shown as the window icon, which requires a
				// UserInterfaceNode ancestor.
				final UserInterfaceController ui = mFormNode.getAncestor(UserInterfaceNode.class).getController();
				ui.updateWindowIcon();
				break;
			}

			case VISIBLE_ID: {
				final int nodeId = mFormNode.getAuiVisibleId();

				// -1 means that no visible node is set. Any other id is looked up in the nodes
				// manager, and the UI switches to that node's tab.
				if (nodeId != -1) {
					final AbstractNode child = mFormNode.getNodesManager().getNode(nodeId);
					final UserInterfaceController ui = mFormNode.getAncestor(UserInterfaceNode.class).getController();
					ui.switchTabTo(child);
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public final void onRemoved() {
		Log.v("public void onRemoved()");
		removeViewFromParent(this.mFormNode, this.mVerticalScrollView);
	}

	@Override
	public final void addView(AbstractNode child, AbstractController childController, final View view) {
		Log.v("public void addView(child='", child, "', childController='", childController, "', view='", view, "')");
		final FrameLayout.LayoutParams layoutParams =
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);

		// A nested ScrollView would otherwise grow to its full content height inside the outer
		// view. The listener copies the outer view's size into the same layoutParams object that
		// is passed to addView below. For example, if the outer view shrinks from 1080x1600 to
		// 1080x900, the child is relaid out at 1080x900.
		if (view instanceof ScrollView) {
			final View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom,
										   int oldLeft, int oldTop, int oldRight, int oldBottom) {
					Log.v("public void onLayoutChange(v='", v, "', left='", left, "', top='", top, "', right='", right, "', bottom='", bottom,
							"', oldLeft='", oldLeft, "', oldTop='", oldTop, "', oldRight='", oldRight, "', oldBottom='", oldBottom, "')");

					// Only a real change of bounds updates the params, which avoids repeated
					// layout requests when a layout pass reports the same bounds.
					if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
						layoutParams.width = mVerticalScrollView.getWidth();
						layoutParams.height = mVerticalScrollView.getHeight();

						view.requestLayout();
					}
				}
			};
			mLayoutListeners.put(view, listener);
			mVerticalScrollView.addOnLayoutChangeListener(listener);
		}

		mHorizontalScrollView.addView(view, layoutParams);
	}

	@Override
	public final void removeView(AbstractNode node, final View view) {
		Log.v("public void removeView(node='", node, "', view='", view, "')");
		// The view is removed first; the listener lookup returns null for children that were not
		// ScrollViews.
		mHorizontalScrollView.removeView(view);
		final View.OnLayoutChangeListener listener = mLayoutListeners.remove(view);
		if (listener != null) {
			mVerticalScrollView.removeOnLayoutChangeListener(listener);
		}
	}

	/**
	 * Scrolls the outer view by the hidden part of a partially clipped view. For example, with a
	 * height of 200 and a visible height of 50, it scrolls 150 down when the bottom is clipped and
	 * 150 up when the top is clipped.
	 */
	private void ensureItemFullyVisible(final View view) {
		Log.v("private void ensureItemFullyVisible(view='", view, "')");

		int[] viewCoordinates = new int[2];
		view.getLocationInWindow(viewCoordinates);
		final int viewHeight = view.getHeight();

		Rect visibleRect = new Rect();
		view.getGlobalVisibleRect(visibleRect);
		// The visible height is smaller than the full height whenever part of the view is clipped.
		final boolean isViewPartiallyVisible = visibleRect.height() != viewHeight;

		if (isViewPartiallyVisible) {
			// The bottom edge in window coordinates lies below the visible bottom when the view is
			// cut off below; every other partial case is treated as cut off above.
			final boolean isViewTruncatedBelow = viewCoordinates[1] + viewHeight > visibleRect.bottom;
			final boolean isViewTruncatedAbove = !isViewTruncatedBelow;
			int amountToScroll = viewHeight - visibleRect.height();

			if (isViewTruncatedAbove) {
				amountToScroll = -amountToScroll;
			}

			mVerticalScrollView.scrollBy(0, amountToScroll);
		}
	}

	public void ensureItemVisible(final View view) {
		Log.v("public void ensureItemVisible(view='", view, "')");

		int[] viewCoordinates = new int[2];
		view.getLocationInWindow(viewCoordinates);

		Rect globalVisibleRect = new Rect();
		boolean isViewVisible = view.getGlobalVisibleRect(globalVisibleRect);

		if (!isViewVisible) {
			// When no part of the view is visible, the outer scroll offset is set to the view's
			// bottom edge, which is measured in its parent's coordinates.
			mVerticalScrollView.scrollTo(0, view.getBottom());
		} else {
			ensureItemFullyVisible(view);
		}
	}

	public boolean isVisibleOnScreen(View view) {
		Rect localVisibleRect = new Rect();
		mHorizontalScrollView.getHitRect(localVisibleRect);

		// getLocalVisibleRect fills the rect and returns true when any part of the view is
		// visible.
		return view.getLocalVisibleRect(localVisibleRect);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		Log.v("public void onSaveInstanceState(state='", state, "')");
		state.putInt(SCROLL_Y, mVerticalScrollView.getScrollY());
		state.putInt(SCROLL_X, mHorizontalScrollView.getScrollX());
		super.onSaveInstanceState(state);
	}

	@Override
	public void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		Log.v("public void onRestoreInstanceState(state='", state, "')");
		// A missing key reads as 0, so with no saved state the view scrolls to the origin.
		final int x = state.getInt(SCROLL_X);
		final int y = state.getInt(SCROLL_Y);
		// Posted so that the scrolls run after this call returns and the views have had a chance
		// to lay out, because scrolling unmeasured content would be clamped.
		mHorizontalScrollView.post(new Runnable() {
			@Override
			public void run() {
				mHorizontalScrollView.scrollTo(x, 0);
				mVerticalScrollView.scrollTo(0, y);
			}
		});
	}

	public static class HorizontalScrollView extends android.widget.HorizontalScrollView {
		/**
		 * While this is false, scrollBy does nothing.
		 */
		private boolean mScrollable = true;

		public HorizontalScrollView(Context context) {
			super(context);
			Log.v("public HorizontalScrollView(context='", context, "')");
		}

		@Override
		public void requestChildFocus(final View child, final View focused) {
			Log.v("public void requestChildFocus(child='", child, "', focused='", focused, "')");
			// The framework scrolls a newly focused child into view through scrollBy during
			// requestChildFocus. Disabling scrolling around the super call drops that scroll, so
			// giving focus to a child keeps the current position.
			setScrollingEnabled(false);
			super.requestChildFocus(child, focused);
			setScrollingEnabled(true);
		}

		public void setScrollingEnabled(final boolean enabled) {
			Log.v("public void setScrollingEnabled(enabled='", enabled, "')");
			mScrollable = enabled;
		}

		@Override
		public void scrollBy(int x, int y) {
			Log.v("public void scrollBy(x='", x, "', y='", y, "')");

			if (mScrollable) {
				super.scrollBy(x, y);
			}
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			Log.v("public boolean onInterceptTouchEvent(event='", event, "')");
			// Only intercept when the content is already scrolled or can still scroll to the right.
			return (getScrollX() != 0 || (getScrollX() == 0 && canScrollHorizontally(1))) && super.onInterceptTouchEvent(
					event);
		}
	}

	public static class VerticalScrollView extends ScrollView {
		/**
		 * While this is false, scrollBy does nothing.
		 */
		private boolean mScrollable = true;

		public VerticalScrollView(Context context) {
			super(context);
			Log.v("public ScrollView(context='", context, "')");
		}

		@Override
		public void requestChildFocus(final View child, final View focused) {
			Log.v("public void requestChildFocus(child='", child, "', focused='", focused, "')");
			// Drops the automatic scroll toward the focused child that the super call would
			// perform, so a focus change does not move the form vertically.
			setScrollingEnabled(false);
			super.requestChildFocus(child, focused);
			setScrollingEnabled(true);
		}

		public void setScrollingEnabled(final boolean enabled) {
			Log.v("public void setScrollingEnabled(enabled='", enabled, "')");
			mScrollable = enabled;
		}

		@Override
		public void scrollBy(int x, int y) {
			Log.v("public void scrollBy(x='", x, "', y='", y, "')");

			if (mScrollable) {
				super.scrollBy(x, y);
			}
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			Log.v("public boolean onInterceptTouchEvent(event='", event, "')");
			// Only intercept when the content is already scrolled or can still scroll down.
			return (getScrollY() != 0 || (getScrollY() == 0 && canScrollVertically(1))) && super.onInterceptTouchEvent(
					event);
		}
	}
}
