/*
 * Holds one name/value pair, plus a tag, for a style. StyleNode.getStyleAttribute scans its
 * StyleAttributeNode children for a matching name and returns that child's value. setAttribute
 * stores each of the three attributes together with a was-set flag and then forwards the pair to
 * AbstractNode. hasAttribute and getAttribute answer NAME, TAG and VALUE locally and defer all
 * other types.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class StyleAttributeNode extends AbstractNode {
  private static final AttributeType[] mAttributeTypes = new AttributeType[] { AttributeType.NAME,
                                                                               AttributeType.TAG, AttributeType.VALUE };

                                                                               private String mAuiName = "";
  private String mAuiTag = "";
  /**
   * Stays "" until a VALUE attribute arrives, so a lookup by name on a node without a value yields
   * "" rather than null.
   */
  private String mAuiValue = "";
  private boolean mHasAuiName = false;
  private boolean mHasAuiTag = false;
  private boolean mHasAuiValue = false;

  public StyleAttributeNode(Application app, int idRef, AbstractNode parent) {
    super(app, idRef, parent);
    Log.v("public StyleAttributeNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
  }

  @Override
  public final NodeType getType() {
    return NodeType.STYLE_ATTRIBUTE;
  }

  @Override
  public AttributeType[] getAttributeTypes() {
    return mAttributeTypes;
  }

  @Override
  public final boolean hasAttribute(AttributeType attr) {
    // Reports whether each attribute was explicitly set, which the getters alone cannot show
    // because they fall back to "".
    switch (attr) {
      case NAME:
        return mHasAuiName;
      case TAG:
        return mHasAuiTag;
      case VALUE:
        return mHasAuiValue;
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
      case VALUE:
        return mAuiValue;
      default:
        return super.getAttribute(attr);
    }
  }

  @Override
  public void setAttribute(AttributeType attr, String value) {
    Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
    // Unlisted attribute types pass through without touching local state. Every call, whatever its
    // type, ends in super.setAttribute.
    switch (attr) {
      case NAME:
        mAuiName = value;
        mHasAuiName = true;
        break;
      case TAG:
        mAuiTag = value;
        mHasAuiTag = true;
        break;
      case VALUE:
        mAuiValue = value;
        mHasAuiValue = true;
        break;
    }
    super.setAttribute(attr, value);
  }

  /**
   * Read by StyleNode.getStyleAttribute and compared with equals. It starts as "", not null, so
   * that comparison does not throw on an unnamed node.
   */
  public final String getAuiName() {
    return mAuiName;
  }

  public final String getAuiTag() {
    return mAuiTag;
  }

  public final String getAuiValue() {
    return mAuiValue;
  }

  public final boolean hasAuiName() {
    return mHasAuiName;
  }

  public final boolean hasAuiTag() {
    return mHasAuiTag;
  }

  public final boolean hasAuiValue() {
    return mHasAuiValue;
  }
}
