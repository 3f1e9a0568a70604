/*
 * Keeps the state of a form field, received as attributes, and links the field to the controller
 * of its widget. Each listed attribute is stored in a typed field beside a flag that is set the
 * first time the attribute arrives. setAttribute parses the incoming string into that field,
 * getAttribute turns it back into a string, and hasAttribute reports the flag. When the node is
 * added, onAdded may build a title wrapper and then asks the first grid-layoutable child to build
 * the widget controller. Attribute batches then go to the parent class and to the wrapper, and
 * onRemoved tells both controllers before unregistering the node.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.FormFieldController;
import com.torberex.gma.core.android.Log;
import java.util.List;

/**
 * Implementation of the <b>FormField</b> node: a field of a form. Its first grid-layoutable child is
 * the widget (Edit, ComboBox...); the field is both the value container and the value of that
 * widget, whose controller it creates and holds. In a stacked layout the widget is wrapped in a
 * FormFieldController that shows the field's TEXT as a title.
 */
public final class FormFieldNode extends AbstractNode implements IValueContainerNode, IValueNode {
    /**
     * The attributes this node stores itself. getAttributeTypes hands out this one static array
     * for every instance, and each of its 21 entries has a matching case in hasAttribute,
     * getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.ACTIVE, AttributeType.COL_NAME, AttributeType.CURSOR, AttributeType.CURSOR2,
        AttributeType.DEFAULT_VALUE, AttributeType.DIALOG_TYPE, AttributeType.HIDDEN, AttributeType.INCLUDE,
        AttributeType.NAME, AttributeType.NOT_NULL, AttributeType.NO_ENTRY, AttributeType.NUM_ALIGN,
        AttributeType.REQUIRED, AttributeType.SQL_TAB_NAME, AttributeType.TAB_INDEX,
        AttributeType.TAB_INDEX_RT, AttributeType.TAG, AttributeType.TEXT, AttributeType.TOUCHED,
        AttributeType.VALUE, AttributeType.VAR_TYPE,
    };

    /**
     * Defaults until the attribute is received; the matching flag tells a received value from a
     * default, and is never cleared once set.
     */
    private boolean mAuiActive = false;
    private String mAuiColName = "";
    private int mAuiCursor = 0;
    private int mAuiCursor2 = 0;
    private String mAuiDefaultValue = "";
    /**
     * getAttribute reports NONE and VISIBLE through getDvmName until the server sends DIALOG_TYPE
     * or HIDDEN.
     */
    private DialogType mAuiDialogType = DialogType.NONE;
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
    private String mAuiValue = "";
    /**
     * Each VAR_TYPE builds a new VariableType from the string instead of updating this one, and
     * getAttribute gives it back through getDvmName.
     */
    private VariableType mAuiVarType = new VariableType();

