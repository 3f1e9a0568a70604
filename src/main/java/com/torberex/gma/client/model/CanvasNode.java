/*
 * Models a canvas element as a fixed set of attributes kept in typed fields. Each field is paired
 * with a flag that records whether a value was ever supplied. String values come in through
 * setAttribute, which parses them into the typed field, sets the matching flag and then hands the
 * same pair to the base class. getAttribute turns the fields back into strings and hasAttribute
 * reads the flags; any attribute kind outside the listed set is answered by the base class. The
 * typed getters and has-methods read the same fields and flags directly.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Canvas View node (SDL: CANVAS).
 */
public final class CanvasNode extends AbstractNode { 
//-------------------------------------------------------------------------------------
  private static final AbstractNode.AttributeType[] mAttributeTypes = {
      AttributeType.COMMENT,
      AttributeType.FONT_PITCH,
      AttributeType.GRID_HEIGHT,
      AttributeType.GRID_WIDTH,
      AttributeType.HEIGHT,
      AttributeType.HIDDEN,
      AttributeType.NAME,
      AttributeType.POS_X,
      AttributeType.POS_Y,
      AttributeType.SAMPLE,
      AttributeType.STYLE,
      AttributeType.TAG,
      AttributeType.TEXT,
      AttributeType.WIDTH,	
  };
//-------------------------------------------------------------------------------------
  private String mAuiComment = "";
  /**
   * These defaults hold until setAttribute replaces them, and getAttribute reports them even while
   * the matching flag is false. On a fresh node GRID_HEIGHT reads "1" and POS_X reads "0".
   */
  private FontPitch mAuiFontPitch = FontPitch.DEFAULT;
  private int mAuiGridHeight = 1;
  private int mAuiGridWidth = 1;
  private SizeAttribute mAuiHeight = new SizeAttribute();
  private Visibility mAuiHidden = Visibility.VISIBLE;
  private String mAuiName = "";
  private int mAuiPosX = 0;
  private int mAuiPosY = 0;
  private String mAuiSample = "";
  private String mAuiStyle = "";
  private String mAuiTag = "";
  private String mAuiText = "";
  private SizeAttribute mAuiWidth = new SizeAttribute();
//-------------------------------------------------------------------------------------
  private boolean mHasAuiComment = false;
  /**
   * A flag turns true only inside setAttribute, and nothing here resets it. Once set, it stays
   * true for the life of the node, even if the value written equals the default.
   */
  private boolean mHasAuiFontPitch = false;
  private boolean mHasAuiGridHeight = false;
  private boolean mHasAuiGridWidth = false;
  private boolean mHasAuiHeight = false;
  private boolean mHasAuiHidden = false;
  private boolean mHasAuiName = false;
  private boolean mHasAuiPosX = false;
  private boolean mHasAuiPosY = false;
  private boolean mHasAuiSample = false;
  private boolean mHasAuiStyle = false;
  private boolean mHasAuiTag = false;
  private boolean mHasAuiText = false;
  private boolean mHasAuiWidth = false;
//-------------------------------------------------------------------------------------
  public CanvasNode(Application app, int idRef, AbstractNode parent) {
    // The base class receives the application, id reference and parent; this class adds nothing
    // beyond the trace below.
    super(app, idRef, parent);

    Log.v("public CanvasNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
  }

  @Override
  public final AbstractNode.NodeType getType() {
      return NodeType.CANVAS;
  }

  @Override
  public AbstractNode.AttributeType[] getAttributeTypes() {
      // Returns the shared static array itself, not a copy, so every instance hands out the same
      // array and a caller that writes into it changes the list for all canvas nodes.
      return mAttributeTypes;
  }

  @Override
  public final boolean hasAttribute(AttributeType attr) {
    final boolean isAttributeSet;

    // A null attr makes this switch throw NullPointerException, as switching on a null enum does
    // in Java.
    switch (attr) {
    case COMMENT:
      isAttributeSet = mHasAuiComment;
      break;

    case FONT_PITCH:
      isAttributeSet = mHasAuiFontPitch;
      break;

    case GRID_HEIGHT:
      isAttributeSet = mHasAuiGridHeight;
      break;

    case GRID_WIDTH:
      isAttributeSet = mHasAuiGridWidth;
      break;

    case HEIGHT:
      isAttributeSet = mHasAuiHeight;
      break;

    case HIDDEN:
      isAttributeSet = mHasAuiHidden;
      break;

    case NAME:
      isAttributeSet = mHasAuiName;
      break;

    case POS_X:
      isAttributeSet = mHasAuiPosX;
      break;

    case POS_Y:
      isAttributeSet = mHasAuiPosY;
      break;

    case SAMPLE:
      isAttributeSet = mHasAuiSample;
      break;

    case STYLE:
      isAttributeSet = mHasAuiStyle;
      break;

    case TAG:
      isAttributeSet = mHasAuiTag;
      break;

    case TEXT:
      isAttributeSet = mHasAuiText;
      break;

    case WIDTH:
      isAttributeSet = mHasAuiWidth;
      break;

    default:
      // Kinds not listed in this switch are answered by the base class.
      isAttributeSet = super.hasAttribute(attr);
      break;
    }

    return isAttributeSet;
  }

  @Override
  public final String getAttribute(AttributeType attr) {
      final String attributeValue;

      switch (attr) {
      case COMMENT:
        attributeValue = mAuiComment;
        break;

      case FONT_PITCH:
        // The enum is turned back into text through getDvmName, the counterpart of the fromDvmName
        // lookup used in setAttribute.
        attributeValue = mAuiFontPitch.getDvmName();
        break;

      case GRID_HEIGHT:
        // Integers are re-rendered in canonical decimal, so a round trip can change the text:
        // setAttribute(GRID_HEIGHT, "+03") stores 3, and this returns "3".
        attributeValue = Integer.toString(mAuiGridHeight);
        break;

      case GRID_WIDTH:
        attributeValue = Integer.toString(mAuiGridWidth);
        break;

      case HEIGHT:
        // The result is whatever the stored SizeAttribute's toString yields, which need not match
        // the exact string given to setAttribute.
        attributeValue = mAuiHeight.toString();
        break;

      case HIDDEN:
        attributeValue = mAuiHidden.getDvmName();
        break;

      case NAME:
        attributeValue = mAuiName;
        break;

      case POS_X:
        attributeValue = Integer.toString(mAuiPosX);
        break;

      case POS_Y:
        attributeValue = Integer.toString(mAuiPosY);
        break;

      case SAMPLE:
        attributeValue = mAuiSample;
        break;

      case STYLE:
        attributeValue = mAuiStyle;
        break;

      case TAG:
        attributeValue = mAuiTag;
        break;

      case TEXT:
        attributeValue = mAuiText;
        break;

      case WIDTH:
        attributeValue = mAuiWidth.toString();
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
    // The call is traced before any parsing, so a value that later fails to parse still appears in
    // the log.
    Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

    switch (attr) {
    case COMMENT:
      // String attributes are stored as given, with no trimming or checks; a null value is kept
      // and later returned by getAttribute and the getter.
      mAuiComment = value;
      mHasAuiComment = true;
      break;

    case FONT_PITCH:
      mAuiFontPitch = FontPitch.fromDvmName(value);
      mHasAuiFontPitch = true;
      break;

    case GRID_HEIGHT:
      // Integer.parseInt throws NumberFormatException for non-numeric, null or out-of-int-range
      // text. The old value and flag then stay untouched, and the super call at the end is
      // skipped.
      mAuiGridHeight = Integer.parseInt(value);
      mHasAuiGridHeight = true;
      break;

    case GRID_WIDTH:
      mAuiGridWidth = Integer.parseInt(value);
      mHasAuiGridWidth = true;
      break;

    case HEIGHT:
      // A new SizeAttribute replaces the previous one rather than updating it, so an object
      // obtained earlier from getAuiHeight keeps the old size.
      mAuiHeight = new SizeAttribute(value);
      mHasAuiHeight = true;
      break;

    case HIDDEN:
      mAuiHidden = Visibility.fromDvmName(value);
      mHasAuiHidden = true;
      break;

    case NAME:
      mAuiName = value;
      mHasAuiName = true;
      break;

    case POS_X:
      mAuiPosX = Integer.parseInt(value);
      mHasAuiPosX = true;
      break;

    case POS_Y:
      mAuiPosY = Integer.parseInt(value);
      mHasAuiPosY = true;
      break;

    case SAMPLE:
      mAuiSample = value;
      mHasAuiSample = true;
      break;

    case STYLE:
      mAuiStyle = value;
      mHasAuiStyle = true;
      break;

    case TAG:
      mAuiTag = value;
      mHasAuiTag = true;
      break;

    case TEXT:
      mAuiText = value;
      mHasAuiText = true;
      break;

    case WIDTH:
      mAuiWidth = new SizeAttribute(value);
      mHasAuiWidth = true;
      break;

    default:
      // Unlisted kinds are not stored in this class; only the base class sees them, through the
      // call below.
      break;
    }

    // Runs for every kind, listed or not, after the local field is updated, so the base class also
    // receives each value this node keeps.
    super.setAttribute(attr, value);
  }

  @Override
  public void onAdded() {
    // Only writes a trace; this node does nothing else in this hook.
    Log.v("public void onAdded()");
  }

//-------------------------------------------------------------------------------------
  /**
   * <b>"comment"</b>
   */
  public final String getAuiComment() 
  {
    return mAuiComment;
  }

  /**
   * <b>"fontPitch"</b>
   */
  public final FontPitch getAuiFontPitch() 
  {
    return mAuiFontPitch;
  }

  /**
   * <b>"gridHeight"</b>
   */
  public final int getAuiGridHeight() 
  {
    return mAuiGridHeight;
  }

  /**
   * <b>"gridWidth"</b>
   */
  public final int getAuiGridWidth() 
  {
    return mAuiGridWidth;
  }

  /**
   * <b>"height"</b>
   */
  public final SizeAttribute getAuiHeight() 
  {
    // Hands out the stored SizeAttribute object itself, not a copy.
    return mAuiHeight;
  }

  /**
   * <b>"hidden"</b>
   */
  public final Visibility getAuiHidden() 
  {
    return mAuiHidden;
  }

  /**
   * <b>"name"</b>
   */
  public final String getAuiName() 
  {
    return mAuiName;
  }

  /**
   * <b>"posX"</b>
   */
  public final int getAuiPosX() 
  {
    return mAuiPosX;
  }

  /**
   * <b>"posY"</b>
   */
  public final int getAuiPosY() 
  {
    return mAuiPosY;
  }

  /**
   * <b>"sample"</b>
   */
  public final String getAuiSample() 
  {
    return mAuiSample;
  }

  /**
   * <b>"style"</b>
   */
  public final String getAuiStyle() 
  {
    return mAuiStyle;
  }

  /**
   * <b>"tag"</b>
   */
  public final String getAuiTag() 
  {
    return mAuiTag;
  }

  /**
   * <b>"text"</b>
   */
  public final String getAuiText() 
  {
    return mAuiText;
  }

  /**
   * <b>"width"</b>
   */
  public final SizeAttribute getAuiWidth() 
  {
    return mAuiWidth;
  }

//-------------------------------------------------------------------------------------
  /**
   * <b>"comment"</b>
   */
  public final boolean hasAuiComment() 
  {
    // Tells whether setAttribute ever stored COMMENT. getAuiComment alone cannot show this,
    // because an unset comment also reads as the empty string.
    return mHasAuiComment;
  }

  /**
   * <b>"fontPitch"</b>
   */
  public final boolean hasAuiFontPitch() 
  {
    return mHasAuiFontPitch;
  }

  /**
   * <b>"gridHeight"</b>
   */
  public final boolean hasAuiGridHeight() 
  {
    return mHasAuiGridHeight;
  }

  /**
   * <b>"gridWidth"</b>
   */
  public final boolean hasAuiGridWidth() 
  {
    return mHasAuiGridWidth;
  }

  /**
   * <b>"height"</b>
   */
  public final boolean hasAuiHeight() 
  {
    return mHasAuiHeight;
  }

  /**
   * <b>"hidden"</b>
   */
  public final boolean hasAuiHidden() 
  {
    return mHasAuiHidden;
  }

  /**
   * <b>"name"</b>
   */
  public final boolean hasAuiName() 
  {
    return mHasAuiName;
  }

  /**
   * <b>"posX"</b>
   */
  public final boolean hasAuiPosX() 
  {
    return mHasAuiPosX;
  }

  /**
   * <b>"posY"</b>
   */
  public final boolean hasAuiPosY() 
  {
    return mHasAuiPosY;
  }

  /**
   * <b>"sample"</b>
   */
  public final boolean hasAuiSample() 
  {
    return mHasAuiSample;
  }

  /**
   * <b>"style"</b>
   */
  public final boolean hasAuiStyle() 
  {
    return mHasAuiStyle;
  }

  /**
   * <b>"tag"</b>
   */
  public final boolean hasAuiTag() 
  {
    return mHasAuiTag;
  }

  /**
   * <b>"text"</b>
   */
  public final boolean hasAuiText() 
  {
    return mHasAuiText;
  }

  /**
   * <b>"width"</b>
   */
  public final boolean hasAuiWidth() 
  {
    return mHasAuiWidth;
  }

//-------------------------------------------------------------------------------------

}
