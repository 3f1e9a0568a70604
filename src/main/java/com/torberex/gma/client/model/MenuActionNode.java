/*
 * Holds the state of one menu action: attributes arrive as strings through setAttribute, are
 * parsed into typed fields, and can be read back as strings through getAttribute or as typed
 * values through the getters. Each handled attribute has a flag that records whether it was ever
 * set, so callers can tell a default from an explicit value. Once the node is added, onAdded picks
 * a controller that matches the kind of controller its parent menu has. refreshController later
 * swaps that controller if the parent's kind has changed, then resets the attributes. isVisible
 * combines the hidden and default-view attributes.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.ActionBarMenuActionController;
import com.torberex.gma.client.controllers.ActionBarMenuController;
import com.torberex.gma.client.controllers.DialogMenuController;
import com.torberex.gma.client.controllers.FloatingActionButtonController;
import com.torberex.gma.client.controllers.ListMenuActionController;
import com.torberex.gma.client.controllers.ListMenuController;
import com.torberex.gma.core.android.Log;

public final class MenuActionNode extends AbstractActionNode implements IMenuActionNode {

    /**
     * The 18 attribute types this class handles itself; they are exactly the cases in
     * hasAttribute, getAttribute and setAttribute. The array is returned as is, so every caller
     * shares this one instance.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] { AttributeType.ACCELERATOR_NAME,
            AttributeType.ACCELERATOR_NAME2, AttributeType.ACCELERATOR_NAME3, AttributeType.ACCELERATOR_NAME4,
            AttributeType.ACTIVE, AttributeType.COMMENT, AttributeType.CONTEXT_MENU, AttributeType.DEFAULT_VIEW,
            AttributeType.DISCLOSURE_INDICATOR, AttributeType.HELP_NUM, AttributeType.HIDDEN, AttributeType.IMAGE,
            AttributeType.IS_HOT_KEY, AttributeType.NAME, AttributeType.TAB_INDEX_RT, AttributeType.TAG,
            AttributeType.TEXT, AttributeType.VALIDATE };

    /**
     * Null until onAdded runs, and still null afterwards if the parent's controller is neither an
     * ActionBarMenuController nor a ListMenuController.
     */
    private AbstractController mMenuActionController;
    /**
     * These defaults are what getAttribute and the getters report until setAttribute supplies a
     * value.
     */
    private String mAuiAcceleratorName = "";
    private String mAuiAcceleratorName2 = "";
    private String mAuiAcceleratorName3 = "";
    private String mAuiAcceleratorName4 = "";
    private boolean mAuiActive = false;
    private String mAuiComment = "";
    private ViewType mAuiContextMenu = ViewType.SHOW_IF_NO_EXPLICIT_VIEW;
    private ViewType mAuiDefaultView = ViewType.SHOW_IF_NO_EXPLICIT_VIEW;
    private boolean mAuiDisclosureIndicator = false;
    private int mAuiHelpNum = 0;
    private Visibility mAuiHidden = Visibility.VISIBLE;
    private String mAuiImage = "";
    private int mAuiIsHotKey = 0;
    private String mAuiName = "";
    private int mAuiTabIndexRt = 0;
    private String mAuiTag = "";
    private String mAuiText = "";

    private String mAuiValidate = "";

    /**
     * Each flag becomes true when setAttribute stores the matching attribute; nothing in this
     * class ever sets one back to false.
     */
    private boolean mHasAuiAcceleratorName = false;
    private boolean mHasAuiAcceleratorName2 = false;
    private boolean mHasAuiAcceleratorName3 = false;
    private boolean mHasAuiAcceleratorName4 = false;
    private boolean mHasAuiActive = false;
    private boolean mHasAuiComment = false;
    private boolean mHasAuiContextMenu = false;
    private boolean mHasAuiDefaultView = false;
    private boolean mHasAuiDisclosureIndicator = false;
    private boolean mHasAuiHelpNum = false;
    private boolean mHasAuiHidden = false;
    private boolean mHasAuiImage = false;
    private boolean mHasAuiIsHotKey = false;
    private boolean mHasAuiName = false;
    private boolean mHasAuiTabIndexRt = false;
    private boolean mHasAuiTag = false;
    private boolean mHasAuiText = false;
    private boolean mHasAuiValidate = false;

    /**
     * Only changed through setAlreadyAdded; nothing else in this class reads or writes it.
     */
    private boolean mAlreadyAdded = false;

    /**
     * Creates no controller; one is chosen only when onAdded runs.
     */
    public MenuActionNode(final Application app, final int idRef, final AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public MenuActionNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.MENU_ACTION;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(final AttributeType attr) {
        // Switching on a null attr throws NullPointerException. Any attribute type not listed here
        // falls through to the superclass.
        switch (attr) {
            case ACCELERATOR_NAME:
                return mHasAuiAcceleratorName;
            case ACCELERATOR_NAME2:
                return mHasAuiAcceleratorName2;
            case ACCELERATOR_NAME3:
                return mHasAuiAcceleratorName3;
            case ACCELERATOR_NAME4:
                return mHasAuiAcceleratorName4;
            case ACTIVE:
                return mHasAuiActive;
            case COMMENT:
                return mHasAuiComment;
            case CONTEXT_MENU:
                return mHasAuiContextMenu;
            case DEFAULT_VIEW:
                return mHasAuiDefaultView;
            case DISCLOSURE_INDICATOR:
                return mHasAuiDisclosureIndicator;
            case HELP_NUM:
                return mHasAuiHelpNum;
            case HIDDEN:
                return mHasAuiHidden;
            case IMAGE:
                return mHasAuiImage;
            case IS_HOT_KEY:
                return mHasAuiIsHotKey;
            case NAME:
                return mHasAuiName;
            case TAB_INDEX_RT:
                return mHasAuiTabIndexRt;
            case TAG:
                return mHasAuiTag;
            case TEXT:
                return mHasAuiText;
            case VALIDATE:
                return mHasAuiValidate;
        }
        return super.hasAttribute(attr);
    }

    @Override
    public final String getAttribute(final AttributeType attr) {
        switch (attr) {
            case ACCELERATOR_NAME:
                return mAuiAcceleratorName;
            case ACCELERATOR_NAME2:
                return mAuiAcceleratorName2;
            case ACCELERATOR_NAME3:
                return mAuiAcceleratorName3;
            case ACCELERATOR_NAME4:
                return mAuiAcceleratorName4;
            case ACTIVE:
                // Booleans are always reported as "1" or "0". Because setAttribute treats any
                // nonzero integer as true, setting "2" reads back as "1".
                return mAuiActive ? "1" : "0";
            case COMMENT:
                return mAuiComment;
            case CONTEXT_MENU:
                // View types are reported by their DVM names, the same form that setAttribute
                // parses with fromDvmName.
                return mAuiContextMenu.getDvmName();
            case DEFAULT_VIEW:
                return mAuiDefaultView.getDvmName();
            case DISCLOSURE_INDICATOR:
                return mAuiDisclosureIndicator ? "1" : "0";
            case HELP_NUM:
                return Integer.toString(mAuiHelpNum);
            case HIDDEN:
                return mAuiHidden.getDvmName();
            case IMAGE:
                return mAuiImage;
            case IS_HOT_KEY:
                return Integer.toString(mAuiIsHotKey);
            case NAME:
                return mAuiName;
            case TAB_INDEX_RT:
                return Integer.toString(mAuiTabIndexRt);
            case TAG:
                return mAuiTag;
            case TEXT:
                return mAuiText;
            case VALIDATE:
                return mAuiValidate;
        }
        return super.getAttribute(attr);
    }

    @Override
    public void setAttribute(final AttributeType attr, final String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
        // Each handled case stores the parsed value and raises its flag. An attribute not listed
        // is left to the superclass alone.
        switch (attr) {
            case ACCELERATOR_NAME:
                mAuiAcceleratorName = value;
                mHasAuiAcceleratorName = true;
                break;
            case ACCELERATOR_NAME2:
                mAuiAcceleratorName2 = value;
                mHasAuiAcceleratorName2 = true;
                break;
            case ACCELERATOR_NAME3:
                mAuiAcceleratorName3 = value;
                mHasAuiAcceleratorName3 = true;
                break;
            case ACCELERATOR_NAME4:
                mAuiAcceleratorName4 = value;
                mHasAuiAcceleratorName4 = true;
                break;
            case ACTIVE:
                // Integer.parseInt throws NumberFormatException on text such as "" or "true". The
                // exception leaves the flag and the old value unchanged, and super.setAttribute is
                // not reached. For example, "0" gives false and "-1" gives true.
                mAuiActive = Integer.parseInt(value) != 0;
                mHasAuiActive = true;
                break;
            case COMMENT:
                mAuiComment = value;
                mHasAuiComment = true;
                break;
            case CONTEXT_MENU:
                mAuiContextMenu = ViewType.fromDvmName(value);
                mHasAuiContextMenu = true;
                break;
            case DEFAULT_VIEW:
                mAuiDefaultView = ViewType.fromDvmName(value);
                mHasAuiDefaultView = true;
                break;
            case DISCLOSURE_INDICATOR:
                mAuiDisclosureIndicator = Integer.parseInt(value) != 0;
                mHasAuiDisclosureIndicator = true;
                break;
            case HELP_NUM:
                // The same parse failure rule applies to HELP_NUM, IS_HOT_KEY and TAB_INDEX_RT.
                mAuiHelpNum = Integer.parseInt(value);
                mHasAuiHelpNum = true;
                break;
            case HIDDEN:
                mAuiHidden = Visibility.fromDvmName(value);
                mHasAuiHidden = true;
                break;
            case IMAGE:
                mAuiImage = value;
                mHasAuiImage = true;
                break;
            case IS_HOT_KEY:
                mAuiIsHotKey = Integer.parseInt(value);
                mHasAuiIsHotKey = true;
                break;
            case NAME:
                mAuiName = value;
                mHasAuiName = true;
                break;
            case TAB_INDEX_RT:
                mAuiTabIndexRt = Integer.parseInt(value);
                mHasAuiTabIndexRt = true;
                break;
            case TAG:
                mAuiTag = value;
                mHasAuiTag = true;
                break;
            case TEXT:
                mAuiText = value;
                mHasAuiText = true;
                break;
            case VALIDATE:
                mAuiValidate = value;
                mHasAuiValidate = true;
                break;
        }

        // Runs for every attribute, including those handled above, and always after the local
        // field has been updated.
        super.setAttribute(attr, value);
    }

    /**
     * The getters return the typed value, or its default when the attribute was never set. The
     * matching has-methods tell the two cases apart.
     */
    public final String getAuiAcceleratorName() {
        return mAuiAcceleratorName;
    }

    public final String getAuiAcceleratorName2() {
        return mAuiAcceleratorName2;
    }

    public final String getAuiAcceleratorName3() {
        return mAuiAcceleratorName3;
    }

    public final String getAuiAcceleratorName4() {
        return mAuiAcceleratorName4;
    }

    public final boolean isAuiActive() {
        return mAuiActive;
    }

    @Override
    public final String getAuiComment() {
        return mAuiComment;
    }

    public final ViewType getAuiContextMenu() {
        return mAuiContextMenu;
    }

    public final ViewType getAuiDefaultView() {
        return mAuiDefaultView;
    }

    public final boolean isAuiDisclosureIndicator() {
        return mAuiDisclosureIndicator;
    }

    public final int getAuiHelpNum() {
        return mAuiHelpNum;
    }

    @Override
    public final Visibility getAuiHidden() {
        return mAuiHidden;
    }

    @Override
    public final String getAuiImage() {
        return mAuiImage;
    }

    public final int getAuiIsHotKey() {
        return mAuiIsHotKey;
    }

    public final String getAuiName() {
        return mAuiName;
    }

    public final int getAuiTabIndexRt() {
        return mAuiTabIndexRt;
    }

    @Override
    public final String getAuiTag() {
        return mAuiTag;
    }

    public final String getAuiText() {
        return mAuiText;
    }

    public final String getAuiValidate() {
        return mAuiValidate;
    }

    /**
     * These report only whether setAttribute ever stored the attribute. A value explicitly set to
     * the default still reports true.
     */
    public final boolean hasAuiAcceleratorName() {
        return mHasAuiAcceleratorName;
    }

    public final boolean hasAuiAcceleratorName2() {
        return mHasAuiAcceleratorName2;
    }

    public final boolean hasAuiAcceleratorName3() {
        return mHasAuiAcceleratorName3;
    }

    public final boolean hasAuiAcceleratorName4() {
        return mHasAuiAcceleratorName4;
    }

    public final boolean hasAuiActive() {
        return mHasAuiActive;
    }

    @Override
    public final boolean hasAuiComment() {
        return mHasAuiComment;
    }

    public final boolean hasAuiContextMenu() {
        return mHasAuiContextMenu;
    }

    public final boolean hasAuiDefaultView() {
        return mHasAuiDefaultView;
    }

    public final boolean hasAuiDisclosureIndicator() {
        return mHasAuiDisclosureIndicator;
    }

    public final boolean hasAuiHelpNum() {
        return mHasAuiHelpNum;
    }

    @Override
    public final boolean hasAuiHidden() {
        return mHasAuiHidden;
    }

    @Override
    public final boolean hasAuiImage() {
        return mHasAuiImage;
    }

    public final boolean hasAuiIsHotKey() {
        return mHasAuiIsHotKey;
    }

    public final boolean hasAuiName() {
        return mHasAuiName;
    }

    public final boolean hasAuiTabIndexRt() {
        return mHasAuiTabIndexRt;
    }

    @Override
    public final boolean hasAuiTag() {
        return mHasAuiTag;
    }

    public final boolean hasAuiText() {
        return mHasAuiText;
    }

    public final boolean hasAuiValidate() {
        return mHasAuiValidate;
    }

    public final boolean isAlreadyAdded() {
        return mAlreadyAdded;
    }

    public void setAlreadyAdded(final boolean value) {
        Log.v("public void setAlreadyAdded(value='", value, "')");
        this.mAlreadyAdded = value;
    }

    @Override
    public void onAdded() {
        super.onAdded();
        Log.v("public void onAdded()");

        // Requires a parent whose controller already exists. A null parent would throw
        // NullPointerException here.
        final AbstractController parentController = getParent().getController();

        // Under an action bar menu, a floating action gets a FloatingActionButtonController and
        // any other action gets an ActionBarMenuActionController. Under a list menu it gets a
        // ListMenuActionController. Any other parent kind leaves the controller untouched.
        if (parentController instanceof ActionBarMenuController) {
            if (isFloating()) {
                mMenuActionController = new FloatingActionButtonController(this);
            } else {
                mMenuActionController = new ActionBarMenuActionController(this);
            }
        } else if (parentController instanceof ListMenuController) {
            mMenuActionController = new ListMenuActionController(this);
        }
    }

    @Override
    public AbstractController getController() {
        // May return null, per the rules in onAdded.
        return mMenuActionController;
    }

    /**
     * Re-syncs the controller with the parent's current controller kind. It is meant to be called
     * after the parent menu's controller may have changed.
     */
    public final void refreshController() {
        Log.v("public void refreshController()");
        boolean controllerRefreshed = false;
        final AbstractController menuController = getParent().getController();
        // A dialog menu parent leaves everything as it is, with no replacement and no reset.
        if (!(menuController instanceof DialogMenuController)) {
            if (menuController instanceof ActionBarMenuController) {
                // The controller is replaced only when the current one is not an
                // ActionBarMenuActionController instance; otherwise it is kept and the attributes
                // are not reset.
                if (!(mMenuActionController instanceof ActionBarMenuActionController)) {
                    if (isFloating()) {
                        mMenuActionController = new FloatingActionButtonController(this);
                    } else {
                        mMenuActionController = new ActionBarMenuActionController(this);
                    }
                    controllerRefreshed = true;
                }
            } else if (menuController instanceof ListMenuController) {
                if (!(mMenuActionController instanceof ListMenuActionController)) {
                    mMenuActionController = new ListMenuActionController(this);
                    controllerRefreshed = true;
                }
            } else {
                // Any parent controller kind other than dialog, action bar or list menu is
                // rejected with an unchecked exception.
                throw new RuntimeException("MenuNode controller is of an unknown type");
            }
        }
        // resetAttributes runs only when a new controller was just created, so a refresh that
        // keeps the existing controller does not reset anything.
        if (controllerRefreshed) {
            resetAttributes();
        }
    }

    @Override
    public boolean isActionActive() {
        // False until ACTIVE has been set to a nonzero integer.
        return mAuiActive;
    }

    @Override
    public boolean hasActionName() {
        return mHasAuiName;
    }

    @Override
    public boolean hasActionText() {
        return mHasAuiText;
    }

    @Override
    public String getActionName() {
        // The part of the qualified name after the first dot, if any.
        final int i = mAuiName.indexOf(".");
        // For example, "file.print" gives "print" and "a.b.c" gives "b.c". A name with no dot,
        // including the empty default, is returned whole.
        if (i != -1) {
            return mAuiName.substring(i + 1);
        }
        return mAuiName;
    }

    @Override
    public String getQualifiedActionName() {
        // Returns the full name, dots included, e.g. "file.print".
        return mAuiName;
    }

    @Override
    public String getActionText() {
        return mAuiText;
    }

    @Override
    public boolean isVisible() {
        // Visible only when hidden is VISIBLE and the default view was either never set or set to
        // something other than SHOW_NEVER. For example, hidden VISIBLE with default view set to
        // SHOW_NEVER gives false, while a fresh node with no attributes set gives true.
        return (mAuiHidden == Visibility.VISIBLE) && (!mHasAuiDefaultView || (mAuiDefaultView != ViewType.SHOW_NEVER));

    }
}
