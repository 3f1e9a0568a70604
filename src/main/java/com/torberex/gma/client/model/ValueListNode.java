/*
 * Holds the name and tag attributes of a value-list node in the client model tree. Each value is
 * stored together with a flag that records whether it was ever set. Reads and writes for these two
 * attribute types are answered from local fields, and other types fall through to AbstractNode.
 * Every write is also passed on to AbstractNode after it is stored here.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class ValueListNode
    extends AbstractNode
{

  /**
   * getAttributeTypes returns this one shared static array every time, so any change a caller
   * makes to it would affect every instance.
   */
  private static final AttributeType mAttributeTypes[] = 
  {
    AttributeType.NAME,
    AttributeType.TAG
  };

  private String mAuiName = "";
  private String mAuiTag = "";

  /**
   * The string fields start empty, so only these flags tell an attribute that was never set from
   * one that was explicitly written.
   */
  private boolean mHasAuiName = false;
  private boolean mHasAuiTag = false;

  public ValueListNode(
    final Application app,
    final int idRef,
    final AbstractNode parent
    )
  {
    super(app,idRef,parent);
    Log.v("public ValueListNode(app='",app,"', idRef='",idRef,"', parent='",parent,"')");
  }

  @Override
  public final NodeType getType()
  {
    return NodeType.VALUE_LIST;
  }

  @Override
  public AttributeType[] getAttributeTypes()
  {
    return mAttributeTypes;
  }

  @Override
  public final boolean hasAttribute(final AttributeType attr) {
    switch (attr)
    {
      case NAME : return mHasAuiName;
      case TAG  : return mHasAuiTag;
      default   : return super.hasAttribute(attr);
    }
  }

  @Override
  public final String getAttribute(final AttributeType attr)
  {
    switch (attr)
    {
      case NAME : return mAuiName;
      case TAG  : return mAuiTag;
      default   : return super.getAttribute(attr);
    }
  }

  @Override
  public void setAttribute(
    final AttributeType attr,
    final String value
    )
  {
    Log.v("public void setAttribute(attr='",attr,"', value='",value,"')");

    switch (attr)
    {
      case NAME :
        mAuiName = value;
        mHasAuiName = true;
        break;

      case TAG :
        mAuiTag = value;
        mHasAuiTag = true;
        break;
    }

    // This runs for every attribute type, NAME and TAG included, so the base class also sees each
    // write.
    super.setAttribute(attr,value);
  }

  public final String getAuiName()
  {
    return mAuiName;
  }

  public final String getAuiTag()
  {
    return mAuiTag;
  }

  public final boolean hasAuiName()
  {
    return mHasAuiName;
  }

  public final boolean hasAuiTag()
  {
    return mHasAuiTag;
  }

}
