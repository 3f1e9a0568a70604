/*
 * Keeps the twelve attributes of a screen-array field that is not shown, including its current
 * row, offset, page size and size counters, as typed fields that each pair with a received flag.
 * setAttribute parses the text, sets the field and flag, and then passes the same pair to
 * AbstractNode, also for types not handled here. getAttribute turns each field back into text and
 * hasAttribute reports its flag. Both defer types not listed here to the parent. The typed getters
 * and has-methods expose the same state without conversion.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Implementation of the <b>PhantomMatrix</b> node: a field of a screen array that is not shown. It
 * only keeps its attributes; it has no widget and no controller.
 */
public final class PhantomMatrixNode extends AbstractNode {
    /**
     * One array object serves every instance and is handed out as is by getAttributeTypes. Its
     * twelve entries match the twelve cases of each switch.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.ACTIVE, AttributeType.COL_NAME, AttributeType.CURRENT_ROW, AttributeType.DIALOG_TYPE,
        AttributeType.NAME, AttributeType.OFFSET, AttributeType.PAGE_SIZE, AttributeType.SIZE,
        AttributeType.SQL_TAB_NAME, AttributeType.TAB_INDEX, AttributeType.TAG, AttributeType.VAR_TYPE,
    };

    /**
     * Defaults until the attribute is received; the matching flag tells a received value from a
     * default, and is never cleared once set.
     */
    private boolean mAuiActive = false;
    private String mAuiColName = "";
    /**
     * This is the only default below zero in this class. Until CURRENT_ROW arrives,
     * getAuiCurrentRow gives -1 and getAttribute(CURRENT_ROW) gives "-1", while the offset and
     * sizes default to 0.
     */
    private int mAuiCurrentRow = -1;
    private DialogType mAuiDialogType = DialogType.NONE;
    private String mAuiName = "";
    private int mAuiOffset = 0;
    private int mAuiPageSize = 0;
    private int mAuiSize = 0;
    private String mAuiSqlTabName = "";
    private int mAuiTabIndex = 0;
    private String mAuiTag = "";
    private VariableType mAuiVarType = new VariableType();

    private boolean mHasAuiActive = false;
    private boolean mHasAuiColName = false;
    private boolean mHasAuiCurrentRow = false;
    private boolean mHasAuiDialogType = false;
    private boolean mHasAuiName = false;
    private boolean mHasAuiOffset = false;
    private boolean mHasAuiPageSize = false;
    private boolean mHasAuiSize = false;
    private boolean mHasAuiSqlTabName = false;
    private boolean mHasAuiTabIndex = false;
    private boolean mHasAuiTag = false;
    private boolean mHasAuiVarType = false;

