/*
 * Backs one menu group node with a submenu created by the top menu controller. When the group is
 * nested inside another group, it also gets a plain item in the parent's submenu, and clicking
 * that item opens this group. onSetAttribute and onDrawableRetrieved give both items the same
 * title, visibility and icon. Child controllers get their items from createMenuItem and return
 * them through removeMenuItem. onRemoved detaches the parent item, then drops the submenu.
 */
package com.torberex.gma.client.controllers;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.TopMenuGroupNode;
import com.torberex.gma.client.model.TopMenuNode;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.UriHelper;

import java.util.Locale;

public class TopMenuGroupController extends AbstractController implements IDrawableRequester {
    private final TopMenuNode mTopMenuNode;
    private AbstractNode mParentNode;
    private TopMenuGroupNode mTopMenuGroupNode;
    /**
     * Submenu that holds this group's children. Its own item, mMenuItemGroup, is the group's
     * header.
     */
    private SubMenu mSubMenu;
    /**
     * Entry in the parent group's submenu. It stays null for a group placed directly under the top
     * menu.
     */
    private MenuItem mMenuItem;
    private MenuItem mMenuItemGroup;
    /**
     * Last child item id handed out. Ids start at 1 and only increase, so an id freed by
     * removeMenuItem is never reused.
     */
    private int mLastChildItemId;

    public TopMenuGroupController(TopMenuGroupNode topMenuGroupNode) {
        super(topMenuGroupNode);
        Log.v("public TopMenuGroupController(topMenuGroupNode='", topMenuGroupNode, "')");
        mTopMenuGroupNode = topMenuGroupNode;
        mTopMenuNode = topMenuGroupNode.getAncestor(TopMenuNode.class);
        mParentNode = mTopMenuGroupNode.getParent();

        mSubMenu = mTopMenuNode.getController().createSubMenu(mTopMenuGroupNode);
        mMenuItemGroup = mSubMenu.getItem();
        // Only a nested group gets an entry in its parent's submenu. The null checks on mMenuItem
        // elsewhere depend on this.
        if (mParentNode instanceof TopMenuGroupNode) {
            TopMenuGroupNode parentGroupNode = (TopMenuGroupNode) mParentNode;
            mMenuItem = parentGroupNode.getController().createMenuItem();
            mMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Log.v("public boolean onMenuItemClick(item='", item, "')");
                    // Clicking the entry switches the drawer to this group's submenu.
                    mTopMenuNode.getController().showSubMenuFromNode(mTopMenuGroupNode);
                    return false;
                }
            });
        }

        // Attributes are applied last because onSetAttribute uses mMenuItemGroup and, for nested
        // groups, mMenuItem.
        this.setAllAttributes(mTopMenuGroupNode);
    }

    public SubMenu getSubMenu() {
        return mSubMenu;
    }

    @Override
    public SubMenu getComponent() {
        return getSubMenu();
    }

    @Override
    public final void onSetAttribute(AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
        switch (attributeType) {
            // The title is the node's text if present, else its name. It is written to the header
            // and to the parent entry.
            case NAME:
                String text;
                if (mTopMenuGroupNode.hasAuiText()) {
                    text = mTopMenuGroupNode.getAuiText();
                } else {
                    text = mTopMenuGroupNode.getAuiName();
                }
                mMenuItemGroup.setTitle(text);
                if (mMenuItem != null) {
                    mMenuItem.setTitle(text);
                }
                // Without an explicit image, an icon is requested from the lower-cased title with
                // setAskToVm(false), unlike the IMAGE request. For example, the title "Files"
                // yields a URI built from "files" in the default locale.
                if (!mTopMenuGroupNode.hasAuiImage()) {
                    mTopMenuGroupNode.getApplication().getDrawableFactory().build(this, mTopMenuGroupNode)
                            .setUri(UriHelper.parseAndCleanUri(text.toLowerCase(Locale.getDefault())))
                            .setWidth(Application.MENU_ICON_SIZE).setHeight(Application.MENU_ICON_SIZE)
                            .setAskToVm(false).fire();
                }
                break;
            case IMAGE:
                String uri = mTopMenuGroupNode.getAuiImage();
                // An empty URI keeps the current icon. The null INIT call has no effect here,
                // because onDrawableRetrieved ignores null.
                if (!uri.isEmpty()) {
                    onDrawableRetrieved(null, DrawableFactory.LoadedBy.INIT);

                    mTopMenuGroupNode.getApplication().getDrawableFactory().
                            build(this, mTopMenuGroupNode).setUri(UriHelper.parseAndCleanUri(uri)).setWidth(
                            Application.MENU_ICON_SIZE).setHeight(Application.MENU_ICON_SIZE).fire();
                }
                break;
            case HIDDEN:
                mMenuItemGroup.setVisible(mTopMenuGroupNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE);
                if (mMenuItem != null) {
                    mMenuItem.setVisible(mTopMenuGroupNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE);
                }
                break;
            // Unlike NAME, TEXT uses the text alone, with no fallback to the name and no icon
            // request.
            case TEXT:
                mMenuItemGroup.setTitle(mTopMenuGroupNode.getAuiText());
                if (mMenuItem != null) {
                    mMenuItem.setTitle(mTopMenuGroupNode.getAuiText());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void onRemoved() {
        Log.v("public void onRemoved()");
        // A root group has no parent entry, so only its submenu is removed.
        if (mMenuItem != null && mParentNode instanceof TopMenuGroupNode) {
            TopMenuGroupNode parentGroupNode = (TopMenuGroupNode) mParentNode;
            parentGroupNode.getController().removeMenuItem(mMenuItem);
        }
        mTopMenuNode.getController().removeSubMenu(mSubMenu);
    }

    public MenuItem createMenuItem() {
        Log.v("public MenuItem createMenuItem()");
        // Pre-increment gives the first child id 1, the next 2, and so on. Group and order stay
        // Menu.NONE.
        return mSubMenu.add(Menu.NONE, ++mLastChildItemId, Menu.NONE, null);
    }

    public void removeMenuItem(MenuItem menuItem) {
        Log.v("public void removeMenuItem(menuItem='", menuItem, "')");
        // Removes by item id, which is unique within this submenu because ids come from the
        // counter.
        mSubMenu.removeItem(menuItem.getItemId());
    }

    @Override
    public void onDrawableRetrieved(Drawable drawable, DrawableFactory.LoadedBy loadedBy) {
        Log.v("public void onDrawableRetrieved(drawable='", drawable, "')");
        // Null drawables leave both icons unchanged. Otherwise the header and the parent entry get
        // the same icon.
        if (drawable != null) {
            mMenuItemGroup.setIcon(drawable);
            if (mMenuItem != null) {
                mMenuItem.setIcon(drawable);
            }
        }
    }
}
