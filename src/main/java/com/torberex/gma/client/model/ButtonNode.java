/*
 * Keeps a button's attributes, which arrive as strings, in typed fields (numbers and enum names
 * parsed, text kept as given), sets a received flag for each, and then passes every value on to
 * the parent class. getAttribute turns the fields back into strings, and hasAttribute answers from
 * the flags; types this node does not hold fall back to the parent. When the node is added it
 * builds a ButtonController unless a navigator window contains it, and createController replaces
 * any kept controller. The action, stack and grid methods expose NAME, TEXT, ACTION_ACTIVE, the
 * sizes and fixed layout flag values.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.ButtonController;
import com.torberex.gma.core.android.Log;

/**
 * Implementation of the <b>Button</b> node: a grid item that fires the action named by its NAME.
 */
public final class ButtonNode extends AbstractGridLayoutableNode implements IStackLayoutableNode, IActionNode {
    /**
     * Shared by every ButtonNode and returned as is by getAttributeTypes; the entries are the same
     * types the three switches below handle.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.ACTION_ACTIVE, AttributeType.COMMENT, AttributeType.FONT_PITCH,
        AttributeType.GRID_HEIGHT, AttributeType.GRID_WIDTH, AttributeType.HEIGHT, AttributeType.HIDDEN,
        AttributeType.IMAGE, AttributeType.NAME, AttributeType.POS_X, AttributeType.POS_Y,
        AttributeType.SAMPLE, AttributeType.SIZE_POLICY, AttributeType.STYLE, AttributeType.TAG,
        AttributeType.TEXT, AttributeType.WIDTH,
    };

    /**
     * Defaults until the attribute is received; the matching flag tells a received value from a
     * default, and is never cleared once set.
     */
    private boolean mAuiActionActive = false;
    private String mAuiComment = "";
    private FontPitch mAuiFontPitch = FontPitch.DEFAULT;
    /**
     * A button spans one grid cell in each direction until GRID_HEIGHT or GRID_WIDTH is received.
     */
    private int mAuiGridHeight = 1;
    private int mAuiGridWidth = 1;
    /**
     * Built by the no-argument SizeAttribute constructor; getWidth and getHeight hand out these
     * same objects.
     */
    private SizeAttribute mAuiHeight = new SizeAttribute();
    private Visibility mAuiHidden = Visibility.VISIBLE;
    private String mAuiImage = "";
    private String mAuiName = "";
    private int mAuiPosX = 0;
    private int mAuiPosY = 0;
    private String mAuiSample = "";
    /**
     * The INITIAL default does not count as a policy for getGridWidthLayoutFlags, which checks the
     * flag first: unset gives 8, while a received INITIAL gives 4.
     */
    private SizePolicy mAuiSizePolicy = SizePolicy.INITIAL;
    private String mAuiStyle = "";
    private String mAuiTag = "";
    private String mAuiText = "";
    private SizeAttribute mAuiWidth = new SizeAttribute();

    /**
     * Set only in setAttribute, and only after the value has been parsed and stored.
     */
    private boolean mHasAuiActionActive = false;
    private boolean mHasAuiComment = false;
    private boolean mHasAuiFontPitch = false;
    private boolean mHasAuiGridHeight = false;
    private boolean mHasAuiGridWidth = false;
    private boolean mHasAuiHeight = false;
    private boolean mHasAuiHidden = false;
    private boolean mHasAuiImage = false;
    private boolean mHasAuiName = false;
    private boolean mHasAuiPosX = false;
    private boolean mHasAuiPosY = false;
    private boolean mHasAuiSample = false;
    private boolean mHasAuiSizePolicy = false;
    private boolean mHasAuiStyle = false;
    private boolean mHasAuiTag = false;
    private boolean mHasAuiText = false;
    private boolean mHasAuiWidth = false;