    public PhantomMatrixNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public PhantomMatrixNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.PHANTOM_MATRIX;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        // Twelve types answer from the flags. For any other type, the answer is AbstractNode's.
        switch (attr) {
            case ACTIVE: return mHasAuiActive;
            case COL_NAME: return mHasAuiColName;
            case CURRENT_ROW: return mHasAuiCurrentRow;
            case DIALOG_TYPE: return mHasAuiDialogType;
            case NAME: return mHasAuiName;
            case OFFSET: return mHasAuiOffset;
            case PAGE_SIZE: return mHasAuiPageSize;
            case SIZE: return mHasAuiSize;
            case SQL_TAB_NAME: return mHasAuiSqlTabName;
            case TAB_INDEX: return mHasAuiTabIndex;
            case TAG: return mHasAuiTag;
            case VAR_TYPE: return mHasAuiVarType;
            default: return super.hasAttribute(attr);
        }
    }

    @Override
    public final String getAttribute(AttributeType attr) {
        // Unset attributes give their defaults: use hasAttribute to tell them apart.
        switch (attr) {
            // ACTIVE reads back only as "1" or "0", so a value received as "4" returns "1".
            case ACTIVE: return mAuiActive ? "1" : "0";
            case COL_NAME: return mAuiColName;
            // Integers are rendered by Integer.toString, so a CURRENT_ROW received as "+03" reads
            // back as "3".
            case CURRENT_ROW: return Integer.toString(mAuiCurrentRow);
            case DIALOG_TYPE: return mAuiDialogType.getDvmName();
            case NAME: return mAuiName;
            case OFFSET: return Integer.toString(mAuiOffset);
            case PAGE_SIZE: return Integer.toString(mAuiPageSize);
            case SIZE: return Integer.toString(mAuiSize);
            case SQL_TAB_NAME: return mAuiSqlTabName;
            case TAB_INDEX: return Integer.toString(mAuiTabIndex);
            case TAG: return mAuiTag;
            case VAR_TYPE: return mAuiVarType.getDvmName();
            default: return super.getAttribute(attr);
        }
    }

    @Override
    public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
        // A value that does not parse throws before the flag is set and before the parent class sees it.
        switch (attr) {
            case ACTIVE: mAuiActive = (Integer.parseInt(value) != 0); mHasAuiActive = true; break;
            case COL_NAME: mAuiColName = value; mHasAuiColName = true; break;
            // parseInt takes signed decimal text only and does not trim it, so " 3" or "3.0"
            // throws. Any value from -2147483648 to 2147483647 is stored as given, negatives
            // included.
            case CURRENT_ROW: mAuiCurrentRow = Integer.parseInt(value); mHasAuiCurrentRow = true; break;
            case DIALOG_TYPE: mAuiDialogType = DialogType.fromDvmName(value); mHasAuiDialogType = true; break;
            case NAME: mAuiName = value; mHasAuiName = true; break;
            case OFFSET: mAuiOffset = Integer.parseInt(value); mHasAuiOffset = true; break;
            // OFFSET, PAGE_SIZE and SIZE are each stored as received. Nothing here checks them
            // against one another or against CURRENT_ROW, so a CURRENT_ROW beyond SIZE is kept.
            case PAGE_SIZE: mAuiPageSize = Integer.parseInt(value); mHasAuiPageSize = true; break;
            case SIZE: mAuiSize = Integer.parseInt(value); mHasAuiSize = true; break;
            case SQL_TAB_NAME: mAuiSqlTabName = value; mHasAuiSqlTabName = true; break;
            case TAB_INDEX: mAuiTabIndex = Integer.parseInt(value); mHasAuiTabIndex = true; break;
            case TAG: mAuiTag = value; mHasAuiTag = true; break;
            case VAR_TYPE: mAuiVarType = new VariableType(value); mHasAuiVarType = true; break;
            default: break;
        }
        // This call comes after the switch for every attribute that parsed, handled here or not.
        // The parent therefore works with this node's field and flag already updated.
        super.setAttribute(attr, value);
    }

    /**
     * Each getter returns the typed field, default included. Pair it with the matching has-method
     * wherever a received value must be told from a default.
     */
    public final boolean isAuiActive() { return mAuiActive; }
    public final String getAuiColName() { return mAuiColName; }
    public final int getAuiCurrentRow() { return mAuiCurrentRow; }
    public final DialogType getAuiDialogType() { return mAuiDialogType; }
    public final String getAuiName() { return mAuiName; }
    public final int getAuiOffset() { return mAuiOffset; }
    public final int getAuiPageSize() { return mAuiPageSize; }
    public final int getAuiSize() { return mAuiSize; }
    public final String getAuiSqlTabName() { return mAuiSqlTabName; }
    public final int getAuiTabIndex() { return mAuiTabIndex; }
    public final String getAuiTag() { return mAuiTag; }
    public final VariableType getAuiVarType() { return mAuiVarType; }

    public final boolean hasAuiActive() { return mHasAuiActive; }
    public final boolean hasAuiColName() { return mHasAuiColName; }
    public final boolean hasAuiCurrentRow() { return mHasAuiCurrentRow; }
    public final boolean hasAuiDialogType() { return mHasAuiDialogType; }
    public final boolean hasAuiName() { return mHasAuiName; }
    public final boolean hasAuiOffset() { return mHasAuiOffset; }
    public final boolean hasAuiPageSize() { return mHasAuiPageSize; }
    public final boolean hasAuiSize() { return mHasAuiSize; }
    public final boolean hasAuiSqlTabName() { return mHasAuiSqlTabName; }
    public final boolean hasAuiTabIndex() { return mHasAuiTabIndex; }
    public final boolean hasAuiTag() { return mHasAuiTag; }
    public final boolean hasAuiVarType() { return mHasAuiVarType; }
}
