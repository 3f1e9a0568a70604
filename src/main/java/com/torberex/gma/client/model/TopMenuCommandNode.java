/*
 * Models a command in the top menu as ten named attributes, including an accelerator name, each
 * stored in a typed field beside a flag recording whether it was assigned. setAttribute parses the
 * incoming string into the field and sets its flag, getAttribute renders the field back as a
 * string, hasAttribute reports the flag, and kinds not listed here go to the superclass. onAdded
 * creates a TopMenuCommandController unless the node lies under a Navigator window, so
 * getController may return null. The IActionNode methods expose name, text and active state from
 * the same fields.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.TopMenuCommandController;
import com.torberex.gma.core.android.Log;

/**
 * Field values and flags change only through setAttribute, and the controller only through
 * onAdded.
 */
public final class TopMenuCommandNode extends AbstractNode implements IActionNode {
   
   /**
    * Constant array of all attributes that can be used in this node.
    */
   private static final AttributeType[] mAttributeTypes = {
      AttributeType.ACCELERATOR_NAME,
      AttributeType.ACTION_ACTIVE,
      AttributeType.ACTION_ID_REF,
      AttributeType.COMMENT,
      AttributeType.HIDDEN,
      AttributeType.IMAGE,
      AttributeType.NAME,
      AttributeType.STYLE,
      AttributeType.TAG,
      AttributeType.TEXT
   };
   
   /**
    * Variable for attribute: acceleratorName.
    */
   private String  mAuiAcceleratorName           = "";
   
   /**
    * Variable for attribute: actionActive.
    */
   private boolean mAuiActionActive              = false;
   
   /**
    * Variable for attribute: actionIdRef.
    */
   private int     mAuiActionIdRef               = -1;
   
   /**
    * Variable for attribute: comment.
    */
   private String  mAuiComment                   = "";
   
   /**
    * Variable for attribute: hidden.
    */
   private Visibility mAuiHidden                 = Visibility.VISIBLE;
   
   /**
    * Variable for attribute: image.
    */
   private String  mAuiImage                     = "";
   
   /**
    * Variable for attribute: name.
    */
   private String  mAuiName                      = "";
   
   /**
    * Variable for attribute: style.
    */
   private String  mAuiStyle                     = "";
   
   /**
    * Variable for attribute: tag.
    */
   private String  mAuiTag                       = "";
   
   /**
    * Variable for attribute: text.
    */
   private String  mAuiText                      = "";
   
   /**
    * Variable to know if the attribute acceleratorName was assigned.
    */
   private boolean mHasAuiAcceleratorName        = false;
   
   /**
    * Variable to know if the attribute actionActive was assigned.
    */
   private boolean mHasAuiActionActive           = false;
   
   /**
    * Variable to know if the attribute actionIdRef was assigned.
    */
   private boolean mHasAuiActionIdRef            = false;
   
   /**
    * Variable to know if the attribute comment was assigned.
    */
   private boolean mHasAuiComment                = false;
   
   /**
    * Variable to know if the attribute hidden was assigned.
    */
   private boolean mHasAuiHidden                 = false;
   
   /**
    * Variable to know if the attribute image was assigned.
    */
   private boolean mHasAuiImage                  = false;
   
   /**
    * Variable to know if the attribute name was assigned.
    */
   private boolean mHasAuiName                   = false;
   
   /**
    * Variable to know if the attribute style was assigned.
    */
   private boolean mHasAuiStyle                  = false;
   
   /**
    * Variable to know if the attribute tag was assigned.
    */
   private boolean mHasAuiTag                    = false;
   
   /**
    * Variable to know if the attribute text was assigned.
    */
   private boolean mHasAuiText                   = false;
   
   /**
    * The instance that knows how to use this node.
    */
   private TopMenuCommandController mTopMenuCommandController;
   
