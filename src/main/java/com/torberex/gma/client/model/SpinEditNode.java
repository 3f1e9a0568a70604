/*
 * Holds the attributes of an integer input whose bounds and increment arrive as VALUE_MIN,
 * VALUE_MAX and STEP, and supplies a controller and layout values for it. setAttribute parses
 * attribute text into one typed field per attribute, raises its received flag, and then passes the
 * text to AbstractDecorationNode. getAttribute renders the typed value back as text and
 * hasAttribute reports the flag; both delegate unlisted types to the parent. Layout code calls the
 * stack and grid methods, which mostly return fixed numbers. The grid width flags and the step are
 * derived from SIZE_POLICY and STEP. createController builds a fresh SpinEditController bound to
 * this node on each call.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.SpinEditController;
import com.torberex.gma.core.android.Log;

/**
 * Implementation of the <b>SpinEdit</b> node: an integer field with a number picker bounded by
 * VALUE_MIN and VALUE_MAX.
 */
public final class SpinEditNode extends AbstractDecorationNode implements IStackLayoutableNode, IAttributeNode {
    /**
     * Thirty-five attribute types, kept in one array that all SpinEdit nodes share and that
     * getAttributeTypes returns directly. Every entry has its own case in each of the three
     * switches below.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.AUTO_NEXT, AttributeType.BLINK, AttributeType.BOLD, AttributeType.COLOR,
        AttributeType.COLOR_CONDITION, AttributeType.COMMENT, AttributeType.DIM, AttributeType.FONT_PITCH,
        AttributeType.GRID_HEIGHT, AttributeType.GRID_WIDTH, AttributeType.HEIGHT, AttributeType.HIDDEN,
        AttributeType.IS_PASSWORD, AttributeType.JUSTIFY, AttributeType.MAX_LENGTH, AttributeType.NAME,
        AttributeType.PLACEHOLDER, AttributeType.POS_X, AttributeType.POS_Y, AttributeType.PROGRAM,
        AttributeType.REVERSE, AttributeType.SAMPLE, AttributeType.SCROLL, AttributeType.SHIFT,
        AttributeType.SIZE_POLICY, AttributeType.STEP, AttributeType.STYLE, AttributeType.TAG,
        AttributeType.TEXT, AttributeType.TTY_ATTR, AttributeType.UNDERLINE, AttributeType.VALUE_MAX,
        AttributeType.VALUE_MIN, AttributeType.VERIFY, AttributeType.WIDTH,
    };

    /**
     * Defaults until the attribute is received; the matching flag tells a received value from a
     * default, and is never cleared once set.
     */
    private boolean mAuiAutoNext = false;
    private boolean mAuiBlink = false;
    private boolean mAuiBold = false;
    /**
     * Before COLOR arrives, getAttribute(COLOR) already answers with BLACK's dvm name while
     * hasAttribute(COLOR) is false. Code that must know whether a color was set has to ask the
     * flag.
     */
    private Color mAuiColor = Color.BLACK;
    private String mAuiColorCondition = "";
    private String mAuiComment = "";
    private boolean mAuiDim = false;
    private FontPitch mAuiFontPitch = FontPitch.DEFAULT;
    /**
     * Grid sizes start at 1, not 0, so getAttribute reports "1" for each until the attribute
     * arrives.
     */
    private int mAuiGridHeight = 1;
    private int mAuiGridWidth = 1;
    /**
     * Width and height each get their own new SizeAttribute, so the two never start as the same
     * object.
     */
    private SizeAttribute mAuiHeight = new SizeAttribute();
    private Visibility mAuiHidden = Visibility.VISIBLE;
    private boolean mAuiIsPassword = false;
    private TextJustify mAuiJustify = TextJustify.LEFT;
    private int mAuiMaxLength = 0;
    private String mAuiName = "";
    private String mAuiPlaceHolder = "";
    private int mAuiPosX = 0;
    private int mAuiPosY = 0;
    private String mAuiProgram = "";
    private boolean mAuiReverse = false;
    private String mAuiSample = "";
    private boolean mAuiScroll = false;
    private Shift mAuiShift = Shift.NONE;
    /**
     * The INITIAL default alone does not steer layout. getGridWidthLayoutFlags reads this field
     * only after SIZE_POLICY has been received.
     */
    private SizePolicy mAuiSizePolicy = SizePolicy.INITIAL;
    /**
     * STEP stays 0 until it arrives. getStep maps that to 1, while getAttribute(STEP) and
     * getAuiStep still report 0.
     */
    private int mAuiStep = 0;
    private String mAuiStyle = "";
    private String mAuiTag = "";
    private String mAuiText = "";
    private String mAuiTtyAttr = "";
    private boolean mAuiUnderline = false;
    private int mAuiValueMax = 1073741823; // no upper bound (NumberPickerDialog)
    private int mAuiValueMin = -1073741823; // no lower bound
    private boolean mAuiVerify = false;
    private SizeAttribute mAuiWidth = new SizeAttribute();

