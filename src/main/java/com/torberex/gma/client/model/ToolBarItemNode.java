/*
 * Models one toolbar entry as nine named attributes, each held in a typed field next to a flag
 * that records whether it was ever assigned. setAttribute parses the incoming string into the
 * field and sets its flag, getAttribute turns the field back into a string, and hasAttribute
 * reports the flag; any attribute kind not listed here goes to the superclass. When the node is
 * added to the tree, onAdded picks a controller unless the node sits under a Navigator window, so
 * getController can return null. The action-facing methods such as getActionName, isActionActive
 * and isVisible read the same fields.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.ActionBarMenuActionController;
import com.torberex.gma.client.controllers.FloatingActionButtonController;
import com.torberex.gma.core.android.Log;

/**
 * The value and flag fields below are written only by setAttribute, while the controller field is
 * written only by onAdded.
 */
public final class ToolBarItemNode extends AbstractActionNode {
   
   /**
    * Constant array of all attributes that can be used in this node.
    */
   private static final AttributeType[] mAttributeTypes = {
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
   private AbstractController mActionController;
   
   /**
    * The superclass receives the application, id reference and parent before anything here runs,
    * and no controller exists until onAdded is called.
    */
   public ToolBarItemNode(Application app, int idRef, AbstractNode parent) {
      super(app, idRef, parent);
      
      Log.v("public ToolBarItemNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
   }
   
   @Override
   public final NodeType getType() {
      return NodeType.TOOL_BAR_ITEM;
   }
   
   @Override
   public AttributeType[] getAttributeTypes() {
      // Returns the shared static array itself rather than a copy, so callers must not write into
      // it or every ToolBarItemNode would see the change.
      return mAttributeTypes;
   }
   
   @SuppressWarnings("fallthrough")
   @Override
   public final boolean hasAttribute(AttributeType attr) {
      // Only the nine kinds listed in mAttributeTypes are answered from local flags; the empty
      // default leaves the switch so every other kind is asked of the superclass.
      switch (attr) {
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
         // actionActive is rendered as "1" or "0", the integer form setAttribute parses, and
         // hidden uses the Visibility's getDvmName form, the same form fromDvmName reads in
         // setAttribute.
         case ACTION_ACTIVE: return mAuiActionActive ? "1" : "0";
         // When actionIdRef was never assigned this returns "-1", so only hasAttribute can tell
         // the default from a real value of -1.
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
         case ACTION_ACTIVE:
            // Any nonzero integer counts as active, e.g. "2" gives true and "0" gives false; a
            // non-numeric value makes Integer.parseInt throw NumberFormatException before the flag
            // line runs, so the attribute stays unassigned.
            mAuiActionActive = ( Integer.parseInt(value) != 0 );
            mHasAuiActionActive = true;
            break;
         
         case ACTION_ID_REF:
            // Same parsing rule as above: a bad number throws and leaves both the old id and the
            // false flag untouched.
            mAuiActionIdRef = Integer.parseInt(value);
            mHasAuiActionIdRef = true;
            break;
         
         case COMMENT:
            mAuiComment = value;
            mHasAuiComment = true;
            break;
         
         case HIDDEN:
            // The flag is set to true whatever Visibility fromDvmName returns for the given name.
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
      
      // The superclass is called for every kind, including those stored above, and only after the
      // local field and flag are updated.
      super.setAttribute(attr, value);
   }
   
   public final boolean isAuiActionActive() {
      return mAuiActionActive;
   }
   
   public final int getAuiActionIdRef() {
      return mAuiActionIdRef;
   }
   
   @Override
   public final String getAuiComment() {
      return mAuiComment;
   }
   
   @Override
   public final Visibility getAuiHidden() {
      return mAuiHidden;
   }
   
   public final String getAuiName() {
      return mAuiName;
   }
   
   public final String getAuiStyle() {
      return mAuiStyle;
   }
   
   @Override
   public final String getAuiTag() {
      return mAuiTag;
   }
   
   public final String getAuiText() {
      return mAuiText;
   }
   
   public final boolean hasAuiActionActive() {
      return mHasAuiActionActive;
   }
   
   public final boolean hasAuiActionIdRef() {
      return mHasAuiActionIdRef;
   }
   
   @Override
   public final boolean hasAuiComment() {
      return mHasAuiComment;
   }
   
   @Override
   public final boolean hasAuiHidden() {
      return mHasAuiHidden;
   }
   
   @Override
   public final boolean hasAuiImage() {
      return mHasAuiImage;
   }
   
   public final boolean hasAuiName() {
      return mHasAuiName;
   }
   
   public final boolean hasAuiStyle() {
      return mHasAuiStyle;
   }
   
   @Override
   public final boolean hasAuiTag() {
      return mHasAuiTag;
   }
   
   public final boolean hasAuiText() {
      return mHasAuiText;
   }
   
   @Override
   public final String getAuiImage() {
      return mAuiImage;
   }
   
   /**
    * Reads the same actionActive flag as hasAuiActionActive, so the two methods always agree.
    */
   public boolean hasAuiActive() {
      return mHasAuiActionActive;
   }
   
   /**
    * Reads the same actionActive field as isAuiActionActive and isActionActive.
    */
   public boolean isAuiActive() {
      return mAuiActionActive;
   }
   
   @Override
   public final void onAdded() {
      // The superclass's onAdded runs first, before any controller is chosen.
      super.onAdded();
      
      Log.v("public void onAdded()");
      
      // When no WindowNode ancestor exists the check below is false and the item still gets a
      // controller.
      WindowNode windowNode = getAncestor(WindowNode.class);
      
      // A toolbar item has no controllers if we are in the Navigator window
      if (windowNode != null && windowNode.getAuiWindowType() == WindowType.NAVIGATOR) {
         return;
      }
      
      // isFloating comes from the superclass: true gives a FloatingActionButtonController,
      // otherwise an ActionBarMenuActionController is made.
      if (isFloating()) {
         mActionController = new FloatingActionButtonController(this);
      } else {
         mActionController = new ActionBarMenuActionController(this);
      }
   }
   
   @Override
   public AbstractController getController() {
      // Null until onAdded has run, and it stays null for items inside a Navigator window.
      return mActionController;
   }
   
   @Override
   public boolean hasActionText() {
      return mHasAuiText;
   }

   @Override
   public final String getActionName() {
      // If it has a prefix
      int i = mAuiName.indexOf(".");
      if (i != -1) {
         // Remove the prefix
         return mAuiName.substring(i + 1);
      }
      
      return mAuiName;
   }

   @Override
   public String getQualifiedActionName() {
      // Returns the full name with any prefix; ToolBarNode.getActionNode compares its argument
      // against this form, not the stripped getActionName.
      return mAuiName;
   }

   @Override
   public String getActionText() {
      return mAuiText;
   }

   @Override
   public final boolean isActionActive() {
      return mAuiActionActive;
   }

   @Override
   public boolean hasActionName() {
      return mHasAuiName;
   }
   
   @Override
   public boolean isVisible() {
      // Only Visibility.VISIBLE counts as visible; every other Visibility value makes the item
      // report not visible.
      return ( mAuiHidden == Visibility.VISIBLE );
   }
}
