package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.FunctionCallController;
import com.torberex.gma.client.userevents.FunctionCallEvent;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.extension.v1.IFunctionCall;

/**
 * Corresponds to the FUNCTION_CALL AUI tag.
 */
public final class FunctionCallNode extends AbstractNode {
    /**
     * All possible attribute types for FunctionCallNode.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] { AttributeType.IS_SYSTEM, AttributeType.MODULE_NAME, AttributeType.NAME,
            AttributeType.PARAM_COUNT, AttributeType.RETURN_COUNT, AttributeType.TAG };
    
    /**
     * The FunctionCallController associated with this FunctionCallNode.
     */
    FunctionCallController mController;
    
    /**
     * Constructor.
     * @param app The associated Application.
     * @param idRef The idRef of this node.
     * @param parent The parent node.
     */
    public FunctionCallNode(final Application app, final int idRef, final AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public FunctionCallNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }
    
    @Override
    public final NodeType getType() {
        return NodeType.FUNCTION_CALL;
    }
    
    @Override
    public AttributeType[] getAttributeTypes() {
        // The same static array is shared by all FunctionCallNode instances, so changing it
        // affects every node.
        return mAttributeTypes;
    }

    //region UI Attributes
    /**
     * UI attribute.
     */
    private boolean mAuiIsSystem = false;
    /**
     * UI attribute.
     */
    private String mAuiModuleName = "";
    /**
     * UI attribute.
     */
    private String mAuiName = "";
    /**
     * UI attribute.
     */
    private int mAuiParamCount = 0;
    /**
     * UI attribute.
     */
    private int mAuiReturnCount = 0;
    /**
     * UI attribute.
     */
    private String mAuiTag = "";
    
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiIsSystem = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiModuleName = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiName = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiParamCount = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiReturnCount = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiTag = false;
    //endregion

    //region Attribute accessors
    @Override
    public final boolean hasAttribute(final AttributeType attr) {
        // Returns true only after setAttribute has received the attribute. Flags are never reset
        // here.
        switch (attr) {
        case IS_SYSTEM:
            return mHasAuiIsSystem;
        case MODULE_NAME:
            return mHasAuiModuleName;
        case NAME:
            return mHasAuiName;
        case PARAM_COUNT:
            return mHasAuiParamCount;
        case RETURN_COUNT:
            return mHasAuiReturnCount;
        case TAG:
            return mHasAuiTag;
        default:
            // Not a FunctionCallNode specific attribute. Defer to super class.
            return super.hasAttribute(attr);
        }
    }
    
    @Override
    public final String getAttribute(final AttributeType attr) {
        // Unset attributes read as their defaults, "0" or "", so check hasAttribute first.
        // IS_SYSTEM reads back as "1" for any non-zero number that was sent.
        switch (attr) {
        case IS_SYSTEM:
            return (mAuiIsSystem ? "1" : "0");
        case MODULE_NAME:
            return mAuiModuleName;
        case NAME:
            return mAuiName;
        case PARAM_COUNT:
            return Integer.toString(mAuiParamCount);
        case RETURN_COUNT:
            return Integer.toString(mAuiReturnCount);
        case TAG:
            return mAuiTag;
        default:
            // Not a FunctionCallNode specific attribute. Defer to super class.
            return super.getAttribute(attr);
        }
    }
    
    @Override
    public void setAttribute(final AttributeType attr, final String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
        // IS_SYSTEM, PARAM_COUNT and RETURN_COUNT go through Integer.parseInt, so a null or
        // non-numeric value throws NumberFormatException and leaves the old value and flag in
        // place. Text attributes are stored as given, null included.
        switch (attr) {
        case IS_SYSTEM:
            mAuiIsSystem = Integer.parseInt(value) != 0;
            mHasAuiIsSystem = true;
            break;
        case MODULE_NAME:
            mAuiModuleName = value;
            mHasAuiModuleName = true;
            break;
        case NAME:
            mAuiName = value;
            mHasAuiName = true;
            break;
        case PARAM_COUNT:
            // Counts are not range-checked, and a negative value is stored as is.
            mAuiParamCount = Integer.parseInt(value);
            mHasAuiParamCount = true;
            break;
        case RETURN_COUNT:
            mAuiReturnCount = Integer.parseInt(value);
            mHasAuiReturnCount = true;
            break;
        case TAG:
            mAuiTag = value;
            mHasAuiTag = true;
            break;
        default:
            // Don't do anything. Defer to super class.
            break;
        }
        // Every attribute also reaches the base class after the local update. A parse failure
        // above stops before this call.
        super.setAttribute(attr, value);
    }
    //endregion

    //region Accessors
    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final boolean isAuiIsSystem() {
        return mAuiIsSystem;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final String getAuiModuleName() {
        return mAuiModuleName;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final String getAuiName() {
        return mAuiName;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final int getAuiParamCount() {
        return mAuiParamCount;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final int getAuiReturnCount() {
        return mAuiReturnCount;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final String getAuiTag() {
        return mAuiTag;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiIsSystem() {
        return mHasAuiIsSystem;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiModuleName() {
        return mHasAuiModuleName;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiName() {
        return mHasAuiName;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiParamCount() {
        return mHasAuiParamCount;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiReturnCount() {
        return mHasAuiReturnCount;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiTag() {
        return mHasAuiTag;
    }
    //endregion

    @Override
    public final void onAdded() {
        Log.v("public void onAdded()");
        // The controller reports the outcome of the call through this callback. Each outcome fires
        // a new FunctionCallEvent built on this node. The wait flag below is set only after the
        // controller has been created.
        mController = new FunctionCallController(FunctionCallNode.this, new FunctionCallController.Callback() {
            @Override
            public void onReturnValue(final IFunctionCall functionCall, final FunctionCallEvent.Status status, final Object... values) {
                Log.v("public void onReturnValue(functionCall='", functionCall, "', status='", status, "', values='",
                        values, "')");
                final FunctionCallEvent event = new FunctionCallEvent(FunctionCallNode.this);
                // The status and return values travel in one event. Through the varargs parameter,
                // values is an empty array when the call returns nothing.
                event.set(status, values);
                event.fire();
            }
            
            @Override
            public void onRaiseError(final IFunctionCall functionCall, final String message) {
                Log.v("public void onRaiseError(functionCall='", functionCall, "', message='", message, "')");
                final FunctionCallEvent event = new FunctionCallEvent(FunctionCallNode.this);
                // The error path carries only the message, with no status and no return values.
                event.setError(message);
                event.fire();
            }
        });
        // Indicate to application that it should wait for end of function call.
        getApplication().setWaitForFunctionCallReturn(true);
    }
    
    @Override
    public final void onRemoved() {
        // Clears the flag that onAdded set. The controller is kept, so getController still returns
        // it after removal. Each node passes a plain true or false, so no count of pending calls
        // is kept here.
        Log.v("public void onRemoved()");
        // Application can continue now that function call has finished.
        getApplication().setWaitForFunctionCallReturn(false);
    }

    @Override
    public AbstractController getController() {
        // Null until onAdded has run.
        return mController;
    }
}
