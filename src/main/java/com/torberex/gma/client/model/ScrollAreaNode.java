/*
 * Holds the attributes of one scroll area node in the model tree and owns the ScrollAreaController
 * that shows it. setAttribute parses incoming strings into typed fields, such as the row, offset,
 * page and buffer counts and the active flag, and records that each one was set. getAttribute
 * turns them back into strings, and attribute types not listed here are passed to the superclass.
 * The controller is created when the node is added, unless the node sits in a navigator window.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.ScrollAreaController;
import com.torberex.gma.core.android.Log;

public final class ScrollAreaNode extends AbstractNode {
    /**
     * Shared by every instance; getAttributeTypes returns this array itself rather than a copy.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.ACTIVE,
        AttributeType.BUFFER_SIZE,
        AttributeType.CURRENT_ROW,
        AttributeType.GRID_HEIGHT,
        AttributeType.GRID_WIDTH,
        AttributeType.NAME,
        AttributeType.OFFSET,
        AttributeType.PAGE_SIZE,
        AttributeType.POS_X,
        AttributeType.POS_Y,
        AttributeType.SIZE,
        AttributeType.TAG
    };

    /**
     * Null until onAdded runs, and it stays null for a scroll area inside a navigator window.
     */
    private ScrollAreaController mScrollAreaController;

    /**
     * Until the matching attribute arrives, getters return these defaults. Before the first
     * CURRENT_ROW update, getAuiCurrentRow gives -1.
     */
    private boolean mAuiActive = false;
    private int mAuiBufferSize = 0;
    private int mAuiCurrentRow = -1;
    private int mAuiGridHeight = 1;
    private int mAuiGridWidth = 1;
    private String mAuiName = "";
    private int mAuiOffset = 0;
    private int mAuiPageSize = 0;
    private int mAuiPosX = 0;
    private int mAuiPosY = 0;
    private int mAuiSize = 0;
    private String mAuiTag = "";
    /**
     * One flag per attribute, set to true by setAttribute and never cleared here. hasAttribute and
     * the hasAui getters read only these flags.
     */
    private boolean mHasAuiActive = false;
    private boolean mHasAuiBufferSize = false;
    private boolean mHasAuiCurrentRow = false;
    private boolean mHasAuiGridHeight = false;
    private boolean mHasAuiGridWidth = false;
    private boolean mHasAuiName = false;
    private boolean mHasAuiOffset = false;
    private boolean mHasAuiPageSize = false;
    private boolean mHasAuiPosX = false;
    private boolean mHasAuiPosY = false;
    private boolean mHasAuiSize = false;
    private boolean mHasAuiTag = false;

    public ScrollAreaNode(Application application, int id, AbstractNode parent) {
        super(application, id, parent);
        Log.v("public ScrollAreaNode(app='", application, "', idRef='", id, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.SCROLL_AREA;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType auiType) {
        switch (auiType) {
            case ACTIVE:
                return mHasAuiActive;

            case BUFFER_SIZE:
                return mHasAuiBufferSize;

            case CURRENT_ROW:
                return mHasAuiCurrentRow;

            case GRID_HEIGHT:
                return mHasAuiGridHeight;

            case GRID_WIDTH:
                return mHasAuiGridWidth;

            case NAME:
                return mHasAuiName;

            case OFFSET:
                return mHasAuiOffset;

            case PAGE_SIZE:
                return mHasAuiPageSize;

            case POS_X:
                return mHasAuiPosX;

            case POS_Y:
                return mHasAuiPosY;

            case SIZE:
                return mHasAuiSize;

            case TAG:
                return mHasAuiTag;

            default:
                return super.hasAttribute(auiType);
        }
    }

    /**
     * Returns defaults for attributes that were never set, for example "-1" for CURRENT_ROW and
     * "0" for ACTIVE.
     */
    @Override
    public final String getAttribute(AttributeType auiType) {
        String auiValue;

        switch (auiType) {
            case ACTIVE:
                // ACTIVE is always written back as "1" or "0", even if it was set from another
                // non-zero number.
                auiValue = (mAuiActive ? "1" : "0");
                break;

            case BUFFER_SIZE:
                auiValue = Integer.toString(mAuiBufferSize);
                break;

            case CURRENT_ROW:
                auiValue = Integer.toString(mAuiCurrentRow);
                break;

            case GRID_HEIGHT:
                auiValue = Integer.toString(mAuiGridHeight);
                break;

            case GRID_WIDTH:
                auiValue = Integer.toString(mAuiGridWidth);
                break;

            case NAME:
                auiValue = mAuiName;
                break;

            case OFFSET:
                auiValue = Integer.toString(mAuiOffset);
                break;

            case PAGE_SIZE:
                auiValue = Integer.toString(mAuiPageSize);
                break;

            case POS_X:
                auiValue = Integer.toString(mAuiPosX);
                break;

            case POS_Y:
                auiValue = Integer.toString(mAuiPosY);
                break;

            case SIZE:
                auiValue = Integer.toString(mAuiSize);
                break;

            case TAG:
                auiValue = mAuiTag;
                break;

            default:
                auiValue = super.getAttribute(auiType);
                break;
        }

        return auiValue;
    }

    /**
     * Numeric attributes go through Integer.parseInt, so an empty or non-numeric value throws
     * NumberFormatException before the field or its presence flag changes.
     */
    @Override
    public void setAttribute(AttributeType auiType, String auiValue) {
        Log.v("public void setAttribute(attr='", auiType, "', value='", auiValue, "')");

        switch (auiType) {
            case ACTIVE:
                // Any non-zero integer means active. "2" becomes true and is read back as "1",
                // while "0" becomes false.
                mAuiActive = (Integer.parseInt(auiValue) != 0);
                mHasAuiActive = true;
                break;

            case BUFFER_SIZE:
                mAuiBufferSize = Integer.parseInt(auiValue);
                mHasAuiBufferSize = true;
                break;

            case CURRENT_ROW:
                mAuiCurrentRow = Integer.parseInt(auiValue);
                mHasAuiCurrentRow = true;
                break;

            case GRID_HEIGHT:
                mAuiGridHeight = Integer.parseInt(auiValue);
                mHasAuiGridHeight = true;
                break;

            case GRID_WIDTH:
                mAuiGridWidth = Integer.parseInt(auiValue);
                mHasAuiGridWidth = true;
                break;

            case NAME:
                mAuiName = auiValue;
                mHasAuiName = true;
                break;

            case OFFSET:
                mAuiOffset = Integer.parseInt(auiValue);
                mHasAuiOffset = true;
                break;

            case PAGE_SIZE:
                mAuiPageSize = Integer.parseInt(auiValue);
                mHasAuiPageSize = true;
                break;

            case POS_X:
                mAuiPosX = Integer.parseInt(auiValue);
                mHasAuiPosX = true;
                break;

            case POS_Y:
                mAuiPosY = Integer.parseInt(auiValue);
                mHasAuiPosY = true;
                break;

            case SIZE:
                mAuiSize = Integer.parseInt(auiValue);
                mHasAuiSize = true;
                break;

            case TAG:
                mAuiTag = auiValue;
                mHasAuiTag = true;
                break;
        }

        // Called for every attribute type, after any local field is updated, so types this class
        // does not list still reach the superclass.
        super.setAttribute(auiType, auiValue);
    }

    public final boolean isAuiActive() {
        return mAuiActive;
    }

    public final int getAuiBufferSize() {
        return mAuiBufferSize;
    }

    public final int getAuiCurrentRow() {
        return mAuiCurrentRow;
    }

    public final int getAuiGridHeight() {
        return mAuiGridHeight;
    }

    public final int getAuiGridWidth() {
        return mAuiGridWidth;
    }

    public final String getAuiName() {
        return mAuiName;
    }

    public final int getAuiOffset() {
        return mAuiOffset;
    }

    public final int getAuiPageSize() {
        return mAuiPageSize;
    }

    public final int getAuiPosX() {
        return mAuiPosX;
    }

    public final int getAuiPosY() {
        return mAuiPosY;
    }

    public final int getAuiSize() {
        return mAuiSize;
    }

    public final String getAuiTag() {
        return mAuiTag;
    }

    public final boolean hasAuiActive() {
        return mHasAuiActive;
    }

    public final boolean hasAuiBufferSize() {
        return mHasAuiBufferSize;
    }

    public final boolean hasAuiCurrentRow() {
        return mHasAuiCurrentRow;
    }

    public final boolean hasAuiGridHeight() {
        return mHasAuiGridHeight;
    }

    public final boolean hasAuiGridWidth() {
        return mHasAuiGridWidth;
    }

    public final boolean hasAuiName() {
        return mHasAuiName;
    }

    public final boolean hasAuiOffset() {
        return mHasAuiOffset;
    }

    public final boolean hasAuiPageSize() {
        return mHasAuiPageSize;
    }

    public final boolean hasAuiPosX() {
        return mHasAuiPosX;
    }

    public final boolean hasAuiPosY() {
        return mHasAuiPosY;
    }

    public final boolean hasAuiSize() {
        return mHasAuiSize;
    }

    public final boolean hasAuiTag() {
        return mHasAuiTag;
    }

    /**
     * Unlike a screen, a scroll area with no WindowNode ancestor still gets a controller. Only a
     * navigator window ancestor prevents it.
     */
    @Override
    public final void onAdded() {
        Log.v("public void onAdded()");

        WindowNode window = getAncestor(WindowNode.class);

        if ((window == null) || (window.getAuiWindowType() != WindowType.NAVIGATOR)) {
            mScrollAreaController = new ScrollAreaController(this);
        }
    }

    /**
     * Returns null before onAdded and for scroll areas inside a navigator window, so callers must
     * check for null.
     */
    @Override
    public ScrollAreaController getController() {
        return mScrollAreaController;
    }
}