    /**
     * There is one flag per attribute field above. Only setAttribute sets a flag, and only after
     * the value has parsed. hasAttribute and the hasAui getters read these flags.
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
    private boolean mHasAuiValue = false;
    private boolean mHasAuiVarType = false;

    /**
     * mController and mFormFieldController stay null until onAdded runs.
     */
    public FormFieldNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public FormFieldNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.FORM_FIELD;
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
            case VALUE: return mHasAuiValue;
            case VAR_TYPE: return mHasAuiVarType;
            // Attributes outside this node's list are answered by the parent class.
            default: return super.hasAttribute(attr);
        }
    }

    @Override
    public final String getAttribute(AttributeType attr) {
        // Unset attributes give their defaults: use hasAttribute to tell them apart.
        switch (attr) {
            // Booleans go out as "1" or "0", so an ACTIVE received as "5" is read back as "1", not
            // "5".
            case ACTIVE: return mAuiActive ? "1" : "0";
            case COL_NAME: return mAuiColName;
            // Numbers are rebuilt with Integer.toString, so a CURSOR received as "007" comes back
            // as "7".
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
            case REQUIRED: return mAuiRequired ? "1" : "0";
            case SQL_TAB_NAME: return mAuiSqlTabName;
            case TAB_INDEX: return Integer.toString(mAuiTabIndex);
            case TAB_INDEX_RT: return Integer.toString(mAuiTabIndexRt);
            case TAG: return mAuiTag;
            case TEXT: return mAuiText;
            case TOUCHED: return mAuiTouched ? "1" : "0";
            case VALUE: return mAuiValue;
            case VAR_TYPE: return mAuiVarType.getDvmName();
            default: return super.getAttribute(attr);
        }
    }

    @Override
    public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
        // A value that does not parse throws before the flag is set and before the parent class sees it.
        switch (attr) {
            // Any non-zero integer means true: "1", "2" and "-1" all turn the flag on, and "0"
            // turns it off. Text such as "true" throws NumberFormatException.
            case ACTIVE: mAuiActive = (Integer.parseInt(value) != 0); mHasAuiActive = true; break;
            case COL_NAME: mAuiColName = value; mHasAuiColName = true; break;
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
            case REQUIRED: mAuiRequired = (Integer.parseInt(value) != 0); mHasAuiRequired = true; break;
            case SQL_TAB_NAME: mAuiSqlTabName = value; mHasAuiSqlTabName = true; break;
            case TAB_INDEX: mAuiTabIndex = Integer.parseInt(value); mHasAuiTabIndex = true; break;
            case TAB_INDEX_RT: mAuiTabIndexRt = Integer.parseInt(value); mHasAuiTabIndexRt = true; break;
            case TAG: mAuiTag = value; mHasAuiTag = true; break;
            case TEXT: mAuiText = value; mHasAuiText = true; break;
            case TOUCHED: mAuiTouched = (Integer.parseInt(value) != 0); mHasAuiTouched = true; break;
            case VALUE: mAuiValue = value; mHasAuiValue = true; break;
            // The string is handed whole to the VariableType constructor, which does the parsing.
            case VAR_TYPE: mAuiVarType = new VariableType(value); mHasAuiVarType = true; break;
            default: break;
        }
        // This runs for every attribute, including those handled above, so the parent class also
        // sees each value. Attributes that the switch does not list reach only the parent.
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
    @Override
    public final String getAuiValue() { return mAuiValue; }
    @Override
    public final VariableType getAuiVarType() { return mAuiVarType; }

    /**
     * These are the same flags that hasAttribute reports, for callers that know the attribute at
     * compile time.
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
    @Override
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
    @Override
    public final boolean hasAuiValue() { return mHasAuiValue; }
    public final boolean hasAuiVarType() { return mHasAuiVarType; }

    /**
     * The controller built by the widget child in onAdded. It is null in a navigator window, when
     * there is no grid-layoutable child, before onAdded and after onRemoved.
     */
    private AbstractController mController;
    /**
     * The title wrapper is set only for a stacked layout. onRemoved does not clear it, so
     * getFormFieldController still returns it after removal.
     */
    private FormFieldController mFormFieldController;

    @Override
    public void onAdded() {
        Log.v("public void onAdded()");
        // Fields of a navigator window get no controller.
        final WindowNode windowNode = getAncestor(WindowNode.class);
        // Returning here leaves both controllers null, so getController answers null and
        // onSetAttributes and onRemoved skip the wrapper.
        if ((windowNode != null) && (windowNode.getAuiWindowType() == WindowType.NAVIGATOR)) {
            return;
        }
        // Created first, so that the widget's view goes into it (AbstractLayoutableController).
        if (isInStackedLayout()) {
            mFormFieldController = new FormFieldController(this);
        }
        // Only the first grid-layoutable child counts, and later ones get no controller from this
        // node. This node is passed twice, as the value container and as the value node.
        final AbstractGridLayoutableNode widgetNode = getFirstChild(AbstractGridLayoutableNode.class);
        if (widgetNode != null) {
            mController = widgetNode.createController(this, this);
        }
    }

    /**
     * The widget's controller, which the widget node shares (see AbstractDecorationNode).
     */
    @Override
    public AbstractController getController() {
        return mController;
    }

    /**
     * This is null unless the field sits in a stacked layout and was added outside a navigator
     * window.
     */
    public FormFieldController getFormFieldController() {
        return mFormFieldController;
    }

    /**
     * The widget's controller gets the attributes (value, dialog type, cursors...) and the title
     * wrapper gets them too (TEXT, HIDDEN).
     */
    @Override
    public void onSetAttributes(List<AttributeType> attributes) {
        Log.v("public void onSetAttributes(attributes='", attributes, "')");
        // The parent class handles the batch before the title wrapper sees it.
        super.onSetAttributes(attributes);
        if (mFormFieldController != null) {
            mFormFieldController.onSetAttributes(attributes);
        }
    }

    /**
     * The widget node was removed first and its controller then looked for the parent view from
     * this node, which answered with that same controller. With the controller dropped, the
     * widget's view is now removed from the ancestor that holds it.
     */
    @Override
    public void onRemoved() {
        Log.v("public void onRemoved()");
        // The controller is kept in a local before the field is cleared, so it can still be told
        // of its removal while getController already answers null.
        final AbstractController controller = mController;
        mController = null;
        if (controller != null) {
            controller.onRemoved();
        }
        // The wrapper is told after the widget's controller.
        if (mFormFieldController != null) {
            mFormFieldController.onRemoved();
        }
        // The node is unregistered last, once both controllers have been told.
        getNodesManager().unregisterNode(this);
    }

    /**
     * A field takes the full screen when its widget can (a TextEdit alone in its page...).
     */
    @Override
    public boolean canTakeFullScreen() {
        // Unlike onAdded, this looks for an AbstractDecorationNode child. With no such child the
        // answer is false.
        final AbstractDecorationNode decorationNode = getFirstChild(AbstractDecorationNode.class);
        return (decorationNode != null) && decorationNode.canFormFieldTakeFullScreen();
    }
}