   /**
    * No controller exists after construction; one is created only when onAdded runs.
    */
   public TopMenuCommandNode(Application app, int idRef, AbstractNode parent) {
      super(app, idRef, parent);
      
      Log.v("public TopMenuCommandNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
   }
   
   @Override
   public final NodeType getType() {
      return NodeType.TOP_MENU_COMMAND;
   }
   
   @Override
   public AttributeType[] getAttributeTypes() {
      // Returns the shared static array itself, so callers must not write into it.
      return mAttributeTypes;
   }
   
   @SuppressWarnings("fallthrough")
   @Override
   public final boolean hasAttribute(AttributeType attr) {
      // Only the ten listed kinds are answered from local flags; every other kind leaves the
      // switch through the empty default and goes to the superclass.
      switch (attr) {
         case ACCELERATOR_NAME: return mHasAuiAcceleratorName;
         case ACTION_ACTIVE: return mHasAuiActionActive;
         case ACTION_ID_REF: return mHasAuiActionIdRef;
         case COMMENT: return mHasAuiComment;
         case HIDDEN: return mHasAuiHidden;
         case IMAGE: return mHasAuiImage;
         case NAME: return mHasAuiName;
         case STYLE: return mHasAuiStyle;
         case TAG: return mHasAuiTag;
         case TEXT: return mHasAuiText;
         default:
      }
      
      return super.hasAttribute(attr);
   }
   
   @SuppressWarnings("fallthrough")
   @Override
   public final String getAttribute(AttributeType attr) {
      switch (attr) {
         case ACCELERATOR_NAME: return mAuiAcceleratorName;
         // The boolean is written as "1" or "0", the integer form setAttribute accepts back.
         case ACTION_ACTIVE: return mAuiActionActive ? "1" : "0";
         // An unassigned id is rendered as "-1", so hasAttribute is the only way to tell the
         // default from a real -1.
         case ACTION_ID_REF: return Integer.toString(mAuiActionIdRef);
         case COMMENT: return mAuiComment;
         case HIDDEN: return mAuiHidden.getDvmName();
         case IMAGE: return mAuiImage;
         case NAME: return mAuiName;
         case STYLE: return mAuiStyle;
         case TAG: return mAuiTag;
         case TEXT: return mAuiText;
         default:
      }
      
      return super.getAttribute(attr);
   }
   
   @SuppressWarnings("fallthrough")
   @Override
   public void setAttribute(AttributeType attr, String value) {
      Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
      
      switch (attr) {
         case ACCELERATOR_NAME:
            mAuiAcceleratorName = value;
            mHasAuiAcceleratorName = true;
            break;
         
         case ACTION_ACTIVE:
            // Any nonzero integer means active, e.g. "5" gives true and "0" false; text such as
            // "yes" makes Integer.parseInt throw NumberFormatException before the flag is set.
            mAuiActionActive = ( Integer.parseInt(value) != 0 );
            mHasAuiActionActive = true;
            break;
         
         case ACTION_ID_REF:
            // A value that is not an integer throws here and leaves both the previous id and its
            // flag unchanged.
            mAuiActionIdRef = Integer.parseInt(value);
            mHasAuiActionIdRef = true;
            break;
         
         case COMMENT:
            mAuiComment = value;
            mHasAuiComment = true;
            break;
         
         case HIDDEN:
            // The flag is set whatever Visibility fromDvmName returns, so hasAttribute reports
            // true after any hidden assignment.
            mAuiHidden = Visibility.fromDvmName(value);
            mHasAuiHidden = true;
            break;
         
         case IMAGE:
            mAuiImage = value;
            mHasAuiImage = true;
            break;
         
         case NAME:
            mAuiName = value;
            mHasAuiName = true;
            break;
         
         case STYLE:
            mAuiStyle = value;
            mHasAuiStyle = true;
            break;
         
         case TAG:
            mAuiTag = value;
            mHasAuiTag = true;
            break;
         
         case TEXT:
            mAuiText = value;
            mHasAuiText = true;
            break;
         
         default:
      }
      
      // The superclass is called for every kind, including those stored above, after the local
      // field and flag change.
      super.setAttribute(attr, value);
   }
   
   
   public final String getAuiAcceleratorName() {
      return mAuiAcceleratorName;
   }
   
   public final boolean isAuiActionActive() {
      return mAuiActionActive;
   }
   
   public final int getAuiActionIdRef() {
      return mAuiActionIdRef;
   }
   
   public final String getAuiComment() {
      return mAuiComment;
   }
   
   public final Visibility getAuiHidden() {
      return mAuiHidden;
   }
   
   public final String getAuiImage() {
      return mAuiImage;
   }
   
   public final String getAuiName() {
      return mAuiName;
   }
   
   public final String getAuiStyle() {
      return mAuiStyle;
   }
   
   public final String getAuiTag() {
      return mAuiTag;
   }
   
   public final String getAuiText() {
      return mAuiText;
   }
   
   public final boolean hasAuiAcceleratorName() {
      return mHasAuiAcceleratorName;
   }
   
   public final boolean hasAuiActionActive() {
      return mHasAuiActionActive;
   }
   
   public final boolean hasAuiActionIdRef() {
      return mHasAuiActionIdRef;
   }
   
   public final boolean hasAuiComment() {
      return mHasAuiComment;
   }
   
   public final boolean hasAuiHidden() {
      return mHasAuiHidden;
   }
   
   public final boolean hasAuiImage() {
      return mHasAuiImage;
   }
   
   public final boolean hasAuiName() {
      return mHasAuiName;
   }
   
   public final boolean hasAuiStyle() {
      return mHasAuiStyle;
   }
   
   public final boolean hasAuiTag() {
      return mHasAuiTag;
   }
   
   public final boolean hasAuiText() {
      return mHasAuiText;
   }
   
   @Override
   public final void onAdded() {
      Log.v("public void onAdded()");
      
      // With no WindowNode ancestor the check below is false and a controller is still created.
      WindowNode windowNode = getAncestor(WindowNode.class);
      
      // A top menu command has no controller if we are in the Navigator window
      if (windowNode != null && windowNode.getAuiWindowType() == WindowType.NAVIGATOR) {
         return;
      }
      
      // Only this line assigns the controller, so calling onAdded again replaces any earlier
      // controller with a new one.
      mTopMenuCommandController = new TopMenuCommandController(this);
   }

   @Override
   public TopMenuCommandController getController() {
      // Null before onAdded has run and for commands inside a Navigator window.
      return mTopMenuCommandController;
   }
   
   @Override
   public boolean isActionActive() {
      // Reads the same field as isAuiActionActive.
      return mAuiActionActive;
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
      // Returns the full name with no prefix removed, so this and getQualifiedActionName give the
      // same string, e.g. "file.save" for both.
      return mAuiName;
   }

   @Override
   public String getQualifiedActionName() {
      return mAuiName;
   }

   @Override
   public String getActionText() {
      // The empty default is returned until a text attribute is assigned; hasActionText tells the
      // two cases apart.
      return mAuiText;
   }
}
