/*
 * Extends TabHost but shrinks its tab content area to zero size and shows the pages in a ViewPager
 * below the tab strip instead. Each side follows the other: a tab change scrolls the pager, and a
 * page selection changes the tab. Tab tags are their indices, and tab i shows page i of the
 * adapter's list. Pages are hidden by making their tab GONE rather than deleted, and the adapter
 * counts only pages whose tab is visible. Pager positions and tab indices are therefore translated
 * through tabToVisiblePosition and visiblePositionToTab. The context must be a FragmentActivity,
 * because the adapter needs its support fragment manager.
 */
package com.torberex.gma.client.widgets;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

import java.util.ArrayList;

public class TabViewPager extends TabHost {
  private final ViewPager mViewPager;
  private final ViewPagerAdapter mViewPagerAdapter;
  private final TabWidget mTabWidget;
  private final Context mContext;

  public TabViewPager(Context context) {
    // Delegates to the two-argument constructor, so the log below runs after all setup.
    this(context, null);
    Log.v("public TabViewPager(context='", context, "')");
  }

  public TabViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
    Log.v("public TabViewPager(context='", context, "', attrs='", attrs, "')");
    mContext = context;

    final LinearLayout tabHostLayout = new LinearLayout(context);
    tabHostLayout.setOrientation(LinearLayout.VERTICAL);
    tabHostLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

    mTabWidget = new TabWidget(context);
    mTabWidget.setId(android.R.id.tabs);
    tabHostLayout.addView(mTabWidget, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    final FrameLayout frameLayout = new FrameLayout(context);
    frameLayout.setId(android.R.id.tabcontent);
    // setup() needs the tabcontent frame, but it gets zero width and height, which keeps the
    // host's own content out of view.
    tabHostLayout.addView(frameLayout, new LinearLayout.LayoutParams(0, 0));

    mViewPager = new ViewPager(context);
    // FragmentStatePagerAdapter adds its fragments to a container found by id, so the pager needs
    // one.
    mViewPager.setId(R.id.viewPager);
    tabHostLayout.addView(mViewPager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    addView(tabHostLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // setup() runs after the layout holding the tabs and tabcontent ids is attached, and before
    // any tab is added.
    setup();

    setOnTabChangedListener(new OnTabChangeListener() {
      @Override
      public void onTabChanged(String position) {
        Log.v("public void onTabChanged(position='", position, "')");
        // The tag is the tab index set in addPage; it is converted to the pager position, which
        // skips hidden tabs.
        mViewPager.setCurrentItem(tabToVisiblePosition(Integer.parseInt(position)), true);
      }
    });

    mViewPagerAdapter = new ViewPagerAdapter(((FragmentActivity) context).getSupportFragmentManager());
    mViewPager.setAdapter(mViewPagerAdapter);
    mViewPager.setOnPageChangeListener(new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.v("public void onPageScrolled(position='", position, "', positionOffset='", positionOffset, "', positionOffsetPixels='", positionOffsetPixels, "')");
      }

      @Override
      public void onPageSelected(int position) {
        Log.v("public void onPageSelected(position='", position, "')");
        // Converts the pager position back to a tab index. TabHost ignores an index equal to the
        // current tab or outside its range, including -1, so the call that comes back from
        // onTabChanged stops here.
        setCurrentTab(visiblePositionToTab(position));
      }

      @Override
      public void onPageScrollStateChanged(int state) {
        Log.v("public void onPageScrollStateChanged(state='", state, "')");
      }
    });
  }

  public TextView addPage(final View view) {
    Log.v("public TextView addPage(view='", view, "')");

    // The new tab's index equals the number of indicators already present. It must match the
    // page's index in the adapter's list, which holds as long as tabs are only added here.
    final int viewPosition = mTabWidget.getChildCount();

    final TabSpec tabSpec = newTabSpec(String.valueOf(viewPosition));
    // The indicator starts with an empty label; addPageWithTitle sets the text afterwards.
    tabSpec.setIndicator("");
    tabSpec.setContent(new TabContentFactory() {
      @Override
      public View createTabContent(String tag) {
        Log.v("public View createTabContent(tag='", tag, "')");
        //
        // As we're not using the local TabHost widget to display
        // the TabsView but the ViewPager, we don't want to display
        // any thing in the TabHost.
        //
        return new View(mContext);
      }
    });
    addTab(tabSpec);
    // ArrayList.add always returns true, so the adapter is always told to recount.
    if (mViewPagerAdapter.getPages().add(view)) {
      mViewPagerAdapter.notifyDataSetChanged();
    }
    final ViewGroup viewGroup = (ViewGroup) mTabWidget.getChildTabViewAt(viewPosition);
    if (viewGroup != null) {
      // The label is read as the last child of the default indicator layout; it is centered and
      // follows its parent's pressed or selected state.
      TextView textView = (TextView) viewGroup.getChildAt(viewGroup.getChildCount() - 1);

      if (textView != null) {
        textView.setCompoundDrawablePadding(10);
        textView.setGravity(Gravity.CENTER);
        textView.setDuplicateParentStateEnabled(true);
      }
      return textView;
    }
    return null;
  }

