/*
 * Keeps a slider element's attributes as typed fields, each paired with a flag that records
 * whether it was ever set. setAttribute parses the incoming string into the field's type, marks
 * the flag and then always hands the same pair to the superclass. getAttribute turns the values
 * back into strings: booleans as "1"/"0", integers in decimal, enums through getDvmName and sizes
 * through toString. hasAttribute reports the flags, and any attribute type without a case here
 * falls through to the superclass in all three methods. createController binds a SliderController
 * to this node, and the stack and grid methods report sizes and flag values for layout, with the
 * grid width flags chosen by the size policy.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.SliderController;
import com.torberex.gma.core.android.Log;

public final class SliderNode
        extends AbstractDecorationNode
        implements IStackLayoutableNode, IAttributeNode {

    /**
     * The 30 attribute types this node stores itself, and each one has a case in hasAttribute,
     * getAttribute and setAttribute. A type added here without those cases would be listed but
     * handled only by the superclass. The array is static and getAttributeTypes returns it
     * directly, so all SliderNode instances share it and writing into the returned array would
     * change the list for every one of them.
     */
    private final static AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.BLINK,
        AttributeType.BOLD,
        AttributeType.COLOR,
        AttributeType.COLOR_CONDITION,
        AttributeType.COMMENT,
        AttributeType.DIM,
        AttributeType.FONT_PITCH,
        AttributeType.GRID_HEIGHT,
        AttributeType.GRID_WIDTH,
        AttributeType.HEIGHT,
        AttributeType.HIDDEN,
        AttributeType.IS_PASSWORD,
        AttributeType.JUSTIFY,
        AttributeType.NAME,
        AttributeType.ORIENTATION,
        AttributeType.POS_X,
        AttributeType.POS_Y,
        AttributeType.REVERSE,
        AttributeType.SAMPLE,
        AttributeType.SIZE_POLICY,
        AttributeType.STEP,
        AttributeType.STYLE,
        AttributeType.TAG,
        AttributeType.TEXT,
        AttributeType.TTY_ATTR,
        AttributeType.UNDERLINE,
        AttributeType.VALUE_MAX,
        AttributeType.VALUE_MIN,
        AttributeType.WIDTH,
        AttributeType.PLACEHOLDER
    };

    /**
     * These fields hold defaults until setAttribute replaces them, and getAttribute returns the
     * default even when nothing was set. For example, GRID_HEIGHT reads "1" on a fresh node, so
     * only the matching mHasAui flag tells an explicit value apart from a default.
     */
    private boolean mAuiBlink = false;
    private boolean mAuiBold = false;
    private Color mAuiColor = Color.BLACK;
    private String mAuiColorCondition = "";
    private String mAuiComment = "";
    private boolean mAuiDim = false;
    private FontPitch mAuiFontPitch = FontPitch.DEFAULT;
    private int mAuiGridHeight = 1;
    private int mAuiGridWidth = 1;
    /**
     * Each node gets its own default SizeAttribute. A HEIGHT or WIDTH update assigns a new object
     * instead of changing this one.
     */
    private SizeAttribute mAuiHeight = new SizeAttribute();
    private Visibility mAuiHidden = Visibility.VISIBLE;
    private boolean mAuiIsPassword = false;
    private TextJustify mAuiJustify = TextJustify.LEFT;
    private String mAuiName = "";
    private Orientation mAuiOrientation = Orientation.HORIZONTAL;
    private String mAuiPlaceHolder = "";
    private int mAuiPosX = 0;
    private int mAuiPosY = 0;
    private boolean mAuiReverse = false;
    private String mAuiSample = "";
    private SizePolicy mAuiSizePolicy = SizePolicy.INITIAL;
    private int mAuiStep = 0;
    private String mAuiStyle = "";
    private String mAuiTag = "";
    private String mAuiText = "";
    private String mAuiTtyAttr = "";
    private boolean mAuiUnderline = false;
    private int mAuiValueMax = 0;
    private int mAuiValueMin = 0;
    private SizeAttribute mAuiWidth = new SizeAttribute();

    /**
     * A flag becomes true on the first setAttribute call for its type and is never cleared in this
     * class. Setting a value equal to the default still counts as set.
     */
    private boolean mHasAuiBlink = false;
    private boolean mHasAuiBold = false;
    private boolean mHasAuiColor = false;
    private boolean mHasAuiColorCondition = false;
    private boolean mHasAuiComment = false;
    private boolean mHasAuiDim = false;
    private boolean mHasAuiFontPitch = false;
    private boolean mHasAuiGridHeight = false;
    private boolean mHasAuiGridWidth = false;
    private boolean mHasAuiHeight = false;
    private boolean mHasAuiHidden = false;
    private boolean mHasAuiIsPassword = false;
    private boolean mHasAuiJustify = false;
    private boolean mHasAuiName = false;
    private boolean mHasAuiOrientation = false;
    private boolean mHasAuiPlaceHolder = false;
    private boolean mHasAuiPosX = false;
    private boolean mHasAuiPosY = false;
    private boolean mHasAuiReverse = false;
    private boolean mHasAuiSample = false;
    private boolean mHasAuiSizePolicy = false;
    private boolean mHasAuiStep = false;
    private boolean mHasAuiStyle = false;
    private boolean mHasAuiTag = false;
    private boolean mHasAuiText = false;
    private boolean mHasAuiTtyAttr = false;
    private boolean mHasAuiUnderline = false;
    private boolean mHasAuiValueMax = false;
    private boolean mHasAuiValueMin = false;
    private boolean mHasAuiWidth = false;

    /**
     * Only hands the arguments to the superclass and logs them, so every attribute starts at its
     * field default with its flag false.
     */
    public SliderNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);

        Log.v("public SliderNode(app='", app,
              "', idRef='", idRef,
              "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.SLIDER;
    }

    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    /**
     * Answers from the flag of the matching attribute, so the result says whether setAttribute was
     * called for that type, not whether the value differs from the default. Types outside the 30
     * handled here are answered by the superclass.
     */
    public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {
        case BLINK:
            return mHasAuiBlink;
        case BOLD:
            return mHasAuiBold;
        case COLOR:
            return mHasAuiColor;
        case COLOR_CONDITION:
            return mHasAuiColorCondition;
        case COMMENT:
            return mHasAuiComment;
        case DIM:
            return mHasAuiDim;
        case FONT_PITCH:
            return mHasAuiFontPitch;
        case GRID_HEIGHT:
            return mHasAuiGridHeight;
        case GRID_WIDTH:
            return mHasAuiGridWidth;
        case HEIGHT:
            return mHasAuiHeight;
        case HIDDEN:
            return mHasAuiHidden;
        case IS_PASSWORD:
            return mHasAuiIsPassword;
        case JUSTIFY:
            return mHasAuiJustify;
        case NAME:
            return mHasAuiName;
        case ORIENTATION:
            return mHasAuiOrientation;
        case PLACEHOLDER:
            return mHasAuiPlaceHolder;
        case POS_X:
            return mHasAuiPosX;
        case POS_Y:
            return mHasAuiPosY;
        case REVERSE:
            return mHasAuiReverse;
        case SAMPLE:
            return mHasAuiSample;
        case SIZE_POLICY:
            return mHasAuiSizePolicy;
        case STEP:
            return mHasAuiStep;
        case STYLE:
            return mHasAuiStyle;
        case TAG:
            return mHasAuiTag;
        case TEXT:
            return mHasAuiText;
        case TTY_ATTR:
            return mHasAuiTtyAttr;
        case UNDERLINE:
            return mHasAuiUnderline;
        case VALUE_MAX:
            return mHasAuiValueMax;
        case VALUE_MIN:
            return mHasAuiValueMin;
        case WIDTH:
            return mHasAuiWidth;
        default:
            break;
        }
        return super.hasAttribute(attr);
    }

    /**
     * Returns the stored value as a string even if it was never set. Boolean fields are
     * normalised, so after setAttribute(BOLD, "5") this returns "1" rather than the original text.
     * Enum fields go through getDvmName, which is the counterpart of the fromDvmName parse in
     * setAttribute.
     */
    public final String getAttribute(AttributeType attr) {
        switch (attr) {
        case BLINK:
            return mAuiBlink ? "1" : "0";
        case BOLD:
            return mAuiBold ? "1" : "0";
        case COLOR:
            return mAuiColor.getDvmName();
        case COLOR_CONDITION:
            return mAuiColorCondition;
        case COMMENT:
            return mAuiComment;
        case DIM:
            return mAuiDim ? "1" : "0";
        case FONT_PITCH:
            return mAuiFontPitch.getDvmName();
        case GRID_HEIGHT:
            return Integer.toString(mAuiGridHeight);
        case GRID_WIDTH:
            return Integer.toString(mAuiGridWidth);
        case HEIGHT:
            return mAuiHeight.toString();
        case HIDDEN:
            return mAuiHidden.getDvmName();
        case IS_PASSWORD:
            return mAuiIsPassword ? "1" : "0";
        case JUSTIFY:
            return mAuiJustify.getDvmName();
        case NAME:
            return mAuiName;
        case ORIENTATION:
            return mAuiOrientation.getDvmName();
        case PLACEHOLDER:
            return mAuiPlaceHolder;
        case POS_X:
            return Integer.toString(mAuiPosX);
        case POS_Y:
            return Integer.toString(mAuiPosY);
        case REVERSE:
            return mAuiReverse ? "1" : "0";
        case SAMPLE:
            return mAuiSample;
        case SIZE_POLICY:
            return mAuiSizePolicy.getDvmName();
        case STEP:
            return Integer.toString(mAuiStep);
        case STYLE:
            return mAuiStyle;
        case TAG:
            return mAuiTag;
        case TEXT:
            return mAuiText;
        case TTY_ATTR:
            return mAuiTtyAttr;
        case UNDERLINE:
            return mAuiUnderline ? "1" : "0";
        case VALUE_MAX:
            return Integer.toString(mAuiValueMax);
        case VALUE_MIN:
            return Integer.toString(mAuiValueMin);
        case WIDTH:
            return mAuiWidth.toString();
        default:
            break;
        }
        return super.getAttribute(attr);
    }

    /**
     * Boolean, integer, enum and size attributes are parsed before anything is stored.
     * Integer.parseInt throws NumberFormatException on non-numeric text such as "" or "true". When
     * it does, the field and its flag stay unchanged and super.setAttribute is not reached. String
     * attributes are stored exactly as given, including an empty string, which still marks them as
     * set.
     */
    public void setAttribute(AttributeType attr, String value) {

        Log.v("public void setAttribute(attr='", attr,
              "', value='", value, "')");

        switch(attr) {
        case BLINK:
            // Any non-zero integer counts as true, so both "1" and "-1" set the blink flag, while
            // "0" clears it.
            mAuiBlink = (Integer.parseInt(value) != 0);
            mHasAuiBlink = true;
            break;
        case BOLD:
            mAuiBold = (Integer.parseInt(value) != 0);
            mHasAuiBold = true;
            break;
        case COLOR:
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
            mAuiDim = (Integer.parseInt(value) != 0);
            mHasAuiDim = true;
            break;
        case FONT_PITCH:
            mAuiFontPitch = FontPitch.fromDvmName(value);
            mHasAuiFontPitch = true;
            break;
        case GRID_HEIGHT:
            mAuiGridHeight = Integer.parseInt(value);
            mHasAuiGridHeight = true;
            break;
        case GRID_WIDTH:
            mAuiGridWidth = Integer.parseInt(value);
            mHasAuiGridWidth = true;
            break;
        case HEIGHT:
            // The value is parsed into a new SizeAttribute rather than updating the old one. A
            // reference obtained earlier from getAuiHeight or getHeight therefore keeps the
            // previous size.
            mAuiHeight = new SizeAttribute(value);
            mHasAuiHeight = true;
            break;
        case HIDDEN:
            mAuiHidden = Visibility.fromDvmName(value);
            mHasAuiHidden = true;
            break;
        case IS_PASSWORD:
            mAuiIsPassword = (Integer.parseInt(value) != 0);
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
            // Whatever Orientation.fromDvmName returns for the string is stored as it comes; this
            // method checks nothing further.
            mAuiOrientation = Orientation.fromDvmName(value);
            mHasAuiOrientation = true;
            break;
        case PLACEHOLDER:
            mAuiPlaceHolder = value;
            mHasAuiPlaceHolder = true;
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
            mAuiReverse = (Integer.parseInt(value) != 0);
            mHasAuiReverse = true;
            break;
        case SAMPLE:
            mAuiSample = value;
            mHasAuiSample = true;
            break;
        case SIZE_POLICY:
            mAuiSizePolicy = SizePolicy.fromDvmName(value);
            mHasAuiSizePolicy = true;
            break;
        case STEP:
            mAuiStep = Integer.parseInt(value);
            mHasAuiStep = true;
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
            mAuiUnderline = (Integer.parseInt(value) != 0);
            mHasAuiUnderline = true;
            break;
        case VALUE_MAX:
            // VALUE_MAX, VALUE_MIN and STEP are stored separately with no check against one
            // another, so a minimum above the maximum is kept as given.
            mAuiValueMax = Integer.parseInt(value);
            mHasAuiValueMax = true;
            break;
        case VALUE_MIN:
            mAuiValueMin = Integer.parseInt(value);
            mHasAuiValueMin = true;
            break;
        case WIDTH:
            mAuiWidth = new SizeAttribute(value);
            mHasAuiWidth = true;
            break;
        default:
            break;
        }
        // Runs for every attribute type, including the 30 stored above, so the superclass sees
        // each update after this node has already stored its own copy.
        super.setAttribute(attr, value);
    }

    /**
     * The typed getters return the raw field whether or not it was set. Pair them with the hasAui
     * methods when the difference matters.
     */
    public final boolean isAuiBlink() {
        return mAuiBlink;
    }

    public final boolean isAuiBold() {
        return mAuiBold;
    }

    public final Color getAuiColor() {
        return mAuiColor;
    }

    public final String getAuiColorCondition() {
        return mAuiColorCondition;
    }

    public final String getAuiComment() {
        return mAuiComment;
    }

    public final boolean isAuiDim() {
        return mAuiDim;
    }

    public final FontPitch getAuiFontPitch() {
        return mAuiFontPitch;
    }

    public final int getAuiGridHeight() {
        return mAuiGridHeight;
    }

    public final int getAuiGridWidth() {
        return mAuiGridWidth;
    }

    public final SizeAttribute getAuiHeight() {
        return mAuiHeight;
    }

    public final Visibility getAuiHidden() {
        return mAuiHidden;
    }

    public final boolean isAuiIsPassword() {
        return mAuiIsPassword;
    }

    public final TextJustify getAuiJustify() {
        return mAuiJustify;
    }

    public final String getAuiName() {
        return mAuiName;
    }

    public final Orientation getAuiOrientation() {
        return mAuiOrientation;
    }

    public final String getAuiPlaceHolder() {
        return mAuiPlaceHolder;
    }

    public final int getAuiPosX() {
        return mAuiPosX;
    }

    public final int getAuiPosY() {
        return mAuiPosY;
    }

    public final boolean isAuiReverse() {
        return mAuiReverse;
    }

    public final String getAuiSample() {
        return mAuiSample;
    }

    public final SizePolicy getAuiSizePolicy() {
        return mAuiSizePolicy;
    }

    public final int getAuiStep() {
        return mAuiStep;
    }

    public final String getAuiStyle() {
        return mAuiStyle;
    }

    public final String getAuiTag() {
        return mAuiTag;
    }

    public final String getAuiText() {
        return mAuiText;
    }

    public final String getAuiTtyAttr() {
        return mAuiTtyAttr;
    }

    public final boolean isAuiUnderline() {
        return mAuiUnderline;
    }

    public final int getAuiValueMax() {
        return mAuiValueMax;
    }

    public final int getAuiValueMin() {
        return mAuiValueMin;
    }

    public final SizeAttribute getAuiWidth() {
        return mAuiWidth;
    }

    /**
     * Each hasAui method returns the same flag that hasAttribute returns for the matching type.
     */
    public final boolean hasAuiBlink() {
        return mHasAuiBlink;
    }

    public final boolean hasAuiBold() {
        return mHasAuiBold;
    }

    public final boolean hasAuiColor() {
        return mHasAuiColor;
    }

    public final boolean hasAuiColorCondition() {
        return mHasAuiColorCondition;
    }

    public final boolean hasAuiComment() {
        return mHasAuiComment;
    }

    public final boolean hasAuiDim() {
        return mHasAuiDim;
    }

    public final boolean hasAuiFontPitch() {
        return mHasAuiFontPitch;
    }

    public final boolean hasAuiGridHeight() {
        return mHasAuiGridHeight;
    }

    public final boolean hasAuiGridWidth() {
        return mHasAuiGridWidth;
    }

    public final boolean hasAuiHeight() {
        return mHasAuiHeight;
    }

    public final boolean hasAuiHidden() {
        return mHasAuiHidden;
    }

    public final boolean hasAuiIsPassword() {
        return mHasAuiIsPassword;
    }

    public final boolean hasAuiJustify() {
        return mHasAuiJustify;
    }

    public final boolean hasAuiName() {
        return mHasAuiName;
    }

    public final boolean hasAuiOrientation() {
        return mHasAuiOrientation;
    }

    public final boolean hasAuiPlaceHolder() {
        return mHasAuiPlaceHolder;
    }

    public final boolean hasAuiPosX() {
        return mHasAuiPosX;
    }

    public final boolean hasAuiPosY() {
        return mHasAuiPosY;
    }

    public final boolean hasAuiReverse() {
        return mHasAuiReverse;
    }

    public final boolean hasAuiSample() {
        return mHasAuiSample;
    }

    public final boolean hasAuiSizePolicy() {
        return mHasAuiSizePolicy;
    }

    public final boolean hasAuiStep() {
        return mHasAuiStep;
    }

    public final boolean hasAuiStyle() {
        return mHasAuiStyle;
    }

    public final boolean hasAuiTag() {
        return mHasAuiTag;
    }

    public final boolean hasAuiText() {
        return mHasAuiText;
    }

    public final boolean hasAuiTtyAttr() {
        return mHasAuiTtyAttr;
    }

    public final boolean hasAuiUnderline() {
        return mHasAuiUnderline;
    }

    public final boolean hasAuiValueMax() {
        return mHasAuiValueMax;
    }

    public final boolean hasAuiValueMin() {
        return mHasAuiValueMin;
    }

    public final boolean hasAuiWidth() {
        return mHasAuiWidth;
    }

    /**
     * Each call builds a new SliderController over this node and the two given value nodes. The
     * node keeps no reference to it, so repeated calls give separate controllers.
     */
    public final SliderController createController(IValueContainerNode valueContainerNode,
                                                   IValueNode valueNode) {
        Log.v("public SliderController createController(valueContainerNode='", valueContainerNode,
              "', valueNode='", valueNode, "')");
        return new SliderController(this, valueContainerNode, valueNode);
    }

    /**
     * Returns the same object as getAuiWidth, so layout code and attribute readers see one shared
     * size value.
     */
    public SizeAttribute getWidth() {
        return mAuiWidth;
    }

    public SizeAttribute getHeight() {
        return mAuiHeight;
    }

    /**
     * A fixed value that does not depend on any attribute; it comes out as 1 even when HEIGHT is
     * set.
     */
    public int getStackHeightFlags() {
        return 1;
    }

    public int getStackMinimumHeight() {
        return 0;
    }

    // The size policy, when set, selects the width layout flags
    public int getGridWidthLayoutFlags() {
        // Starts at 8 and changes only when SIZE_POLICY was explicitly set. For example, an
        // explicit INITIAL gives 4 and DYNAMIC gives 3. An unset policy gives 8 even though the
        // field's default is also INITIAL, because the hasAuiSizePolicy check comes first. An
        // explicit policy other than these two also keeps 8.
        int flags = 8;
        if (hasAuiSizePolicy()) {
            if (mAuiSizePolicy == SizePolicy.DYNAMIC) {
                flags = 3;
            } else if (mAuiSizePolicy == SizePolicy.INITIAL) {
                flags = 4;
            }
        }
        return flags;
    }

    /**
     * Fixed, and unlike the width flags it ignores the size policy.
     */
    public int getGridHeightLayoutFlags() {
        return 7;
    }

    /**
     * Both grid minimums are 0 regardless of the WIDTH, HEIGHT, GRID_WIDTH or GRID_HEIGHT
     * attributes.
     */
    public int getGridMinimumWidth() {
        return 0;
    }

    public int getGridMinimumHeight() {
        return 0;
    }

}
