package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.ActionBarMenuController;
import com.torberex.gma.core.android.Log;

/**
 * Toolbar container node. Its children are the items, and actions are looked up among them by
 * their qualified name.
 */
public final class ToolBarNode extends AbstractNode implements IActionContainerNode {
   
   /**
    * Constant array of all attributes that can be used in this node.
    */
   private static final AttributeType[] mAttributeTypes = {
   AttributeType.BUTTON_TEXT_HIDDEN,
   AttributeType.FILE_NAME,
   AttributeType.NAME,
   AttributeType.STYLE,
   AttributeType.TAG
   };
   
   /**
    * Variable for attribute: buttonTextHidden.
    */
   private boolean mAuiButtonTextHidden = false;
   
   /**
    * Variable for attribute: fileName.
    */
   private String  mAuiFileName         = "";
   
   /**
    * Variable for attribute: name.
    */
   private String  mAuiName             = "";
   
   /**
    * Variable for attribute: style.
    */
   private String  mAuiStyle            = "";
   
   /**
    * Variable for attribute: tag.
    */
   private String  mAuiTag              = "";
   
   /**
    * Variable to know if the attribute buttonTextHidden was assigned.
    */
   private boolean mHasAuiButtonTextHidden = false;
   
   /**
    * Variable to know if the attribute fileName was assigned.
    */
   private boolean mHasAuiFileName      = false;
   
   /**
    * Variable to know if the attribute name was assigned.
    */
   private boolean mHasAuiName          = false;
   
   /**
    * Variable to know if the attribute style was assigned.
    */
   private boolean mHasAuiStyle         = false;
   
   /**
    * Variable to know if the attribute tag was assigned.
    */
   private boolean mHasAuiTag           = false;
   
   /**
    * The instance that knows how to use this node.
    */
   private ActionBarMenuController mActionBarToolBarController;

   /**
    * The controller is created in onAdded, not here.
    */
   public ToolBarNode(Application app, int idRef, AbstractNode parent) {
      super(app, idRef, parent);
      
      Log.v("public ToolBarNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
   }
   
   @Override
   public final NodeType getType() {
      return NodeType.TOOL_BAR;
   }
   
   @Override
   public AttributeType[] getAttributeTypes() {
      return mAttributeTypes;
   }
   
   @SuppressWarnings("fallthrough")
   @Override
   public final boolean hasAttribute(AttributeType attr) {
      switch (attr) {
         case BUTTON_TEXT_HIDDEN: return mHasAuiButtonTextHidden;
         case FILE_NAME: return mHasAuiFileName;
         case NAME: return mHasAuiName;
         case STYLE: return mHasAuiStyle;
         case TAG: return mHasAuiTag;
         default:
      }
      
      return super.hasAttribute(attr);
   }
   
   @SuppressWarnings("fallthrough")
   @Override
   public final String getAttribute(AttributeType attr) {
      switch (attr) {
         // Written back as "1" or "0"; any non-zero integer was stored as true.
         case BUTTON_TEXT_HIDDEN: return mAuiButtonTextHidden ? "1" : "0";
         case FILE_NAME: return mAuiFileName;
         case NAME: return mAuiName;
         case STYLE: return mAuiStyle;
         case TAG: return mAuiTag;
         default:
      }
      
      return super.getAttribute(attr);
   }
   
   @SuppressWarnings("fallthrough")
   @Override
   public void setAttribute(AttributeType attr, String value) {
      Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
      
      switch (attr) {
         case BUTTON_TEXT_HIDDEN:
            // A non-numeric or null value throws NumberFormatException, and the flag stays unset.
            mAuiButtonTextHidden = ( Integer.parseInt(value) != 0 );
            mHasAuiButtonTextHidden = true;
            break;
         
         case FILE_NAME:
            mAuiFileName = value;
            mHasAuiFileName = true;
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
         
         default:
      }
      
      // The superclass receives every attribute after local storage.
      super.setAttribute(attr, value);
   }
   
   public final boolean isAuiButtonTextHidden() {
      return mAuiButtonTextHidden;
   }
   
   public final String getAuiFileName() {
      return mAuiFileName;
   }
   
   @Override
	public final String getAuiName() {
      return mAuiName;
   }
   
   public final String getAuiStyle() {
      return mAuiStyle;
   }
   
   public final String getAuiTag() {
      return mAuiTag;
   }
   
   public final boolean hasAuiButtonTextHidden() {
      return mHasAuiButtonTextHidden;
   }
   
   public final boolean hasAuiFileName() {
      return mHasAuiFileName;
   }
   
   @Override
	public final boolean hasAuiName() {
      return mHasAuiName;
   }

   @Override
   public IMenuActionNode getActionNode(String actionName) {
      // Scans the children in order, and the first match wins if names repeat. Matching is exact
      // and case-sensitive on the qualified name, so a name without its prefix will not match a
      // prefixed action. Children that are not IMenuActionNode are skipped, and null is returned
      // when nothing matches.
      for (AbstractNode childAction : getChildren()) {
         if ( childAction instanceof IMenuActionNode ) {
            IMenuActionNode action = (IMenuActionNode)childAction;
            
            if ( action.getQualifiedActionName().equals(actionName) ) {
               return action;
            }
         }
      }
      
      return null;
   }
   
   /**
    * Tells whether or not the toolbar contains an action with a specified image.
    * @return <b>true</b> if the toolbar contains an action with a specified image,
    * <b>false</b> otherwise.
    */
   @Override
   public boolean containsActionWithImage() {
      Log.v("public boolean containsActionWithImage()");
      
      // Only ToolBarItemNode children are checked. The test is whether image was assigned, so an
      // item whose image was set to an empty string still counts.
      for (ToolBarItemNode toolBarItemNode : getChildren(ToolBarItemNode.class)) {
         if (toolBarItemNode.hasAuiImage()) {
            return true;
         }
      }
      
      return false;
   }
   
   public final boolean hasAuiStyle() {
      return mHasAuiStyle;
   }
   
   public final boolean hasAuiTag() {
      return mHasAuiTag;
   }
   
   @Override
   public final void onAdded() {
      Log.v("public void onAdded()");
      
      WindowNode windowNode = getAncestor(WindowNode.class);
      
      // A toolbar has no controllers if we are in the Navigator window
      if (windowNode != null && windowNode.getAuiWindowType() == WindowType.NAVIGATOR) {
         return;
      }
      
      // Created only outside a Navigator window, so getController returns null before onAdded and
      // inside a Navigator window.
      mActionBarToolBarController = new ActionBarMenuController(this);
   }
   
   @Override
   public AbstractController getController() {
      return mActionBarToolBarController;
   }
   
   @Override
   public boolean isActive() {
      // The toolbar is active exactly when its enclosing window is the current one.
      WindowNode window = getAncestor(WindowNode.class);
      if (window != null) {
         return window.isCurrentWindow();
      }
      else {
         // Assume active if no window found.
         return true;
      }
   }
}
