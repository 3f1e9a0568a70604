/*
 * Holds the four string attributes of a start-menu node (file name, name, tag and text), each
 * paired with a flag that records whether it has been set. setAttribute stores a value in its
 * matching field, raises the flag and then forwards the same pair to AbstractNode. hasAttribute
 * and getAttribute read these fields and pass any other attribute type to the superclass. The
 * typed getters expose the same state without going through the attribute-type switch.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class StartMenuNode extends AbstractNode {
  /**
   * Returned as-is by getAttributeTypes and shared by every instance, so a caller that writes into
   * the array changes it for all start-menu nodes.
   */
  private static final AttributeType[] mAttributeTypes = new AttributeType[] { AttributeType.FILE_NAME,
                                                                               AttributeType.NAME,
                                                                               AttributeType.TAG,
                                                                               AttributeType.TEXT };

                                                                               /**
                                                                                * An unset attribute reads as an empty string, so
                                                                                * only the matching mHas flag tells "never set"
                                                                                * apart from "set to an empty string".
                                                                                */
                                                                               private String mAuiFileName = "";
  private String mAuiName = "";
  private String mAuiTag = "";
  private String mAuiText = "";
  private boolean mHasAuiFileName = false;
  private boolean mHasAuiName = false;
  private boolean mHasAuiTag = false;
  private boolean mHasAuiText = false;

  public StartMenuNode(Application app, int idRef, AbstractNode parent) {
    super(app, idRef, parent);
    Log.v("public StartMenuNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
  }

  @Override
  public final NodeType getType() {
    return NodeType.START_MENU;
  }

  @Override
  public AttributeType[] getAttributeTypes() {
    return mAttributeTypes;
  }

  @Override
  public final boolean hasAttribute(AttributeType attr) {
    // Only these four types are answered from local state; for example, asking for VALUE falls to
    // the default branch and gets the superclass's answer.
    switch (attr) {
      case FILE_NAME:
        return mHasAuiFileName;
      case NAME:
        return mHasAuiName;
      case TAG:
        return mHasAuiTag;
      case TEXT:
        return mHasAuiText;
      default:
        return super.hasAttribute(attr);
    }
  }

  @Override
  public final String getAttribute(AttributeType attr) {
    switch (attr) {
      case FILE_NAME:
        return mAuiFileName;
      case NAME:
        return mAuiName;
      case TAG:
        return mAuiTag;
      case TEXT:
        return mAuiText;
      default:
        return super.getAttribute(attr);
    }
  }

  @Override
  public void setAttribute(AttributeType attr, String value) {
    Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
    // Types outside these four skip the switch without error. The call to super after the switch
    // runs for every type, so the base class also receives values stored here. A flag is never
    // cleared once set, and the value is stored as given, with no null check.
    switch (attr) {
      case FILE_NAME:
        mAuiFileName = value;
        mHasAuiFileName = true;
        break;
      case NAME:
        mAuiName = value;
        mHasAuiName = true;
        break;
      case TAG:
        mAuiTag = value;
        mHasAuiTag = true;
        break;
      case TEXT:
        mAuiText = value;
        mHasAuiText = true;
        break;
    }
    super.setAttribute(attr, value);
  }

  public final String getAuiFileName() {
    return mAuiFileName;
  }

  public final String getAuiName() {
    return mAuiName;
  }

  public final String getAuiTag() {
    return mAuiTag;
  }

  public final String getAuiText() {
    return mAuiText;
  }

  public final boolean hasAuiFileName() {
    return mHasAuiFileName;
  }

  public final boolean hasAuiName() {
    return mHasAuiName;
  }

  public final boolean hasAuiTag() {
    return mHasAuiTag;
  }

  public final boolean hasAuiText() {
    return mHasAuiText;
  }
}
