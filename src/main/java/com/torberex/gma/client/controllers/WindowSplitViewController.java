/*
 * Shows up to two window views side by side in a horizontal LinearLayout, the left pane's view at
 * index 0 and the right pane's at index 1, split by a drop shadow divider. Windows are registered
 * through canAdd and addWindow, which also link each window back to this controller, and leave
 * through removeWindow. refreshLayout defers work to the layout's queue and then shows both panes
 * by resource weights in landscape, or only the current window's pane at full size in portrait.
 * The implicit left and right triggers make the other pane's window current through a
 * ConfigureEvent.
 */
package com.torberex.gma.client.controllers;

import android.animation.LayoutTransition;
import android.content.res.Configuration;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.userevents.ConfigureEvent;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

public class WindowSplitViewController {

    private final UserInterfaceNode mUserInterfaceNode;
    private final LinearLayout mLayout;
    private WindowNode mLeftPaneNode;
    private WindowNode mRightPaneNode;
    private final AbstractClientActivity mActivity;

    WindowSplitViewController(UserInterfaceNode userInterfaceNode) {
        Log.v("public WindowSplitViewController(userInterfaceNode='", userInterfaceNode, "')");
        mUserInterfaceNode = userInterfaceNode;
        mActivity = mUserInterfaceNode.getApplication().getActivity();
        mLayout = new LinearLayout(mActivity);
        // Animates the view changes made below, such as panes being added, removed or hidden.
        mLayout.setLayoutTransition(new LayoutTransition());
        mLayout.setOrientation(LinearLayout.HORIZONTAL);
        mLayout.setDividerDrawable(
                ResourcesCompat.getDrawable(mActivity.getResources(), R.drawable.gma_drop_shadow, mActivity.getTheme()));
        mLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
    }

