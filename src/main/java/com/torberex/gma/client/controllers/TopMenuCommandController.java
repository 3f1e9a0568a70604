/*
 * Drives one command entry of the navigation menu. The constructor finds the parent group node,
 * asks that group's controller for a new menu item, registers itself as the item's click listener
 * and then applies the node's attributes. Attribute changes arrive in onSetAttribute and become
 * the item's visibility, title, enabled state and icon. Icons are requested from the
 * DrawableFactory with this controller as the requester. A style change of the default TTF colour
 * triggers the same image request. A click fires an ActionEvent for the node and closes the
 * drawers of the enclosing user interface.
 */
package com.torberex.gma.client.controllers;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MenuItem;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.TopMenuCommandNode;
import com.torberex.gma.client.model.TopMenuGroupNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.UriHelper;

public class TopMenuCommandController extends AbstractActionController
        implements IDrawableRequester,
        MenuItem.OnMenuItemClickListener {
    /**
     * The item lives inside the parent group's submenu, so onRemoved hands it back through the
     * group controller instead of editing the menu directly.
     */
    private MenuItem mMenuItem;
    private TopMenuCommandNode mTopMenuCommandNode;
    /**
     * Resolved once in the constructor. The cast requires a command node to sit directly under a
     * TopMenuGroupNode; any other parent throws ClassCastException during construction.
     */
    private TopMenuGroupNode mTopMenuGroupNode;

    public TopMenuCommandController(TopMenuCommandNode topMenuCommandNode) {
        super(topMenuCommandNode);
        Log.v("public TopMenuCommandController(topMenuCommandNode='", topMenuCommandNode, "')");
        mTopMenuCommandNode = topMenuCommandNode;
        // retrieve the group
        mTopMenuGroupNode = (TopMenuGroupNode) topMenuCommandNode.getParent();

        // create menu item
        mMenuItem = mTopMenuGroupNode.getController().createMenuItem();
        // mMenuItem is assigned before the attribute step that follows, because onSetAttribute
        // dereferences it in every non-default case.
        mMenuItem.setOnMenuItemClickListener(this);

        // set attributes
        this.setAllAttributes(mTopMenuCommandNode);
    }

    public MenuItem getMenuItem() {
        return mMenuItem;
    }

    @Override
    public MenuItem getComponent() {
        return getMenuItem();
    }

    /**
     * After the base class handles the selectors, registers a listener for the DEFAULTTTF_COLOR
     * style on this node's item. When the colour changes, the work moves first to the UI thread
     * and then to the DVM input handler. There it stops if the activity is finishing or the status
     * is not OK; otherwise it repeats the IMAGE request.
     */
    @Override
    public void onUpdateStyles(AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
        Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
        super.onUpdateStyles(stylePseudoSelectors);
        // Captured so that the nested anonymous classes can pass this controller as the drawable
        // requester.
        final TopMenuCommandController controller = this;
        getStylesManager().apply(new OnStyleChangedListener() {
            @Override
            public void onDefaultTTFColorChanged(final StylesManager.Status status, final int colorId,
                    StyleHelper.From from) {
                Log.v("public void onDefaultTTFColorChanged(status='", status, "', colorId='", colorId, "')");
                TopMenuCommandController.this.getActivity().runOnUiThread(new Runnable() {
                    @Override public void run() {
                        Handler dvmInputhanlder = TopMenuCommandController.this.getActivity().getCurrentApplication()
                                .getDvmInputHandler();
                        // With no handler available, the image reload is skipped silently.
                        if (dvmInputhanlder != null) {
                            dvmInputhanlder.post(new Runnable() {
                                @Override
                                public void run() {
                                    boolean finishing = getActivity().isFinishing();
                                    if (finishing || status != StylesManager.Status.OK) {
                                        return;
                                    }
                                    String uri = mTopMenuCommandNode.getAuiImage();
                                    // An empty image URI requests nothing and leaves the current
                                    // icon in place.
                                    if (!uri.isEmpty()) {
                                        // Passing null with LoadedBy.INIT has no visible effect,
                                        // since onDrawableRetrieved ignores null drawables.
                                        onDrawableRetrieved(null, DrawableFactory.LoadedBy.INIT);

                                        mTopMenuCommandNode.getApplication().getDrawableFactory().build(controller,
                                                mTopMenuCommandNode).setUri(UriHelper.parseAndCleanUri(uri))
                                                .setWidth(Application.MENU_ICON_SIZE)
                                                .setHeight(Application.MENU_ICON_SIZE).fire();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }, mTopMenuCommandNode, mMenuItem, TopMenuCommandNode.class, StylesManager.Style.DEFAULTTTF_COLOR);
    }

    /**
     * Maps one changed node attribute onto the menu item. NAME and TEXT use the same title rule:
     * the node's text if it has one, else its name. For example, a node with no text and the name
     * "save" gets the title "save". NAME also asks for a default action icon when no image is set.
     */
    @Override
    public final void onSetAttribute(AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
        switch (attributeType) {
            case HIDDEN:
                // Only VISIBLE shows the item; every other visibility value hides it.
                mMenuItem.setVisible(mTopMenuCommandNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE);
                break;
            case NAME:
                String text;
                if (mTopMenuCommandNode.hasAuiText()) {
                    text = mTopMenuCommandNode.getAuiText();
                } else {
                    text = mTopMenuCommandNode.getAuiName();
                }
                mMenuItem.setTitle(text);
                // Without an explicit image, a default icon is looked up from the action name. An
                // explicit image is handled by the IMAGE case instead.
                if (!mTopMenuCommandNode.hasAuiImage()) {
                    fetchDefaultActionImageWithName(mTopMenuCommandNode, mTopMenuCommandNode.getActionName());
                }
                break;
            case TEXT:
                String textValue;
                if (mTopMenuCommandNode.hasAuiText()) {
                    textValue = mTopMenuCommandNode.getAuiText();
                } else {
                    textValue = mTopMenuCommandNode.getAuiName();
                }
                mMenuItem.setTitle(textValue);
                break;
            case ACTION_ACTIVE:
                mMenuItem.setEnabled(mTopMenuCommandNode.isActionActive());
                break;
            case IMAGE:
                String uri = mTopMenuCommandNode.getAuiImage();
                // An empty URI keeps the existing icon. Otherwise the image is requested square at
                // MENU_ICON_SIZE, with this controller as the requester.
                if (!uri.isEmpty()) {
                    onDrawableRetrieved(null, DrawableFactory.LoadedBy.INIT);

                    mTopMenuCommandNode.getApplication().getDrawableFactory().build(this, mTopMenuCommandNode).setUri(
                            UriHelper.parseAndCleanUri(uri)).setWidth(Application.MENU_ICON_SIZE)
                            .setHeight(Application.MENU_ICON_SIZE).fire();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Asks the parent group's controller to remove this item from its submenu.
     */
    @Override
    public final void onRemoved() {
        Log.v("public void onRemoved()");
        mTopMenuGroupNode.getController().removeMenuItem(mMenuItem);
    }

    /**
     * Trigger the action linked to the menu command node.
     */
    public void triggerAction() {
        Log.v("public void triggerAction()");
        new ActionEvent(mTopMenuCommandNode).fire();
    }

    /**
     * Null drawables are ignored, so the previous icon stays. This covers the INIT placeholder
     * call as well as real results.
     */
    @Override
    public void onDrawableRetrieved(Drawable drawable, DrawableFactory.LoadedBy loadedBy) {
        Log.v("public void onDrawableRetrieved(drawable='", drawable, "')");
        if (drawable != null) {
            mMenuItem.setIcon(drawable);
        }
    }

    /**
     * For a menu item, temporary visibility and permanent visibility are the same; both only
     * toggle the item.
     */
    @Override
    void setItemVisible(boolean visible) {
        mMenuItem.setVisible(visible);
    }

    @Override
    void setItemVisiblePermanently(boolean visible) {
        setItemVisible(visible);
    }

    /**
     * Returns the icon the item currently holds, which is null if none has been set.
     */
    @Override
    public Drawable getImageDrawable() {
        return mMenuItem.getIcon();
    }

    /**
     * Fires the action first, then closes the drawers, and returns false so normal menu handling
     * still proceeds.
     */
    @Override public boolean onMenuItemClick(MenuItem item) {
        Log.v("public boolean onMenuItemClick(item='", item, "')");
        // trigger the action
        triggerAction();

        // Close the drawers; does nothing if no drawer layout is attached
        UserInterfaceNode uiNode = mTopMenuCommandNode.getAncestor(UserInterfaceNode.class);
        // Each link in the chain may be absent, so all of them are null-checked before closing.
        if (uiNode != null && uiNode.getController() != null &&
				uiNode.getController().getDrawerLayout() != null) {
            uiNode.getController().getDrawerLayout().closeDrawers();
        }
        return false;
    }
}
