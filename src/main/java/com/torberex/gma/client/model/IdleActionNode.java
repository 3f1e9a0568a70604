/*
 * Holds the attributes of an idle-action node in the model tree. setAttribute parses each one from
 * a string and sets a matching flag, and getAttribute turns the values back into strings. When the
 * node is added, onAdded creates either a TimerActionController or an IdleActionController, chosen
 * by the IS_TIMER value, and getController returns that controller. The IBackgroundActionNode
 * methods report the node as always active and expose the NAME value as its action name, qualified
 * name and text.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractIdleActionController;
import com.torberex.gma.client.controllers.IdleActionController;
import com.torberex.gma.client.controllers.TimerActionController;
import com.torberex.gma.core.android.Log;

public final class IdleActionNode extends AbstractNode implements IBackgroundActionNode
{
    /*
     * AUI properties
     */
    private final static AttributeType[] mAttributeTypes = new AttributeType[]
    {
        AttributeType.HIDDEN,
        AttributeType.NAME,
        AttributeType.TAG,
        AttributeType.TIMEOUT,
        AttributeType.IS_TIMER
    };
    
    /**
     * These defaults apply until setAttribute supplies a value, and getAttribute returns them even
     * when the matching flag is false, so an unset TIMEOUT reads back as "0".
     */
    private Visibility mAuiHidden = Visibility.VISIBLE;
    private String mAuiName = "";
    private String mAuiTag = "";
    private int mAuiTimeout = 0;
    private boolean mAuiIsTimer = false;
    
    
    /**
     * Each flag becomes true on the first setAttribute for its attribute, and nothing in this
     * class sets it back to false.
     */
    private boolean mHasAuiHidden = false;
    private boolean mHasAuiName = false;
    private boolean mHasAuiTag = false;
    private boolean mHasAuiTimeout = false;
    private boolean mHasAuiIsTimer = false;
    

    
    /*
     * Controllers
     */

    private AbstractIdleActionController mIdleActionController;

    /*
     * Constructors
     */
    public IdleActionNode(Application app, int idRef, AbstractNode parent)
    {
        super(app, idRef, parent);
        Log.v("public IdleActionNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    /*
     * AbstractNode
     */

    @Override
    public final NodeType getType()
    {
        return NodeType.IDLE_ACTION;
    }

    @Override
    public AttributeType[] getAttributeTypes()
    {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) 
    {
        // Types not listed here go to AbstractNode, so attributes of the base class keep their own
        // flags.
        switch (attr) 
        {
        case HIDDEN:
            return mHasAuiHidden;
        case NAME:
            return mHasAuiName;
        case TAG:
            return mHasAuiTag;
        case TIMEOUT:
            return mHasAuiTimeout;
        case IS_TIMER:
            return mHasAuiIsTimer;
            
        default:
            return super.hasAttribute(attr);
        }
    }

    @Override
    public final String getAttribute(AttributeType attr) 
    {
        switch (attr) 
        {
        case HIDDEN:
            return mAuiHidden.getDvmName();
        case NAME:
            return mAuiName;
        case TAG:
            return mAuiTag;
            
        case TIMEOUT:
            return Integer.toString(mAuiTimeout);
        case IS_TIMER:
            // Any nonzero IS_TIMER given to setAttribute, for example "5", reads back here as "1".
            return mAuiIsTimer ? "1" : "0";
        default:
            return super.getAttribute(attr);
        }
    }

    @Override
    public void setAttribute(AttributeType attr, String value) 
    {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

        switch (attr) 
        {
        case HIDDEN:
            mAuiHidden = Visibility.fromDvmName(value);
            mHasAuiHidden = true;
            break;
        case NAME:
            mAuiName = value;
            mHasAuiName = true;
            break;
        case TAG:
            mAuiTag = value;
            mHasAuiTag = true;
            break;
        case TIMEOUT:
            // Integer.parseInt throws NumberFormatException for text such as "" or "1.5"; it
            // throws before the flag line runs, so the previous value and flag stay as they were.
            mAuiTimeout = Integer.parseInt(value);
            mHasAuiTimeout = true;
            break;
        case IS_TIMER:
            // Any nonzero integer counts as true: "2" gives true and "0" gives false.
            mAuiIsTimer = Integer.parseInt(value) != 0;
            mHasAuiIsTimer = true;
            break;

        default:
            break;
        }
        // This runs for every type, including the five handled above, so the base class also
        // receives these values.
        super.setAttribute(attr, value);
    }

    /*
     * AUI properties accessors
     */

    public final Visibility getAuiHidden()
    {
        return mAuiHidden;
    }
    
    public final String getAuiName()
    {
        return mAuiName;
    }
    
    public final String getAuiTag()
    {
        return mAuiTag;
    }
    
    public final int getAuiTimeout()
    {
        return mAuiTimeout;
    }
    
    public final boolean isAuiTimer()
    {
        return mAuiIsTimer;
    }
    
    
    

    public final boolean hasAuiHidden()
    {
        return mHasAuiHidden;
    }

    public final boolean hasAuiName()
    {
        return mHasAuiName;
    }
    
    public final boolean hasAuiTag()
    {
        return mHasAuiTag;
    }
    
    public final boolean hasAuiTimeout()
    {
        return mHasAuiTimeout;
    }
    
    
    public final boolean hasAuiIsTimer()
    {
        return mHasAuiIsTimer;
    }
    

    /*
     * AbstractNode
     */

    @Override
    public final void onAdded()
    {
        Log.v("public void onAdded()");

        // The controller kind is fixed here by IS_TIMER as it stands at this moment. IS_TIMER
        // therefore has to be set before onAdded, and a later change to it does not replace the
        // controller.
        if (isAuiTimer())
        {
            mIdleActionController = new TimerActionController(this);
        }
        else
        {
            mIdleActionController = new IdleActionController(this);
        }
    }

    @Override
    public AbstractIdleActionController getController()
    {
        // Returns null until onAdded has run.
        return mIdleActionController;
    }

    @Override
    public boolean isActionActive()
    {
        // Always reports active, whatever the HIDDEN or TIMEOUT values are.
        return true;
    }

  

    @Override
    public boolean hasActionName()
    {
        return mHasAuiName;
    }

    @Override
    public boolean hasActionText()
    {
        // Reports no action text, although getActionText still returns the NAME value.
        return false;
    }

    @Override
    public String getActionName()
    {
        return mAuiName;
    }

    @Override
    public String getQualifiedActionName()
    {
        // Same value as getActionName; no prefix from the parent is added.
        return mAuiName;
    }

    @Override
    public String getActionText()
    {
        return mAuiName;
    }

}