    public boolean isPortraitOrientation() {
        int orientation = mActivity.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public void onOrientationChanged() {
        Log.v("public void onOrientationChanged()");
        refreshLayout();
    }

    public void refreshLayout() {
        Log.v("public void refreshLayout()");
        // Posted to the layout's queue so it runs after pending layout work; both panes must be
        // registered by then, since the layout helpers read both views.
        mLayout.post(() -> {
            if (isPortraitOrientation()) {
                applyPortraitLayout();
            } else {
                applyLandscapeLayout();
            }
        });
    }

    public View getView() {
        return mLayout;
    }

    private void applyLandscapeLayout() {
        Log.v("private void applyLandscapeLayout()");
        int leftPaneWeight = mActivity.getResources().getInteger(R.integer.split_view_left_pane_weight);
        int rightPaneWeight = mActivity.getResources().getInteger(R.integer.split_view_right_pane_weight);
        // A width of 0 with weights shares the row by ratio: with weights of 1 and 2 the left pane
        // would get one third of the width and the right pane two thirds.
        getLeftView().setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, leftPaneWeight));
        getRightView().setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, rightPaneWeight));
        // Visibility is set once the layout params have been set.
        getLeftView().setVisibility(View.VISIBLE);
        getRightView().setVisibility(View.VISIBLE);
        mLayout.requestLayout();
    }

    private void applyPortraitLayout() {
        Log.v("private void applyPortraitLayout()");
        getLeftView().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)); // take up the full screen
        getRightView().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)); // take up the full screen

        // Only the pane holding the current window stays visible; if the current window is in
        // neither pane, the left pane is shown.
        if (mUserInterfaceNode.getCurrentWindowNode() == getLeftPaneNode()) {
            getRightView().setVisibility(View.GONE);
            getLeftView().setVisibility(View.VISIBLE);
        } else if (mUserInterfaceNode.getCurrentWindowNode() == getRightPaneNode()) {
            getLeftView().setVisibility(View.GONE);
            getRightView().setVisibility(View.VISIBLE);
        } else {
            getRightView().setVisibility(View.GONE);
            getLeftView().setVisibility(View.VISIBLE);
        }
        mLayout.requestLayout();
    }

    public boolean canAdd(WindowNode window) {
        Log.v("public boolean canAdd(window='", window, "')");
        final AbstractNode.WindowType windowType = window.getAuiWindowType();
        // True only when the window's type names a pane that is still empty; any other window type
        // is never accepted.
        if (windowType == AbstractNode.WindowType.LEFT && mLeftPaneNode == null) {
            return true;
        } else if (windowType == AbstractNode.WindowType.RIGHT && mRightPaneNode == null) {
            return true;
        }
        return false;
    }

    public void addWindow(WindowNode window, View view) {
        Log.v("public void addWindow(window='", window, "', view='", view, "')");
        // Records the window as the pane matching its type and links it to this controller;
        // callers are expected to have checked canAdd first.
        if (window.getAuiWindowType() == AbstractNode.WindowType.LEFT) {
            Log.e("The left pane is already occupied");
            mLeftPaneNode = window;
            window.setSplitViewController(this);
        } else if (window.getAuiWindowType() == AbstractNode.WindowType.RIGHT) {
            Log.e("The right pane is already occupied");
            mRightPaneNode = window;
            window.setSplitViewController(this);
        } else {
            Log.e("The window is not a split view fragment or the pane is already occupied");
        }
        // The left view goes to index 0 so it comes before any right view already present; every
        // other type goes to index 1.
        if (window.getAuiWindowType() == AbstractNode.WindowType.LEFT) {
            mLayout.addView(view, 0);
        } else {
            mLayout.addView(view, 1);
        }
    }

    public void removeWindow(WindowNode window, View view) {
        Log.v("public void removeWindow(window='", window, "', view='", view, "')");
        // Windows are matched by identity; a window in neither pane only has its view removed.
        if (window == mLeftPaneNode) {
            mLeftPaneNode = null;
        } else if (window == mRightPaneNode) {
            mRightPaneNode = null;
        } else {
            Log.e("Trying to remove a window that is not involved in this split view");
        }
        mLayout.removeView(view);
    }

    public boolean contains(WindowNode window) {
        Log.v("public boolean contains(window='", window, "')");
        return window == mLeftPaneNode || window == mRightPaneNode;
    }

    public boolean triggerImplicitLeftAction() {
        Log.v("public boolean triggerImplicitLeftAction()");
        WindowNode window = mUserInterfaceNode.getCurrentWindowNode();
        // Only acts while the left pane's window is current: the user interface node is told to
        // make the right pane's window current, and true tells the caller the action was handled.
        if (window == mLeftPaneNode) {
            new ConfigureEvent(mUserInterfaceNode)
                    .add(AbstractNode.AttributeType.CURRENT_WINDOW, Integer.toString(mRightPaneNode.getIdRef()))
                    .fire();
            return true;
        }
        return false;
    }

    public boolean triggerImplicitRightAction() {
        Log.v("public boolean triggerImplicitRightAction()");
        WindowNode window = mUserInterfaceNode.getCurrentWindowNode();
        // Mirror of the left action: while the right pane's window is current, the left pane's
        // window is made current.
        if (window == mRightPaneNode) {
            new ConfigureEvent(mUserInterfaceNode)
                    .add(AbstractNode.AttributeType.CURRENT_WINDOW, Integer.toString(mLeftPaneNode.getIdRef()))
                    .fire();
            return true;
        }
        return false;
    }

    public boolean isVisible() {
        // The split view counts as visible while the current window sits in either pane.
        return contains(mUserInterfaceNode.getCurrentWindowNode());
    }

    public WindowNode getLeftPaneNode() {
        return mLeftPaneNode;
    }

    public WindowNode getRightPaneNode() {
        return mRightPaneNode;
    }

    private View getLeftView() {
        // Both view getters read the pane node directly, so the pane must be registered when they
        // are called.
        return mLeftPaneNode.getController().getView();
    }

    private View getRightView() {
        return mRightPaneNode.getController().getView();
    }
}
