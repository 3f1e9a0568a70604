/*
 * Holds the five attributes of a function-call parameter node, each as a typed field paired with a
 * flag that records whether a value was ever received. setAttribute stores the value for its own
 * types and then forwards every call to the superclass. hasAttribute and getAttribute answer for
 * those five types and defer any other type to the superclass. Getters return the defaults ("" or
 * 0) until a value arrives, so the hasAui* methods are the only way to tell an unset attribute
 * from one set to the default.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class FunctionCallParameterNode extends AbstractNode {
    
    /**
     * Lists the attribute types this node handles itself. The switch statements in hasAttribute,
     * getAttribute and setAttribute cover exactly these five.
     */
    private static final AttributeType[] mAttributeTypes = {
        AttributeType.DATA_TYPE,
        AttributeType.IS_NULL,
        AttributeType.NAME,
        AttributeType.TAG,
        AttributeType.VALUE,
    };
    
    private String mAuiDataType = "";
    /**
     * IS_NULL is stored as an int parsed from text and turned back into text on read, so setting
     * "01" makes getAttribute return "1".
     */
    private int mAuiIsNull = 0;
    private String mAuiName = "";
    private String mAuiTag = "";
    private String mAuiValue = "";
    
    /**
     * Each flag stays false until setAttribute receives the matching type, and nothing in this
     * class resets it.
     */
    private boolean mHasAuiDataType = false;
    private boolean mHasAuiIsNull = false;
    private boolean mHasAuiName = false;
    private boolean mHasAuiTag = false;
    private boolean mHasAuiValue = false;


    public FunctionCallParameterNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public FunctionCallParameterNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.FUNCTION_CALL_PARAMETER;
    }
    
    @Override
    public AbstractNode.AttributeType[] getAttributeTypes() {
        return FunctionCallParameterNode.mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        // Reports the flag for the node's own five types; any other type is answered by the
        // superclass.
        switch (attr) {
            case DATA_TYPE:
                return mHasAuiDataType;
            case IS_NULL:
                return mHasAuiIsNull;
            case NAME:
                return mHasAuiName;
            case TAG:
                return mHasAuiTag;
            case VALUE:
                return mHasAuiValue;
            default:
                return super.hasAttribute(attr);
        }
    }

    @Override
    public final String getAttribute(AttributeType attr) {
        // Unset attributes come back as "" or "0", not null, so a caller needs hasAttribute to
        // know whether a value was really supplied.
        switch (attr) {
            case DATA_TYPE:
                return mAuiDataType;
            case IS_NULL:
                return Integer.toString(mAuiIsNull);
            case NAME:
                return mAuiName;
            case TAG:
                return mAuiTag;
            case VALUE:
                return mAuiValue;
            default:
                return super.getAttribute(attr);
        }
    }
    
    @Override
    public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
        switch (attr) {
            case DATA_TYPE:
                mAuiDataType = value;
                mHasAuiDataType = true;
                break;
            
            case IS_NULL:
                // Integer.parseInt throws NumberFormatException on non-numeric or null text. The
                // exception leaves both the field and the flag unchanged and skips the superclass
                // call below.
                mAuiIsNull = Integer.parseInt(value);
                mHasAuiIsNull = true;
                break;
            
            case NAME:
                mAuiName = value;
                mHasAuiName = true;
                break;
            
            case TAG:
                mAuiTag = value;
                mHasAuiTag = true;
                break;
            
            case VALUE:
                mAuiValue = value;
                mHasAuiValue = true;
                break;
            
            default:
                break;
        }
        // Runs for every type, including those handled above, so the superclass sees each value as
        // well.
        super.setAttribute(attr, value);
    }

    public final String getAuiDataType() {
        return mAuiDataType;
    }

    public final int getAuiIsNull() {
        return mAuiIsNull;
    }

    public final String getAuiName() {
        return mAuiName;
    }

    public final String getAuiTag() {
        return mAuiTag;
    }

    public final String getAuiValue() {
        return mAuiValue;
    }

    public final boolean hasAuiDataType() {
        return mHasAuiDataType;
    }

    public final boolean hasAuiIsNull() {
        return mHasAuiIsNull;
    }

    public final boolean hasAuiName() {
        return mHasAuiName;
    }

    public final boolean hasAuiTag() {
        return mHasAuiTag;
    }

    public final boolean hasAuiValue() {
        return mHasAuiValue;
    }
    

}