    public ButtonNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public ButtonNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.BUTTON;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        // Types not listed for this node go to the parent, which may hold its own flags for them.
        switch (attr) {
            case ACTION_ACTIVE: return mHasAuiActionActive;
            case COMMENT: return mHasAuiComment;
            case FONT_PITCH: return mHasAuiFontPitch;
            case GRID_HEIGHT: return mHasAuiGridHeight;
            case GRID_WIDTH: return mHasAuiGridWidth;
            case HEIGHT: return mHasAuiHeight;
            case HIDDEN: return mHasAuiHidden;
            case IMAGE: return mHasAuiImage;
            case NAME: return mHasAuiName;
            case POS_X: return mHasAuiPosX;
            case POS_Y: return mHasAuiPosY;
            case SAMPLE: return mHasAuiSample;
            case SIZE_POLICY: return mHasAuiSizePolicy;
            case STYLE: return mHasAuiStyle;
            case TAG: return mHasAuiTag;
            case TEXT: return mHasAuiText;
            case WIDTH: return mHasAuiWidth;
            default: return super.hasAttribute(attr);
        }
    }

    @Override
    public final String getAttribute(AttributeType attr) {
        // Unset attributes give their defaults: use hasAttribute to tell them apart.
        switch (attr) {
            // Any nonzero integer was stored as true, so a received "5" reads back as "1".
            case ACTION_ACTIVE: return mAuiActionActive ? "1" : "0";
            case COMMENT: return mAuiComment;
            // Enum fields go out through getDvmName, the counterpart of the fromDvmName calls in
            // setAttribute.
            case FONT_PITCH: return mAuiFontPitch.getDvmName();
            case GRID_HEIGHT: return Integer.toString(mAuiGridHeight);
            case GRID_WIDTH: return Integer.toString(mAuiGridWidth);
            case HEIGHT: return mAuiHeight.toString();
            case HIDDEN: return mAuiHidden.getDvmName();
            case IMAGE: return mAuiImage;
            case NAME: return mAuiName;
            case POS_X: return Integer.toString(mAuiPosX);
            case POS_Y: return Integer.toString(mAuiPosY);
            case SAMPLE: return mAuiSample;
            case SIZE_POLICY: return mAuiSizePolicy.getDvmName();
            case STYLE: return mAuiStyle;
            case TAG: return mAuiTag;
            case TEXT: return mAuiText;
            case WIDTH: return mAuiWidth.toString();
            default: return super.getAttribute(attr);
        }
    }

    @Override
    public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
        // A value that does not parse throws before the flag is set and before the parent class sees it.
        switch (attr) {
            // Integer.parseInt throws NumberFormatException on "", "yes" or values beyond the int
            // range; the field and its flag then keep their old state.
            case ACTION_ACTIVE: mAuiActionActive = (Integer.parseInt(value) != 0); mHasAuiActionActive = true; break;
            case COMMENT: mAuiComment = value; mHasAuiComment = true; break;
            case FONT_PITCH: mAuiFontPitch = FontPitch.fromDvmName(value); mHasAuiFontPitch = true; break;
            case GRID_HEIGHT: mAuiGridHeight = Integer.parseInt(value); mHasAuiGridHeight = true; break;
            case GRID_WIDTH: mAuiGridWidth = Integer.parseInt(value); mHasAuiGridWidth = true; break;
            case HEIGHT: mAuiHeight = new SizeAttribute(value); mHasAuiHeight = true; break;
            case HIDDEN: mAuiHidden = Visibility.fromDvmName(value); mHasAuiHidden = true; break;
            case IMAGE: mAuiImage = value; mHasAuiImage = true; break;
            case NAME: mAuiName = value; mHasAuiName = true; break;
            case POS_X: mAuiPosX = Integer.parseInt(value); mHasAuiPosX = true; break;
            case POS_Y: mAuiPosY = Integer.parseInt(value); mHasAuiPosY = true; break;
            case SAMPLE: mAuiSample = value; mHasAuiSample = true; break;
            case SIZE_POLICY: mAuiSizePolicy = SizePolicy.fromDvmName(value); mHasAuiSizePolicy = true; break;
            case STYLE: mAuiStyle = value; mHasAuiStyle = true; break;
            case TAG: mAuiTag = value; mHasAuiTag = true; break;
            case TEXT: mAuiText = value; mHasAuiText = true; break;
            case WIDTH: mAuiWidth = new SizeAttribute(value); mHasAuiWidth = true; break;
            // Types this node does not hold are only stored by the parent.
            default: break;
        }
        // Runs for held types too, so the parent sees every successfully parsed value after the
        // fields here are updated.
        super.setAttribute(attr, value);
    }

    /**
     * Each getter returns the default until the attribute is received; the hasAui methods tell the
     * two apart.
     */
    public final boolean isAuiActionActive() { return mAuiActionActive; }
    public final String getAuiComment() { return mAuiComment; }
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
    public final String getAuiImage() { return mAuiImage; }
    public final String getAuiName() { return mAuiName; }
    @Override
    public final int getAuiPosX() { return mAuiPosX; }
    @Override
    public final int getAuiPosY() { return mAuiPosY; }
    public final String getAuiSample() { return mAuiSample; }
    public final SizePolicy getAuiSizePolicy() { return mAuiSizePolicy; }
    public final String getAuiStyle() { return mAuiStyle; }
    public final String getAuiTag() { return mAuiTag; }
    public final String getAuiText() { return mAuiText; }
    @Override
    public final SizeAttribute getAuiWidth() { return mAuiWidth; }

    /**
     * These read the same flags that hasAttribute switches on.
     */
    public final boolean hasAuiActionActive() { return mHasAuiActionActive; }
    public final boolean hasAuiComment() { return mHasAuiComment; }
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
    public final boolean hasAuiImage() { return mHasAuiImage; }
    public final boolean hasAuiName() { return mHasAuiName; }
    @Override
    public final boolean hasAuiPosX() { return mHasAuiPosX; }
    @Override
    public final boolean hasAuiPosY() { return mHasAuiPosY; }
    public final boolean hasAuiSample() { return mHasAuiSample; }
    public final boolean hasAuiSizePolicy() { return mHasAuiSizePolicy; }
    public final boolean hasAuiStyle() { return mHasAuiStyle; }
    public final boolean hasAuiTag() { return mHasAuiTag; }
    public final boolean hasAuiText() { return mHasAuiText; }
    @Override
    public final boolean hasAuiWidth() { return mHasAuiWidth; }

    /**
     * Null until createController runs, and stays null for a button inside a navigator window.
     */
    private ButtonController mController;

    @Override
    public final void onAdded() {
        Log.v("public void onAdded()");
        // Buttons of a navigator window get no controller.
        final WindowNode windowNode = getAncestor(WindowNode.class);
        if ((windowNode != null) && (windowNode.getAuiWindowType() == WindowType.NAVIGATOR)) {
            return;
        }
        // Both arguments are null, which createController accepts because it does not use them.
        createController(null, null);
    }

    @Override
    public ButtonController getController() {
        // May be null; callers must check before use.
        return mController;
    }

    /**
     * Each call replaces the controller kept here (the lines of a scroll grid each build one).
     */
    @Override
    public ButtonController createController(IValueContainerNode valueContainerNode, IValueNode valueNode) {
        Log.v("public ButtonController createController(valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
        // The arguments only reach the log; a new controller is built each call and the previous
        // one is no longer referenced here.
        mController = new ButtonController(this);
        return mController;
    }

    @Override
    public boolean isActionActive() {
        // False until ACTION_ACTIVE arrives with a nonzero value.
        return mAuiActionActive;
    }

    @Override
    public boolean hasActionName() {
        // True once NAME is received, even if the received name is empty.
        return mHasAuiName;
    }

    /**
     * The NAME attribute. The text after the first dot: "dialog.zoom" gives "zoom"; a name without a
     * dot is returned whole.
     */
    @Override
    public String getActionName() {
        // Only the first dot counts: "a.b.c" gives "b.c", and "zoom." gives an empty string.
        final int dotIndex = mAuiName.indexOf(".");
        return (dotIndex != -1) ? mAuiName.substring(dotIndex + 1) : mAuiName;
    }

    @Override
    public String getQualifiedActionName() {
        // The full NAME including any prefix before the dot, unlike getActionName.
        return mAuiName;
    }

    @Override
    public boolean hasActionText() {
        return mHasAuiText;
    }

    @Override
    public String getActionText() {
        return mAuiText;
    }

    @Override
    public SizeAttribute getWidth() {
        return mAuiWidth;
    }

    @Override
    public SizeAttribute getHeight() {
        return mAuiHeight;
    }

    /**
     * 2: a HEIGHT in characters sets the height in button lines (AbstractStackLayoutController).
     */
    @Override
    public int getStackHeightFlags() {
        return 2;
    }

    @Override
    public int getStackMinimumHeight() {
        // The stack layout gets no minimum height from a button.
        return 0;
    }

    /**
     * 8 until a size policy is received; then DYNAMIC gives 3, INITIAL gives 4 and any other policy
     * keeps 8.
     */
    @Override
    public int getGridWidthLayoutFlags() {
        // Trace: no SIZE_POLICY received gives 8; DYNAMIC received gives 3; INITIAL received gives
        // 4.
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
        // Fixed at 7 whatever the size policy, unlike the width flags.
        return 7;
    }

    @Override
    public int getGridMinimumWidth() {
        // Neither grid minimum is raised by this node.
        return 0;
    }

    @Override
    public int getGridMinimumHeight() {
        return 0;
    }
}
