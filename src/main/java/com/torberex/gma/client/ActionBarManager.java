/*
 * Shares action bar menu items between several nodes, counting for each item the nodes that asked
 * for it. addOrGetLeftStaticMenuItem reuses an item already in the menu with the same id or
 * creates one shown always, then records the node in mMenuNodes. removeLeftStaticMenuItem drops
 * the node and deletes the item from the menu only once no node holds it any more. The menu is
 * read from the application's activity on every call, so that activity and its menu must exist.
 * cleanup forgets every holder but leaves the items in the menu.
 */
package com.torberex.gma.client;

import android.view.Menu;
import android.view.MenuItem;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.core.android.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionBarManager {

    private final Application mApplication;

    /**
     * <p>
     * Convert a MenuItem into a List of nodes that added it.
     */
    private final HashMap<MenuItem, List<AbstractNode>> mMenuNodes = new HashMap<>();

    public ActionBarManager(Application application) {
        Log.v( "public ActionBarManager(application='", application, "')" );
        mApplication = application;
    }

    /**
     * <p>
     * Adds a menu item to the menu of the activity left side only.
     */
    public StaticMenuItem addOrGetLeftStaticMenuItem( AbstractNode node, int itemId, int itemOrder, String title ) {
        Log.v( "public StaticMenuItem addOrGetLeftStaticMenuItem(node='", node, "', itemId='", itemId, "', itemOrder='", itemOrder, "', title='", title, "')" );
        Menu menu                = mApplication.getActivity().getMenu();
        MenuItem menuItem        = menu.findItem( itemId );
        StaticMenuItem staticMenuItem;

        //Only add the item if there isn't already one added with the same id.
        if( menuItem != null ) {
            // The item is already in the menu, perhaps added by another node, so it is wrapped
            // with hasBeenCreated false and its title and order are left as they were.
            staticMenuItem = new StaticMenuItem(menuItem,false);
        } else {
            menuItem         = menu.add( Menu.NONE, itemId, itemOrder, title );
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            staticMenuItem   = new StaticMenuItem(menuItem,true);
        }
        // A node is recorded at most once per item: node A adding id 5 twice leaves the list [A],
        // so one remove call releases it.
        if( mMenuNodes.containsKey(menuItem) ) {
            List<AbstractNode> nodes = mMenuNodes.get(menuItem);
            if (!nodes.contains(node)) {
                nodes.add(node);
            }
        } else {
            List<AbstractNode> nodes = new ArrayList<>();
            nodes.add(node);
            mMenuNodes.put(menuItem, nodes);
        }

        return staticMenuItem;
    }

    /**
     * <p>
     * Removes a menu item to the menu of the activity left side only.
     */
    public boolean removeLeftStaticMenuItem( AbstractNode node, int itemId ) {
        Log.v( "public boolean removeLeftStaticMenuItem(node='", node, "', itemId='", itemId, "')" );
        Menu menu        = mApplication.getActivity().getMenu();
        MenuItem menuItem = menu.findItem( itemId );
        // Items that are in the menu but not registered here, for example after cleanup, are left
        // alone and false is returned.
        if( menuItem != null && mMenuNodes.containsKey(menuItem) ) {
            List<AbstractNode> nodes = mMenuNodes.get(menuItem);
            nodes.remove(node);

            // Example: nodes A and B both added id 5; removing A leaves [B] and returns false,
            // then removing B empties the list, deletes the item and returns true.
            if( nodes.size() == 0 ) {
                mMenuNodes.remove( menuItem );
                menu.removeItem( menuItem.getItemId() );
                return true;
            }
        }
        return false;
    }

    public void cleanup() {
        Log.v( "public void cleanup()" );
        // Only the bookkeeping is cleared; items stay in the menu, and a later remove for them
        // returns false because they are no longer keys here.
        mMenuNodes.clear();
    }

    /**
     * Result of addOrGetLeftStaticMenuItem: the menu item plus whether this call created it, so a
     * caller can tell a new item from one that was already there.
     */
    public class StaticMenuItem {

        public MenuItem mMenuItem;

        public boolean mHasBeenCreated;

        public StaticMenuItem( MenuItem menuItem, boolean hasBeenCreated) {
            Log.v( "public StaticMenuItem(menuItem='", menuItem, "', hasBeenCreated='", hasBeenCreated, "')" );
            mMenuItem      = menuItem;
            mHasBeenCreated = hasBeenCreated;
        }

        public MenuItem getMenuItem() {
            return mMenuItem;
        }

        public boolean hasBeenCreated () {
            return mHasBeenCreated;
        }
    }
}
