/*
 * Builds and manages the FrameLayout that shows one window node, where every child view fills the
 * whole frame, and keeps that frame in step with styles, attributes, size and screen orientation.
 * The constructor creates the frame, attaches it to its parent, hides the soft keyboard and
 * applies the allowed orientations from the window's style. Size changes after the first layout
 * are turned into a "windowresized" action posted to the application's DVM input handler. Each
 * child add or removal queues one menu refresh through a Handler whose callback is this
 * controller. Style attributes also decide whether a floating action button is shown, which
 * actions it lists, and a default TTF color.
 */
package com.torberex.gma.client.controllers;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import com.torberex.gma.client.FloatingActionDefault;
import com.torberex.gma.client.OrientationManager;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IActionContainerNode;
import com.torberex.gma.client.model.IMenuActionNode;
import com.torberex.gma.client.model.MenuNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;

import java.util.HashMap;

/**
 * Controller class for the <windowNode/> tag.
 */
public class WindowController extends AbstractController implements Handler.Callback {

    /**
     * Kinds of floating action button a window can ask for through the materialFABType style
     * attribute, each keyed by the string used in that attribute.
     */
    public enum FABType {

        NONE("none"),
        SINGLE("single");

        /**
         * Filled once by the static block below from each constant's DVM name, so "none" maps to
         * NONE and "single" to SINGLE.
         */
        private static final HashMap<String, FABType> mLookup = new HashMap<String, FABType>();

        private final String mDvmName;

        static {
            FABType[] attrs = values();
            for (FABType attr : attrs) {
                mLookup.put(attr.getDvmName(), attr);
            }
        }

        FABType(String name) {
            mDvmName = name;
        }

        public String getDvmName() {
            return mDvmName;
        }

        /**
         * Returns null for any string that is not a known DVM name, including null, because no
         * entry has a null key.
         */
        public static FABType fromDvmName(String name) {
            Log.v("public FABType fromDvmName(name='", name, "')");
            return mLookup.get(name);
        }
    }

    private final WindowNode    mWindowNode;
    private final FrameLayout   mFrameLayout;
    /**
     * Not final because onRemoved clears it.
     */
    private       Handler       mMessageHandler;
    /**
     * The only message code this controller sends to itself; handleMessage ignores any other.
     */
    private static final int    MESSAGE_ID_MENU_REFRESH = 1;

    public static final String STYLE_MATERIAL_FLOATING_ACTION_BUTTON_TYPE          = "materialFABType";
    public static final String STYLE_MATERIAL_FLOATING_ACTION_BUTTON_ACTION_LIST   = "materialFABActionList";
    public static final String STYLE_ALLOWED_ORIENTATIONS                          = "allowedOrientations";
    public static final String STYLE_DEFAULT_TTF_COLOR                             = "defaultTTFColor";

