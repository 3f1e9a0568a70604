/*
 * Holds the attribute state of one web-component node in the client's UI model, turning string
 * attribute values into typed fields and handing them back either as strings or as typed values.
 * setAttribute is the only writer: for each of its 28 handled attributes it stores a parsed value
 * and sets a matching flag, then passes the attribute to the superclass unless parsing threw.
 * Layout code reads size, stretch and grid flags through the layoutable interfaces, and
 * createController builds the controller that getController returns afterwards.
 * findWebComponentUri finds the page to load by trying each root path in turn through
 * getWebcomponentUrl and getWebComponentFile. The component type serves as both folder name and
 * file name in that search.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.webcomponent.WebComponentController;
import com.torberex.gma.core.android.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;

/**
 * Model node for one web component. Every attribute is stored as two fields, a typed value and a
 * flag saying whether it was ever set. Attribute types outside the 28 listed below fall through to
 * the superclass in each of the three switches.
 */
public final class WebComponentNode extends AbstractDecorationNode
        implements IStackLayoutableNode, IStretchableNode, IAttributeNode {
    /**
     * The attributes this node reports through getAttributeTypes. The same 28 names, in the same
     * alphabetical order, are the cases of hasAttribute, getAttribute and setAttribute. Adding an
     * attribute therefore means adding it here, to all three switches, and as a value field, a
     * flag and getters.
     */
    private static final AttributeType[] mAttributeTypes = {
            AttributeType.BLINK,
            AttributeType.BOLD,
            AttributeType.COLOR,
            AttributeType.COLOR_CONDITION,
            AttributeType.COMMENT,
            AttributeType.COMPONENT_TYPE,
            AttributeType.DIM,
            AttributeType.FONT_PITCH,
            AttributeType.GRID_HEIGHT,
            AttributeType.GRID_WIDTH,
            AttributeType.HEIGHT,
            AttributeType.HIDDEN,
            AttributeType.IS_PASSWORD,
            AttributeType.JUSTIFY,
            AttributeType.NAME,
            AttributeType.POS_X,
            AttributeType.POS_Y,
            AttributeType.REVERSE,
            AttributeType.SAMPLE,
            AttributeType.SCROLL_BARS,
            AttributeType.SIZE_POLICY,
            AttributeType.STRETCH,
            AttributeType.STYLE,
            AttributeType.TAG,
            AttributeType.TEXT,
            AttributeType.TTY_ATTR,
            AttributeType.UNDERLINE,
            AttributeType.WIDTH
    };
    /**
     * Typed attribute values with their starting defaults. The getters and getAttribute return
     * these defaults until setAttribute overwrites them. A caller that must tell "never set" from
     * "set to the default value" has to check the matching flag below.
     */
    private boolean mAuiBlink = false;
    private boolean mAuiBold = false;
    private Color mAuiColor = Color.BLACK;
    private String mAuiColorCondition = "";
    private String mAuiComment = "";
    private String mAuiComponentType = "";
    private boolean mAuiDim = false;
    private FontPitch mAuiFontPitch = FontPitch.DEFAULT;
    private int mAuiGridHeight = 1;
    private int mAuiGridWidth = 1;
    private SizeAttribute mAuiHeight = new SizeAttribute();
    private Visibility mAuiHidden = Visibility.VISIBLE;
    private boolean mAuiIsPassword = false;
    private TextJustify mAuiJustify = TextJustify.LEFT;
    private String mAuiName = "";
    private int mAuiPosX = 0;
    private int mAuiPosY = 0;
    private boolean mAuiReverse = false;
    private String mAuiSample = "";
    private ScrollBars mAuiScrollBars = ScrollBars.BOTH;
    private SizePolicy mAuiSizePolicy = SizePolicy.INITIAL;
    private Stretch mAuiStretch = Stretch.BOTH;
    private String mAuiStyle = "";
    private String mAuiTag = "";
    private String mAuiText = "";
    private String mAuiTtyAttr = "";
    private boolean mAuiUnderline = false;
    private SizeAttribute mAuiWidth = new SizeAttribute();
    /**
     * One flag per attribute. Each becomes true in setAttribute only after its value has been
     * parsed without an exception, and no code in this class sets one back to false.
     */
    private boolean mHasAuiBlink = false;
    private boolean mHasAuiBold = false;
    private boolean mHasAuiColor = false;
    private boolean mHasAuiColorCondition = false;
    private boolean mHasAuiComment = false;
    private boolean mHasAuiComponentType = false;
    private boolean mHasAuiDim = false;
    private boolean mHasAuiFontPitch = false;
    private boolean mHasAuiGridHeight = false;
    private boolean mHasAuiGridWidth = false;
    private boolean mHasAuiHeight = false;
    private boolean mHasAuiHidden = false;
    private boolean mHasAuiIsPassword = false;
    private boolean mHasAuiJustify = false;
    private boolean mHasAuiName = false;
    private boolean mHasAuiPosX = false;
    private boolean mHasAuiPosY = false;
    private boolean mHasAuiReverse = false;
    private boolean mHasAuiSample = false;
    private boolean mHasAuiScrollBars = false;
    private boolean mHasAuiSizePolicy = false;
    private boolean mHasAuiStretch = false;
    private boolean mHasAuiStyle = false;
    private boolean mHasAuiTag = false;
    private boolean mHasAuiText = false;
    private boolean mHasAuiTtyAttr = false;
    private boolean mHasAuiUnderline = false;
    private boolean mHasAuiWidth = false;

    /*************************************************************************************************************/
    private WebComponentController mController;

    /**
     * Only forwards its arguments to the superclass and logs them. Every attribute starts at its
     * field default, and the controller stays null until createController runs.
     */
    public WebComponentNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public WebComponentNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    /*************************************************************************************************************/
    @Override
    public AttributeType[] getAttributeTypes() {
        // Every call, on every instance, returns the same static array instance.
        return mAttributeTypes;
    }

    /*************************************************************************************************************/
    @Override
    public final NodeType getType() {
        // A constant that does not depend on any attribute.
        return NodeType.WEB_COMPONENT;
    }

    /*************************************************************************************************************/
    @Override
    public final boolean hasAttribute(AttributeType attr) {
        // Answers from the set flags, not from the values. An attribute explicitly set to its
        // default, such as BOLD set to "0", still reports true. An untouched attribute reports
        // false even though getAttribute returns its default for it. Types not listed here are
        // passed to the superclass.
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
            case COMPONENT_TYPE:
                return mHasAuiComponentType;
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
            case POS_X:
                return mHasAuiPosX;
            case POS_Y:
                return mHasAuiPosY;
            case REVERSE:
                return mHasAuiReverse;
            case SAMPLE:
                return mHasAuiSample;
            case SCROLL_BARS:
                return mHasAuiScrollBars;
            case SIZE_POLICY:
                return mHasAuiSizePolicy;
            case STRETCH:
                return mHasAuiStretch;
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
            case WIDTH:
                return mHasAuiWidth;
            default:
                return super.hasAttribute(attr);
        }
    }

    /*************************************************************************************************************/
    @Override
    public final String getAttribute(AttributeType attr) {
        // Turns the current value back into the string form setAttribute accepts. Booleans become
        // "1" or "0", integers their decimal text, enum-like types their getDvmName, and sizes
        // their toString. Values are returned whether or not they were ever set, so an untouched
        // GRID_WIDTH yields "1". Boolean input is normalised: setting BLINK to "5" stores true,
        // and reading it back gives "1".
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
            case COMPONENT_TYPE:
                return mAuiComponentType;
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
            case POS_X:
                return Integer.toString(mAuiPosX);
            case POS_Y:
                return Integer.toString(mAuiPosY);
            case REVERSE:
                return mAuiReverse ? "1" : "0";
            case SAMPLE:
                return mAuiSample;
            case SCROLL_BARS:
                return mAuiScrollBars.getDvmName();
            case SIZE_POLICY:
                return mAuiSizePolicy.getDvmName();
            case STRETCH:
                return mAuiStretch.getDvmName();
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
            case WIDTH:
                return mAuiWidth.toString();
            default:
                return super.getAttribute(attr);
        }
    }

    /*************************************************************************************************************/
    @Override
    public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

        // Each case parses the value before setting its flag. If Integer.parseInt throws
        // NumberFormatException on text such as "abc" or "", both the value and the flag stay
        // unchanged and the super call below is skipped. Boolean attributes treat any nonzero
        // integer as true, so "2" and "-1" both give true. String attributes store the text as
        // given, and an empty string still marks the attribute as set.
        switch (attr) {
            case BLINK:
                mAuiBlink = Integer.parseInt(value) != 0;
                mHasAuiBlink = true;
                break;
            case BOLD:
                mAuiBold = Integer.parseInt(value) != 0;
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
            case COMPONENT_TYPE:
                mAuiComponentType = value;
                mHasAuiComponentType = true;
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
                mAuiGridHeight = Integer.parseInt(value);
                mHasAuiGridHeight = true;
                break;
            case GRID_WIDTH:
                mAuiGridWidth = Integer.parseInt(value);
                mHasAuiGridWidth = true;
                break;
            case HEIGHT:
                // HEIGHT and WIDTH replace the SizeAttribute object instead of changing it in
                // place. A reference obtained earlier from getAuiHeight or getHeight keeps
                // describing the old size.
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
            case SCROLL_BARS:
                mAuiScrollBars = ScrollBars.fromDvmName(value);
                mHasAuiScrollBars = true;
                break;
            case SIZE_POLICY:
                mAuiSizePolicy = SizePolicy.fromDvmName(value);
                mHasAuiSizePolicy = true;
                break;
            case STRETCH:
                mAuiStretch = Stretch.fromDvmName(value);
                mHasAuiStretch = true;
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
                // Other attributes are handled by the parent class
                break;
        }

        // Runs after the switch for every attribute type, whether or not it was handled above, so
        // the superclass receives the same value. It is not reached when a parse in the switch
        // throws.
        super.setAttribute(attr, value);
    }

    /*************************************************************************************************************/
    public final boolean isAuiBlink() {
        // The typed getters below return the stored field directly, defaults included. Those
        // marked @Override implement a member declared by a supertype, and the rest belong to this
        // class only.
        return mAuiBlink;
    }

    /*************************************************************************************************************/
    @Override
    public final boolean isAuiBold() {
        return mAuiBold;
    }

    /*************************************************************************************************************/
    @Override
    public final Color getAuiColor() {
        return mAuiColor;
    }

    /*************************************************************************************************************/
    public final String getAuiColorCondition() {
        return mAuiColorCondition;
    }

    /*************************************************************************************************************/
    public final String getAuiComment() {
        return mAuiComment;
    }

    /*************************************************************************************************************/
    public final String getAuiComponentType() {
        return mAuiComponentType;
    }

    /*************************************************************************************************************/
    public final boolean isAuiDim() {
        return mAuiDim;
    }

    /*************************************************************************************************************/
    @Override
    public final FontPitch getAuiFontPitch() {
        return mAuiFontPitch;
    }

    /*************************************************************************************************************/
    @Override
    public final int getAuiGridHeight() {
        return mAuiGridHeight;
    }

    /*************************************************************************************************************/
    @Override
    public final int getAuiGridWidth() {
        return mAuiGridWidth;
    }

    /*************************************************************************************************************/
    @Override
    public final SizeAttribute getAuiHeight() {
        // Returns the same object that getHeight returns, so both views always agree.
        return mAuiHeight;
    }

    /*************************************************************************************************************/
    @Override
    public final Visibility getAuiHidden() {
        return mAuiHidden;
    }

    /*************************************************************************************************************/
    @Override
    public final boolean isAuiIsPassword() {
        return mAuiIsPassword;
    }

    /*************************************************************************************************************/
    @Override
    public final TextJustify getAuiJustify() {
        return mAuiJustify;
    }

    /*************************************************************************************************************/
    public final String getAuiName() {
        return mAuiName;
    }

    /*************************************************************************************************************/
    @Override
    public final int getAuiPosX() {
        return mAuiPosX;
    }

    /*************************************************************************************************************/
    @Override
    public final int getAuiPosY() {
        return mAuiPosY;
    }

    /*************************************************************************************************************/
    @Override
    public final boolean isAuiReverse() {
        return mAuiReverse;
    }

    /*************************************************************************************************************/
    public final String getAuiSample() {
        return mAuiSample;
    }

    /*************************************************************************************************************/
    public final ScrollBars getAuiScrollBars() {
        return mAuiScrollBars;
    }

    /*************************************************************************************************************/
    public final SizePolicy getAuiSizePolicy() {
        return mAuiSizePolicy;
    }

    /*************************************************************************************************************/
    @Override
    public final Stretch getAuiStretch() {
        return mAuiStretch;
    }

    /*************************************************************************************************************/
    public final String getAuiStyle() {
        return mAuiStyle;
    }

    /*************************************************************************************************************/
    public final String getAuiTag() {
        return mAuiTag;
    }

    /*************************************************************************************************************/
    public final String getAuiText() {
        return mAuiText;
    }

    /*************************************************************************************************************/
    public final String getAuiTtyAttr() {
        return mAuiTtyAttr;
    }

    /*************************************************************************************************************/
    @Override
    public final boolean isAuiUnderline() {
        return mAuiUnderline;
    }

    /*************************************************************************************************************/
    @Override
    public final SizeAttribute getAuiWidth() {
        // Returns the same object that getWidth returns.
        return mAuiWidth;
    }

    /*************************************************************************************************************/
    public final boolean hasAuiBlink() {
        // Each has-getter below returns the same flag that hasAttribute reports for its attribute
        // type.
        return mHasAuiBlink;
    }

    /*************************************************************************************************************/
    @Override
    public final boolean hasAuiBold() {
        return mHasAuiBold;
    }

    /*************************************************************************************************************/
    @Override
    public final boolean hasAuiColor() {
        return mHasAuiColor;
    }

    /*************************************************************************************************************/
    public final boolean hasAuiColorCondition() {
        return mHasAuiColorCondition;
    }

    /*************************************************************************************************************/
    public final boolean hasAuiComment() {
        return mHasAuiComment;
    }

    /*************************************************************************************************************/
    public final boolean hasAuiComponentType() {
        return mHasAuiComponentType;
    }

    /*************************************************************************************************************/
    public final boolean hasAuiDim() {
        return mHasAuiDim;
    }

    /*************************************************************************************************************/
    @Override
    public final boolean hasAuiFontPitch() {
        return mHasAuiFontPitch;
    }

    /*************************************************************************************************************/
    @Override
    public final boolean hasAuiGridHeight() {
        return mHasAuiGridHeight;
    }

    /*************************************************************************************************************/
    @Override
    public final boolean hasAuiGridWidth() {
        return mHasAuiGridWidth;
    }

    /*************************************************************************************************************/
    @Override
    public final boolean hasAuiHeight() {
        return mHasAuiHeight;
    }

    /*************************************************************************************************************/
    @Override
    public final boolean hasAuiHidden() {
        return mHasAuiHidden;
    }

    /*************************************************************************************************************/
    @Override
    public final boolean hasAuiIsPassword() {
        return mHasAuiIsPassword;
    }

    /*************************************************************************************************************/
    @Override
    public final boolean hasAuiJustify() {
        return mHasAuiJustify;
    }

    /*************************************************************************************************************/
    public final boolean hasAuiName() {
        return mHasAuiName;
    }

    /*************************************************************************************************************/
    @Override
    public final boolean hasAuiPosX() {
        return mHasAuiPosX;
    }

    /*************************************************************************************************************/
    @Override
    public final boolean hasAuiPosY() {
        return mHasAuiPosY;
    }

    /*************************************************************************************************************/
    @Override
    public final boolean hasAuiReverse() {
        return mHasAuiReverse;
    }

    /*************************************************************************************************************/
    public final boolean hasAuiSample() {
        return mHasAuiSample;
    }

    /*************************************************************************************************************/
    public final boolean hasAuiScrollBars() {
        return mHasAuiScrollBars;
    }

    /*************************************************************************************************************/
    public final boolean hasAuiSizePolicy() {
        // True only after SIZE_POLICY went through setAttribute. getGridWidthLayoutFlags depends
        // on this flag.
        return mHasAuiSizePolicy;
    }

    /*************************************************************************************************************/
    @Override
    public final boolean hasAuiStretch() {
        return mHasAuiStretch;
    }

    /*************************************************************************************************************/
    public final boolean hasAuiStyle() {
        return mHasAuiStyle;
    }

    /*************************************************************************************************************/
    public final boolean hasAuiTag() {
        return mHasAuiTag;
    }

    /*************************************************************************************************************/
    public final boolean hasAuiText() {
        return mHasAuiText;
    }

    /*************************************************************************************************************/
    public final boolean hasAuiTtyAttr() {
        return mHasAuiTtyAttr;
    }

    /*************************************************************************************************************/
    @Override
    public final boolean hasAuiUnderline() {
        return mHasAuiUnderline;
    }

    /*************************************************************************************************************/
    @Override
    public final boolean hasAuiWidth() {
        return mHasAuiWidth;
    }

    /*************************************************************************************************************/
    @Override
    public WebComponentController createController(IValueContainerNode valueContainerNode, IValueNode valueNode) {
        Log.v("public WebComponentController createController(valueContainerNode='",
                        valueContainerNode, "', valueNode='", valueNode, "')");
        // Each call builds a new controller bound to this node and the given value nodes, and
        // replaces any earlier one. From then on getController returns only the latest controller.
        mController = new WebComponentController(this, valueContainerNode, valueNode);

        return mController;
    }

    /*************************************************************************************************************/
    @Override
    public WebComponentController getController() {
        // Returns null until createController has run at least once.
        return mController;
    }

    /*************************************************************************************************************/
    @Override
    public SizeAttribute getWidth() {
        // Layout width is the WIDTH attribute object itself. Until WIDTH is set, it is the
        // SizeAttribute built by its no-argument constructor.
        return mAuiWidth;
    }

    /*************************************************************************************************************/
    @Override
    public SizeAttribute getHeight() {
        return mAuiHeight;
    }

    /*************************************************************************************************************/
    @Override
    public int getStackHeightFlags() {
        // A fixed value that does not depend on any attribute. Unlike the grid flags below, it
        // ignores both size policy and stretch.
        return 3;
    }

    /*************************************************************************************************************/
    @Override
    public int getStackMinimumHeight() {
        // Reports no minimum height. The grid minimum width and height below are zero as well.
        return 0;
    }

    /*************************************************************************************************************/
    @Override
    public int getGridWidthLayoutFlags() {
        // Builds the horizontal grid flags. It starts at 1, replaces that with 8 when a size
        // policy was explicitly set to FIXED, adds 0x10 when stretch is X or BOTH, and always adds
        // 0x100. A default node (policy unset, stretch BOTH) gives 1 | 0x10 | 0x100 = 0x111. FIXED
        // with stretch Y gives 8 | 0x100 = 0x108.
        int flags = 1;

        if (hasAuiSizePolicy() && mAuiSizePolicy == SizePolicy.FIXED) {
            // Plain assignment rather than OR, so the starting 1 is dropped. FIXED with stretch X
            // gives 8 | 0x10 | 0x100 = 0x118, not 0x119.
            flags = 8;
        }

        if (mAuiStretch == Stretch.X || mAuiStretch == Stretch.BOTH) {
            flags |= 0x10;
        }

        flags |= 0x100;

        return flags;
    }

    /*************************************************************************************************************/
    @Override
    public int getGridHeightLayoutFlags() {
        // Vertical counterpart of the width flags, using stretch Y or BOTH instead of X. It checks
        // the size policy field without its set flag. The outcome is the same, because the field
        // only changes in setAttribute, which also sets the flag, and its default INITIAL is not
        // FIXED. With FIXED and stretch X this gives 8 | 0x100 = 0x108, while the width flags give
        // 0x118.
        int flags = 1;

        if (mAuiSizePolicy == SizePolicy.FIXED) {
            flags = 8;
        }

        if (mAuiStretch == Stretch.Y || mAuiStretch == Stretch.BOTH) {
            flags |= 0x10;
        }

        flags |= 0x100;

        return flags;
    }

    /*************************************************************************************************************/
    @Override
    public int getGridMinimumWidth() {
        return 0;
    }

    /*************************************************************************************************************/
    @Override
    public int getGridMinimumHeight() {
        return 0;
    }

    /*************************************************************************************************************/
    @Override
    public boolean canTakeFullScreen() {
        Log.v("public boolean canTakeFullScreen()");
        // Both full-screen checks return the same isSingleLayoutableNode result; only the log text
        // differs.
        return isSingleLayoutableNode();
    }

    /*************************************************************************************************************/
    @Override
    public boolean canFormFieldTakeFullScreen() {
        Log.v("public boolean canFormFieldTakeFullScreen()");
        return isSingleLayoutableNode();
    }

    /*************************************************************************************************************/
    public String findWebComponentUri() {
        Log.v("public String findWebComponentUri()");
        // A LinkedList keeps insertion order, and that order is the search priority used below.
        LinkedList<String> webComponentRoots = new LinkedList<>();

        // the application's forced web component path is searched first
        String forcedWebComponentUrl = getApplication().getWebComponentPath();
        // Only a null forced path is skipped. Any other string, even an empty one, is tried and,
        // if it is not a valid URL, is logged and passed over by getWebcomponentUrl.
        if (forcedWebComponentUrl != null) {
            webComponentRoots.add(forcedWebComponentUrl);
        }
        // Roots supplied by the connection follow the forced path, in the order that list returns
        // them.
        webComponentRoots.addAll(getApplication().getActivity().getDvmConnection().getWebComponentUris());

        // With no roots at all, returns null without logging anything.
        if (!webComponentRoots.isEmpty()) {
            Log.d( "[CLIENT][MODEL] Web component search root paths:");
            for (String path : webComponentRoots) {
                Log.d( "[CLIENT][MODEL] " + path);
            }

            String srcPath = null;

            // The first root that yields a non-null string wins. A root that is not a valid URL,
            // or a file root without a matching file, moves the search to the next root. A root
            // with any protocol other than file always yields a string, so roots after it are
            // never tried.
            for (String baseWebComponentUrl : webComponentRoots) {
                srcPath = getWebcomponentUrl(baseWebComponentUrl);
                if (srcPath != null) {
                    return srcPath;
                }
            }
        }

        return null;
    }

    /*************************************************************************************************************/
    public String getWebcomponentUrl(String baseWebComponentUrl) {
        URL url;
        try {
            // Parses the base with java.net.URL. A malformed base, such as a string with no
            // protocol, is logged and gives null so the caller can try the next root.
            url = new URL(baseWebComponentUrl);
        } catch (MalformedURLException e) {
            Log.e( "[CLIENT][MODEL] Web component base path to URL conversion failed: " + baseWebComponentUrl);
            return null;
        }

        if (url.getProtocol().equals("file")) {
            File webComponentFile = getWebComponentFile(url.getPath(),getAuiComponentType() + ".html");
            if (webComponentFile != null) {
                return "file://" + webComponentFile.getAbsolutePath();
            } else {
                return null;
            }
        } else {
            // Any other protocol is trusted without an existence check. The result is built as
            // base + "/" + type + "/" + type + ".html", so base ".../wc" with type "chart" becomes
            // ".../wc/chart/chart.html".
            return url.toString() + "/" + getAuiComponentType() + "/" + getAuiComponentType() + ".html";
        }
    }

    /*********************************************************************************************
     *
     * @param root the directory to search in
     * @param fileName the name of the web component file
     *
     * @return The File descriptor or null otherwise.
     */
    public File getWebComponentFile(String root, String fileName) {
        // First candidate: root/webcomponents/<component type>/<fileName>, joined with the
        // platform separator. The folder name always comes from the COMPONENT_TYPE attribute,
        // while fileName comes from the caller, which passes the type plus ".html".
        File componentFile = new File( root, "webcomponents" + File.separatorChar +
                getAuiComponentType() + File.separatorChar + fileName );

        if ( componentFile.exists() ) {
            return componentFile;
        } else {
            // fall back to the file directly under the root
            componentFile = new File( root,  fileName );
            if ( componentFile.exists() ) {
                return componentFile;
            }
        }

        // Neither candidate exists, so getWebcomponentUrl returns null for this root too.
        return null;
    }

    /*************************************************************************************************************/
    public boolean isSimpleWebPage() {
        // True only when COMPONENT_TYPE was never passed to setAttribute. Setting it to an empty
        // string still makes this false.
        return !hasAuiComponentType();
    }
}
