/*
 * Pages through an app-managed list of views using a private adapter, and swiping can be turned
 * off. appendView adds a view at once, but deleteView only queues it; the queue is emptied under
 * mLock on the next setCurrentItem call with a non-negative position. Because getItemPosition
 * always returns POSITION_NONE, each notifyDataSetChanged makes the pager rebuild its pages from
 * mViews.
 */
package com.torberex.gma.client.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torberex.gma.core.android.Log;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends androidx.viewpager.widget.ViewPager {

  /**
   * When false, both touch handlers return false, so the pager neither takes over drags nor
   * changes pages by swiping.
   */
  private boolean mIsSwipeEnabled = true;

  /**
   * Holds views waiting for removal and is only read or written inside synchronized blocks on
   * mLock.
   */
  private final List<View> mViewsToRemove = new ArrayList<View>();
  private final List<View> mViews = new ArrayList<View>();
  private final Object mLock = new Object();
  /**
   * Created by init, which both constructors call, and installed as the pager's adapter.
   */
  private PagerAdapter mPagerAdapter;

  public ViewPager(final Context context) {
    super(context);
    Log.v("public ViewPager(context='", context, "')");
    init();
  }

  public ViewPager(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    Log.v("public ViewPager(context='", context, "', attrs='", attrs, "')");
    init();
  }

  private void init() {
    Log.v("private void init()");
    mPagerAdapter = new PagerAdapter();
    setAdapter(mPagerAdapter);
  }

  @Override
  public boolean onInterceptTouchEvent(final MotionEvent event) {
    Log.v("public boolean onInterceptTouchEvent(event='", event, "')");
    // Returning false leaves touch events to children; super is called only while swiping is enabled.
    return mIsSwipeEnabled && super.onInterceptTouchEvent(event);
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    Log.v("public boolean onTouchEvent(event='", event, "')");
    return mIsSwipeEnabled && super.onTouchEvent(event);
  }

  @Override
  public void setCurrentItem(final int position) {
    Log.v("public void setCurrentItem(position='", position, "')");
    // The one-argument form never animates the page change.
    setCurrentItem(position, false);
  }

  @Override
  public void setCurrentItem(final int position, final boolean smooth) {
    Log.v("public void setCurrentItem(position='", position, "', smooth='", smooth, "')");
    // A negative position is ignored entirely, including the removal of queued views.
    if (position < 0) {
      return;
    }

    // The pager moves and its pages refresh only when the position actually changes, but queued
    // removals are applied either way.
    if (getCurrentItem() != position) {
      super.setCurrentItem(position, smooth);
      mPagerAdapter.notifyDataSetChanged();
    }

    // remove the views queued by deleteView
    synchronized (mLock) {
      for(View view : mViewsToRemove) {
        mViews.remove(view);
        mPagerAdapter.notifyDataSetChanged();
      }
      mViewsToRemove.clear();
    }
  }

  public void appendView(final View view) {
    Log.v("public void appendView(view='", view, "')");
    mViews.add(view);
    mPagerAdapter.notifyDataSetChanged();
  }

  public void deleteView(final View view) {
    Log.v("public void deleteView(view='", view, "')");
    synchronized (mLock) {
      mViewsToRemove.add(view);
    }
  }

  public void setSwipeEnabled(final boolean enableSwipe) {
    Log.v("public void setSwipeEnabled(enableSwipe='", enableSwipe, "')");
    mIsSwipeEnabled = enableSwipe;
  }

  // pager adapter
  private class PagerAdapter extends androidx.viewpager.widget.PagerAdapter {

    @Override
    public int getCount() {
      return mViews.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup collection, final int position) {
      Log.v("public Object instantiateItem(collection='", collection, "', position='", position, "')");
      // A View can have only one parent, so a view still attached elsewhere is detached first;
      // otherwise addView would throw an IllegalStateException.
      final View view = mViews.get(position);
      if (view.getParent() != null) {
        ((ViewGroup) view.getParent()).removeView(view);
      }
      collection.addView(view, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      return view;
    }

    @Override
    public void destroyItem(final ViewGroup collection, final int position, final Object view) {
      Log.v("public void destroyItem(collection='", collection, "', position='", position, "', view='", view, "')");
      collection.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
      // Each page's key object is the view itself.
      return view == object;
    }

    @Override
    public int getItemPosition(final Object object) {
      // Treats every page as gone, so each notifyDataSetChanged destroys and re-creates the pages;
      // this is how removed views disappear and shifted positions take effect.
      return POSITION_NONE;
    }

  }

}