    public WindowController(final WindowNode windowNode) {
        super(windowNode);
        Log.v("public WindowController(windowNode='", windowNode, "')");
        mWindowNode = windowNode;
        mMessageHandler = new Handler(this);

        mFrameLayout = new FrameLayout(getActivity());

        // Starting background only; onUpdateStyles may later apply a style color or restore the
        // default.
        mFrameLayout.setBackgroundColor(ActivityHelper.getColor(getActivity(), R.color.window_background));

        mFrameLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                Log.v("public void onLayoutChange(v='", v, "', left='", left, "', top='", top, "', right='", right, "', bottom='", bottom, "', oldLeft='", oldLeft, "', oldTop='", oldTop, "', oldRight='", oldRight, "', oldBottom='", oldBottom, "')");
                /*
                 * The layout has been resized but not at its first creation.
                 */
                if (((oldRight != 0) && (right != oldRight)) || ((oldBottom != 0) && (bottom != oldBottom))) {
                    // Only real resizes count: a zero old right or bottom marks the first layout,
                    // so going from 0 to 1080 is skipped, while a later change of right from 1080
                    // to 1920 fires the action.
                    if (mWindowNode.getApplication() != null) {
                        // Runs later on the DVM input handler, so the application, current window
                        // and action container are all checked again inside the runnable. The
                        // action goes to whichever window is current then, which may not be this
                        // one.
                        mWindowNode.getApplication().getDvmInputHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                if (mWindowNode.getApplication() != null && mWindowNode.getApplication().getUserInterfaceNode() != null) {
                                    WindowNode currentWindow = mWindowNode.getApplication().getUserInterfaceNode().getCurrentWindowNode();
                                    if (currentWindow != null) {
                                        IActionContainerNode actionContainerNode = currentWindow.getCurrentActionContainerNode();
                                        if (actionContainerNode != null) {
                                            IMenuActionNode windowResizeActionNode = actionContainerNode.getActionNode("windowresized");
                                            if (windowResizeActionNode != null) { // This action may not exist in the uaf.
                                                new ActionEvent(windowResizeActionNode).fire();
                                            } else {
                                                // Logged at debug level only, because the resize
                                                // action is optional, unlike the missing nodes
                                                // logged as errors below.
                                                Log.d("[CLIENT][CONTROLLER] No window resize action node, cannot send the action 'windowresized'");
                                            }
                                        } else {
                                            Log.e("[CLIENT][CONTROLLER] No action container node, cannot send the action 'windowresized'");
                                        }
                                    } else {
                                        Log.e("[CLIENT][CONTROLLER] No current window, cannot send the action 'windowresized'");
                                    }
                                }
                                // else, nothing to do
                            }
                        });
                    } else {
                        Log.e("[CLIENT][CONTROLLER] No application, cannot send the action 'windowresized'");
                    }
                }
            }
        });

        // Hide the soft keyboard (if any) every time the user changes of window,
        // this prevent the old window input form and command to keep its focus.
        addViewToParent(windowNode, this, mFrameLayout);
        ActivityHelper.hideSoftKeyboard(windowNode.getApplication().getActivity());
        // Applied on construction so each newly shown window sets its own allowed orientations.
        setScreenOrientationFromStyleAttribute();
    }

    @Override
    public void onUpdateStyles(final AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
        Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
        super.onUpdateStyles(stylePseudoSelectors);
        // Only the BACKGROUND style is handled here: an OK status applies the resolved color to
        // the frame, any other status restores the default background.
        getStylesManager().apply(new OnStyleChangedListener() {
            @Override
            public void onBackgroundColorChanged(StylesManager.Status status, int colorId, StyleHelper.From from) {
                Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "', from='", from, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyBackgroundColor(mFrameLayout, colorId, from);
                } else {
                    StyleHelper.restoreBackgroundColor(mFrameLayout, from);
                }
            }
        }, mWindowNode, mFrameLayout, StylesManager.Style.BACKGROUND);
    }

    @Override
    public final FrameLayout getView() {
        return mFrameLayout;
    }

    @Override
    public void onRemoved() {
        Log.v("public void onRemoved()");
        // Hide the soft keyboard (if any) every time the user changes of window,
        // this prevent the old window input form and command to keep its focus.
        ActivityHelper.hideSoftKeyboard(mWindowNode.getApplication().getActivity());
        // scheduleMenuRefresh uses this handler, so child views must be added or removed before
        // this point.
        mMessageHandler = null;
        removeViewFromParent(mWindowNode, mFrameLayout);
    }

    @Override
    public void addView(AbstractNode child, AbstractController childController, View view) {
        Log.v("public void addView(child='", child, "', childController='", childController, "', view='", view, "')");
        // Each child is sized to fill the frame, so later children are drawn over earlier ones.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mFrameLayout.addView(view, layoutParams);
        scheduleMenuRefresh();
    }

    @Override
    public void removeView(AbstractNode node, View view) {
        Log.v("public void removeView(node='", node, "', view='", view, "')");
        mFrameLayout.removeView(view);
        scheduleMenuRefresh();
    }

    @Override
    public void onSetAttribute(AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
        switch (attributeType) {
            case IMAGE:
                // IMAGE changes refresh the icon and NAME or TEXT changes refresh the title on the
                // controller of the enclosing user interface node, which must exist; other
                // attributes are ignored.
                UserInterfaceController ui = mWindowNode.getAncestor(UserInterfaceNode.class).getController();
                ui.updateWindowIcon();
                break;
            case NAME:
            case TEXT:
                ui = mWindowNode.getAncestor(UserInterfaceNode.class).getController();
                ui.updateWindowTitle();
                break;
            default:
                break;
        }
    }

    /**
     * Post a message to handle the menu refresh. This order call be delayed
     * to avoid issues with the "move" command of the userinterface container
     * when trying to access to nodes.
     */
    private void scheduleMenuRefresh() {
        Log.v("private void scheduleMenuRefresh()");
        // Dropping any pending refresh before sending a new one merges bursts: three addView calls
        // before the looper runs still give one refreshMenu.
        if (mMessageHandler.hasMessages(MESSAGE_ID_MENU_REFRESH)) {
            mMessageHandler.removeMessages(MESSAGE_ID_MENU_REFRESH);
        }
        mMessageHandler.sendEmptyMessage(MESSAGE_ID_MENU_REFRESH);
    }

    private void refreshMenu() {
        Log.v("private void refreshMenu()");
        // Each menu child of this window rebuilds its controller so it matches the window's
        // current children.
        for (MenuNode menuNode : mWindowNode.getChildren(MenuNode.class)) {
            menuNode.refreshController();
        }
    }

    @Override
    public final boolean handleMessage(Message msg) {
        Log.v("public boolean handleMessage(msg='", msg, "')");
        if (msg.what == MESSAGE_ID_MENU_REFRESH) {
            refreshMenu();
        }
        // Always reports the message as handled, whatever its code.
        return true;
    }

    @Override
    public void onOrientationChanged() {
        Log.v("public void onOrientationChanged()");
        // Make sure the split view is updated as well
        if (mWindowNode.isSplitViewFragment()) {
            mWindowNode.getSplitViewController().onOrientationChanged();
        }
    }

    public boolean isFloatingActionButtonEnabled() {
        String fabTypeString = mWindowNode.getStyleAttributeString(STYLE_MATERIAL_FLOATING_ACTION_BUTTON_TYPE);

        // A missing or unknown type string leaves the button enabled; only "none" turns it off.
        FABType fabType = FABType.fromDvmName(fabTypeString);
        if (fabType == null) {
            return true;
        }
        switch (fabType) {
            case NONE:
                return false;

            default:
                return true;
        }
    }

    public String[] getFloatingActionButtonActionList() {
        // Not set gives the full default action list; set but empty gives null, meaning no
        // actions; otherwise the value is split on commas without trimming, so "a,b" gives
        // {"a","b"} and "a, b" gives {"a"," b"}.
        String fabActionList = mWindowNode.getStyleAttributeString(STYLE_MATERIAL_FLOATING_ACTION_BUTTON_ACTION_LIST);
        if (fabActionList != null) {
            return (fabActionList.isEmpty()) ? null : fabActionList.split(",");
        } else {
            return FloatingActionDefault.valuesAsString();
        }
    }

    /**
     * Updates the allowed screen orientations for the window.
     */
    public void setScreenOrientationFromStyleAttribute() {
        Log.v("public void setScreenOrientationFromStyleAttribute()");
        String allowedOrientations = mWindowNode.getStyleAttributeString(STYLE_ALLOWED_ORIENTATIONS);

        // Make sure all are allowed if either the property is empty or not set
        if (allowedOrientations == null || allowedOrientations.isEmpty()) {
            allowedOrientations = "ALL";
        }

        // User events are held from here until the orientation listener below releases them, so
        // nothing is sent while the screen is still rotating.
        mWindowNode.getApplication().waitForUiToSendUserEvents();
        mWindowNode.getApplication().getOrientationManager().changeScreenOrientation(allowedOrientations, new OrientationManager.OnOrientationChangedListener() {

            @Override
            public void onOrientationChanged(int orientation) {
                Log.v("public void onOrientationChanged(orientation='", orientation, "')");
                mWindowNode.getApplication().releaseUserEvents();
            }
        });
    }

    /**
     * @return The default TTF color if specified in the DVM, null if not specified.
     */
    public String getDefaultTTFColorFromStyleAttribute() {
        String ttfColorStyleAttribute = mWindowNode.getStyleAttributeString(STYLE_DEFAULT_TTF_COLOR);

        // An empty attribute counts as unset, so callers only need to test for null.
        return (ttfColorStyleAttribute == null || ttfColorStyleAttribute.isEmpty()) ? null : ttfColorStyleAttribute;
    }
}