  public void removePage(final View view) {
    Log.v("public void removePage(view='", view, "')");
    View viewToRemove = null;
    // Pages are matched by identity, not equals, and a view not in the list changes nothing. The
    // page stays in the list so that later indices still line up with their tabs.
    for (View page : mViewPagerAdapter.getPages()) {
      if (page == view) {
        viewToRemove = page;
        break;
      }
    }
    if (viewToRemove != null) {
      // The tab is hidden rather than removed: the tab host and its click listeners keep tabs by index.
      mTabWidget.getChildTabViewAt(mViewPagerAdapter.getPages().indexOf(viewToRemove)).setVisibility(View.GONE);
      mViewPagerAdapter.notifyDataSetChanged();
    }
  }

  public View addPageWithTitle(final int titleId, final View view) {
    Log.v("public View addPageWithTitle(titleId='", titleId, "', view='", view, "')");
    // Throws AssertionError when the view has no context, before the string resource is resolved.
    if (this.getContext() == null) {
      throw new AssertionError();
    }
    return addPageWithTitle(getContext().getString(titleId), view);
  }

  public View addPageWithTitle(final String title, final View view) {
    Log.v("public View addPageWithTitle(title='", title, "', view='", view, "')");
    // The label returned by addPage is written to directly, so addPage must find an indicator.
    TextView textView = addPage(view);
    textView.setText(title);
    return textView;
  }

  public void enableTab(final TextView tabTextView, final boolean enabled) {
    Log.v("public void enableTab(tabTextView='", tabTextView, "', enabled='", enabled, "')");

    // Hides or shows the tab's indicator, then makes the adapter recount so the page leaves or
    // rejoins the pager.
    final ViewGroup tabWidgetView = (ViewGroup) tabTextView.getParent();
    if (tabWidgetView != null) {
      tabWidgetView.setVisibility(!enabled ? View.GONE : View.VISIBLE);
    }
    mTabWidget.invalidate();
    mViewPagerAdapter.notifyDataSetChanged();
  }

  @Override
  public final TabWidget getTabWidget() {
    return mTabWidget;
  }

  public final ViewPager getViewPager() {
    return mViewPager;
  }

  /**
   * Counts the tabs before tabIndex that are visible; a missing indicator counts as visible. For
   * example, with four tabs and tab 1 hidden, tab 3 gives 2, for tabs 0 and 2.
   */
  private int tabToVisiblePosition(final int tabIndex) {
    int visiblePosition = 0;
    for (int i = 0; i < tabIndex; i++) {
      final View tab = mTabWidget.getChildTabViewAt(i);
      if (tab == null || tab.getVisibility() == View.VISIBLE) {
        visiblePosition++;
      }
    }
    return visiblePosition;
  }

  /**
   * Inverse of tabToVisiblePosition: walks the tabs, counting visible ones, and returns the index
   * of the visible tab numbered position. With tab 1 hidden, position 2 gives tab 3; a position
   * past the last visible tab gives -1.
   */
  private int visiblePositionToTab(final int position) {
    int visiblePosition = 0;
    for (int i = 0; i < mViewPagerAdapter.getPages().size(); i++) {
      final View tab = mTabWidget.getChildTabViewAt(i);
      if (tab == null || tab.getVisibility() == View.VISIBLE) {
        if (visiblePosition == position) {
          return i;
        }
        visiblePosition++;
      }
    }
    return -1;
  }

  /**
   * This fragment only hands the pager a page view, which the adapter sets right after
   * construction.
   */
  public static class PageFragment extends Fragment {
    private View mView;

