package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Corresponds to the UI-Definition node <code>FieldInfo</code>.
 */
public final class FieldInfoNode extends AbstractNode {

   /**
    * Possible generated Attributes of a <code>FieldInfo</code>.
    */
   private static final AttributeType[] mAttributeTypes = {
         AttributeType.NAME,
         AttributeType.NODE_ID_REF,
         AttributeType.TAG
   };
   /**
    * Corresponds to the UI-Definition attribute <code>AUIName</code>.
    * 
    * @see #getAuiName()
    */
   private String mAuiName = "";
   /**
    * Corresponds to the UI-Definition attribute <code>AUINodeIDRef</code>.
    * 
    * @see #getAuiNodeIdRef()
    */
   private int mAuiNodeIdRef = 0;
   /**
    * Corresponds to the UI-Definition attribute <code>AUITag</code>.
    * 
    * @see #getAuiTag()
    */
   private String mAuiTag = "";
   /**
    * Is <code>true</code> if the <code>AUIName</code> attribute was set.
    * 
    * @see #hasAuiName()
    */
   private boolean mHasAuiName = false;
   /**
    * Is <code>true</code> if the <code>AUINodeIDRef</code> attribute was set.
    * 
    * @see #hasAuiNodeIdRef()
    */
   private boolean mHasAuiNodeIdRef = false;
   /**
    * Is <code>true</code> if the <code>AUITag</code> attribute was set.
    * 
    * @see #hasAuiTag()
    */
   private boolean mHasAuiTag = false;

   /**
    * Creates an instance of a <code>FieldInfo</code>.
    * 
    * @param app Application context.
    * @param idRef The node id of the XML node.
    * @param parent The parent of this <code>FieldInfoNode</code>.
    * 
    * @see Application
    */
   public FieldInfoNode(Application app, int idRef, AbstractNode parent) {
      super(app, idRef, parent);
      Log.v("public FieldInfoNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
   }

   @Override
   public final NodeType getType() {
      return NodeType.FIELD_INFO;
   }

   @Override
   public AttributeType[] getAttributeTypes() {
      // The same static array is returned to every caller and shared by all FieldInfo nodes, so it
      // must not be modified.
      return mAttributeTypes;
   }

   @Override
   public final boolean hasAttribute(AttributeType attr) {
      // Only the three attributes listed in mAttributeTypes are tracked here. Any other type falls
      // through to the superclass.
      switch (attr) {
      case NAME:
         return mHasAuiName;
      case NODE_ID_REF:
         return mHasAuiNodeIdRef;
      case TAG:
         return mHasAuiTag;
      default:
         return super.hasAttribute(attr);
      }
   }

   @Override
   public final String getAttribute(AttributeType attr) {
      switch (attr) {
      case NAME:
         return mAuiName;
      case NODE_ID_REF:
         // When AUINodeIDRef was never set this yields "0". Only hasAttribute(NODE_ID_REF) tells
         // that apart from a real id of zero.
         return Integer.toString(mAuiNodeIdRef);
      case TAG:
         return mAuiTag;
      default:
         return super.getAttribute(attr);
      }
   }

   @Override
   public void setAttribute(com.torberex.gma.client.model.AbstractNode.AttributeType attr, String value) {
      Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
      switch (attr) {
      case NAME:
         mAuiName = value;
         mHasAuiName = true;
         break;
      case NODE_ID_REF:
         // Integer.parseInt throws NumberFormatException on empty or non-numeric input. The
         // previous id and its has-flag then stay unchanged, and the superclass call below is
         // skipped.
         mAuiNodeIdRef = Integer.parseInt(value);
         mHasAuiNodeIdRef = true;
         break;
      case TAG:
         mAuiTag = value;
         mHasAuiTag = true;
         break;
      default:
         break;
      }
      // Every attribute, handled here or not, is also passed to the superclass, after the local
      // fields are updated.
      super.setAttribute(attr, value);
   }

   /**
    * @return The name.
    * 
    * @see #hasAuiName()
    * @see #mAuiName
    */
   public final String getAuiName() {
      return mAuiName;
   }

   /**
    * @return The node id reference.
    * 
    * @see #hasAuiNodeIdRef()
    * @see #mAuiNodeIdRef
    */
   public final int getAuiNodeIdRef() {
      return mAuiNodeIdRef;
   }

   /**
    * @return The tag.
    * 
    * @see #hasAuiTag()
    * @see #mAuiTag
    */
   public final String getAuiTag() {
      return mAuiTag;
   }

   /**
    * @return <code>true</code> if the <code>AuiName</code> attribute was set.
    * 
    * @see #hasAuiName()
    * @see #mAuiName
    */
   public final boolean hasAuiName() {
      return mHasAuiName;
   }

   /**
    * @return <code>true</code> if the <code>AuiNodeIdRef</code> attribute was set.
    * 
    * @see #hasAuiNodeIdRef()
    * @see #mAuiNodeIdRef
    */
   public final boolean hasAuiNodeIdRef() {
      return mHasAuiNodeIdRef;
   }

   /**
    * @return <code>true</code> if the <code>AuiTag</code> attribute was set.
    * 
    * @see #hasAuiTag()
    * @see #mAuiTag
    */
   public final boolean hasAuiTag() {
      return mHasAuiTag;
   }

}
