/*
 * Holds the file name, name and tag of a style list, and keeps the application's node-to-style
 * mapping current. When the node is added, the mapping is rebuilt and a callback is registered
 * that rebuilds it again whenever this node's children change. When the node is removed, the
 * mapping is rebuilt and the callback is unregistered. Attribute storage follows the same
 * field-plus-flag scheme as the other nodes, with everything unlisted passed to AbstractNode.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class StyleListNode extends AbstractNode {
  private static final AttributeType[] mAttributeTypes = new AttributeType[] { AttributeType.FILE_NAME,
                                                                               AttributeType.NAME,
                                                                               AttributeType.TAG };

                                                                               /**
                                                                                * Every string attribute defaults to "". The
                                                                                * matching mHas flag is the only sign that a value
                                                                                * was supplied.
                                                                                */
                                                                               private String mAuiFileName = "";
  private String mAuiName = "";
  private String mAuiTag = "";
  private boolean mHasAuiFileName = false;
  private boolean mHasAuiName = false;
  private boolean mHasAuiTag = false;

  public StyleListNode(Application app, int idRef, AbstractNode parent) {
    super(app, idRef, parent);
    Log.v("public StyleListNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
  }

  @Override
  public final NodeType getType() {
    return NodeType.STYLE_LIST;
  }

  @Override
  public AttributeType[] getAttributeTypes() {
    return mAttributeTypes;
  }

  @Override
  public final boolean hasAttribute(AttributeType attr) {
    switch (attr) {
      case FILE_NAME:
        return mHasAuiFileName;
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
      case FILE_NAME:
        return mAuiFileName;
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
    // FILE_NAME, NAME and TAG are stored locally. Every type, including these three, is then
    // forwarded to the superclass.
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

  public final boolean hasAuiFileName() {
    return mHasAuiFileName;
  }

  public final boolean hasAuiName() {
    return mHasAuiName;
  }

  public final boolean hasAuiTag() {
    return mHasAuiTag;
  }

  @Override
  public void onAdded() {
    // The base class's added-handling runs first, and only then is the style mapping recomputed
    // with this node in place.
    super.onAdded();
    Log.v("public void onAdded()");
    this.getApplication().updateNodeStyleMappingRecursively();
    // Adding or removing style children changes the available styles, so each change triggers a
    // full recursive recomputation of the mapping rather than an incremental update.
    registerForChildrenChanges(new OnChildrenChangedCallback() {
      @Override
      public void onChanged() {
        Log.v("public void onChanged()");
        StyleListNode.this.getApplication().updateNodeStyleMappingRecursively();
      }
    });
  }

  @Override
  public void onRemoved() {
    super.onRemoved();
    Log.v("public void onRemoved()");
    // The mapping is recomputed after super.onRemoved, so this list's styles should no longer be
    // counted. The callback is then dropped so that later child changes on the detached node do
    // not trigger further recomputations.
    this.getApplication().updateNodeStyleMappingRecursively();
    unregisterFromChildrenChanged();
  }
}
