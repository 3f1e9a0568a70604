/*
 * Holds the name and tag of a style and answers lookups of its style attributes. getStyleAttribute
 * walks the StyleAttributeNode children and returns the value of the first one whose name matches.
 * The name and tag are stored by setAttribute with was-set flags, and all other attribute types
 * are handled by AbstractNode.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class StyleNode extends AbstractNode {
  private static final AttributeType[] mAttributeTypes = new AttributeType[] { AttributeType.NAME, AttributeType.TAG };

  private String mAuiName = "";
  private String mAuiTag = "";
  private boolean mHasAuiName = false;
  private boolean mHasAuiTag = false;

  public StyleNode(Application app, int idRef, AbstractNode parent) {
    super(app, idRef, parent);
    Log.v("public StyleNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
  }

  @Override
  public final NodeType getType() {
    return NodeType.STYLE;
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
    // Only NAME and TAG are kept locally, and each call is then passed to super.setAttribute
    // regardless of type.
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

  /**
   * Children are scanned in the order getChildren returns them, and the first match wins. For
   * example, with children (color, red) and then (color, blue), asking for "color" returns "red".
   * It returns null when no child matches, including when name is null. A matching child with no
   * VALUE set returns "".
   */
  public String getStyleAttribute(String name) {
    for (StyleAttributeNode attr : getChildren(StyleAttributeNode.class)) {
      if (attr.getAuiName().equals(name)) {
        return attr.getAuiValue();
      }
    }
    return null;
  }
}
