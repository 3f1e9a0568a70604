/*
 * Lets a controller supply an action bar entry, a mutable holder for an icon drawable, a title and
 * a subtitle, any of which may stay null.
 */
package com.torberex.gma.client.controllers;

import android.graphics.drawable.Drawable;

import com.torberex.gma.core.android.Log;

public interface IActionBarTitler {
  Entry getActionBarEntry();

  /**
   * Nested in an interface, the class is implicitly public and static; final prevents subclassing.
   */
  final class Entry {
    private Drawable mDrawable;
    private String mTitle;
    private String mSubTitle;

    /**
     * All three values start null until set through the setters.
     */
    public Entry() {
      Log.v("public Entry()");

      mDrawable = null;
      mTitle = null;
      mSubTitle = null;
    }

    public Entry(
        final Drawable drawable,
        final String title, final String subTitle) {
      Log.v("public Entry(drawable='", drawable,
          "', title='", title,
          "', subTitle='", subTitle, "')");

      mDrawable = drawable;
      mTitle = title;
      mSubTitle = subTitle;
    }

    public Drawable getDrawable() {
      return mDrawable;
    }

    /**
     * Each setter replaces its value with no null check, so passing null clears it.
     */
    public void setDrawable(final Drawable drawable) {
      Log.v("public void setDrawable(drawable='", drawable, "')");

      mDrawable = drawable;
    }

    public String getTitle(){
      return mTitle;
    }

    public void setTitle(final String title) {
      Log.v("public void setTitle(title='", title, "')");

      mTitle = title;
    }

    public String getSubTitle(){
      return mSubTitle;
    }

    public void setSubTitle(final String subTitle) {
      Log.v("public void setSubTitle(subTitle='", subTitle, "')");

      mSubTitle = subTitle;
    }
  }
}
