/*
 * Builds a TabHost entirely in code inside a LinearLayout and adds pages as tabs whose content is
 * a view the caller supplies. The user can move between tabs with horizontal swipes. Touch events
 * reach a GestureDetector both when they are intercepted on the way to children and when they land
 * on this view. The SwipeGestureListener reports back through onSwipe, which steps to the nearest
 * visible tab. Tabs are never removed: enableTab hides an indicator and swiping skips hidden ones.
 * The current tab index is saved and restored in a Bundle that also carries the LinearLayout's own
 * state.
 */
package com.torberex.gma.client.widgets;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.listeners.AnimatedTabHostListener;
import com.torberex.gma.core.listeners.SwipeGestureListener;

public class TabView extends LinearLayout implements SwipeGestureListener.OnSwipeListener {
    /**
     * These Bundle keys are written by onSaveInstanceState and read back by
     * onRestoreInstanceState.
     */
    private static final String STATE = "STATE";
    private static final String CURRENT_TAB = "CURRENT_TAB";
    private final TabHost mTabHost;
    private final TabWidget mTabWidget;
    private GestureDetector mGestureDetector;

    public TabView(Context context) {
        super(context);
        Log.v("public TabView(context='", context, "')");

        // TabHost.setup() looks up its TabWidget and content FrameLayout by the platform ids
        // android.R.id.tabs and android.R.id.tabcontent, so this layout must be attached to the
        // host before setup() is called.
        LinearLayout tabHostLayout = new LinearLayout(getContext());
        tabHostLayout.setOrientation(VERTICAL);
        tabHostLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mTabWidget = new TabWidget(getContext());
        mTabWidget.setId(android.R.id.tabs);
        tabHostLayout.addView(mTabWidget, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        final FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setId(android.R.id.tabcontent);
        tabHostLayout.addView(frameLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Passing null attrs builds the host without XML. setup() must run before any tab is
        // added, and the tab-change listener is installed afterwards.
        mTabHost = new TabHost(getContext(), null);
        mTabHost.addView(tabHostLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mTabHost.setup();
        mTabHost.setOnTabChangedListener(new AnimatedTabHostListener(mTabHost));

        // The detector is created before the touch listener that uses it; swipes it recognises
        // call onSwipe on this view.
        mGestureDetector = new GestureDetector(context, new SwipeGestureListener(this));
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                Log.v("public boolean onTouch(v='", v, "', event='", event, "')");
                return mGestureDetector.onTouchEvent(event);
            }
        });
        addView(mTabHost, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public TextView addPageWithTitle(final String title, final View view, final int textColor) {
        Log.v("public TextView addPageWithTitle(title='", title, "', view='", view, "', textColor='", textColor, "')");

        // The new tab's index is the number of indicators already present, for example 2 when two
        // tabs exist; that index also becomes the tab's tag.
        final int viewPosition = mTabWidget.getChildCount();

        final TabHost.TabSpec tabSpec = mTabHost.newTabSpec(String.valueOf(viewPosition));
        tabSpec.setIndicator(title);
        // The factory returns the same caller-supplied view whenever the host asks for this tab's
        // content.
        tabSpec.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                Log.v("public View createTabContent(tag='", tag, "')");
                return view;
            }
        });
        mTabHost.addTab(tabSpec);
        final ViewGroup viewGroup = (ViewGroup) mTabWidget.getChildTabViewAt(viewPosition);
        if (viewGroup != null) {
            // Adjust the tab view size in the tab host
            viewGroup.getLayoutParams().height = getContext().getResources().
                    getDimensionPixelSize(R.dimen.tabview_item_height);

            // Change the indicator view properties
            TextView textView = (TextView) viewGroup.getChildAt(viewGroup.getChildCount() - 1);
            // The title is read as the last child of the default indicator layout; it is centered
            // and follows the pressed or selected state of its parent indicator.
            if (textView != null) {
                textView.setCompoundDrawablePadding(10);
                textView.setGravity(Gravity.CENTER);
                textView.setDuplicateParentStateEnabled(true);
                // A color of 0 keeps the theme's text color, so fully transparent black cannot be
                // requested here.
                if (textColor != 0) {
                    textView.setTextColor(textColor);
                }
            }
            return textView;
        }
        // Null is returned only when the widget has no indicator at the new index.
        return null;
    }

    public TextView addPageWithTitle(final int titleId, final View view, final int textColor) {
        Log.v("public TextView addPageWithTitle(titleId='", titleId, "', view='", view, "', textColor='", textColor, "')");
        return addPageWithTitle(getContext().getString(titleId), view, textColor);
    }

    /**
     * The indicator, which is the text view's parent, becomes GONE or VISIBLE. The tab itself
     * stays in the host at the same index, and onSwipe steps over it while it is hidden.
     */
    public void enableTab(final TextView tabTextView, final boolean enabled) {
        Log.v("public void enableTab(tabTextView='", tabTextView, "', enabled='", enabled, "')");

        final ViewGroup tabWidgetView = (ViewGroup) tabTextView.getParent();
        if (tabWidgetView != null) {
            tabWidgetView.setVisibility(!enabled ? View.GONE : View.VISIBLE);
        }
        mTabWidget.invalidate();
        mTabHost.invalidate();
    }

    public final TabHost getTabHost() {
        return mTabHost;
    }

    @Override
    public Bundle onSaveInstanceState() {
        Log.v("public Bundle onSaveInstanceState()");

        final Bundle bundle = new Bundle();
        // The LinearLayout's own state is nested under STATE so that onRestoreInstanceState can
        // hand it back to super unchanged.
        bundle.putParcelable(STATE, super.onSaveInstanceState());
        bundle.putInt(CURRENT_TAB, mTabHost.getCurrentTab());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable savedInstanceState) {
        // Expects the Bundle built by onSaveInstanceState; any other Parcelable fails the cast.
        super.onRestoreInstanceState(((Bundle) savedInstanceState).getParcelable(STATE));
        Log.v("public void onRestoreInstanceState(savedInstanceState='", savedInstanceState, "')");

        mTabHost.setCurrentTab(((Bundle) savedInstanceState).getInt(CURRENT_TAB));
    }

    @Override
    public void onSwipe(SwipeGestureListener.SwipeDirection swipeDirection) {
        Log.v("public void onSwipe(swipeDirection='", swipeDirection, "')");
        // Both directions walk from the current index past indicators that are not VISIBLE.
        // getChildAt returns null past either end, which also ends the walk.
        int currentTabPosition = mTabHost.getCurrentTab();
        int numberOfChildren = mTabWidget.getTabCount();
        // A rightward swipe shows the previous visible tab. For example, with tabs 0 to 3, current
        // tab 2 and tab 1 hidden: index 1 is skipped and index 0 is visible, so tab 0 becomes
        // current. If every earlier tab were hidden the index would reach -1 and nothing would
        // change.
        if (swipeDirection == SwipeGestureListener.SwipeDirection.RIGHT) {
            /* We go left */
            int newPosition = currentTabPosition - 1;
            View child = mTabWidget.getChildAt(newPosition);
            while (newPosition >= 0 && child != null && child.getVisibility() != View.VISIBLE) {
                --newPosition;
                child = mTabWidget.getChildAt(newPosition);
            }
            if (newPosition >= 0) {
                mTabHost.setCurrentTab(newPosition);
            }
        } else if (swipeDirection == SwipeGestureListener.SwipeDirection.LEFT) {
            /* We go right */
            int newPosition = currentTabPosition + 1;
            View child = mTabWidget.getChildAt(newPosition);
            // A leftward swipe shows the next visible tab; reaching the tab count leaves the
            // current tab as it is.
            while (newPosition < numberOfChildren && child != null && child.getVisibility() != View.VISIBLE) {
                ++newPosition;
                child = mTabWidget.getChildAt(newPosition);
            }
            if (newPosition < numberOfChildren) {
                mTabHost.setCurrentTab(newPosition);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        Log.v("public boolean onInterceptTouchEvent(motionEvent='", motionEvent, "')");
        // Feeding the detector here lets swipes be seen even when a child would consume the touch.
        // Returning super's result leaves the interception decision to LinearLayout, so children
        // still receive their events.
        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(motionEvent);
        }
        return super.onInterceptTouchEvent(motionEvent);
    }
}
