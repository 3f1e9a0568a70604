/*
 * Models a polygon canvas element as a start point, a point list held as raw text, a fill colour,
 * two accelerator keys and naming fields. Each value has a flag that records whether it was
 * supplied. setAttribute parses the text into typed fields, raises the flag and always passes the
 * pair on to the base class. getAttribute and hasAttribute read the fields and flags back and
 * defer every other kind to the base class. Only the start coordinates are parsed to int.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Polygon Canvas View node (SDL: CANVAS_POLYGON).
 */
public final class CanvasPolygonNode extends AbstractNode { 
//-------------------------------------------------------------------------------------
  private static final AbstractNode.AttributeType[] mAttributeTypes = {
      AttributeType.ACCELERATOR_KEY1,
      AttributeType.ACCELERATOR_KEY3,
      AttributeType.COMMENT,
      AttributeType.FILL_COLOR,
      AttributeType.NAME,
      AttributeType.START_X,
      AttributeType.START_Y,
      AttributeType.TAG,
      AttributeType.XY_LIST,	
  };
//-------------------------------------------------------------------------------------
  private String mAuiAcceleratorKey1 = "";
  private String mAuiAcceleratorKey3 = "";
  private String mAuiComment = "";
  private String mAuiFillColor = "";
  private String mAuiName = "";
  private int mAuiStartX = 0;
  private int mAuiStartY = 0;
  private String mAuiTag = "";
  /**
   * The point list stays a single string; nothing here splits or checks it, so any parsing is left
   * to code that reads getAuiXyList.
   */
  private String mAuiXyList = "";
//-------------------------------------------------------------------------------------
  private boolean mHasAuiAcceleratorKey1 = false;
  /**
   * These flags separate a supplied value, even an empty string or 0, from the untouched default.
   * Only setAttribute sets them.
   */
  private boolean mHasAuiAcceleratorKey3 = false;
  private boolean mHasAuiComment = false;
  private boolean mHasAuiFillColor = false;
  private boolean mHasAuiName = false;
  private boolean mHasAuiStartX = false;
  private boolean mHasAuiStartY = false;
  private boolean mHasAuiTag = false;
  private boolean mHasAuiXyList = false;
//-------------------------------------------------------------------------------------
  public CanvasPolygonNode(Application app, int idRef, AbstractNode parent) {
    super(app, idRef, parent);

    Log.v("public CanvasPolygonNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
  }

  @Override
  public final AbstractNode.NodeType getType() {
      return NodeType.CANVAS_POLYGON;
  }

  @Override
  public AbstractNode.AttributeType[] getAttributeTypes() {
      // Returns the one static array shared by all instances, not a copy.
      return mAttributeTypes;
  }

  @Override
  public final boolean hasAttribute(AttributeType attr) {
    final boolean isAttributeSet;

    switch (attr) {
    case ACCELERATOR_KEY1:
      isAttributeSet = mHasAuiAcceleratorKey1;
      break;

    case ACCELERATOR_KEY3:
      isAttributeSet = mHasAuiAcceleratorKey3;
      break;

    case COMMENT:
      isAttributeSet = mHasAuiComment;
      break;

    case FILL_COLOR:
      isAttributeSet = mHasAuiFillColor;
      break;

    case NAME:
      isAttributeSet = mHasAuiName;
      break;

    case START_X:
      isAttributeSet = mHasAuiStartX;
      break;

    case START_Y:
      isAttributeSet = mHasAuiStartY;
      break;

    case TAG:
      isAttributeSet = mHasAuiTag;
      break;

    case XY_LIST:
      isAttributeSet = mHasAuiXyList;
      break;

    default:
      // Kinds outside the nine listed in this switch are decided by the base class.
      isAttributeSet = super.hasAttribute(attr);
      break;
    }

    return isAttributeSet;
  }

  @Override
  public final String getAttribute(AttributeType attr) {
      final String attributeValue;

      switch (attr) {
      case ACCELERATOR_KEY1:
        attributeValue = mAuiAcceleratorKey1;
        break;

      case ACCELERATOR_KEY3:
        attributeValue = mAuiAcceleratorKey3;
        break;

      case COMMENT:
        attributeValue = mAuiComment;
        break;

      case FILL_COLOR:
        attributeValue = mAuiFillColor;
        break;

      case NAME:
        attributeValue = mAuiName;
        break;

      case START_X:
        // Rendered in canonical decimal, so setAttribute(START_X, "0012") stores 12 and this
        // returns "12".
        attributeValue = Integer.toString(mAuiStartX);
        break;

      case START_Y:
        attributeValue = Integer.toString(mAuiStartY);
        break;

      case TAG:
        attributeValue = mAuiTag;
        break;

      case XY_LIST:
        // Returned exactly as stored, so XY_LIST text comes back unchanged.
        attributeValue = mAuiXyList;
        break;

      default:
        attributeValue = super.getAttribute(attr);
        break;
      }

      return attributeValue;
  }

  @Override
  public void setAttribute(AttributeType attr, String value)
  {
    // The call is logged before parsing, so failing values still appear in the trace.
    Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

    switch (attr) {
    case ACCELERATOR_KEY1:
      mAuiAcceleratorKey1 = value;
      mHasAuiAcceleratorKey1 = true;
      break;

    case ACCELERATOR_KEY3:
      mAuiAcceleratorKey3 = value;
      mHasAuiAcceleratorKey3 = true;
      break;

    case COMMENT:
      mAuiComment = value;
      mHasAuiComment = true;
      break;

    case FILL_COLOR:
      mAuiFillColor = value;
      mHasAuiFillColor = true;
      break;

    case NAME:
      mAuiName = value;
      mHasAuiName = true;
      break;

    case START_X:
      // On non-numeric, null or out-of-range text, parseInt throws NumberFormatException. START_X
      // and its flag stay as they were, and the base-class call is skipped.
      mAuiStartX = Integer.parseInt(value);
      mHasAuiStartX = true;
      break;

    case START_Y:
      mAuiStartY = Integer.parseInt(value);
      mHasAuiStartY = true;
      break;

    case TAG:
      mAuiTag = value;
      mHasAuiTag = true;
      break;

    case XY_LIST:
      // The point list is stored verbatim, including empty or null text.
      mAuiXyList = value;
      mHasAuiXyList = true;
      break;

    default:
      break;
    }

    // Every kind reaches the base class after the local update, whether or not this class lists
    // it.
    super.setAttribute(attr, value);
  }

//-------------------------------------------------------------------------------------
  /**
   * <b>"keyName_1"</b>
   */
  public final String getAuiAcceleratorKey1() 
  {
    return mAuiAcceleratorKey1;
  }

  /**
   * <b>"keyName_3"</b>
   */
  public final String getAuiAcceleratorKey3() 
  {
    return mAuiAcceleratorKey3;
  }

  /**
   * <b>"comment"</b>
   */
  public final String getAuiComment() 
  {
    return mAuiComment;
  }

  /**
   * <b>"fillColor"</b>
   */
  public final String getAuiFillColor() 
  {
    return mAuiFillColor;
  }

  /**
   * <b>"name"</b>
   */
  public final String getAuiName() 
  {
    return mAuiName;
  }

  /**
   * <b>"startX"</b>
   */
  public final int getAuiStartX() 
  {
    return mAuiStartX;
  }

  /**
   * <b>"startY"</b>
   */
  public final int getAuiStartY() 
  {
    return mAuiStartY;
  }

  /**
   * <b>"tag"</b>
   */
  public final String getAuiTag() 
  {
    return mAuiTag;
  }

  /**
   * <b>"xyList"</b>
   */
  public final String getAuiXyList() 
  {
    // Returns the raw point-list text. An unset list also reads as the empty string, so
    // hasAuiXyList is needed to tell unset from empty.
    return mAuiXyList;
  }

//-------------------------------------------------------------------------------------
  /**
   * <b>"keyName_1"</b>
   */
  public final boolean hasAuiAcceleratorKey1() 
  {
    return mHasAuiAcceleratorKey1;
  }

  /**
   * <b>"keyName_3"</b>
   */
  public final boolean hasAuiAcceleratorKey3() 
  {
    return mHasAuiAcceleratorKey3;
  }

  /**
   * <b>"comment"</b>
   */
  public final boolean hasAuiComment() 
  {
    return mHasAuiComment;
  }

  /**
   * <b>"fillColor"</b>
   */
  public final boolean hasAuiFillColor() 
  {
    return mHasAuiFillColor;
  }

  /**
   * <b>"name"</b>
   */
  public final boolean hasAuiName() 
  {
    return mHasAuiName;
  }

  /**
   * <b>"startX"</b>
   */
  public final boolean hasAuiStartX() 
  {
    return mHasAuiStartX;
  }

  /**
   * <b>"startY"</b>
   */
  public final boolean hasAuiStartY() 
  {
    return mHasAuiStartY;
  }

  /**
   * <b>"tag"</b>
   */
  public final boolean hasAuiTag() 
  {
    return mHasAuiTag;
  }

  /**
   * <b>"xyList"</b>
   */
  public final boolean hasAuiXyList() 
  {
    // Mirrors the XY_LIST case of hasAttribute, so both report the same flag.
    return mHasAuiXyList;
  }

//-------------------------------------------------------------------------------------

}