    private boolean mHasAuiAutoNext = false;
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
    private boolean mHasAuiMaxLength = false;
    private boolean mHasAuiName = false;
    private boolean mHasAuiPlaceHolder = false;
    private boolean mHasAuiPosX = false;
    private boolean mHasAuiPosY = false;
    private boolean mHasAuiProgram = false;
    private boolean mHasAuiReverse = false;
    private boolean mHasAuiSample = false;
    private boolean mHasAuiScroll = false;
    private boolean mHasAuiShift = false;
    private boolean mHasAuiSizePolicy = false;
    private boolean mHasAuiStep = false;
    private boolean mHasAuiStyle = false;
    private boolean mHasAuiTag = false;
    private boolean mHasAuiText = false;
    private boolean mHasAuiTtyAttr = false;
    private boolean mHasAuiUnderline = false;
    private boolean mHasAuiValueMax = false;
    private boolean mHasAuiValueMin = false;
    private boolean mHasAuiVerify = false;
    private boolean mHasAuiWidth = false;

    public SpinEditNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public SpinEditNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.SPIN_EDIT;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        // Thirty-five cases answer from this node's flags. Any other type goes to
        // AbstractDecorationNode, which alone decides the answer.
        switch (attr) {
            case AUTO_NEXT: return mHasAuiAutoNext;
            case BLINK: return mHasAuiBlink;
            case BOLD: return mHasAuiBold;
            case COLOR: return mHasAuiColor;
            case COLOR_CONDITION: return mHasAuiColorCondition;
            case COMMENT: return mHasAuiComment;
            case DIM: return mHasAuiDim;
            case FONT_PITCH: return mHasAuiFontPitch;
            case GRID_HEIGHT: return mHasAuiGridHeight;
            case GRID_WIDTH: return mHasAuiGridWidth;
            case HEIGHT: return mHasAuiHeight;
            case HIDDEN: return mHasAuiHidden;
            case IS_PASSWORD: return mHasAuiIsPassword;
            case JUSTIFY: return mHasAuiJustify;
            case MAX_LENGTH: return mHasAuiMaxLength;
            case NAME: return mHasAuiName;
            case PLACEHOLDER: return mHasAuiPlaceHolder;
            case POS_X: return mHasAuiPosX;
            case POS_Y: return mHasAuiPosY;
            case PROGRAM: return mHasAuiProgram;
            case REVERSE: return mHasAuiReverse;
            case SAMPLE: return mHasAuiSample;
            case SCROLL: return mHasAuiScroll;
            case SHIFT: return mHasAuiShift;
            case SIZE_POLICY: return mHasAuiSizePolicy;
            case STEP: return mHasAuiStep;
            case STYLE: return mHasAuiStyle;
            case TAG: return mHasAuiTag;
            case TEXT: return mHasAuiText;
            case TTY_ATTR: return mHasAuiTtyAttr;
            case UNDERLINE: return mHasAuiUnderline;
            case VALUE_MAX: return mHasAuiValueMax;
            case VALUE_MIN: return mHasAuiValueMin;
            case VERIFY: return mHasAuiVerify;
            case WIDTH: return mHasAuiWidth;
            default: return super.hasAttribute(attr);
        }
    }

    @Override
    public final String getAttribute(AttributeType attr) {
        // Unset attributes give their defaults: use hasAttribute to tell them apart.
        switch (attr) {
            // Each boolean attribute reads back as "1" or "0", so a BLINK set with "3" returns
            // "1", not the original text.
            case AUTO_NEXT: return mAuiAutoNext ? "1" : "0";
            case BLINK: return mAuiBlink ? "1" : "0";
            case BOLD: return mAuiBold ? "1" : "0";
            case COLOR: return mAuiColor.getDvmName();
            case COLOR_CONDITION: return mAuiColorCondition;
            case COMMENT: return mAuiComment;
            case DIM: return mAuiDim ? "1" : "0";
            case FONT_PITCH: return mAuiFontPitch.getDvmName();
            case GRID_HEIGHT: return Integer.toString(mAuiGridHeight);
            case GRID_WIDTH: return Integer.toString(mAuiGridWidth);
            // Width and height come back through SizeAttribute.toString. The returned text is
            // whatever that class renders, not necessarily the string that was sent.
            case HEIGHT: return mAuiHeight.toString();
            case HIDDEN: return mAuiHidden.getDvmName();
            case IS_PASSWORD: return mAuiIsPassword ? "1" : "0";
            case JUSTIFY: return mAuiJustify.getDvmName();
            case MAX_LENGTH: return Integer.toString(mAuiMaxLength);
            case NAME: return mAuiName;
            case PLACEHOLDER: return mAuiPlaceHolder;
            case POS_X: return Integer.toString(mAuiPosX);
            case POS_Y: return Integer.toString(mAuiPosY);
            case PROGRAM: return mAuiProgram;
            case REVERSE: return mAuiReverse ? "1" : "0";
            case SAMPLE: return mAuiSample;
            case SCROLL: return mAuiScroll ? "1" : "0";
            case SHIFT: return mAuiShift.getDvmName();
            case SIZE_POLICY: return mAuiSizePolicy.getDvmName();
            case STEP: return Integer.toString(mAuiStep);
            case STYLE: return mAuiStyle;
            case TAG: return mAuiTag;
            case TEXT: return mAuiText;
            case TTY_ATTR: return mAuiTtyAttr;
            case UNDERLINE: return mAuiUnderline ? "1" : "0";
            case VALUE_MAX: return Integer.toString(mAuiValueMax);
            case VALUE_MIN: return Integer.toString(mAuiValueMin);
            case VERIFY: return mAuiVerify ? "1" : "0";
            case WIDTH: return mAuiWidth.toString();
            default: return super.getAttribute(attr);
        }
    }

    @Override
    public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
        // A value that does not parse throws before the flag is set and before the parent class sees it.
        switch (attr) {
            // The boolean attributes accept any integer, with nonzero meaning true, so "-1" turns
            // AUTO_NEXT on. A word such as "yes" is rejected by parseInt.
            case AUTO_NEXT: mAuiAutoNext = (Integer.parseInt(value) != 0); mHasAuiAutoNext = true; break;
            case BLINK: mAuiBlink = (Integer.parseInt(value) != 0); mHasAuiBlink = true; break;
            case BOLD: mAuiBold = (Integer.parseInt(value) != 0); mHasAuiBold = true; break;
            case COLOR: mAuiColor = Color.fromDvmName(value); mHasAuiColor = true; break;
            case COLOR_CONDITION: mAuiColorCondition = value; mHasAuiColorCondition = true; break;
            case COMMENT: mAuiComment = value; mHasAuiComment = true; break;
            case DIM: mAuiDim = (Integer.parseInt(value) != 0); mHasAuiDim = true; break;
            case FONT_PITCH: mAuiFontPitch = FontPitch.fromDvmName(value); mHasAuiFontPitch = true; break;
            case GRID_HEIGHT: mAuiGridHeight = Integer.parseInt(value); mHasAuiGridHeight = true; break;
            case GRID_WIDTH: mAuiGridWidth = Integer.parseInt(value); mHasAuiGridWidth = true; break;
            // Each HEIGHT builds a new SizeAttribute that replaces the field. References handed
            // out earlier by getAuiHeight or getHeight still point to the previous object.
            case HEIGHT: mAuiHeight = new SizeAttribute(value); mHasAuiHeight = true; break;
            case HIDDEN: mAuiHidden = Visibility.fromDvmName(value); mHasAuiHidden = true; break;
            case IS_PASSWORD: mAuiIsPassword = (Integer.parseInt(value) != 0); mHasAuiIsPassword = true; break;
            case JUSTIFY: mAuiJustify = TextJustify.fromDvmName(value); mHasAuiJustify = true; break;
            case MAX_LENGTH: mAuiMaxLength = Integer.parseInt(value); mHasAuiMaxLength = true; break;
            case NAME: mAuiName = value; mHasAuiName = true; break;
            case PLACEHOLDER: mAuiPlaceHolder = value; mHasAuiPlaceHolder = true; break;
            case POS_X: mAuiPosX = Integer.parseInt(value); mHasAuiPosX = true; break;
            case POS_Y: mAuiPosY = Integer.parseInt(value); mHasAuiPosY = true; break;
            case PROGRAM: mAuiProgram = value; mHasAuiProgram = true; break;
            case REVERSE: mAuiReverse = (Integer.parseInt(value) != 0); mHasAuiReverse = true; break;
            case SAMPLE: mAuiSample = value; mHasAuiSample = true; break;
            case SCROLL: mAuiScroll = (Integer.parseInt(value) != 0); mHasAuiScroll = true; break;
            case SHIFT: mAuiShift = Shift.fromDvmName(value); mHasAuiShift = true; break;
            case SIZE_POLICY: mAuiSizePolicy = SizePolicy.fromDvmName(value); mHasAuiSizePolicy = true; break;
            case STEP: mAuiStep = Integer.parseInt(value); mHasAuiStep = true; break;
            case STYLE: mAuiStyle = value; mHasAuiStyle = true; break;
            case TAG: mAuiTag = value; mHasAuiTag = true; break;
            case TEXT: mAuiText = value; mHasAuiText = true; break;
            case TTY_ATTR: mAuiTtyAttr = value; mHasAuiTtyAttr = true; break;
            case UNDERLINE: mAuiUnderline = (Integer.parseInt(value) != 0); mHasAuiUnderline = true; break;
            // VALUE_MAX and VALUE_MIN are stored independently and nothing here compares them, so
            // a minimum above the maximum is kept exactly as sent.
            case VALUE_MAX: mAuiValueMax = Integer.parseInt(value); mHasAuiValueMax = true; break;
            case VALUE_MIN: mAuiValueMin = Integer.parseInt(value); mHasAuiValueMin = true; break;
            case VERIFY: mAuiVerify = (Integer.parseInt(value) != 0); mHasAuiVerify = true; break;
            case WIDTH: mAuiWidth = new SizeAttribute(value); mHasAuiWidth = true; break;
            default: break;
        }
        // Reached for every attribute that parses, including those the switch ignored. By then
        // this node's field and flag already hold the new value.
        super.setAttribute(attr, value);
    }

    /**
     * The getters hand back the stored fields, defaults included; the has-methods further down
     * tell received values from defaults.
     */
    public final boolean isAuiAutoNext() { return mAuiAutoNext; }
    public final boolean isAuiBlink() { return mAuiBlink; }
    @Override
    public final boolean isAuiBold() { return mAuiBold; }
    @Override
    public final Color getAuiColor() { return mAuiColor; }
    public final String getAuiColorCondition() { return mAuiColorCondition; }
    public final String getAuiComment() { return mAuiComment; }
    public final boolean isAuiDim() { return mAuiDim; }
    @Override
    public final FontPitch getAuiFontPitch() { return mAuiFontPitch; }
    @Override
    public final int getAuiGridHeight() { return mAuiGridHeight; }
    @Override
    public final int getAuiGridWidth() { return mAuiGridWidth; }
    @Override
    public final SizeAttribute getAuiHeight() { return mAuiHeight; }
    @Override
    public final Visibility getAuiHidden() { return mAuiHidden; }
    @Override
    public final boolean isAuiIsPassword() { return mAuiIsPassword; }
    @Override
    public final TextJustify getAuiJustify() { return mAuiJustify; }
    public final int getAuiMaxLength() { return mAuiMaxLength; }
    public final String getAuiName() { return mAuiName; }
    public final String getAuiPlaceHolder() { return mAuiPlaceHolder; }
    @Override
    public final int getAuiPosX() { return mAuiPosX; }
    @Override
    public final int getAuiPosY() { return mAuiPosY; }
    public final String getAuiProgram() { return mAuiProgram; }
    @Override
    public final boolean isAuiReverse() { return mAuiReverse; }
    public final String getAuiSample() { return mAuiSample; }
    public final boolean isAuiScroll() { return mAuiScroll; }
    public final Shift getAuiShift() { return mAuiShift; }
    public final SizePolicy getAuiSizePolicy() { return mAuiSizePolicy; }
    public final int getAuiStep() { return mAuiStep; }
    public final String getAuiStyle() { return mAuiStyle; }
    public final String getAuiTag() { return mAuiTag; }
    public final String getAuiText() { return mAuiText; }
    public final String getAuiTtyAttr() { return mAuiTtyAttr; }
    @Override
    public final boolean isAuiUnderline() { return mAuiUnderline; }
    public final int getAuiValueMax() { return mAuiValueMax; }
    public final int getAuiValueMin() { return mAuiValueMin; }
    public final boolean isAuiVerify() { return mAuiVerify; }
    @Override
    public final SizeAttribute getAuiWidth() { return mAuiWidth; }

    public final boolean hasAuiAutoNext() { return mHasAuiAutoNext; }
    public final boolean hasAuiBlink() { return mHasAuiBlink; }
    @Override
    public final boolean hasAuiBold() { return mHasAuiBold; }
    @Override
    public final boolean hasAuiColor() { return mHasAuiColor; }
    public final boolean hasAuiColorCondition() { return mHasAuiColorCondition; }
    public final boolean hasAuiComment() { return mHasAuiComment; }
    public final boolean hasAuiDim() { return mHasAuiDim; }
    @Override
    public final boolean hasAuiFontPitch() { return mHasAuiFontPitch; }
    @Override
    public final boolean hasAuiGridHeight() { return mHasAuiGridHeight; }
    @Override
    public final boolean hasAuiGridWidth() { return mHasAuiGridWidth; }
    @Override
    public final boolean hasAuiHeight() { return mHasAuiHeight; }
    @Override
    public final boolean hasAuiHidden() { return mHasAuiHidden; }
    @Override
    public final boolean hasAuiIsPassword() { return mHasAuiIsPassword; }
    @Override
    public final boolean hasAuiJustify() { return mHasAuiJustify; }
    public final boolean hasAuiMaxLength() { return mHasAuiMaxLength; }
    public final boolean hasAuiName() { return mHasAuiName; }
    public final boolean hasAuiPlaceHolder() { return mHasAuiPlaceHolder; }
    @Override
    public final boolean hasAuiPosX() { return mHasAuiPosX; }
    @Override
    public final boolean hasAuiPosY() { return mHasAuiPosY; }
    public final boolean hasAuiProgram() { return mHasAuiProgram; }
    @Override
    public final boolean hasAuiReverse() { return mHasAuiReverse; }
    public final boolean hasAuiSample() { return mHasAuiSample; }
    public final boolean hasAuiScroll() { return mHasAuiScroll; }
    public final boolean hasAuiShift() { return mHasAuiShift; }
    public final boolean hasAuiSizePolicy() { return mHasAuiSizePolicy; }
    public final boolean hasAuiStep() { return mHasAuiStep; }
    public final boolean hasAuiStyle() { return mHasAuiStyle; }
    public final boolean hasAuiTag() { return mHasAuiTag; }
    public final boolean hasAuiText() { return mHasAuiText; }
    public final boolean hasAuiTtyAttr() { return mHasAuiTtyAttr; }
    @Override
    public final boolean hasAuiUnderline() { return mHasAuiUnderline; }
    public final boolean hasAuiValueMax() { return mHasAuiValueMax; }
    public final boolean hasAuiValueMin() { return mHasAuiValueMin; }
    public final boolean hasAuiVerify() { return mHasAuiVerify; }
    @Override
    public final boolean hasAuiWidth() { return mHasAuiWidth; }

    /**
     * A new controller on each call: the lines of a table or scroll grid get one for each value.
     */
    @Override
    public SpinEditController createController(IValueContainerNode valueContainerNode, IValueNode valueNode) {
        Log.v("public SpinEditController createController(valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
        // Nothing is cached: the node keeps no reference to the controller. The container and
        // value node go straight to the constructor together with this node.
        return new SpinEditController(this, valueContainerNode, valueNode);
    }

    @Override
    public SizeAttribute getWidth() {
        // This is the same SizeAttribute object that getAuiWidth returns, not a copy. It changes
        // only when a WIDTH attribute replaces it.
        return mAuiWidth;
    }

    @Override
    public SizeAttribute getHeight() {
        return mAuiHeight;
    }

    @Override
    public int getStackHeightFlags() {
        // The stack height flags, the minimums and the grid height flags below are constants that
        // do not depend on any attribute of this node.
        return 1;
    }

    @Override
    public int getStackMinimumHeight() {
        return 0;
    }

    /**
     * 8 until a size policy is received; then DYNAMIC gives 3, INITIAL gives 4 and any other policy
     * keeps 8.
     */
    @Override
    public int getGridWidthLayoutFlags() {
        // A node that received a SIZE_POLICY naming DYNAMIC returns 3. A node that never received
        // SIZE_POLICY returns 8 even though the field already holds INITIAL; receiving INITIAL
        // explicitly turns the answer into 4.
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

    @Override
    public int getGridHeightLayoutFlags() {
        return 7;
    }

    @Override
    public int getGridMinimumWidth() {
        return 0;
    }

    @Override
    public int getGridMinimumHeight() {
        return 0;
    }

    /**
     * The step of the number picker: STEP, or 1 while no step above 0 was received.
     */
    public int getStep() {
        // A STEP of "5" gives 5. A STEP of "0" or "-2" gives 1, although getAttribute(STEP) still
        // reads back "0" or "-2".
        return (mAuiStep > 0) ? mAuiStep : 1;
    }
}
