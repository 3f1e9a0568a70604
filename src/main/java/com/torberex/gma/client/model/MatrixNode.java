/*
 * Keeps the state of a screen-array field, received as attributes, and passes attribute changes on
 * to the line controllers of the enclosing multiple-values container. Each listed attribute has a
 * typed field and a flag set on receipt. setAttribute parses strings in, getAttribute turns them
 * back into strings, and hasAttribute reads the flags. The node builds no controller itself.
 * Instead, onSetAttributes finds the nearest AbstractMultipleValuesContainerNode ancestor and, for
 * each of that container's line controllers, applies every changed attribute and then invalidates
 * the line.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;
import java.util.List;

/**
 * Implementation of the <b>Matrix</b> node: a field of a screen array in a scroll grid. Its widget
 * child decorates the values of its ValueList, one per line of the page shown from OFFSET; each
 * line of the scroll grid builds the widget controllers of its values (MatrixLineController).
 */
public final class MatrixNode extends AbstractNode implements IValueContainerNode {
    /**
     * This array has 26 entries, each matched by a case in all three switches below. Compared with
     * FormField it adds CURRENT_ROW, OFFSET, PAGE_SIZE, SIZE, STEP_X and STEP_Y and has no VALUE.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.ACTIVE, AttributeType.COL_NAME, AttributeType.CURRENT_ROW, AttributeType.CURSOR,
        AttributeType.CURSOR2, AttributeType.DEFAULT_VALUE, AttributeType.DIALOG_TYPE, AttributeType.HIDDEN,
        AttributeType.INCLUDE, AttributeType.NAME, AttributeType.NOT_NULL, AttributeType.NO_ENTRY,
        AttributeType.NUM_ALIGN, AttributeType.OFFSET, AttributeType.PAGE_SIZE, AttributeType.REQUIRED,
        AttributeType.SIZE, AttributeType.SQL_TAB_NAME, AttributeType.STEP_X, AttributeType.STEP_Y,
        AttributeType.TAB_INDEX, AttributeType.TAB_INDEX_RT, AttributeType.TAG, AttributeType.TEXT,
        AttributeType.TOUCHED, AttributeType.VAR_TYPE,
    };

    /**
     * Defaults until the attribute is received; the matching flag tells a received value from a
     * default, and is never cleared once set.
     */
    private boolean mAuiActive = false;
    private String mAuiColName = "";
    /**
     * This is the only integer default that is not 0. getAttribute reports "-1" until CURRENT_ROW
     * arrives, and hasAuiCurrentRow is the only way to tell a received -1 from this default.
     */
    private int mAuiCurrentRow = -1;
    private int mAuiCursor = 0;
    private int mAuiCursor2 = 0;
    private String mAuiDefaultValue = "";
    private DialogType mAuiDialogType = DialogType.NONE;
    private Visibility mAuiHidden = Visibility.VISIBLE;
    private String mAuiInclude = "";
    private String mAuiName = "";
    private boolean mAuiNotNull = false;
    private boolean mAuiNoEntry = false;
    private boolean mAuiNumAlign = false;
    /**
     * OFFSET, PAGE_SIZE and SIZE are stored exactly as parsed. This class does not compare them,
     * so a negative or out-of-range number is kept as it is.
     */
    private int mAuiOffset = 0;
    private int mAuiPageSize = 0;
    private boolean mAuiRequired = false;
    private int mAuiSize = 0;
    private String mAuiSqlTabName = "";
    private int mAuiStepX = 0;
    private int mAuiStepY = 0;
    private int mAuiTabIndex = 0;
    private int mAuiTabIndexRt = 0;
    private String mAuiTag = "";
    private String mAuiText = "";
    private boolean mAuiTouched = false;
    private VariableType mAuiVarType = new VariableType();

