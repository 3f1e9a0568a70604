/*
 * Drives the application's root window area: a drawer layout holds a paging view with one page per
 * shown window, plus a navigation view for top menus, and the action bar's title and icon follow
 * the current window. Attribute changes on the root node arrive through onSetAttribute. A
 * current-window change is not applied at once; it is posted as one coalesced Handler message, and
 * handleMessage then picks the page, refreshes split views, the drawer, orientation and the
 * navigator. addView and removeView keep the pages in step with the window children, grouping
 * split-view windows into a shared WindowSplitViewController. Runtime status changes are sent as a
 * local broadcast of idle-action flags.
 */
package com.torberex.gma.client.controllers;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.DialogNode;
import com.torberex.gma.client.model.FolderNode;
import com.torberex.gma.client.model.FormNode;
import com.torberex.gma.client.model.IActionContainerNode;
import com.torberex.gma.client.model.IdleActionNode;
import com.torberex.gma.client.model.MenuNode;
import com.torberex.gma.client.model.PageNode;
import com.torberex.gma.client.model.TableNode;
import com.torberex.gma.client.model.ToolBarNode;
import com.torberex.gma.client.model.TopMenuGroupNode;
import com.torberex.gma.client.model.TopMenuNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.widgets.ViewPager;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.UriHelper;
import com.google.android.material.navigation.NavigationView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Acts as the requester for the action bar icon drawable and as the callback of its own Handler,
 * so drawable results and posted window changes both come back to this controller.
 */
public class UserInterfaceController extends AbstractController implements IDrawableRequester, Handler.Callback {
    public static final String ANDROID_KEEP_FOREGROUND_STYLE = "androidKeepForeground";
    /**
     * Bundle key holding whether the start drawer was open, written in onSaveInstanceState and
     * read in onRestoreInstanceState.
     */
    private static final String IS_SHOWN = "IS_SHOWN";
    /**
     * Message code for the deferred current-window switch; showCurrentWindow keeps at most one of
     * these queued.
     */
    private static final int PROCESS_CHANGE_CURRENT_WINDOW = 1000;

    /**
     * Runnable returned by the last setFocus call, held weakly; when it has already been
     * collected, nothing is removed from the input handler on the next focus change.
     */
    private WeakReference<Runnable> mFocusRunnable;
    private final UserInterfaceNode mUserInterfaceNode;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ViewPager mViewPager;
    private NavigationView mNavigationView;
    /**
     * Node that held focus at the previous FOCUS change; its controller is told it lost focus and
     * is restyled when focus moves.
     */
    private AbstractNode mLastFocusedNode;
    /**
     * Status recorded after each RUNTIME_STATUS change has been handled, so callers of
     * getLastRuntimeStatus see the previous status while that handling is still running.
     */
    private AbstractNode.RuntimeStatus mLastRuntimeStatus;

    /**
     * Mirrors the drawer state; only enableDrawer and disableDrawer change it.
     */
    private boolean mDrawerEnabled = false;
  
