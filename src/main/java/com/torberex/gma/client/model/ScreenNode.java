/*
 * Holds the attributes of one screen node in the model tree and builds the controller that shows
 * it. Attributes arrive as name and string pairs through setAttribute, which parses each one into
 * a typed field and sets a matching presence flag; getAttribute turns the field back into a
 * string, and hasAttribute reports the flag. Any attribute type not handled here goes to the
 * superclass. When the node is added, it creates a prompt or regular screen controller unless it
 * sits inside a navigator window. getWidth and getHeight work out the screen's grid extent from
 * its children's positions and spans, and from its own size attributes.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.ScreenGeneroController;
import com.torberex.gma.client.controllers.ScreenPromptController;
import com.torberex.gma.core.android.Log;

public final class ScreenNode extends AbstractGridLayoutableNode {
    /**
     * The attribute types this node reports. getAttributeTypes returns this same static array, so
     * every instance shares it and a caller that changed an element would change it for all
     * screens.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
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
        AttributeType.WIDTH
    };

    /**
     * Set only by createController and replaced on each call. It stays null for a screen under a
     * navigator window, because onAdded never calls createController there.
     */
    private AbstractController mController;

    /**
     * Defaults stay in place until the matching attribute is set. The one-cell grid width and
     * height are also the fallback size in getWidth and getHeight.
     */
    private String mAuiComment = "";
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
    /**
     * Presence flags, one per attribute. setAttribute sets each to true and nothing in this class
     * clears them, so a default value and an explicitly set value that happen to be equal can
     * still be told apart.
     */
    private boolean mHasAuiComment = false;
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

    public ScreenNode(Application application, int id, AbstractNode parent) {
        super(application, id, parent);
        Log.v("public ScreenNode(app='", application, "', idRef='", id, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.SCREEN;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    /**
     * Answers only from the presence flags, not from the values. For example, an unset POS_X
     * reports false even though getAttribute would return "0".
     */
    @Override
    public final boolean hasAttribute(AttributeType auiType) {
        switch (auiType) {
            case COMMENT:
                return mHasAuiComment;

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

            case NAME:
                return mHasAuiName;

            case POS_X:
                return mHasAuiPosX;

            case POS_Y:
                return mHasAuiPosY;

            case SAMPLE:
                return mHasAuiSample;

            case STYLE:
                return mHasAuiStyle;

            case TAG:
                return mHasAuiTag;

            case TEXT:
                return mHasAuiText;

            case WIDTH:
                return mHasAuiWidth;

            default:
                return super.hasAttribute(auiType);
        }
    }

    /**
     * Returns the string form of the typed field, so an attribute that was never set still gives
     * its default: "1" for GRID_WIDTH and the empty string for NAME.
     */
    @Override
    public final String getAttribute(AttributeType auiType) {
        String auiValue;

        switch (auiType) {
            case COMMENT:
                auiValue = mAuiComment;
                break;

            case FONT_PITCH:
                auiValue = mAuiFontPitch.getDvmName();
                break;

            case GRID_HEIGHT:
                auiValue = Integer.toString(mAuiGridHeight);
                break;

            case GRID_WIDTH:
                auiValue = Integer.toString(mAuiGridWidth);
                break;

            case HEIGHT:
                auiValue = mAuiHeight.toString();
                break;

            case HIDDEN:
                auiValue = mAuiHidden.getDvmName();
                break;

            case NAME:
                auiValue = mAuiName;
                break;

            case POS_X:
                auiValue = Integer.toString(mAuiPosX);
                break;

            case POS_Y:
                auiValue = Integer.toString(mAuiPosY);
                break;

            case SAMPLE:
                auiValue = mAuiSample;
                break;

            case STYLE:
                auiValue = mAuiStyle;
                break;

            case TAG:
                auiValue = mAuiTag;
                break;

            case TEXT:
                auiValue = mAuiText;
                break;

            case WIDTH:
                auiValue = mAuiWidth.toString();
                break;

            default:
                auiValue = super.getAttribute(auiType);
                break;
        }

        return auiValue;
    }

    /**
     * Parses the string into the typed field before setting the presence flag. A non-numeric value
     * for GRID_HEIGHT, GRID_WIDTH, POS_X or POS_Y makes Integer.parseInt throw
     * NumberFormatException, which leaves both the field and the flag unchanged.
     */
    @Override
    public void setAttribute(AttributeType auiType, String auiValue) {
        Log.v("public void setAttribute(attr='", auiType, "', value='", auiValue, "')");

        switch (auiType) {
            case COMMENT:
                mAuiComment = auiValue;
                mHasAuiComment = true;
                break;

            case FONT_PITCH:
                mAuiFontPitch = FontPitch.fromDvmName(auiValue);
                mHasAuiFontPitch = true;
                break;

            case GRID_HEIGHT:
                mAuiGridHeight = Integer.parseInt(auiValue);
                mHasAuiGridHeight = true;
                break;

            case GRID_WIDTH:
                mAuiGridWidth = Integer.parseInt(auiValue);
                mHasAuiGridWidth = true;
                break;

            case HEIGHT:
                mAuiHeight = new SizeAttribute(auiValue);
                mHasAuiHeight = true;
                break;

            case HIDDEN:
                mAuiHidden = Visibility.fromDvmName(auiValue);
                mHasAuiHidden = true;
                break;

            case NAME:
                mAuiName = auiValue;
                mHasAuiName = true;
                break;

            case POS_X:
                mAuiPosX = Integer.parseInt(auiValue);
                mHasAuiPosX = true;
                break;

            case POS_Y:
                mAuiPosY = Integer.parseInt(auiValue);
                mHasAuiPosY = true;
                break;

            case SAMPLE:
                mAuiSample = auiValue;
                mHasAuiSample = true;
                break;

            case STYLE:
                mAuiStyle = auiValue;
                mHasAuiStyle = true;
                break;

            case TAG:
                mAuiTag = auiValue;
                mHasAuiTag = true;
                break;

            case TEXT:
                mAuiText = auiValue;
                mHasAuiText = true;
                break;

            case WIDTH:
                mAuiWidth = new SizeAttribute(auiValue);
                mHasAuiWidth = true;
                break;
        }

        // Runs for every attribute type, including the ones handled above, so the superclass sees
        // each assignment after this class has stored its own copy.
        super.setAttribute(auiType, auiValue);
    }

    public final String getAuiComment() {
        return mAuiComment;
    }

    @Override
    public final FontPitch getAuiFontPitch() {
        return mAuiFontPitch;
    }

    @Override
    public final int getAuiGridHeight() {
        return mAuiGridHeight;
    }

    @Override
    public final int getAuiGridWidth() {
        return mAuiGridWidth;
    }

    @Override
    public final SizeAttribute getAuiHeight() {
        return mAuiHeight;
    }

    @Override
    public final Visibility getAuiHidden() {
        return mAuiHidden;
    }

    public final String getAuiName() {
        return mAuiName;
    }

    @Override
    public final int getAuiPosX() {
        return mAuiPosX;
    }

    @Override
    public final int getAuiPosY() {
        return mAuiPosY;
    }

    public final String getAuiSample() {
        return mAuiSample;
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

    @Override
    public final SizeAttribute getAuiWidth() {
        return mAuiWidth;
    }

    public final boolean hasAuiComment() {
        return mHasAuiComment;
    }

    @Override
    public final boolean hasAuiFontPitch() {
        return mHasAuiFontPitch;
    }

    @Override
    public final boolean hasAuiGridHeight() {
        return mHasAuiGridHeight;
    }

    @Override
    public final boolean hasAuiGridWidth() {
        return mHasAuiGridWidth;
    }

    @Override
    public final boolean hasAuiHeight() {
        return mHasAuiHeight;
    }

    @Override
    public final boolean hasAuiHidden() {
        return mHasAuiHidden;
    }

    public final boolean hasAuiName() {
        return mHasAuiName;
    }

    @Override
    public final boolean hasAuiPosX() {
        return mHasAuiPosX;
    }

    @Override
    public final boolean hasAuiPosY() {
        return mHasAuiPosY;
    }

    public final boolean hasAuiSample() {
        return mHasAuiSample;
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

    @Override
    public final boolean hasAuiWidth() {
        return mHasAuiWidth;
    }

    /**
     * Both arguments are only logged. The controller type depends on the nearest WindowNode
     * ancestor: a prompt window gets ScreenPromptController, and anything else gets
     * ScreenGeneroController, including the case where there is no window ancestor.
     */
    @Override
    public AbstractController createController(final IValueContainerNode container, final IValueNode value) {
        Log.v("public AbstractController createController(valueContainerNode='", container, "', valueNode='", value, "')");

        WindowNode parent = getAncestor(WindowNode.class);

        if ((parent != null) && parent.isPromptWindow()) {
            mController = new ScreenPromptController(this);
        } else {
            mController = new ScreenGeneroController(this);
        }

        return mController;
    }

    /**
     * Controller creation is tied to being added to the tree, because the choice depends on
     * ancestors that exist only after the node is attached.
     */
    @Override
    public final void onAdded() {
        Log.v("public void onAdded()");

        WindowNode parent = getAncestor(WindowNode.class);

        // Screens inside a navigator window get no controller, so getController returns null for
        // them.
        if (((parent != null) && (parent.getAuiWindowType() == WindowType.NAVIGATOR))) {
            return;
        }

        createController(null, null);
    }

    @Override
    public AbstractController getController() {
        return mController;
    }

    /**
     * Reports the width in characters as the largest right edge found, where a right edge is posX
     * + gridWidth, taken over the direct grid-layoutable children and the first grid-layoutable
     * child of each value container. For example, children at posX 2 with gridWidth 10 and at posX
     * 0 with gridWidth 5 give 12; a width attribute of 20 then raises the result to 20, while a
     * width of 8 leaves it at 12.
     */
    @Override
    public SizeAttribute getWidth() {
        // Start below any real extent so the first child always wins. When there are no children
        // and neither width nor gridWidth was set, the one-cell default is returned.
        int width = Integer.MIN_VALUE;

        for (AbstractGridLayoutableNode gridLayoutable : this.getChildren(AbstractGridLayoutableNode.class)) {
            width = Math.max(width, gridLayoutable.getAuiPosX() + gridLayoutable.getAuiGridWidth());
        }

        // A value container is not measured itself. Only its first grid-layoutable child counts,
        // and a container without one adds nothing.
        for (IValueContainerNode container : this.getChildren(IValueContainerNode.class)) {
            AbstractGridLayoutableNode gridLayoutable = container.getFirstChild(AbstractGridLayoutableNode.class);

            if (gridLayoutable != null) {
                width = Math.max(width, gridLayoutable.getAuiPosX() + gridLayoutable.getAuiGridWidth());
            }
        }

        // If a width attribute is set, gridWidth is ignored here, even when gridWidth is larger.
        if (mHasAuiWidth) {
            width = Math.max(width, mAuiWidth.getValue());
        } else {
            if (mHasAuiGridWidth) {
                width = Math.max(width, mAuiGridWidth);
            }
        }
        if (width == Integer.MIN_VALUE) width = mAuiGridWidth;

        return new SizeAttribute(width, SizeAttribute.Unit.CHARACTER);
    }

    /**
     * Same rule as getWidth on the vertical axis: posY + gridHeight of children, then height, or
     * gridHeight only when height is absent. With no contribution at all the one-cell default is
     * returned.
     */
    @Override
    public SizeAttribute getHeight() {
        int height = Integer.MIN_VALUE;

        for (AbstractGridLayoutableNode gridLayoutable : this.getChildren(AbstractGridLayoutableNode.class)) {
            height = Math.max(height, gridLayoutable.getAuiPosY() + gridLayoutable.getAuiGridHeight());
        }

        for (IValueContainerNode container : this.getChildren(IValueContainerNode.class)) {
            AbstractGridLayoutableNode gridLayoutable = container.getFirstChild(AbstractGridLayoutableNode.class);

            if (gridLayoutable != null) {
                height = Math.max(height, gridLayoutable.getAuiPosY() + gridLayoutable.getAuiGridHeight());
            }
        }

        // Example: with no children and only gridHeight set to 4, height goes from MIN_VALUE to 4.
        // With height also set to 3, gridHeight is skipped and the result is 3.
        if (mHasAuiHeight) {
            height = Math.max(height, mAuiHeight.getValue());
        } else {
            if (mHasAuiGridHeight) {
                height = Math.max(height, mAuiGridHeight);
            }
        }
        if (height == Integer.MIN_VALUE) height = mAuiGridHeight;

        return new SizeAttribute(height, SizeAttribute.Unit.CHARACTER);
    }

    /**
     * Always sets the two lowest flag bits and adds whatever flexible flags the descendants report
     * on the horizontal axis.
     */
    @Override
    public int getGridWidthLayoutFlags() {
        return 3 | getDescendentFlexibleFlags(Orientation.HORIZONTAL);
    }

    @Override
    public int getGridHeightLayoutFlags() {
        return 3 | getDescendentFlexibleFlags(Orientation.VERTICAL);
    }

    /**
     * A zero minimum puts no lower bound on the screen, unlike its grid size in getWidth and
     * getHeight.
     */
    @Override
    public int getGridMinimumWidth() {
        return 0;
    }

    @Override
    public int getGridMinimumHeight() {
        return 0;
    }
}