    /**
     * There is one flag per attribute field above. Only setAttribute sets a flag, and only after
     * the value has parsed, and no code here clears it.
     */
    private boolean mHasAuiActive = false;
    private boolean mHasAuiColName = false;
    private boolean mHasAuiCurrentRow = false;
    private boolean mHasAuiCursor = false;
    private boolean mHasAuiCursor2 = false;
    private boolean mHasAuiDefaultValue = false;
    private boolean mHasAuiDialogType = false;
    private boolean mHasAuiHidden = false;
    private boolean mHasAuiInclude = false;
    private boolean mHasAuiName = false;
    private boolean mHasAuiNotNull = false;
    private boolean mHasAuiNoEntry = false;
    private boolean mHasAuiNumAlign = false;
    private boolean mHasAuiOffset = false;
    private boolean mHasAuiPageSize = false;
    private boolean mHasAuiRequired = false;
    private boolean mHasAuiSize = false;
    private boolean mHasAuiSqlTabName = false;
    private boolean mHasAuiStepX = false;
    private boolean mHasAuiStepY = false;
    private boolean mHasAuiTabIndex = false;
    private boolean mHasAuiTabIndexRt = false;
    private boolean mHasAuiTag = false;
    private boolean mHasAuiText = false;
    private boolean mHasAuiTouched = false;
    private boolean mHasAuiVarType = false;