    /**
     * Everything view-related comes from the activity layout; when no drawer layout is found, the
     * toggle, paging view and navigation view all stay null.
     */
    public UserInterfaceController(final UserInterfaceNode pUserInterfaceNode) {
        super(pUserInterfaceNode);
        Log.v("public UserInterfaceController(userInterfaceNode='", pUserInterfaceNode, "')");

        mUserInterfaceNode = pUserInterfaceNode;
        mDrawerLayout = (DrawerLayout) this.getActivity().findViewById(R.id.drawer_layout);

        if (mDrawerLayout != null) {
            // The same topmenu string serves as both the open and the close description; the
            // toggle is handed to the activity and also listens to the drawer.
            mDrawerToggle = new ActionBarDrawerToggle(this.getActivity(), mDrawerLayout, null, R.string.topmenu, R.string.topmenu);
            this.getActivity().setDrawerToggle(mDrawerToggle);
            mDrawerLayout.addDrawerListener(mDrawerToggle);
            // The drawer starts locked closed and is only unlocked once invalidateDrawer finds a
            // top menu with at least one group.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            mDrawerLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(final View pView, final int pLeft, final int pTop, final int pRight, final int pBottom, final int pOldLeft, final int pOldTop, final int pOldRight, final int pOldBottom) {
                    Log.v("public void onLayoutChange(view='", pView, "', left='", pLeft, "', top='", pTop, "', right='", pRight, "', bottom='", pBottom, "', oldLeft='", pOldLeft, "', oldTop='", pOldTop, "', oldRight='", pOldRight, "', oldBottom='", pOldBottom, "')");
                    // A redraw is posted only when the bounds really moved, e.g. a width change
                    // from 1080 to 1920 after rotation; a layout pass with equal bounds does
                    // nothing.
                    if (pLeft != pOldLeft || pRight != pOldRight || pTop != pOldTop || pBottom != pOldBottom) {
                        pView.postInvalidate();
                    }
                }
            });

            this.mViewPager = (ViewPager) mDrawerLayout.findViewById(R.id.content_frame);
            // Swiping is off, so pages change only through setCurrentItem in handleMessage and the
            // visible page always follows the current window node.
            this.mViewPager.setSwipeEnabled(false);
            this.mNavigationView = (NavigationView) mDrawerLayout.findViewById(R.id.navigation_view);
            // A null tint list leaves menu item icons in their own colors instead of a single
            // tint.
            this.mNavigationView.setItemIconTintList(null);

            // Gives the navigation view animated layout changes when its children are added or
            // removed.
            LayoutTransition layoutTransition = new LayoutTransition();

            this.mNavigationView.setLayoutTransition(layoutTransition);
        }
    }

    public Handler getHandler() {
        return this.mHandler;
    }

    /**
     * Built with this controller as its callback on the thread that constructs it, so every queued
     * message ends up in handleMessage.
     */
    private final Handler mHandler = new Handler(this);

    @Override
    public boolean handleMessage(Message msg) {
        Log.v("public boolean handleMessage(msg='", msg, "')");

        switch (msg.what) {
            case PROCESS_CHANGE_CURRENT_WINDOW: {
                final WindowNode lWindowNode = this.mUserInterfaceNode.getCurrentWindowNode();

                // Prompt windows never get a page (addView skips them), so when one is current the
                // title, icon and page stay as they were.
                if (lWindowNode != null && !lWindowNode.isPromptWindow()) {
                    this.updateWindowTitle();
                    this.updateWindowIcon();

                    // The page index is found by counting only the windows that own a page: those
                    // with a controller that are normal, popup, or a split-view half. For a LEFT
                    // half, it is left out when the next window child is the current window; for a
                    // RIGHT half, when the previous window child is the current window. E.g.
                    // current window R with children [A normal, L left, R right]: L is skipped
                    // because it is followed by R, while A and R pass.
                    final int position = this.mUserInterfaceNode.getChildPositionWithConditions(lWindowNode, new AbstractNode.IConditionCallback() {
                        @Override
                        public boolean check(AbstractNode pNode) {
                            Log.v("public boolean check(node='", pNode, "')");

                            final WindowNode lCandidateWindowNode = (WindowNode) pNode;
                            final boolean lIsViewControllerFragment = (lCandidateWindowNode.getController() != null);
                            final boolean lIsSplitViewController = lCandidateWindowNode.isSplitViewFragment();
                            final boolean lIsLeftWindow = lCandidateWindowNode.getAuiWindowType() == AbstractNode.WindowType.LEFT;

                            final boolean lIsNoNext = (UserInterfaceController.this.mUserInterfaceNode.getChild(WindowNode.class, UserInterfaceController.this.mUserInterfaceNode.getChildPosition(lCandidateWindowNode) + 1) != lWindowNode);
                            final boolean lIsRightWindow = lCandidateWindowNode.getAuiWindowType() == AbstractNode.WindowType.RIGHT;
                            final boolean lIsNoPrevious = (UserInterfaceController.this.mUserInterfaceNode.getChild(WindowNode.class, UserInterfaceController.this.mUserInterfaceNode.getChildPosition(lCandidateWindowNode) - 1) != lWindowNode);

                            final boolean lIsNormalWindow = lCandidateWindowNode.getAuiWindowType() == AbstractNode.WindowType.NORMAL;
                            final boolean lIsPopupWindow = lCandidateWindowNode.getAuiWindowType() == AbstractNode.WindowType.POPUP;

                            boolean hasVisibleSplitViewChildren = lIsSplitViewController && ((lIsLeftWindow && lIsNoNext) || (lIsRightWindow && lIsNoPrevious));
                            boolean hasWindowToShow = hasVisibleSplitViewChildren || lIsNormalWindow || lIsPopupWindow;

                            return lIsViewControllerFragment && hasWindowToShow;
                        }
                    });


                    // A result of -1 means no window passed the condition, and the page, drawer
                    // and navigator are left untouched.
                    if (position != -1) {
                        // The split view is laid out again before the page switch so the combined
                        // page shows the current halves.
                        if (lWindowNode.isSplitViewFragment()) {
                            final WindowSplitViewController windowSplitViewController = lWindowNode.getSplitViewController();

                            windowSplitViewController.refreshLayout();
                        }

                        this.mViewPager.setCurrentItem(position);

                        // The drawer is rebuilt because the new window's form may carry its own
                        // top menu, and the orientation comes from that window's style.
                        if (lWindowNode.getController() != null) {
                            this.invalidateDrawer();

                            lWindowNode.getController().setScreenOrientationFromStyleAttribute();
                        }

                        // The navigator dialog, when present, marks the item that matches the
                        // newly shown window.
                        final WindowNode navigatorWindowNode = this.mUserInterfaceNode.getNavigatorWindowNode();
                        if (navigatorWindowNode != null) {
                            final IActionContainerNode lActionContainerNode = navigatorWindowNode.getCurrentActionContainerNode();
                            if (lActionContainerNode != null) {
                                final NavigatorDialogController navigatorDialogController = (NavigatorDialogController) lActionContainerNode.getController();
                                if (navigatorDialogController != null) {
                                    navigatorDialogController.updateCurrentItem();
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
        return true;
    }

    @Override
    public ViewPager getView() {
        return this.mViewPager;
    }

    public final DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }


    public final NavigationView getNavigationView() {
        return mNavigationView;
    }

    public final AbstractNode.RuntimeStatus getLastRuntimeStatus() {
        return mLastRuntimeStatus;
    }

    @Override
    public void onOrientationChanged() {
        Log.v("public void onOrientationChanged()");

        this.refreshActions();
    }

    /**
     * Brings forward the tab that contains the node: its nearest PageNode ancestor is found, the
     * parent folder is asked to switch to that page's index among same-type siblings. A null node
     * or a node outside any page leaves the tabs unchanged.
     */
    public void switchTabTo(final AbstractNode pSameTabFocusedNode) {
        Log.v("public void switchTabTo(node='", pSameTabFocusedNode, "')");
        if (pSameTabFocusedNode != null) {
            final PageNode pageNode = pSameTabFocusedNode.getAncestor(PageNode.class);

            if (pageNode != null) {
                FolderNode folderNode = (FolderNode) pageNode.getParent();

                folderNode.getController().switchTabTo(pageNode.getSameTypeIndex());
            }
        }
    }

    @Override
    public final void onSetAttribute(AbstractNode.AttributeType pAttributeType) {
        Log.v("public void onSetAttribute(attributeType='", pAttributeType, "')");

        switch (pAttributeType) {
            case IMAGE:
                this.updateWindowIcon();
                break;

            case CURRENT_WINDOW:
                // The page switch is deferred through the Handler, while the action visibility is
                // refreshed right away.
                this.showCurrentWindow();
                this.refreshActions();
                break;

            case FOCUS: {
                final AbstractNode lAbstractNode = this.mUserInterfaceNode.getFocusedNode();

                // The tab switch runs before the null check, but switchTabTo does nothing for
                // null.
                this.switchTabTo(lAbstractNode);

                if (lAbstractNode == null) {
                    break;
                }

                final AbstractController uiController = lAbstractNode.getController();
                boolean holderFound = false;
                if (uiController != null) {
                    if (uiController instanceof AbstractFocusableController) {
                        // A focus request still waiting on the input handler is removed first, so
                        // an older request cannot take effect after this one.
                        if (mFocusRunnable != null) {
                            Runnable lFocusRunnable = mFocusRunnable.get();
                            if (lFocusRunnable != null) {
                                this.getApplication().getDvmInputHandler().removeCallbacks(lFocusRunnable);
                            }
                        }
                        // The previously focused controller is told it lost focus before the new
                        // controller receives focus.
                        if (mLastFocusedNode != null) {
                            AbstractController lLastFocusedController = mLastFocusedNode.getController();
                            if (lLastFocusedController instanceof AbstractFocusableController) {
                                ((AbstractFocusableController) lLastFocusedController).onFocusedChanged(false);
                            }
                        }
                        final Runnable lFocusRunnable = ((AbstractFocusableController) uiController).setFocus(lAbstractNode);
                        mFocusRunnable = new WeakReference<>(lFocusRunnable);
                        holderFound = true;
                    }
                }
                // A node without a focusable controller only logs an error, yet it still becomes
                // the last focused node.
                if (!holderFound) {
                    Log.e("[CLIENT][CONTROLLER] Node '" + lAbstractNode.getTypeString() + "[" + lAbstractNode.getIdRef() + "]' has no focusable controller");
                }
                mLastFocusedNode = lAbstractNode;
                break;
            }

            case RUNTIME_STATUS: {
                // Order matters: the broadcast runs first, the node is notified second, and the
                // last status is stored only after both.
                onRuntimeStatusChanged(mUserInterfaceNode.getAuiRuntimeStatus());
                mUserInterfaceNode.onRuntimeStatusUpdated(mUserInterfaceNode.getAuiRuntimeStatus());
                mLastRuntimeStatus = mUserInterfaceNode.getAuiRuntimeStatus();
                break;
            }

            case TEXT:
                this.updateWindowTitle();
                break;
        }
    }

    @Override
    public final void addView(final AbstractNode pChild, final AbstractController pChildController, final View pView) {
        Log.v("public void addView(child='", pChild, "', childController='", pChildController, "', view='", pView, "')");

        if (pChild instanceof WindowNode) {
            final WindowNode lWindowNode = (WindowNode) pChild;

            if (lWindowNode.isSplitViewFragment()) {
                for (final WindowNode lWindowNodeItem : this.mUserInterfaceNode.getChildren(WindowNode.class)) {
                    final WindowSplitViewController splitViewController = lWindowNodeItem.getSplitViewController();

                    if (splitViewController != null && splitViewController.canAdd(lWindowNode)) {
                        splitViewController.addWindow(lWindowNode, pView);

                        break;
                    }
                }

                if (lWindowNode.getSplitViewController() == null) {
                    final WindowSplitViewController windowSplitViewController = new WindowSplitViewController(this.mUserInterfaceNode);
                    windowSplitViewController.addWindow(lWindowNode, pView);

                    this.mViewPager.appendView(windowSplitViewController.getView());
                }
            } else if (!lWindowNode.isPromptWindow()) {
                this.mViewPager.appendView(pView);
            }

            // A window added while no current window is set, or that is the current window,
            // schedules the page switch so it is shown.
            if (!this.mUserInterfaceNode.hasAuiCurrentWindow() || pChild.getIdRef() == this.mUserInterfaceNode.getAuiCurrentWindow()) {
                this.showCurrentWindow();
            }
        }
    }

    @Override
    public final void removeView(final AbstractNode pChild, final View pView) {
        Log.v("public void removeView(child='", pChild, "', view='", pView, "')");

        if (pChild instanceof WindowNode) {
            final WindowNode lWindowNode = (WindowNode) pChild;

            final WindowSplitViewController splitViewController = lWindowNode.getSplitViewController();
            if (splitViewController != null) {
                splitViewController.removeWindow(lWindowNode, pView);
            }
            // remove the window as a visible content
            this.mViewPager.deleteView(pView);

            this.updateWindowIcon();
            this.updateWindowTitle();
        }
    }

    @Override
    public final void onDrawableRetrieved(final Drawable pDrawable, final DrawableFactory.LoadedBy pLoadedBy) {
        Log.v("public void onDrawableRetrieved(drawable='", pDrawable, "')");
        if (pDrawable != null && this.getActivity() != null) {
            final ActionBar lActionBar = this.getActivity().getSupportActionBar();

            if (lActionBar != null) {
                lActionBar.setIcon(pDrawable);
            }
        }
    }

    @Override
    public final void onRemoved() {
        Log.v("public void onRemoved()");

        this.disableDrawer();
        for (final IdleActionNode idleActionNode : mUserInterfaceNode.getDescendants(IdleActionNode.class)) {
            AbstractIdleActionController idleActionController = idleActionNode.getController();
            if(idleActionController != null) {
                idleActionController.cancelTimer();
            }
        }

        this.getApplication().finishUI();
    }

    /**
     * Any queued switch is dropped before sending a new one, so several current-window changes in
     * quick succession produce a single handleMessage run.
     */
    private void showCurrentWindow() {
        Log.v("private void showCurrentWindow()");

        if (this.getHandler().hasMessages(PROCESS_CHANGE_CURRENT_WINDOW)) {
            this.getHandler().removeMessages(PROCESS_CHANGE_CURRENT_WINDOW);
        }
        this.getHandler().sendEmptyMessage(PROCESS_CHANGE_CURRENT_WINDOW);
    }

    /* package */void updateWindowTitle() {
        Log.v("public void updateWindowTitle()");

        final ActionBar actionBar = this.getActivity().getSupportActionBar();

        if (actionBar == null) {
            Log.w("No action bar: cannot update window title");
            return;
        }

        for (final WindowNode lWindowNode : this.mUserInterfaceNode.getChildren(WindowNode.class)) {
            if (lWindowNode.getAuiWindowType() == AbstractNode.WindowType.NAVIGATOR) {
                final IActionContainerNode lActionContainerNode = lWindowNode.getCurrentActionContainerNode();
                if (lActionContainerNode != null) {
                    final NavigatorDialogController navigatorDialogController = (NavigatorDialogController) lActionContainerNode.getController();
                    if (navigatorDialogController != null) {
                        navigatorDialogController.updateCurrentItem();
                    }
                }
            }
        }
        
        final WindowNode lWindowNode = this.mUserInterfaceNode.getCurrentWindowNode();

        if (lWindowNode != null && !lWindowNode.isPromptWindow()) {
            if (lWindowNode.isSplitViewFragment()) {
                actionBar.setTitle("");
            } else {
                String title = this.mUserInterfaceNode.getTitle();

                if (title == null) {
                    actionBar.setTitle("");
                } else {
                    if (this.mUserInterfaceNode.getImage() != null) {
                        actionBar.setTitle('\u00A0' + title);
                    } else {
                        actionBar.setTitle(title);
                    }
                }
            }
        }
    }

    /* package */void updateWindowIcon() {
        Log.v("public void updateWindowIcon()");

        final WindowNode lWindowNode = this.mUserInterfaceNode.getCurrentWindowNode();

        if (lWindowNode != null && !lWindowNode.isPromptWindow()) {
            ActionBar actionBar = this.getActivity().getSupportActionBar();

            if (actionBar == null) {
                Log.w("No action bar: cannot update window title");
                return;
            }

            for (final WindowNode win : this.mUserInterfaceNode.getChildren(WindowNode.class)) {
                if (win.getAuiWindowType() == AbstractNode.WindowType.NAVIGATOR) {
                    final Iterable<IActionContainerNode> actionContainerNodes = win.getChildren(IActionContainerNode.class);

                    if (actionContainerNodes.iterator().hasNext()) {
                        final IActionContainerNode lActionContainerNode = actionContainerNodes.iterator().next();
                        if (lActionContainerNode != null && lActionContainerNode.containsActionWithImage()) {
                            actionBar.setIcon(android.R.color.transparent);
                            return;
                        }
                    }
                }
            }

            
            String lImage = this.mUserInterfaceNode.getImage();
            // The dimension resource is read in pixels and used for both width and height.
            float iconSize = this.mUserInterfaceNode.getApplication().getActivity().getResources().getDimension(R.dimen.menu_icon_size);
            if (lImage != null) {
                this.mUserInterfaceNode.getApplication().getDrawableFactory().build(this, this.mUserInterfaceNode).setUri(UriHelper.parseAndCleanUri(lImage)).setWidth(iconSize).setHeight(iconSize).fire();
            }
            else {
                this.mUserInterfaceNode.getApplication().getDrawableFactory().build(this, this.mUserInterfaceNode).setResId(R.drawable.deploy_package_icon).setWidth(iconSize).setHeight(iconSize).fire();
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle pBundle) {
        Log.v("public void onSaveInstanceState(state='", pBundle, "')");
        pBundle.putBoolean(IS_SHOWN, mDrawerLayout.isDrawerOpen(Gravity.START));
    }

    @Override
    public void onRestoreInstanceState(final Bundle pBundle) {
        Log.v("public void onRestoreInstanceState(state='", pBundle, "')");
        if (pBundle.getBoolean(IS_SHOWN)) {
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Refreshes action visibility for the current non-prompt window. Toolbars count only when
     * their parent is a form; tables go through TableController; dialogs and menus through
     * ActionBarMenuController. Other action containers are skipped.
     */
    private void refreshActions() {
        Log.v("private void refreshActions()");

        final WindowNode lCurrentWindowNode = this.mUserInterfaceNode.getCurrentWindowNode();

        if (lCurrentWindowNode != null && !lCurrentWindowNode.isPromptWindow()) {
            for (IActionContainerNode actionContainerNode : this.mUserInterfaceNode.getActionContainerNodes()) {
                if (actionContainerNode instanceof ToolBarNode) {
                    ToolBarNode toolBarNode = (ToolBarNode) actionContainerNode;

                    if (toolBarNode.getParent() instanceof FormNode) {
                        ActionBarMenuController controller = (ActionBarMenuController) toolBarNode.getController();

                        if (controller != null) {
                            controller.refreshActionsVisibility();
                        }
                    }
                } else if (actionContainerNode instanceof TableNode) {
                    final AbstractController lController = actionContainerNode.getController();

                    if (lController instanceof TableController) {
                        ((TableController) lController).refreshActionsVisibility();
                    }
                } else if (actionContainerNode instanceof DialogNode || actionContainerNode instanceof MenuNode) {
                    if (actionContainerNode.getController() instanceof ActionBarMenuController) {
                        ((ActionBarMenuController) actionContainerNode.getController()).refreshActionsVisibility();
                    }
                }
            }
        }
    }

    /* package */void invalidateDrawer() {
        Log.v("public void invalidateDrawer()");

        TopMenuNode globalTopMenuNode = this.mUserInterfaceNode.getFirstChild(TopMenuNode.class);

        if (globalTopMenuNode != null) {
            if (globalTopMenuNode.getChildren(TopMenuGroupNode.class).iterator().hasNext()) {
                this.enableDrawer();
                // Every top menu in the tree receives -1 as the group id to show.
                this.showDrawerGroupFromId(-1);
            } else {
                this.disableDrawer();
            }
        } else {
            this.disableDrawer();
        }

        final Iterable<WindowNode> lWindowNodeChildren = this.mUserInterfaceNode.getChildren(WindowNode.class);

        for (final WindowNode lWindowNodeChild : lWindowNodeChildren) {
            FormNode lFormNode = lWindowNodeChild.getFirstChild(FormNode.class);

            if (lFormNode != null) {
                TopMenuNode topMenuNode = lFormNode.getFirstChild(TopMenuNode.class);

                if (topMenuNode != null) {
                    topMenuNode.getController().hide();
                }
            }
        }

        final WindowNode lWindow = this.mUserInterfaceNode.getCurrentWindowNode();

        if (lWindow != null) {
            FormNode formNode = lWindow.getFirstChild(FormNode.class);

            if (formNode != null) {
                TopMenuNode topMenuNode = formNode.getFirstChild(TopMenuNode.class);

                if (topMenuNode != null) {
                    if (topMenuNode.getChildren(TopMenuGroupNode.class).iterator().hasNext()) {
                        this.enableDrawer();
                        this.showDrawerGroupFromId(-1);
                    }
                }
            }
        }
    }

    /* package */void showDrawerGroupFromId(int groupId) {
        Log.v("public void showDrawerGroupFromId(groupId='", groupId, "')");

        Iterable<TopMenuNode> topMenuNodes = mUserInterfaceNode.getDescendants(TopMenuNode.class);

        for (final TopMenuNode topMenuNode : topMenuNodes) {
            topMenuNode.getController().showSubMenuFromGroupId(groupId);
        }
    }

    /**
     * The toggle listener is removed before it is added so it stays registered once even when this
     * runs repeatedly; syncState then updates the home indicator.
     */
    private void enableDrawer() {
        Log.v("public void enableDrawer()");

        ActionBar actionBar = this.getActivity().getSupportActionBar();

        this.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        this.mDrawerLayout.removeDrawerListener(this.mDrawerToggle);
        this.mDrawerLayout.addDrawerListener(this.mDrawerToggle);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        this.mDrawerToggle.syncState();
        mDrawerEnabled = true;
    }

    /**
     * Locks and closes the start drawer and hides the home button, then syncs the toggle
     * indicator.
     */
    private void disableDrawer() {
        Log.v("public void disableDrawer()");

        ActionBar actionBar = this.getActivity().getSupportActionBar();

        this.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        this.mDrawerLayout.closeDrawer(Gravity.START);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }
        this.mDrawerToggle.syncState();
        mDrawerEnabled = false;
    }

    public boolean isDrawerEnabled() {
        return mDrawerEnabled;
    }

    @Override
    public void onUpdateStyles(final AbstractNode.StylePseudoSelector... pStylePseudoSelector) {
        Log.v("public void onUpdateStyles(stylePseudoSelectors='", pStylePseudoSelector, "')");
        super.onUpdateStyles(pStylePseudoSelector);

        for (AbstractNode.StylePseudoSelector stylePseudoSelector : pStylePseudoSelector) {
            switch (stylePseudoSelector) {
                case FOCUS:
                    if (mLastFocusedNode != null && mLastFocusedNode != this.mUserInterfaceNode) {
                        if (mLastFocusedNode.getController() != null) {
                            mLastFocusedNode.getController().onUpdateStyles(AbstractNode.StylePseudoSelector.FOCUS);
                        }
                    }
                    AbstractNode lFocusedNode = this.mUserInterfaceNode.getFocusedNode();
                    if (lFocusedNode != null && lFocusedNode != this.mUserInterfaceNode) {
                        if (lFocusedNode.getController() != null) {
                            lFocusedNode.getController().onUpdateStyles(AbstractNode.StylePseudoSelector.FOCUS);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /* package */boolean isChildrenPrompt() {
        boolean lIsPrompt = false;
        final Iterable<WindowNode> lWindowNodes = this.mUserInterfaceNode.getDescendants(WindowNode.class);

        for (final WindowNode lWindowNode : lWindowNodes) {
            if (lWindowNode.isPromptWindow()) {
                lIsPrompt = true;
                break;
            }
        }
        return lIsPrompt;
    }

    /**
     * Only when the application reports user activity, a map from idle action id to enabled flag
     * is broadcast locally under BACKGROUND_TIMER_SERVICE_ADD_MAP. Timer idle actions and those
     * without a controller are left out. PROCESSING maps to false and INTERACTIVE to true; any
     * other status leaves the map empty. E.g. two idle actions with ids 12 and 15 under PROCESSING
     * give {12=false, 15=false}.
     */
    public void onRuntimeStatusChanged(final AbstractNode.RuntimeStatus pRuntimeStatus) {
        Log.v("public void onRuntimeStatusChanged(runtimeStatus='", pRuntimeStatus, "')");

        if (this.getApplication().getIsUserActivity()) {
            HashMap<Integer, Boolean> map = new HashMap<>();

            for (IdleActionNode idleActionNode : this.mUserInterfaceNode.getDescendants(IdleActionNode.class)) {
                if (!idleActionNode.isAuiTimer()) {
                    AbstractIdleActionController lIdleActionController = idleActionNode.getController();

                    if (lIdleActionController != null) {
                        if (pRuntimeStatus == AbstractNode.RuntimeStatus.PROCESSING) {
                            map.put(idleActionNode.getIdRef(), false);
                        } else if (pRuntimeStatus == AbstractNode.RuntimeStatus.INTERACTIVE) {
                            map.put(idleActionNode.getIdRef(), true);
                        }
                    }
                }
            }

            Intent actionIntent = new Intent("BACKGROUND_TIMER_SERVICE_ADD_MAP");
            actionIntent.putExtra("map", map);

            LocalBroadcastManager.getInstance(this.getApplication().getActivity()).sendBroadcast(actionIntent);
        }
    }
}
