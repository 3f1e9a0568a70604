/*
 * Keeps the state of one table column as received in string form: setAttribute parses each value
 * into a typed field, marks it as received and then passes the pair on to the parent class.
 * getAttribute turns a field back into a string, and hasAttribute reports whether a value ever
 * arrived. The typed getters and hasAui methods expose the same fields directly, with defaults
 * standing in until a value is set. Attributes this class does not list fall through to the parent
 * class in all three switches, so the parent's handling stays in effect for them.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Implementation of the <b>TableColumn</b> node: a column of a table. Its widget child decorates the
 * values of its ValueList, one per row of the page shown (from the table's OFFSET); the rows'
 * line controllers come from the table (TableNode.createLineController), not from the column.
 */
public final class TableColumnNode extends AbstractNode implements IValueContainerNode {
    /**
     * Attribute kinds this column handles itself; each one has a case in hasAttribute,
     * getAttribute and setAttribute. Adding a kind means a new entry here, a value field, a flag
     * and a case in all three switches. The same array instance is returned to every caller of
     * getAttributeTypes.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.ACTIVE, AttributeType.COL_NAME, AttributeType.CURSOR, AttributeType.CURSOR2,
        AttributeType.DEFAULT_VALUE, AttributeType.DIALOG_TYPE, AttributeType.HIDDEN, AttributeType.INCLUDE,
        AttributeType.NAME, AttributeType.NOT_NULL, AttributeType.NO_ENTRY, AttributeType.NUM_ALIGN,
        AttributeType.REQUIRED, AttributeType.SQL_TAB_NAME, AttributeType.TAB_INDEX,
        AttributeType.TAB_INDEX_RT, AttributeType.TAG, AttributeType.TEXT, AttributeType.TOUCHED,
        AttributeType.UNHIDABLE, AttributeType.UNMOVABLE, AttributeType.UNSIZABLE, AttributeType.UNSORTABLE,
        AttributeType.VAR_TYPE,
    };

    /**
     * Defaults until the attribute is received; the matching flag tells a received value from a
     * default, and is never cleared once set.
     */
    private boolean mAuiActive = false;
    /**
     * Strings default to empty, so before COL_NAME arrives getAttribute(COL_NAME) returns ""
     * exactly as it would after an empty value is received; only the flag tells the two apart.
     */
    private String mAuiColName = "";
    private int mAuiCursor = 0;
    private int mAuiCursor2 = 0;
    private String mAuiDefaultValue = "";
    /**
     * Enum fields start at a fixed constant and are replaced through fromDvmName when their
     * attribute arrives.
     */
    private DialogType mAuiDialogType = DialogType.NONE;
    /**
     * Columns start visible, so getAttribute(HIDDEN) returns the getDvmName text of VISIBLE until
     * HIDDEN arrives.
     */
    private Visibility mAuiHidden = Visibility.VISIBLE;
    private String mAuiInclude = "";
    private String mAuiName = "";
    private boolean mAuiNotNull = false;
    private boolean mAuiNoEntry = false;
    private boolean mAuiNumAlign = false;
    private boolean mAuiRequired = false;
    private String mAuiSqlTabName = "";
    private int mAuiTabIndex = 0;
    private int mAuiTabIndexRt = 0;
    private String mAuiTag = "";
    private String mAuiText = "";
    private boolean mAuiTouched = false;
    private boolean mAuiUnhidable = false;
    private boolean mAuiUnmovable = false;
    private boolean mAuiUnsizable = false;
    private boolean mAuiUnsortable = false;
    /**
     * Starts as a VariableType from its no-argument constructor; setAttribute swaps in a new
     * instance rather than changing this one.
     */
    private VariableType mAuiVarType = new VariableType();

    /**
     * One flag per value field above, read by hasAttribute and the hasAui getters and set only by
     * setAttribute after the value has parsed.
     */
    private boolean mHasAuiActive = false;
    private boolean mHasAuiColName = false;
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
    private boolean mHasAuiRequired = false;
    private boolean mHasAuiSqlTabName = false;
    private boolean mHasAuiTabIndex = false;
    private boolean mHasAuiTabIndexRt = false;
    private boolean mHasAuiTag = false;
    private boolean mHasAuiText = false;
    private boolean mHasAuiTouched = false;
    private boolean mHasAuiUnhidable = false;
    private boolean mHasAuiUnmovable = false;
    private boolean mHasAuiUnsizable = false;
    private boolean mHasAuiUnsortable = false;
    private boolean mHasAuiVarType = false;

