/*
 * Holds table-wide action settings: an active flag, an accessory type and a detail-action number.
 * setAttribute parses the incoming strings into typed fields with was-set flags and then forwards
 * each call to AbstractNode. getAttribute renders the fields back to strings, and hasAttribute
 * reports the flags. Attribute types other than these three are left to the superclass.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class TableActionsNode extends AbstractNode {
  private static final AttributeType[] mAttributeTypes = new AttributeType[] { AttributeType.ACTIVE,
                                                                               AttributeType.ACCESSORY_TYPE,
                                                                               AttributeType.DETAIL_ACTION };

                                                                               /**
                                                                                * These defaults (inactive, DETAIL_BUTTON, detail
                                                                                * action 0) are what getAttribute and the getters
                                                                                * return until the matching attribute arrives.
                                                                                */
                                                                               private boolean mAuiActive = false;
  private AccessoryType mAuiAccessoryType = AccessoryType.DETAIL_BUTTON;
  private int mAuiDetailAction = 0;
  private boolean mHasAuiActive = false;
  private boolean mHasAuiAccessoryType = false;
  private boolean mHasAuiDetailAction = false;

  public TableActionsNode(Application app, int idRef, AbstractNode parent) {
    super(app, idRef, parent);
    Log.v("public TableActionsNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
  }

  @Override
  public final NodeType getType() {
    return NodeType.TABLE_ACTIONS;
  }

  @Override
  public AttributeType[] getAttributeTypes() {
    return mAttributeTypes;
  }

  @Override
  public final boolean hasAttribute(AttributeType attr) {
    switch (attr) {
      case ACTIVE:
        return mHasAuiActive;
      case ACCESSORY_TYPE:
        return mHasAuiAccessoryType;
      case DETAIL_ACTION:
        return mHasAuiDetailAction;
      default:
        return super.hasAttribute(attr);
    }
  }

  @Override
  public final String getAttribute(AttributeType attr) {
    switch (attr) {
      case ACTIVE:
        // ACTIVE always reads back as "1" or "0", and ACCESSORY_TYPE uses AccessoryType's own name
        // mapping, the counterpart of fromDvmName in setAttribute.
        return (mAuiActive ? "1" : "0");
      case ACCESSORY_TYPE:
        return mAuiAccessoryType.getDvmName();
      case DETAIL_ACTION:
        return Integer.toString(mAuiDetailAction);
      default:
        return super.getAttribute(attr);
    }
  }

  @Override
  public void setAttribute(AttributeType attr, String value) {
    Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
    switch (attr) {
      case ACTIVE:
        // Any nonzero integer, such as "2", means active. A non-numeric value throws from
        // Integer.parseInt, leaving both the field and its flag unchanged.
        mAuiActive = Integer.parseInt(value) != 0;
        mHasAuiActive = true;
        break;
      case ACCESSORY_TYPE:
        mAuiAccessoryType = AccessoryType.fromDvmName(value);
        mHasAuiAccessoryType = true;
        break;
      case DETAIL_ACTION:
        // Stored as a plain int with no range check, so "-3" is kept as -3 and later reads back as
        // "-3".
        mAuiDetailAction = Integer.parseInt(value);
        mHasAuiDetailAction = true;
        break;
    }
    // Every call, including one with an unlisted type, ends here so the base class sees the value
    // as well.
    super.setAttribute(attr, value);
  }

  public final boolean isAuiActive() {
    return mAuiActive;
  }

  public final boolean hasAuiActive() {
    return mHasAuiActive;
  }

  public final AccessoryType getAuiAccessoryType() {
    return mAuiAccessoryType;
  }

  public final int getAuiDetailAction() {
    return mAuiDetailAction;
  }

  public final boolean hasAuiAccessoryType() {
    return mHasAuiAccessoryType;
  }

  public final boolean hasAuiDetailAction() {
    return mHasAuiDetailAction;
  }
}