    /**
     * No controller is built here or later, because this class has no controller field.
     */
    public MatrixNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public MatrixNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.MATRIX;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {
            case ACTIVE: return mHasAuiActive;
            case COL_NAME: return mHasAuiColName;
            case CURRENT_ROW: return mHasAuiCurrentRow;
            case CURSOR: return mHasAuiCursor;
            case CURSOR2: return mHasAuiCursor2;
            case DEFAULT_VALUE: return mHasAuiDefaultValue;
            case DIALOG_TYPE: return mHasAuiDialogType;
            case HIDDEN: return mHasAuiHidden;
            case INCLUDE: return mHasAuiInclude;
            case NAME: return mHasAuiName;
            case NOT_NULL: return mHasAuiNotNull;
            case NO_ENTRY: return mHasAuiNoEntry;
            case NUM_ALIGN: return mHasAuiNumAlign;
            case OFFSET: return mHasAuiOffset;
            case PAGE_SIZE: return mHasAuiPageSize;
            case REQUIRED: return mHasAuiRequired;
            case SIZE: return mHasAuiSize;
            case SQL_TAB_NAME: return mHasAuiSqlTabName;
            case STEP_X: return mHasAuiStepX;
            case STEP_Y: return mHasAuiStepY;
            case TAB_INDEX: return mHasAuiTabIndex;
            case TAB_INDEX_RT: return mHasAuiTabIndexRt;
            case TAG: return mHasAuiTag;
            case TEXT: return mHasAuiText;
            case TOUCHED: return mHasAuiTouched;
            case VAR_TYPE: return mHasAuiVarType;
            // Attributes outside this node's list are answered by the parent class.
            default: return super.hasAttribute(attr);
        }
    }

    @Override
    public final String getAttribute(AttributeType attr) {
        // Unset attributes give their defaults: use hasAttribute to tell them apart.
        switch (attr) {
            // Booleans go out as "1" or "0", so a NOT_NULL received as "3" is read back as "1".
            case ACTIVE: return mAuiActive ? "1" : "0";
            case COL_NAME: return mAuiColName;
            // Numbers come back through Integer.toString, so a CURRENT_ROW sent as "+4" is read
            // back as "4".
            case CURRENT_ROW: return Integer.toString(mAuiCurrentRow);
            case CURSOR: return Integer.toString(mAuiCursor);
            case CURSOR2: return Integer.toString(mAuiCursor2);
            case DEFAULT_VALUE: return mAuiDefaultValue;
            case DIALOG_TYPE: return mAuiDialogType.getDvmName();
            case HIDDEN: return mAuiHidden.getDvmName();
            case INCLUDE: return mAuiInclude;
            case NAME: return mAuiName;
            case NOT_NULL: return mAuiNotNull ? "1" : "0";
            case NO_ENTRY: return mAuiNoEntry ? "1" : "0";
            case NUM_ALIGN: return mAuiNumAlign ? "1" : "0";
            case OFFSET: return Integer.toString(mAuiOffset);
            case PAGE_SIZE: return Integer.toString(mAuiPageSize);
            case REQUIRED: return mAuiRequired ? "1" : "0";
            case SIZE: return Integer.toString(mAuiSize);
            case SQL_TAB_NAME: return mAuiSqlTabName;
            case STEP_X: return Integer.toString(mAuiStepX);
            case STEP_Y: return Integer.toString(mAuiStepY);
            case TAB_INDEX: return Integer.toString(mAuiTabIndex);
            case TAB_INDEX_RT: return Integer.toString(mAuiTabIndexRt);
            case TAG: return mAuiTag;
            case TEXT: return mAuiText;
            case TOUCHED: return mAuiTouched ? "1" : "0";
            case VAR_TYPE: return mAuiVarType.getDvmName();
            default: return super.getAttribute(attr);
        }
    }

    @Override
    public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
        // A value that does not parse throws before the flag is set and before the parent class sees it.
        switch (attr) {
            // Any non-zero integer means true and "0" means false. A value with spaces, such as "
            // 1", or with words, such as "yes", throws NumberFormatException and leaves the flag
            // unset.
            case ACTIVE: mAuiActive = (Integer.parseInt(value) != 0); mHasAuiActive = true; break;
            case COL_NAME: mAuiColName = value; mHasAuiColName = true; break;
            // Negative numbers parse too, so a CURRENT_ROW of "-1" sets the flag while the value
            // stays equal to the default.
            case CURRENT_ROW: mAuiCurrentRow = Integer.parseInt(value); mHasAuiCurrentRow = true; break;
            case CURSOR: mAuiCursor = Integer.parseInt(value); mHasAuiCursor = true; break;
            case CURSOR2: mAuiCursor2 = Integer.parseInt(value); mHasAuiCursor2 = true; break;
            case DEFAULT_VALUE: mAuiDefaultValue = value; mHasAuiDefaultValue = true; break;
            case DIALOG_TYPE: mAuiDialogType = DialogType.fromDvmName(value); mHasAuiDialogType = true; break;
            case HIDDEN: mAuiHidden = Visibility.fromDvmName(value); mHasAuiHidden = true; break;
            case INCLUDE: mAuiInclude = value; mHasAuiInclude = true; break;
            case NAME: mAuiName = value; mHasAuiName = true; break;
            case NOT_NULL: mAuiNotNull = (Integer.parseInt(value) != 0); mHasAuiNotNull = true; break;
            case NO_ENTRY: mAuiNoEntry = (Integer.parseInt(value) != 0); mHasAuiNoEntry = true; break;
            case NUM_ALIGN: mAuiNumAlign = (Integer.parseInt(value) != 0); mHasAuiNumAlign = true; break;
            case OFFSET: mAuiOffset = Integer.parseInt(value); mHasAuiOffset = true; break;
            case PAGE_SIZE: mAuiPageSize = Integer.parseInt(value); mHasAuiPageSize = true; break;
            case REQUIRED: mAuiRequired = (Integer.parseInt(value) != 0); mHasAuiRequired = true; break;
            case SIZE: mAuiSize = Integer.parseInt(value); mHasAuiSize = true; break;
            case SQL_TAB_NAME: mAuiSqlTabName = value; mHasAuiSqlTabName = true; break;
            case STEP_X: mAuiStepX = Integer.parseInt(value); mHasAuiStepX = true; break;
            case STEP_Y: mAuiStepY = Integer.parseInt(value); mHasAuiStepY = true; break;
            case TAB_INDEX: mAuiTabIndex = Integer.parseInt(value); mHasAuiTabIndex = true; break;
            case TAB_INDEX_RT: mAuiTabIndexRt = Integer.parseInt(value); mHasAuiTabIndexRt = true; break;
            case TAG: mAuiTag = value; mHasAuiTag = true; break;
            case TEXT: mAuiText = value; mHasAuiText = true; break;
            case TOUCHED: mAuiTouched = (Integer.parseInt(value) != 0); mHasAuiTouched = true; break;
            // Each VAR_TYPE replaces the stored VariableType with a new one built from the string.
            case VAR_TYPE: mAuiVarType = new VariableType(value); mHasAuiVarType = true; break;
            default: break;
        }
        // This runs for every attribute, including those handled above. Unlisted attributes reach
        // only the parent class.
        super.setAttribute(attr, value);
    }

    @Override
    public final boolean isAuiActive() { return mAuiActive; }
    public final String getAuiColName() { return mAuiColName; }
    public final int getAuiCurrentRow() { return mAuiCurrentRow; }
    @Override
    public final int getAuiCursor() { return mAuiCursor; }
    @Override
    public final int getAuiCursor2() { return mAuiCursor2; }
    public final String getAuiDefaultValue() { return mAuiDefaultValue; }
    @Override
    public final DialogType getAuiDialogType() { return mAuiDialogType; }
    @Override
    public final Visibility getAuiHidden() { return mAuiHidden; }
    public final String getAuiInclude() { return mAuiInclude; }
    @Override
    public final String getAuiName() { return mAuiName; }
    public final boolean isAuiNotNull() { return mAuiNotNull; }
    @Override
    public final boolean isAuiNoEntry() { return mAuiNoEntry; }
    @Override
    public final boolean isAuiNumAlign() { return mAuiNumAlign; }
    public final int getAuiOffset() { return mAuiOffset; }
    public final int getAuiPageSize() { return mAuiPageSize; }
    public final boolean isAuiRequired() { return mAuiRequired; }
    public final int getAuiSize() { return mAuiSize; }
    public final String getAuiSqlTabName() { return mAuiSqlTabName; }
    public final int getAuiStepX() { return mAuiStepX; }
    public final int getAuiStepY() { return mAuiStepY; }
    public final int getAuiTabIndex() { return mAuiTabIndex; }
    public final int getAuiTabIndexRt() { return mAuiTabIndexRt; }
    public final String getAuiTag() { return mAuiTag; }
    @Override
    public final String getAuiText() { return mAuiText; }
    public final boolean isAuiTouched() { return mAuiTouched; }
    @Override
    public final VariableType getAuiVarType() { return mAuiVarType; }

    /**
     * These are the same flags that hasAttribute reports, for callers that know the attribute at
     * compile time.
     */
    public final boolean hasAuiActive() { return mHasAuiActive; }
    public final boolean hasAuiColName() { return mHasAuiColName; }
    public final boolean hasAuiCurrentRow() { return mHasAuiCurrentRow; }
    public final boolean hasAuiCursor() { return mHasAuiCursor; }
    public final boolean hasAuiCursor2() { return mHasAuiCursor2; }
    public final boolean hasAuiDefaultValue() { return mHasAuiDefaultValue; }
    @Override
    public final boolean hasAuiDialogType() { return mHasAuiDialogType; }
    @Override
    public final boolean hasAuiHidden() { return mHasAuiHidden; }
    public final boolean hasAuiInclude() { return mHasAuiInclude; }
    public final boolean hasAuiName() { return mHasAuiName; }
    public final boolean hasAuiNotNull() { return mHasAuiNotNull; }
    public final boolean hasAuiNoEntry() { return mHasAuiNoEntry; }
    @Override
    public final boolean hasAuiNumAlign() { return mHasAuiNumAlign; }
    public final boolean hasAuiOffset() { return mHasAuiOffset; }
    public final boolean hasAuiPageSize() { return mHasAuiPageSize; }
    public final boolean hasAuiRequired() { return mHasAuiRequired; }
    public final boolean hasAuiSize() { return mHasAuiSize; }
    public final boolean hasAuiSqlTabName() { return mHasAuiSqlTabName; }
    public final boolean hasAuiStepX() { return mHasAuiStepX; }
    public final boolean hasAuiStepY() { return mHasAuiStepY; }
    public final boolean hasAuiTabIndex() { return mHasAuiTabIndex; }
    public final boolean hasAuiTabIndexRt() { return mHasAuiTabIndexRt; }
    public final boolean hasAuiTag() { return mHasAuiTag; }
    @Override
    public final boolean hasAuiText() { return mHasAuiText; }
    public final boolean hasAuiTouched() { return mHasAuiTouched; }
    public final boolean hasAuiVarType() { return mHasAuiVarType; }

    /**
     * The matrix has no controller of its own: each line of the scroll grid passes the attributes
     * on to the controllers of the values it holds, then the line is invalidated as for a value.
     */
    @Override
    public void onSetAttributes(List<AttributeType> attributes) {
        Log.v("public void onSetAttributes(attributes='", attributes, "')");
        // The nearest ancestor of that class supplies the lines. With no such ancestor, the batch
        // is dropped without error.
        final AbstractMultipleValuesContainerNode container = getAncestor(AbstractMultipleValuesContainerNode.class);
        if (container != null) {
            // Lines are the outer loop, so every attribute of the batch reaches one line before
            // that line is invalidated once. For example, three attributes over ten lines make
            // thirty onSetAttribute calls and ten invalidations.
            for (AbstractLineController lineController : container.getLineControllers()) {
                for (AttributeType attribute : attributes) {
                    // The matrix node itself, not a value node, is passed as the source of the
                    // attribute.
                    lineController.onSetAttribute(this, attribute);
                }
                lineController.invalidate();
            }
        }
    }
}
