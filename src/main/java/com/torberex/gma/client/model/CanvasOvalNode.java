/*
 * Models an oval canvas element by its start and end coordinates, fill colour, two accelerator
 * keys and naming fields. Each value is kept in a typed field with a flag noting whether it was
 * supplied. setAttribute parses incoming text into these fields, sets the flag and always forwards
 * the pair to the base class. getAttribute and hasAttribute read them back and leave all other
 * kinds to the base class. The coordinates are ints; every other value is kept as text.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Oval Canvas View node (SDL: CANVAS_OVAL).
 */
public final class CanvasOvalNode extends AbstractNode { 
//-------------------------------------------------------------------------------------
  private static final AbstractNode.AttributeType[] mAttributeTypes = {
      AttributeType.ACCELERATOR_KEY1,
      AttributeType.ACCELERATOR_KEY3,
      AttributeType.COMMENT,
      AttributeType.END_X,
      AttributeType.END_Y,
      AttributeType.FILL_COLOR,
      AttributeType.NAME,
      AttributeType.START_X,
      AttributeType.START_Y,
      AttributeType.TAG,	
  };
//-------------------------------------------------------------------------------------
  private String mAuiAcceleratorKey1 = "";
  private String mAuiAcceleratorKey3 = "";
  private String mAuiComment = "";
  /**
   * Coordinates default to 0 until set, so a fresh node reports START_X through END_Y as "0" while
   * their flags are still false.
   */
  private int mAuiEndX = 0;
  private int mAuiEndY = 0;
  private String mAuiFillColor = "";
  private String mAuiName = "";
  private int mAuiStartX = 0;
  private int mAuiStartY = 0;
  private String mAuiTag = "";
//-------------------------------------------------------------------------------------
  private boolean mHasAuiAcceleratorKey1 = false;
  /**
   * A flag becomes true only inside setAttribute and is never cleared here. It tells an explicitly
   * supplied empty string or 0 apart from the untouched default.
   */
  private boolean mHasAuiAcceleratorKey3 = false;
  private boolean mHasAuiComment = false;
  private boolean mHasAuiEndX = false;
  private boolean mHasAuiEndY = false;
  private boolean mHasAuiFillColor = false;
  private boolean mHasAuiName = false;
  private boolean mHasAuiStartX = false;
  private boolean mHasAuiStartY = false;
  private boolean mHasAuiTag = false;
//-------------------------------------------------------------------------------------
  public CanvasOvalNode(Application app, int idRef, AbstractNode parent) {
    super(app, idRef, parent);

    Log.v("public CanvasOvalNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
  }

  @Override
  public final AbstractNode.NodeType getType() {
      return NodeType.CANVAS_OVAL;
  }

  @Override
  public AbstractNode.AttributeType[] getAttributeTypes() {
      // The same static array is shared by every instance, so writing into it alters what all oval
      // nodes report.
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

    case END_X:
      isAttributeSet = mHasAuiEndX;
      break;

    case END_Y:
      isAttributeSet = mHasAuiEndY;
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

    default:
      // Kinds outside the ten listed in this switch are answered by the base class.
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

      case END_X:
        // Rendered in canonical decimal, so setAttribute(END_X, "-0") stores 0 and this returns
        // "0".
        attributeValue = Integer.toString(mAuiEndX);
        break;

      case END_Y:
        attributeValue = Integer.toString(mAuiEndY);
        break;

      case FILL_COLOR:
        // The fill colour is returned exactly as stored, without parsing or normalising.
        attributeValue = mAuiFillColor;
        break;

      case NAME:
        attributeValue = mAuiName;
        break;

      case START_X:
        attributeValue = Integer.toString(mAuiStartX);
        break;

      case START_Y:
        attributeValue = Integer.toString(mAuiStartY);
        break;

      case TAG:
        attributeValue = mAuiTag;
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
    // The call is logged before parsing, so the trace also records values that then fail.
    Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

    switch (attr) {
    case ACCELERATOR_KEY1:
      // Accelerator keys are plain text and are stored unchecked; an empty or null value is kept
      // as given.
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

    case END_X:
      // Non-numeric, null or out-of-range text makes parseInt throw NumberFormatException. END_X
      // then keeps its old value and flag, and the base class never sees the call.
      mAuiEndX = Integer.parseInt(value);
      mHasAuiEndX = true;
      break;

    case END_Y:
      mAuiEndY = Integer.parseInt(value);
      mHasAuiEndY = true;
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

    // Unlisted kinds change nothing in this class and go only to the base class.
    default:
      break;
    }

    // Reached for every kind once the local copy is updated. Listed attributes are therefore both
    // kept here in typed form and handed to the base class as given.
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
   * <b>"endX"</b>
   */
  public final int getAuiEndX() 
  {
    // Returns the parsed int. Nothing here relates start and end, so END_X may be smaller than
    // START_X.
    return mAuiEndX;
  }

  /**
   * <b>"endY"</b>
   */
  public final int getAuiEndY() 
  {
    return mAuiEndY;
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

//-------------------------------------------------------------------------------------
  /**
   * <b>"keyName_1"</b>
   */
  public final boolean hasAuiAcceleratorKey1() 
  {
    // True only after setAttribute stored ACCELERATOR_KEY1; this tells an explicitly empty key
    // apart from one never supplied.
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
   * <b>"endX"</b>
   */
  public final boolean hasAuiEndX() 
  {
    return mHasAuiEndX;
  }

  /**
   * <b>"endY"</b>
   */
  public final boolean hasAuiEndY() 
  {
    return mHasAuiEndY;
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
    // Each has-method mirrors the matching case in hasAttribute, so both ways of asking give the
    // same answer.
    return mHasAuiTag;
  }

//-------------------------------------------------------------------------------------

}
