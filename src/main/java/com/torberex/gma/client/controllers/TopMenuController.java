/*
 * Manages the navigation menu of a user interface as a set of submenu groups. There is one group
 * per menu group node, keyed by that node's id reference. Group controllers call createSubMenu and
 * removeSubMenu, and mGroupStates records whether each group sits directly under the top menu.
 * showSubMenuFromNode switches the drawer to one group and wires the back button to climb to the
 * parent group. showSubMenuFromGroupId and hide set the visibility of every tracked group.
 */
package com.torberex.gma.client.controllers;

import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.TopMenuGroupNode;
import com.torberex.gma.client.model.TopMenuNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.core.android.Log;

public class TopMenuController extends AbstractController {
    /**
     * Order value passed to addSubMenu. Menus attached directly to the user interface use 1 and
     * other menus use 2, so global groups sort before form groups.
     */
    private static final int MENU_ORDER_GLOBAL = 1;
    private static final int MENU_ORDER_FORM = 2;
    /**
     * Sentinel group id for the top level of the menu rather than a real group.
     */
    public static final int ROOT_GROUP = -1;
    /**
     * Maps each group id to whether that group is a direct child of the top menu node. Its keys
     * are also the groups that hide and showSubMenuFromGroupId iterate over.
     */
    private final SparseBooleanArray mGroupStates = new SparseBooleanArray();
    private final TopMenuNode mTopMenuNode;
    private final UserInterfaceNode mUserInterfaceNode;

    public TopMenuController(TopMenuNode topMenuNode) {
        super(topMenuNode);
        Log.v("public TopMenuController(topMenuNode='", topMenuNode, "')");
        mTopMenuNode = topMenuNode;
        mUserInterfaceNode = topMenuNode.getAncestor(UserInterfaceNode.class);
        // Drawer invalidation is posted to the DVM input handler instead of running inside the
        // constructor.
        topMenuNode.getApplication().getDvmInputHandler().post(new Runnable() {
            @Override
            public void run() {
                mUserInterfaceNode.getController().invalidateDrawer();
            }
        });
    }

    private int getOrder() {
        // A parent UserInterfaceNode marks a global menu; any other parent is treated as a form
        // menu.
        if (mTopMenuNode.getParent() instanceof UserInterfaceNode) {
            return MENU_ORDER_GLOBAL;
        }
        return MENU_ORDER_FORM;
    }

    public Menu getMenu() {
        return mUserInterfaceNode.getController().getNavigationView().getMenu();
    }

    /**
     * The group's Android group id equals the node's id reference. The group starts hidden until a
     * show call makes it visible, and its root flag is stored for later visibility passes.
     */
    public SubMenu createSubMenu(AbstractNode topMenuGroupNode) {
        Log.v("public SubMenu createSubMenu(topMenuGroupNode='", topMenuGroupNode, "')");
        int groupId = topMenuGroupNode.getIdRef();
        boolean inRoot = topMenuGroupNode.getParent() instanceof TopMenuNode;
        SubMenu subMenu = getMenu().addSubMenu(groupId, Menu.NONE, getOrder(), null);
        getMenu().setGroupVisible(groupId, false);
        mGroupStates.put(groupId, inRoot);
        return subMenu;
    }

    /**
     * Reads the group id from the submenu's own item, which is the same id given at creation. The
     * group is then removed from both the menu and the state map.
     */
    public void removeSubMenu(SubMenu subMenu) {
        Log.v("public void removeSubMenu(subMenu='", subMenu, "')");
        int groupId = subMenu.getItem().getGroupId();
        this.getMenu().removeGroup(groupId);
        mGroupStates.delete(groupId);
    }

    /**
     * A group directly under the top menu is shown as ROOT_GROUP, and the back listener is cleared
     * to null. Nested groups get a back listener that shows their parent; the cast assumes that
     * parent is a TopMenuGroupNode.
     */
    public void showSubMenuFromNode(final TopMenuGroupNode topMenuGroupNode) {
        Log.v("public void showSubMenuFromNode(topMenuGroupNode='", topMenuGroupNode, "')");
        int groupId = topMenuGroupNode.getController().getSubMenu().getItem().getGroupId();
        if (topMenuGroupNode.getParent() instanceof TopMenuNode) {
            groupId = ROOT_GROUP;
        }
        final boolean isGroupRoot = groupId == ROOT_GROUP;

        mUserInterfaceNode.getController().showDrawerGroupFromId(groupId);

        mTopMenuNode.getApplication().getActivity().setOnNavigationBackClickListener(!isGroupRoot ?
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Log.v("public boolean onMenuItemClick(item='", item, "')");
                        TopMenuController.this.showSubMenuFromNode(
                                (TopMenuGroupNode) topMenuGroupNode.getParent());
                        return false;
                    }
                }
                : null);
    }

    public void showSubMenuFromGroupId(int groupId) {
        Log.v("public void showSubMenuFromGroupId(groupId='", groupId, "')");
        // The menu counts as anchored when it is global or belongs to the window currently shown.
        boolean topMenuIsAnchored = (mUserInterfaceNode.getCurrentWindowNode() == mTopMenuNode
                .getAncestor(WindowNode.class))
                || mTopMenuNode.getParent() instanceof UserInterfaceNode;
        boolean isGroupRoot = groupId == ROOT_GROUP;
        int groupIdKey;
        boolean inRoot;

        // Example: with groups {5: root, 7: nested}, groupId ROOT_GROUP and an anchored menu,
        // group 5 is shown and group 7 hidden. With groupId 7, group 5 is hidden and group 7
        // shown.
        for (int i = 0; i < mGroupStates.size(); i++) {
            groupIdKey = mGroupStates.keyAt(i);
            inRoot = mGroupStates.get(groupIdKey);
            getMenu().setGroupVisible(groupIdKey,
                    (isGroupRoot && inRoot && topMenuIsAnchored) || groupIdKey == groupId);
        }
    }

    /**
     * Hides every tracked group but keeps it in the map, so a later show call can bring it back.
     */
    public void hide() {
        Log.v("public void hide()");
        int groupIdKey;
        for (int i = 0; i < mGroupStates.size(); i++) {
            groupIdKey = mGroupStates.keyAt(i);
            getMenu().setGroupVisible(groupIdKey, false);
        }
    }

}
