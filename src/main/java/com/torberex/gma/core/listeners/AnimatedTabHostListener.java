/*
 * Slides a tab's content in from the side it lies on, by remembering the previously selected index
 * and comparing it with the new one on each change.
 */
package com.torberex.gma.core.listeners;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TabHost;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.AnimationHelper;

/**
 * Slides the content of the newly selected tab in: from the right when moving to a tab further
 * right, from the left when moving back. Subclasses that override onTabChanged call super.
 */
public class AnimatedTabHostListener implements TabHost.OnTabChangeListener {
    private final TabHost mTabHost;
    private int mCurrentTab;

    public AnimatedTabHostListener(TabHost tabHost) {
        Log.v("public AnimatedTabHostListener(tabHost='", tabHost, "')");
        mTabHost = tabHost;
        mCurrentTab = tabHost.getCurrentTab();
    }

    @Override
    public void onTabChanged(String tabId) {
        Log.v("public void onTabChanged(tabId='", tabId, "')");
        final int newTab = mTabHost.getCurrentTab();
        final View currentView = mTabHost.getCurrentView();
        // No animation when the index is unchanged or the tab has no content view.
        if (currentView != null && newTab != mCurrentTab) {
            currentView.startAnimation(newTab > mCurrentTab ? AnimationHelper.inFromRight() : inFromLeft());
        }
        // Updated even when nothing animated, so the next change compares against the tab now
        // shown.
        mCurrentTab = newTab;
    }

    private static Animation inFromLeft() {
        final Animation template = AnimationHelper.inFromRight();
        // Starts one parent width to the left (-1.0) and ends in place; it borrows inFromRight's
        // duration and interpolator so both directions are timed alike.
        final Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(template.getDuration());
        animation.setInterpolator(template.getInterpolator());
        return animation;
    }
}