    public PageFragment() {
      Log.v("public PageFragment()");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
      Log.v("public View onCreateView(inflater='", inflater, "', container='", container, "', savedInstanceState='", savedInstanceState, "')");
      //
      // Detach the view from its previous parent before returning it.
      //
      if (mView != null && mView.getParent() != null) {
        ((ViewGroup) mView.getParent()).removeView(mView);
      }
      // A view may have only one parent, so adding a still-attached view to the new container
      // would throw IllegalStateException. Detaching it first lets a page view move to a newly
      // created fragment.
      return mView;
    }

    public void setView(final View view) {
      Log.v("public void setView(view='", view, "')");
      mView = view;
    }
  }

  /**
   * Custom PagerAdapter used to display the pages inside the ViewPager
   * widget.
   * <p/>
   * Only the pages whose tab is visible in the TabWidget are exposed, see
   * {@link #getVisiblePageView(int)}.
   */
  public class ViewPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Holds every page added through addPage, hidden ones included, each at the same index as its
     * tab.
     */
    private final ArrayList<View> mPages = new ArrayList<View>();

    public ViewPagerAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
      Log.v("public ViewPagerAdapter(fragmentManager='", fragmentManager, "')");
    }

    @Override
    public Fragment getItem(int position) {
      // A new fragment is made for each request, wrapping the page whose tab is visible at that
      // pager position.
      final PageFragment pageFragment = new PageFragment();
      pageFragment.setView(getVisiblePageView(position));
      return pageFragment;
    }

    @Override
    public int getCount() {
      // The count is recomputed on every call, so notifyDataSetChanged after hiding or showing a
      // tab changes the page count.
      return visiblePagesSize();
    }

    /**
     * Returns the live list; callers that change it must call notifyDataSetChanged.
     */
    public ArrayList<View> getPages() {
      return mPages;
    }

    /**
     * Returns the page View associated to a given position if its tab is
     * visible, or null if none.
     *
     * @param position a View position
     * @return The page View associated to a given position.
     */
    public View getVisiblePageView(final int position) {
      final int i = visiblePositionToTab(position);
      // For a position beyond the visible pages, visiblePositionToTab gives -1, which yields null
      // here.
      return i >= 0 ? mPages.get(i) : null;
    }

    /**
     * Returns the number of visible View inside the ViewPager.
     *
     * @return The number of visible View inside the ViewPager.
     */
    private int visiblePagesSize() {
      Log.v("private int visiblePagesSize()");

      // Besides counting, this loop sets each page GONE or VISIBLE to match its tab. For example,
      // four pages with tab 1 hidden give 4 - 1 = 3.
      int decrementNum = 0;

      for (int i = 0; i < mPages.size(); i++) {
        final ViewGroup viewGroup = (ViewGroup) mTabWidget.getChildTabViewAt(i);
        if (viewGroup != null && viewGroup.getVisibility() != View.VISIBLE) {
          mPages.get(i).setVisibility(View.GONE);
          decrementNum++;
        } else {
          mPages.get(i).setVisibility(View.VISIBLE);
        }
      }
      return mPages.size() - decrementNum;
    }
  }

  /**
   * Custom ViewPager whose measured height is its own measured height plus
   * the measured height of the current page View.
   */
  public static class ViewPager extends androidx.viewpager.widget.ViewPager {
    public ViewPager(Context context) {
      super(context);
      Log.v("public ViewPager(context='", context, "')");
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      Log.v("public void onMeasure(widthMeasureSpec='", widthMeasureSpec, "', heightMeasureSpec='", heightMeasureSpec, "')");
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);

      // The adapter is cast to ViewPagerAdapter, and the current page is looked up by its visible
      // position.
      final int currentPosition = getCurrentItem();
      ViewPagerAdapter viewPagerAdapter = (ViewPagerAdapter) getAdapter();
      View view = viewPagerAdapter.getVisiblePageView(currentPosition);
      int childHeight = 0;
      if (view != null) {
        // A height spec of 0 is UNSPECIFIED with size 0, so the page reports its full natural
        // height at the pager's width spec. For example, a pager measured at 48 plus a 300-pixel
        // page gives 348.
        view.measure(widthMeasureSpec, 0);
        childHeight = view.getMeasuredHeight();
      }

      final int width = getMeasuredWidth();
      final int height = getMeasuredHeight() + childHeight;
      setMeasuredDimension(width, height);
    }
  }
}
