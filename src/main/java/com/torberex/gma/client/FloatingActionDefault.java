/*
 * Maps a fixed set of action names to a default floating action button icon: "new", "append" and
 * "insert" use the plus icon, while "update" and "edit" use the edit icon. A static table built
 * once from values() turns a name back into its constant, and valuesAsString lists the names in
 * declaration order.
 */
package com.torberex.gma.client;

import com.torberex.gma.core.android.Log;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public enum FloatingActionDefault {
    NEW("new", MaterialDesignIconic.Icon.gmi_plus),
    APPEND("append", MaterialDesignIconic.Icon.gmi_plus),
    INSERT("insert", MaterialDesignIconic.Icon.gmi_plus),
    UPDATE("update", MaterialDesignIconic.Icon.gmi_edit),
    EDIT("edit", MaterialDesignIconic.Icon.gmi_edit);

    private String mActionName;
    private IIcon mIcon;

    /**
     * Filled by the static block below, which runs after all constants exist; every name is
     * distinct, so no entry overwrites another.
     */
    private static final HashMap<String, FloatingActionDefault> mLookup = new HashMap<>();

    static {
        for (FloatingActionDefault floatingActionDefault : FloatingActionDefault.values()) {
            mLookup.put(floatingActionDefault.getActionName(), floatingActionDefault);
        }
    }

    FloatingActionDefault(String actionName, IIcon icon) {
        mActionName = actionName;
        mIcon = icon;
    }

    public String getActionName() {
        return mActionName;
    }

    public IIcon getIcon() {
        return mIcon;
    }

    public static String[] valuesAsString() {
        Log.v(new Object[]{"public valuesAsString()"});
        List<String> list = new ArrayList<>();
        for (FloatingActionDefault p : FloatingActionDefault.values()) {
            list.add(p.getActionName());
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * The lookup is exact and case-sensitive: "edit" gives EDIT, while "Edit" or an unknown name
     * gives null.
     */
    public static FloatingActionDefault fromName(String actionName) {
        Log.v(new Object[]{"public FloatingActionDefault getCordovaPluginFromName(actionName='", actionName, "')"});
        return mLookup.get(actionName);
    }

}
