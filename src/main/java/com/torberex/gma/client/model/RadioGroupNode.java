/*
 * Models a radio group node that holds a typed value and a "has been set" flag for each attribute
 * type in its list. setAttribute parses the incoming string into the typed field, raises the flag,
 * and then forwards the pair to the superclass. getAttribute converts the typed value back to a
 * string, and hasAttribute reads the flag; types outside the list go to the superclass. The layout
 * getters report fixed stack and grid values, except the grid width flags, which depend on the
 * size policy. The constructor sets SIZE_POLICY, so that attribute counts as set from the start.
 * createController binds a new RadioGroupController to this node.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.RadioGroupController;
import com.torberex.gma.core.android.Log;

public final class RadioGroupNode extends AbstractDecorationNode
      implements IStackLayoutableNode, IAttributeNode
{
   /**
    * Returned as this same shared instance by getAttributeTypes, and it names exactly the types
    * that the three switch statements below handle locally.
    */
   private static final AttributeType[]  mAttributeTypes         = {
                                 AttributeType.BLINK, AttributeType.BOLD, AttributeType.COLOR,
                                 AttributeType.COLOR_CONDITION, AttributeType.COMMENT,
                                 AttributeType.DIM,
                                 AttributeType.FONT_PITCH, AttributeType.GRID_HEIGHT,
                                 AttributeType.GRID_WIDTH, AttributeType.HEIGHT,
                                 AttributeType.HIDDEN, AttributeType.IS_PASSWORD,
                                 AttributeType.JUSTIFY, AttributeType.NAME,
                                 AttributeType.ORIENTATION,
                                 AttributeType.POS_X, AttributeType.POS_Y, AttributeType.REVERSE,
                                 AttributeType.SAMPLE, AttributeType.SIZE_POLICY,
                                 AttributeType.STYLE, AttributeType.TAG, AttributeType.TEXT,
                                 AttributeType.TTY_ATTR, AttributeType.UNDERLINE,
                                 AttributeType.WIDTH};

   /**
    * These defaults are what the getters return until setAttribute stores a value; the matching
    * mHas flags below are what tell a default from a set value.
    */
   private boolean                       mAuiBlink               = false;
   private boolean                       mAuiBold                = false;
   /**
    * Color.BLACK is reported by getAttribute(COLOR) as its dvm name until a COLOR value is set.
    */
   private Color                         mAuiColor               = Color.BLACK;
   private String                        mAuiColorCondition      = "";
   private String                        mAuiComment             = "";
   private boolean                       mAuiDim                 = false;
   private FontPitch                     mAuiFontPitch           = FontPitch.DEFAULT;
   /**
    * Grid extent starts at one cell in each direction.
    */
   private int                           mAuiGridHeight          = 1;
   private int                           mAuiGridWidth           = 1;
   /**
    * Width and height objects are replaced, not changed in place, when a new value is set, so a
    * reference taken earlier keeps the old size.
    */
   private SizeAttribute                 mAuiHeight              = new SizeAttribute();
   private Visibility                    mAuiHidden              = Visibility.VISIBLE;
   private boolean                       mAuiIsPassword          = false;
   private TextJustify                   mAuiJustify             = TextJustify.LEFT;
   private String                        mAuiName                = "";
   private Orientation                   mAuiOrientation         = Orientation.VERTICAL;
   private int                           mAuiPosX                = 0;
   private int                           mAuiPosY                = 0;
   private boolean                       mAuiReverse             = false;
   private String                        mAuiSample              = "";
   /**
    * Matches the value the constructor sets, but the constructor's call is also what raises
    * mHasAuiSizePolicy.
    */
   private SizePolicy                    mAuiSizePolicy          = SizePolicy.INITIAL;
   private String                        mAuiStyle               = "";
   private String                        mAuiTag                 = "";
   private String                        mAuiText                = "";
   private String                        mAuiTtyAttr             = "";
   private boolean                       mAuiUnderline           = false;
   private SizeAttribute                 mAuiWidth               = new SizeAttribute();

   // Track which attributes have been explicitly set.

   private boolean                       mHasAuiBlink            = false;
   private boolean                       mHasAuiBold             = false;
   private boolean                       mHasAuiColor            = false;
   private boolean                       mHasAuiColorCondition   = false;
   private boolean                       mHasAuiComment          = false;
   private boolean                       mHasAuiDim              = false;
   private boolean                       mHasAuiFontPitch        = false;
   private boolean                       mHasAuiGridHeight       = false;
   private boolean                       mHasAuiGridWidth        = false;
   private boolean                       mHasAuiHeight           = false;
   private boolean                       mHasAuiHidden           = false;
   private boolean                       mHasAuiIsPassword       = false;
   private boolean                       mHasAuiJustify          = false;
   private boolean                       mHasAuiName             = false;
   private boolean                       mHasAuiOrientation      = false;
   private boolean                       mHasAuiPosX             = false;
   private boolean                       mHasAuiPosY             = false;
   private boolean                       mHasAuiReverse          = false;
   private boolean                       mHasAuiSample           = false;
   private boolean                       mHasAuiSizePolicy       = false;
   private boolean                       mHasAuiStyle            = false;
   private boolean                       mHasAuiTag              = false;
   private boolean                       mHasAuiText             = false;
   private boolean                       mHasAuiTtyAttr          = false;
   private boolean                       mHasAuiUnderline        = false;
   private boolean                       mHasAuiWidth            = false;

   public RadioGroupNode(Application app, int idRef, AbstractNode parent)
   {
      super(app, idRef, parent);
      // Field initializers have already run by the time the body executes, so the SIZE_POLICY set
      // that follows is not overwritten by the default. It goes through setAttribute, so the
      // superclass is told about it as well.
      Log.v("public RadioGroupNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
      // A radio group starts with an explicitly set "initial" sizePolicy.
      setAttribute(AttributeType.SIZE_POLICY, SizePolicy.INITIAL.getDvmName());
   }

   @Override
   public final NodeType getType()
   {
      return NodeType.RADIO_GROUP;
   }

   @Override
   public AttributeType[] getAttributeTypes()
   {
      return mAttributeTypes;
   }

   @Override
   public final boolean hasAttribute(AttributeType attr)
   {
      // Each listed type is answered from its own flag, which is false until that type is set; any
      // other type is delegated to the superclass.
      switch(attr)
      {
         case BLINK: return hasAuiBlink();
         case BOLD: return hasAuiBold();
         case COLOR: return hasAuiColor();
         case COLOR_CONDITION: return hasAuiColorCondition();
         case COMMENT: return hasAuiComment();
         case DIM: return hasAuiDim();
         case FONT_PITCH: return hasAuiFontPitch();
         case GRID_HEIGHT: return hasAuiGridHeight();
         case GRID_WIDTH: return hasAuiGridWidth();
         case HEIGHT: return hasAuiHeight();
         case HIDDEN: return hasAuiHidden();
         case IS_PASSWORD: return hasAuiIsPassword();
         case JUSTIFY: return hasAuiJustify();
         case NAME: return hasAuiName();
         case ORIENTATION: return hasAuiOrientation();
         case POS_X: return hasAuiPosX();
         case POS_Y: return hasAuiPosY();
         case REVERSE: return hasAuiReverse();
         case SAMPLE: return hasAuiSample();
         case SIZE_POLICY: return hasAuiSizePolicy();
         case STYLE: return hasAuiStyle();
         case TAG: return hasAuiTag();
         case TEXT: return hasAuiText();
         case TTY_ATTR: return hasAuiTtyAttr();
         case UNDERLINE: return hasAuiUnderline();
         case WIDTH: return hasAuiWidth();
         default:
            break;
      }
      return super.hasAttribute(attr);
   }

   @Override
   public final String getAttribute(AttributeType attr)
   {
      // Typed fields are turned back into strings here: booleans as "1" or "0", ints in decimal,
      // enums by getDvmName, and sizes by SizeAttribute.toString. The result is normalised, not
      // the original text; for example, after BOLD is set to "5", this returns "1".
      switch(attr)
      {
         case BLINK: return isAuiBlink() ? "1" : "0";
         case BOLD: return isAuiBold() ? "1" : "0";
         case COLOR: return getAuiColor().getDvmName();
         case COLOR_CONDITION: return getAuiColorCondition();
         case COMMENT: return getAuiComment();
         case DIM: return isAuiDim() ? "1" : "0";
         case FONT_PITCH: return getAuiFontPitch().getDvmName();
         case GRID_HEIGHT: return Integer.toString(getAuiGridHeight());
         case GRID_WIDTH: return Integer.toString(getAuiGridWidth());
         case HEIGHT: return getAuiHeight().toString();
         case HIDDEN: return getAuiHidden().getDvmName();
         case IS_PASSWORD: return isAuiIsPassword() ? "1" : "0";
         case JUSTIFY: return getAuiJustify().getDvmName();
         case NAME: return getAuiName();
         case ORIENTATION: return getAuiOrientation().getDvmName();
         case POS_X: return Integer.toString(getAuiPosX());
         case POS_Y: return Integer.toString(getAuiPosY());
         case REVERSE: return isAuiReverse() ? "1" : "0";
         case SAMPLE: return getAuiSample();
         case SIZE_POLICY: return getAuiSizePolicy().getDvmName();
         case STYLE: return getAuiStyle();
         case TAG: return getAuiTag();
         case TEXT: return getAuiText();
         case TTY_ATTR: return getAuiTtyAttr();
         case UNDERLINE: return isAuiUnderline() ? "1" : "0";
         case WIDTH: return getAuiWidth().toString();
         default:
            break;
      }
      return super.getAttribute(attr);
   }

   @Override
   public void setAttribute(AttributeType attr, String value)
   {
      Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
      // In each case the field and its flag are assigned only after parsing has succeeded. If
      // Integer.parseInt rejects the value, for example "abc" or an empty string, a
      // NumberFormatException leaves both unchanged and super.setAttribute is not reached.
      switch(attr)
      {
         case BLINK:
            // Any non-zero integer means true: "1" and "-3" give true and "0" gives false. A word
            // such as "true" is not accepted by parseInt.
            mAuiBlink = Integer.parseInt(value) != 0;
            mHasAuiBlink = true;
            break;
         case BOLD:
            mAuiBold = Integer.parseInt(value) != 0;
            mHasAuiBold = true;
            break;
         case COLOR:
            // Enum values are looked up by their dvm name; the stored enum is what getAttribute
            // later turns back into a string.
            mAuiColor = Color.fromDvmName(value);
            mHasAuiColor = true;
            break;
         case COLOR_CONDITION:
            mAuiColorCondition = value;
            mHasAuiColorCondition = true;
            break;
         case COMMENT:
            mAuiComment = value;
            mHasAuiComment = true;
            break;
         case DIM:
            mAuiDim = Integer.parseInt(value) != 0;
            mHasAuiDim = true;
            break;
         case FONT_PITCH:
            mAuiFontPitch = FontPitch.fromDvmName(value);
            mHasAuiFontPitch = true;
            break;
         case GRID_HEIGHT:
            // The parsed number is stored without a range check, so "0" or a negative value is
            // kept as is.
            mAuiGridHeight = Integer.parseInt(value);
            mHasAuiGridHeight = true;
            break;
         case GRID_WIDTH:
            mAuiGridWidth = Integer.parseInt(value);
            mHasAuiGridWidth = true;
            break;
         case HEIGHT:
            // A fresh SizeAttribute is parsed from the string, and getAttribute(HEIGHT) later
            // returns its toString form.
            mAuiHeight = new SizeAttribute(value);
            mHasAuiHeight = true;
            break;
         case HIDDEN:
            mAuiHidden = Visibility.fromDvmName(value);
            mHasAuiHidden = true;
            break;
         case IS_PASSWORD:
            mAuiIsPassword = Integer.parseInt(value) != 0;
            mHasAuiIsPassword = true;
            break;
         case JUSTIFY:
            mAuiJustify = TextJustify.fromDvmName(value);
            mHasAuiJustify = true;
            break;
         case NAME:
            mAuiName = value;
            mHasAuiName = true;
            break;
         case ORIENTATION:
            mAuiOrientation = Orientation.fromDvmName(value);
            mHasAuiOrientation = true;
            break;
         case POS_X:
            mAuiPosX = Integer.parseInt(value);
            mHasAuiPosX = true;
            break;
         case POS_Y:
            mAuiPosY = Integer.parseInt(value);
            mHasAuiPosY = true;
            break;
         case REVERSE:
            mAuiReverse = Integer.parseInt(value) != 0;
            mHasAuiReverse = true;
            break;
         case SAMPLE:
            mAuiSample = value;
            mHasAuiSample = true;
            break;
         case SIZE_POLICY:
            // Changing the policy here also changes what getGridWidthLayoutFlags returns.
            mAuiSizePolicy = SizePolicy.fromDvmName(value);
            mHasAuiSizePolicy = true;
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
         case TTY_ATTR:
            mAuiTtyAttr = value;
            mHasAuiTtyAttr = true;
            break;
         case UNDERLINE:
            mAuiUnderline = Integer.parseInt(value) != 0;
            mHasAuiUnderline = true;
            break;
         case WIDTH:
            mAuiWidth = new SizeAttribute(value);
            mHasAuiWidth = true;
            break;
         default:
            break;
      }
      // Reached for every type after the local update, so the superclass also records the raw
      // string for attributes this class parses.
      super.setAttribute(attr, value);
   }

   /**
    * The is and get accessors return the stored typed value, which is the field default until the
    * matching set; use the has accessors to tell the two apart.
    */
   public final boolean isAuiBlink()
   {
      return mAuiBlink;
   }

   @Override
   public final boolean isAuiBold()
   {
      return mAuiBold;
   }

   @Override
   public final Color getAuiColor()
   {
      return mAuiColor;
   }

   public final String getAuiColorCondition()
   {
      return mAuiColorCondition;
   }

   public final String getAuiComment()
   {
      return mAuiComment;
   }

   public final boolean isAuiDim()
   {
      return mAuiDim;
   }

   @Override
   public final FontPitch getAuiFontPitch()
   {
      return mAuiFontPitch;
   }

   @Override
   public final int getAuiGridHeight()
   {
      return mAuiGridHeight;
   }

   @Override
   public final int getAuiGridWidth()
   {
      return mAuiGridWidth;
   }

   @Override
   public final SizeAttribute getAuiHeight()
   {
      return mAuiHeight;
   }

   @Override
   public final Visibility getAuiHidden()
   {
      return mAuiHidden;
   }

   @Override
   public final boolean isAuiIsPassword()
   {
      return mAuiIsPassword;
   }

   @Override
   public final TextJustify getAuiJustify()
   {
      return mAuiJustify;
   }

   public final String getAuiName()
   {
      return mAuiName;
   }

   public final Orientation getAuiOrientation()
   {
      return mAuiOrientation;
   }

   @Override
   public final int getAuiPosX()
   {
      return mAuiPosX;
   }

   @Override
   public final int getAuiPosY()
   {
      return mAuiPosY;
   }

   @Override
   public final boolean isAuiReverse()
   {
      return mAuiReverse;
   }

   public final String getAuiSample()
   {
      return mAuiSample;
   }

   public final SizePolicy getAuiSizePolicy()
   {
      return mAuiSizePolicy;
   }

   public final String getAuiStyle()
   {
      return mAuiStyle;
   }

   public final String getAuiTag()
   {
      return mAuiTag;
   }

   public final String getAuiText()
   {
      return mAuiText;
   }

   public final String getAuiTtyAttr()
   {
      return mAuiTtyAttr;
   }

   @Override
   public final boolean isAuiUnderline()
   {
      return mAuiUnderline;
   }

   @Override
   public final SizeAttribute getAuiWidth()
   {
      return mAuiWidth;
   }

   /**
    * Each has accessor reports only whether setAttribute stored that type; nothing in this class
    * clears a flag once it is raised.
    */
   public final boolean hasAuiBlink()
   {
      return mHasAuiBlink;
   }

   @Override
   public final boolean hasAuiBold()
   {
      return mHasAuiBold;
   }

   @Override
   public final boolean hasAuiColor()
   {
      return mHasAuiColor;
   }

   public final boolean hasAuiColorCondition()
   {
      return mHasAuiColorCondition;
   }

   public final boolean hasAuiComment()
   {
      return mHasAuiComment;
   }

   public final boolean hasAuiDim()
   {
      return mHasAuiDim;
   }

   @Override
   public final boolean hasAuiFontPitch()
   {
      return mHasAuiFontPitch;
   }

   @Override
   public final boolean hasAuiGridHeight()
   {
      return mHasAuiGridHeight;
   }

   @Override
   public final boolean hasAuiGridWidth()
   {
      return mHasAuiGridWidth;
   }

   @Override
   public final boolean hasAuiHeight()
   {
      return mHasAuiHeight;
   }

   @Override
   public final boolean hasAuiHidden()
   {
      return mHasAuiHidden;
   }

   @Override
   public final boolean hasAuiIsPassword()
   {
      return mHasAuiIsPassword;
   }

   @Override
   public final boolean hasAuiJustify()
   {
      return mHasAuiJustify;
   }

   public final boolean hasAuiName()
   {
      return mHasAuiName;
   }

   public final boolean hasAuiOrientation()
   {
      return mHasAuiOrientation;
   }

   @Override
   public final boolean hasAuiPosX()
   {
      return mHasAuiPosX;
   }

   @Override
   public final boolean hasAuiPosY()
   {
      return mHasAuiPosY;
   }

   @Override
   public final boolean hasAuiReverse()
   {
      return mHasAuiReverse;
   }

   public final boolean hasAuiSample()
   {
      return mHasAuiSample;
   }

   /**
    * True from construction onward, because the constructor sets SIZE_POLICY.
    */
   public final boolean hasAuiSizePolicy()
   {
      return mHasAuiSizePolicy;
   }

   public final boolean hasAuiStyle()
   {
      return mHasAuiStyle;
   }

   public final boolean hasAuiTag()
   {
      return mHasAuiTag;
   }

   public final boolean hasAuiText()
   {
      return mHasAuiText;
   }

   public final boolean hasAuiTtyAttr()
   {
      return mHasAuiTtyAttr;
   }

   @Override
   public final boolean hasAuiUnderline()
   {
      return mHasAuiUnderline;
   }

   @Override
   public final boolean hasAuiWidth()
   {
      return mHasAuiWidth;
   }

   /**
    * A new controller is built on each call and tied to this node and the two nodes passed in; the
    * node keeps no reference to it.
    */
   @Override
   public final RadioGroupController createController(IValueContainerNode valueContainerNode,
         IValueNode valueNode)
   {
      Log.v("public RadioGroupController createController(valueContainerNode='",
            valueContainerNode, "', valueNode='", valueNode, "')");
      return new RadioGroupController(this, valueContainerNode, valueNode);
   }

   /**
    * Returns the same SizeAttribute object as getAuiWidth, so layout code and attribute readers
    * see one value.
    */
   @Override
   public SizeAttribute getWidth()
   {
      return mAuiWidth;
   }

   /**
    * Returns the same object as getAuiHeight.
    */
   @Override
   public SizeAttribute getHeight()
   {
      return mAuiHeight;
   }

   /**
    * Fixed value, whatever attributes have been set.
    */
   @Override
   public int getStackHeightFlags()
   {
      return 1;
   }

   /**
    * The minimum stack height is 0 for every radio group.
    */
   @Override
   public int getStackMinimumHeight()
   {
      return 0;
   }

   @Override
   public int getGridWidthLayoutFlags()
   {
      // Layout flags depend on the sizePolicy, when one is set
      if(hasAuiSizePolicy())
      {
         // With the "initial" policy from the constructor, this returns 4; after SIZE_POLICY is
         // set to dynamic, it returns 3; any other policy falls through to 8. Because the
         // constructor sets the policy, the has-check above is already true when this runs.
         if(mAuiSizePolicy == SizePolicy.DYNAMIC)
         {
            return 3;
         }
         else if(mAuiSizePolicy == SizePolicy.INITIAL)
         {
            return 4;
         }
      }
      return 8;
   }

   /**
    * The grid height flags do not depend on the size policy or any other attribute.
    */
   @Override
   public int getGridHeightLayoutFlags()
   {
      return 7;
   }

   /**
    * Both grid minimums are 0, whatever the stored width and height.
    */
   @Override
   public int getGridMinimumWidth()
   {
      return 0;
   }

   @Override
   public int getGridMinimumHeight()
   {
      return 0;
   }
}
