/*
 * Models a record view node that holds three string attributes, NAME, TAB_NAME and TAG, each
 * paired with a flag that records whether it was set. setAttribute stores the given string for one
 * of these types, raises its flag, and then forwards the pair to the superclass for every type.
 * hasAttribute and getAttribute answer these three types locally and defer anything else to the
 * superclass. Unset attributes read as empty strings while hasAttribute reports false, so an
 * explicit empty value can be told apart from a default.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class RecordViewNode extends AbstractNode
{
   /**
    * getAttributeTypes returns this same array instance to every caller; it lists exactly the
    * types the switches below handle locally.
    */
   private static final AttributeType[]  mAttributeTypes   = {AttributeType.NAME, AttributeType.TAB_NAME,
         AttributeType.TAG};

   /**
    * Empty until set; the matching mHas flag, not the string, tells whether a value was supplied.
    */
   private String                        mAuiName          = "";
   private String                        mAuiTabName       = "";
   private String                        mAuiTag           = "";

   // Track which attributes have been explicitly set.

   private boolean                       mHasAuiName       = false;
   private boolean                       mHasAuiTabName    = false;
   private boolean                       mHasAuiTag        = false;

   public RecordViewNode(Application app, int idRef, AbstractNode parent)
   {
      super(app, idRef, parent);
      Log.v("public RecordViewNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
   }

   @Override
   public final NodeType getType()
   {
      return NodeType.RECORD_VIEW;
   }

   @Override
   public AttributeType[] getAttributeTypes()
   {
      return mAttributeTypes;
   }

   @Override
   public final boolean hasAttribute(AttributeType attr)
   {
      // Reads only the set-flags, so a TAG explicitly set to "" still reports true.
      switch(attr)
      {
         case NAME: return hasAuiName();
         case TAB_NAME: return hasAuiTabName();
         case TAG: return hasAuiTag();
         default:
            break;
      }
      // Types outside the three handled here are answered by the superclass.
      return super.hasAttribute(attr);
   }

   @Override
   public final String getAttribute(AttributeType attr)
   {
      switch(attr)
      {
         case NAME: return getAuiName();
         case TAB_NAME: return getAuiTabName();
         case TAG: return getAuiTag();
         default:
            break;
      }
      return super.getAttribute(attr);
   }

   @Override
   public void setAttribute(AttributeType attr, String value)
   {
      Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
      // Strings are stored without parsing or checks, so this method cannot fail on the value
      // itself.
      switch(attr)
      {
         case NAME:
            mAuiName = value;
            mHasAuiName = true;
            break;
         case TAB_NAME:
            mAuiTabName = value;
            mHasAuiTabName = true;
            break;
         case TAG:
            mAuiTag = value;
            mHasAuiTag = true;
            break;
         default:
            break;
      }
      // Runs for every type after the local update, so the superclass also records NAME, TAB_NAME
      // and TAG.
      super.setAttribute(attr, value);
   }

   public final String getAuiName()
   {
      return mAuiName;
   }

   public final String getAuiTabName()
   {
      return mAuiTabName;
   }

   public final String getAuiTag()
   {
      return mAuiTag;
   }

   /**
    * The flags start false and, once set, stay true, because nothing in this class resets them.
    */
   public final boolean hasAuiName()
   {
      return mHasAuiName;
   }

   public final boolean hasAuiTabName()
   {
      return mHasAuiTabName;
   }

   public final boolean hasAuiTag()
   {
      return mHasAuiTag;
   }

}
