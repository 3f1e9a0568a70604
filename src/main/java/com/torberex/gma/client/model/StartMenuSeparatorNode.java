/*
 * Holds the name and tag of a start-menu separator node, each with a flag that records whether it
 * has been set. setAttribute fills the matching field, raises its flag and always passes the pair
 * on to AbstractNode. hasAttribute and getAttribute answer NAME and TAG locally and defer every
 * other type to the superclass.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class StartMenuSeparatorNode extends AbstractNode {
  /**
   * The same array instance is returned to every caller of getAttributeTypes and is shared across
   * all separator nodes.
   */
  private static final AttributeType[] mAttributeTypes = new AttributeType[] { AttributeType.NAME, AttributeType.TAG };

  private String mAuiName = "";
  private String mAuiTag = "";
  /**
   * These flags separate an attribute that was explicitly set to "" from one that was never set,
   * since both read back as "".
   */
  private boolean mHasAuiName = false;
  private boolean mHasAuiTag = false;

  public StartMenuSeparatorNode(Application app, int idRef, AbstractNode parent) {
    super(app, idRef, parent);
    Log.v("public StartMenuSeparatorNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
  }

  @Override
  public final NodeType getType() {
    return NodeType.START_MENU_SEPARATOR;
  }

  @Override
  public AttributeType[] getAttributeTypes() {
    return mAttributeTypes;
  }

  @Override
  public final boolean hasAttribute(AttributeType attr) {
    switch (attr) {
      case NAME:
        return mHasAuiName;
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
      case TAG:
        return mAuiTag;
      default:
        return super.getAttribute(attr);
    }
  }

  @Override
  public void setAttribute(AttributeType attr, String value) {
    Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
    // Any other attribute type, such as TEXT, is ignored here but still reaches super.setAttribute
    // on the next line.
    switch (attr) {
      case NAME:
        mAuiName = value;
        mHasAuiName = true;
        break;
      case TAG:
        mAuiTag = value;
        mHasAuiTag = true;
        break;
    }
    super.setAttribute(attr, value);
  }

  public final String getAuiName() {
    return mAuiName;
  }

  public final String getAuiTag() {
    return mAuiTag;
  }

  public final boolean hasAuiName() {
    return mHasAuiName;
  }

  public final boolean hasAuiTag() {
    return mHasAuiTag;
  }
}
