/*
 * Models a node that carries two string attributes, NAME and VALUE, and records for each whether
 * it has been set. setAttribute stores the given string for NAME or VALUE, raises that attribute's
 * flag, and then passes the same pair to the superclass for every type. hasAttribute and
 * getAttribute answer NAME and VALUE from the local fields and flags, and leave every other type
 * to the superclass. An unset attribute reads back as an empty string while hasAttribute reports
 * false, so callers can tell a default from an explicitly set empty value.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class PropertyNode extends AbstractNode
{
   /**
    * getAttributeTypes hands out this same array instance to every caller rather than a copy.
    */
   private static final AttributeType[]    mAttributeTypes        = {AttributeType.NAME, AttributeType.VALUE};

   /**
    * Empty strings are what getAttribute returns before any set; only the matching has-flag shows
    * whether the value came from setAttribute.
    */
   private String                          mAuiName               = "";
   private String                          mAuiValue              = "";

   // Track which attributes have been explicitly set.

   private boolean                         mHasAuiName            = false;
   private boolean                         mHasAuiValue           = false;

   public PropertyNode(Application app, int idRef, AbstractNode parent)
   {
      super(app, idRef, parent);
      Log.v("public PropertyNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
   }

   @Override
   public final NodeType getType()
   {
      return NodeType.PROPERTY;
   }

   @Override
   public AttributeType[] getAttributeTypes()
   {
      return mAttributeTypes;
   }

   @Override
   public final boolean hasAttribute(AttributeType attr)
   {
      switch(attr)
      {
         case NAME: return hasAuiName();
         case VALUE: return hasAuiValue();
         default:
            break;
      }
      // Any type other than NAME or VALUE is answered by the superclass, so this node adds to its
      // attributes rather than replacing them.
      return super.hasAttribute(attr);
   }

   @Override
   public final String getAttribute(AttributeType attr)
   {
      switch(attr)
      {
         case NAME: return getAuiName();
         case VALUE: return getAuiValue();
         default:
            break;
      }
      return super.getAttribute(attr);
   }

   @Override
   public void setAttribute(AttributeType attr, String value)
   {
      Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
      // Values are kept exactly as given, with no parsing, so any string, including an empty one,
      // is accepted.
      switch(attr)
      {
         case NAME:
            mAuiName = value;
            mHasAuiName = true;
            break;
         case VALUE:
            mAuiValue = value;
            mHasAuiValue = true;
            break;
         default:
            break;
      }
      // Reached for every type, after the local field and flag are updated, so the superclass also
      // records NAME and VALUE.
      super.setAttribute(attr, value);
   }

   public final String getAuiName()
   {
      return mAuiName;
   }

   public final String getAuiValue()
   {
      return mAuiValue;
   }

   public final boolean hasAuiName()
   {
      return mHasAuiName;
   }

   public final boolean hasAuiValue()
   {
      return mHasAuiValue;
   }
}