    /**
     * All fields start at the defaults above; attribute values arrive afterwards through
     * setAttribute.
     */
    public TableColumnNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public TableColumnNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        // Fixed kind for this class, independent of any attribute received.
        return NodeType.TABLE_COLUMN;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        // Reports receipt, not value: a column whose ACTIVE arrived as "0" answers true here while
        // isAuiActive returns false.
        switch (attr) {
            case ACTIVE: return mHasAuiActive;
            case COL_NAME: return mHasAuiColName;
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
            case REQUIRED: return mHasAuiRequired;
            case SQL_TAB_NAME: return mHasAuiSqlTabName;
            case TAB_INDEX: return mHasAuiTabIndex;
            case TAB_INDEX_RT: return mHasAuiTabIndexRt;
            case TAG: return mHasAuiTag;
            case TEXT: return mHasAuiText;
            case TOUCHED: return mHasAuiTouched;
            case UNHIDABLE: return mHasAuiUnhidable;
            case UNMOVABLE: return mHasAuiUnmovable;
            case UNSIZABLE: return mHasAuiUnsizable;
            case UNSORTABLE: return mHasAuiUnsortable;
            case VAR_TYPE: return mHasAuiVarType;
            // Kinds outside this class's list are answered by the parent class.
            default: return super.hasAttribute(attr);
        }
    }

    @Override
    public final String getAttribute(AttributeType attr) {
        // Unset attributes give their defaults: use hasAttribute to tell them apart.
        switch (attr) {
            // Booleans come back as "1" or "0"; setAttribute accepts any integer, so a received
            // "2" is stored as true and read back here as "1".
            case ACTIVE: return mAuiActive ? "1" : "0";
            case COL_NAME: return mAuiColName;
            // Integers are stored parsed, so a received "+7" or "007" is read back as "7".
            case CURSOR: return Integer.toString(mAuiCursor);
            case CURSOR2: return Integer.toString(mAuiCursor2);
            case DEFAULT_VALUE: return mAuiDefaultValue;
            // Enum values are written out with getDvmName; setAttribute reads them with
            // fromDvmName.
            case DIALOG_TYPE: return mAuiDialogType.getDvmName();
            case HIDDEN: return mAuiHidden.getDvmName();
            case INCLUDE: return mAuiInclude;
            case NAME: return mAuiName;
            case NOT_NULL: return mAuiNotNull ? "1" : "0";
            case NO_ENTRY: return mAuiNoEntry ? "1" : "0";
            case NUM_ALIGN: return mAuiNumAlign ? "1" : "0";
            case REQUIRED: return mAuiRequired ? "1" : "0";
            case SQL_TAB_NAME: return mAuiSqlTabName;
            case TAB_INDEX: return Integer.toString(mAuiTabIndex);
            case TAB_INDEX_RT: return Integer.toString(mAuiTabIndexRt);
            case TAG: return mAuiTag;
            case TEXT: return mAuiText;
            case TOUCHED: return mAuiTouched ? "1" : "0";
            case UNHIDABLE: return mAuiUnhidable ? "1" : "0";
            case UNMOVABLE: return mAuiUnmovable ? "1" : "0";
            case UNSIZABLE: return mAuiUnsizable ? "1" : "0";
            case UNSORTABLE: return mAuiUnsortable ? "1" : "0";
            // The variable type is written out through its own getDvmName, not from the string it
            // was built from, which is not kept.
            case VAR_TYPE: return mAuiVarType.getDvmName();
            default: return super.getAttribute(attr);
        }
    }

    @Override
    public void setAttribute(AttributeType attr, String value) {
        // Logs every call, including values that later fail to parse, before any field changes.
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
        // A value that does not parse throws before the flag is set and before the parent class sees it.
        switch (attr) {
            // Any integer other than 0 means true, so "1" and "-1" both set ACTIVE; a text such as
            // "true" is not a number and is rejected by Integer.parseInt.
            case ACTIVE: mAuiActive = (Integer.parseInt(value) != 0); mHasAuiActive = true; break;
            // Text attributes are stored as given, with no parsing, so they cannot throw here.
            case COL_NAME: mAuiColName = value; mHasAuiColName = true; break;
            case CURSOR: mAuiCursor = Integer.parseInt(value); mHasAuiCursor = true; break;
            case CURSOR2: mAuiCursor2 = Integer.parseInt(value); mHasAuiCursor2 = true; break;
            case DEFAULT_VALUE: mAuiDefaultValue = value; mHasAuiDefaultValue = true; break;
            case DIALOG_TYPE: mAuiDialogType = DialogType.fromDvmName(value); mHasAuiDialogType = true; break;
            // HIDDEN is converted to a Visibility on arrival; until then getAuiHidden reports
            // VISIBLE.
            case HIDDEN: mAuiHidden = Visibility.fromDvmName(value); mHasAuiHidden = true; break;
            case INCLUDE: mAuiInclude = value; mHasAuiInclude = true; break;
            case NAME: mAuiName = value; mHasAuiName = true; break;
            case NOT_NULL: mAuiNotNull = (Integer.parseInt(value) != 0); mHasAuiNotNull = true; break;
            case NO_ENTRY: mAuiNoEntry = (Integer.parseInt(value) != 0); mHasAuiNoEntry = true; break;
            case NUM_ALIGN: mAuiNumAlign = (Integer.parseInt(value) != 0); mHasAuiNumAlign = true; break;
            case REQUIRED: mAuiRequired = (Integer.parseInt(value) != 0); mHasAuiRequired = true; break;
            case SQL_TAB_NAME: mAuiSqlTabName = value; mHasAuiSqlTabName = true; break;
            // TAB_INDEX and TAB_INDEX_RT are kept apart: each has its own field and flag, and a
            // value set on one leaves the other at its default of 0.
            case TAB_INDEX: mAuiTabIndex = Integer.parseInt(value); mHasAuiTabIndex = true; break;
            case TAB_INDEX_RT: mAuiTabIndexRt = Integer.parseInt(value); mHasAuiTabIndexRt = true; break;
            case TAG: mAuiTag = value; mHasAuiTag = true; break;
            case TEXT: mAuiText = value; mHasAuiText = true; break;
            case TOUCHED: mAuiTouched = (Integer.parseInt(value) != 0); mHasAuiTouched = true; break;
            case UNHIDABLE: mAuiUnhidable = (Integer.parseInt(value) != 0); mHasAuiUnhidable = true; break;
            case UNMOVABLE: mAuiUnmovable = (Integer.parseInt(value) != 0); mHasAuiUnmovable = true; break;
            case UNSIZABLE: mAuiUnsizable = (Integer.parseInt(value) != 0); mHasAuiUnsizable = true; break;
            case UNSORTABLE: mAuiUnsortable = (Integer.parseInt(value) != 0); mHasAuiUnsortable = true; break;
            // A fresh VariableType replaces the old one, so a reference taken earlier from
            // getAuiVarType keeps the previous type.
            case VAR_TYPE: mAuiVarType = new VariableType(value); mHasAuiVarType = true; break;
            // Kinds not listed leave this class's fields untouched and are left to the parent call
            // below.
            default: break;
        }
        // Runs for every attribute, including the ones stored above, so the parent class sees each
        // value that parsed here.
        super.setAttribute(attr, value);
    }

    @Override
    public final boolean isAuiActive() { return mAuiActive; }
    public final String getAuiColName() { return mAuiColName; }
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
    public final boolean isAuiRequired() { return mAuiRequired; }
    public final String getAuiSqlTabName() { return mAuiSqlTabName; }
    public final int getAuiTabIndex() { return mAuiTabIndex; }
    public final int getAuiTabIndexRt() { return mAuiTabIndexRt; }
    public final String getAuiTag() { return mAuiTag; }
    @Override
    public final String getAuiText() { return mAuiText; }
    public final boolean isAuiTouched() { return mAuiTouched; }
    public final boolean isAuiUnhidable() { return mAuiUnhidable; }
    public final boolean isAuiUnmovable() { return mAuiUnmovable; }
    public final boolean isAuiUnsizable() { return mAuiUnsizable; }
    public final boolean isAuiUnsortable() { return mAuiUnsortable; }
    @Override
    public final VariableType getAuiVarType() { return mAuiVarType; }

    /**
     * Receipt flags for callers that need to tell a received value from a default without going
     * through hasAttribute.
     */
    public final boolean hasAuiActive() { return mHasAuiActive; }
    public final boolean hasAuiColName() { return mHasAuiColName; }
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
    public final boolean hasAuiRequired() { return mHasAuiRequired; }
    public final boolean hasAuiSqlTabName() { return mHasAuiSqlTabName; }
    public final boolean hasAuiTabIndex() { return mHasAuiTabIndex; }
    public final boolean hasAuiTabIndexRt() { return mHasAuiTabIndexRt; }
    public final boolean hasAuiTag() { return mHasAuiTag; }
    @Override
    public final boolean hasAuiText() { return mHasAuiText; }
    public final boolean hasAuiTouched() { return mHasAuiTouched; }
    public final boolean hasAuiUnhidable() { return mHasAuiUnhidable; }
    public final boolean hasAuiUnmovable() { return mHasAuiUnmovable; }
    public final boolean hasAuiUnsizable() { return mHasAuiUnsizable; }
    public final boolean hasAuiUnsortable() { return mHasAuiUnsortable; }
    public final boolean hasAuiVarType() { return mHasAuiVarType; }
}
