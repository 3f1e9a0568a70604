/*
 * Models a grid container: it stores fourteen layout and display attributes as typed fields with
 * presence flags, using the same set, has and get pattern as the other nodes. When the node is
 * added it creates a GridGeneroController, unless a WindowNode ancestor has the NAVIGATOR window
 * type. In that case, or before onAdded runs, getController returns null. getWidth and getHeight
 * derive the grid's extent in character cells from the far edges of its children, combined with
 * the node's own WIDTH/GRID_WIDTH or HEIGHT/GRID_HEIGHT. The layout-flag methods merge fixed bits
 * with flags gathered from descendants, and both minimum sizes are zero.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.GridGeneroController;
import com.torberex.gma.core.android.Log;

public final class GridNode extends AbstractGridLayoutableNode {
    
    /**
     * Attribute types this node handles itself; each one has a case in hasAttribute, getAttribute
     * and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = {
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

    
    /**
     * Set only by createController, so it stays null when onAdded skips creation for a navigator
     * window.
     */
    private GridGeneroController mController;
    
    private String mAuiComment = "";
    private FontPitch mAuiFontPitch = FontPitch.DEFAULT;
    /**
     * The grid extent defaults to one cell. getWidth and getHeight fall back to these values when
     * no child and no attribute supplies a size.
     */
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
     * Presence flags turn true on the first setAttribute call for their type and are never
     * cleared. getWidth and getHeight read mHasAuiWidth, mHasAuiGridWidth, mHasAuiHeight and
     * mHasAuiGridHeight to pick a size source.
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


    public GridNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public GridNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.GRID;
    }
    
    @Override
    public AbstractNode.AttributeType[] getAttributeTypes() {
        return GridNode.mAttributeTypes;
    }
    
    @Override
    public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {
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
                return super.hasAttribute(attr);
        }
    }

    @Override
    public final String getAttribute(AttributeType attr) {
        // Enum attributes are rendered through getDvmName and sizes through
        // SizeAttribute.toString. Unset fields yield their defaults, for example "1" for
        // GRID_WIDTH.
        switch (attr) {
            case COMMENT:
                return mAuiComment;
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
            case NAME:
                return mAuiName;
            case POS_X:
                return Integer.toString(mAuiPosX);
            case POS_Y:
                return Integer.toString(mAuiPosY);
            case SAMPLE:
                return mAuiSample;
            case STYLE:
                return mAuiStyle;
            case TAG:
                return mAuiTag;
            case TEXT:
                return mAuiText;
            case WIDTH:
                return mAuiWidth.toString();
            default:
                return super.getAttribute(attr);
        }
    }
    
    @Override
    public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
        switch (attr) {
            case COMMENT:
                mAuiComment = value;
                mHasAuiComment = true;
                break;
            
            case FONT_PITCH:
                mAuiFontPitch = FontPitch.fromDvmName(value);
                mHasAuiFontPitch = true;
                break;
            
            case GRID_HEIGHT:
                // Integer.parseInt throws on non-numeric or null text. The same applies to
                // GRID_WIDTH, POS_X and POS_Y, and the field, flag and superclass call are then
                // all skipped.
                mAuiGridHeight = Integer.parseInt(value);
                mHasAuiGridHeight = true;
                break;
            
            case GRID_WIDTH:
                mAuiGridWidth = Integer.parseInt(value);
                mHasAuiGridWidth = true;
                break;
            
            case HEIGHT:
                // A new SizeAttribute replaces the old one instead of mutating it, so an instance
                // obtained earlier through getAuiHeight keeps the previous value.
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
                break;
        }
        // Every type reaches the superclass, whether or not it was handled above.
        super.setAttribute(attr, value);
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
     * Both arguments are only logged. Each call builds a fresh controller and replaces the one
     * held before, which the getter then returns.
     */
    @Override
    public AbstractController createController(IValueContainerNode valueContainerNode, IValueNode valueNode) {
        Log.v("public AbstractController createController(valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
        mController = new GridGeneroController(this);
        return mController;
    }

    @Override
    public final void onAdded() {
        Log.v("public void onAdded()");
        // getAncestor may return null when no window encloses the grid; the controller is still
        // created in that case.
        WindowNode windowNode = getAncestor(WindowNode.class);
        if (windowNode != null && windowNode.getAuiWindowType() == WindowType.NAVIGATOR) {
            return;
        }
        createController(null, null);
    }
    
    @Override
    public GridGeneroController getController() {
        return mController;
    }
    
    @Override
    public SizeAttribute getWidth() {
        // Starts at Integer.MIN_VALUE so the first extent always wins. With no children and
        // neither WIDTH nor GRID_WIDTH received, the one-cell default is returned.
        int gridWidth = Integer.MIN_VALUE;
        for (AbstractGridLayoutableNode gridLayoutableNode : getChildren(AbstractGridLayoutableNode.class)) {
            gridWidth = Math.max(gridWidth, gridLayoutableNode.getAuiPosX() + gridLayoutableNode.getAuiGridWidth());
        }
        // A value-container child contributes only its first grid-layoutable child; further
        // children inside that container are not measured.
        for (IValueContainerNode containerNode : getChildren(IValueContainerNode.class)) {
            AbstractGridLayoutableNode child = containerNode.getFirstChild(AbstractGridLayoutableNode.class);
            if (child != null) gridWidth = Math.max(gridWidth, child.getAuiPosX() + child.getAuiGridWidth());
        }
        // An explicit WIDTH takes precedence, and GRID_WIDTH is consulted only when no WIDTH was
        // received. For example, children spanning posX 0 with width 10 and posX 12 with width 5
        // give 17. With WIDTH 20 the result is 20; with no WIDTH and GRID_WIDTH 15 it stays 17.
        if (mHasAuiWidth) {
            gridWidth = Math.max(gridWidth, mAuiWidth.getValue());
        } else if (mHasAuiGridWidth) {
            gridWidth = Math.max(gridWidth, mAuiGridWidth);
        }
        if (gridWidth == Integer.MIN_VALUE) gridWidth = mAuiGridWidth;
        return new SizeAttribute(gridWidth, SizeAttribute.Unit.CHARACTER);
    }
    
    @Override
    public SizeAttribute getHeight() {
        // Mirrors getWidth using posY plus gridHeight. For example, children at posY 0 with height
        // 2 and posY 3 with height 1 give 4. With no children, HEIGHT or GRID_HEIGHT received, the
        // result is the default of 1.
        int gridHeight = Integer.MIN_VALUE;
        for (AbstractGridLayoutableNode gridLayoutableNode : getChildren(AbstractGridLayoutableNode.class)) {
            gridHeight = Math.max(gridHeight, gridLayoutableNode.getAuiPosY() + gridLayoutableNode.getAuiGridHeight());
        }
        for (IValueContainerNode containerNode : getChildren(IValueContainerNode.class)) {
            AbstractGridLayoutableNode child = containerNode.getFirstChild(AbstractGridLayoutableNode.class);
            if (child != null) gridHeight = Math.max(gridHeight, child.getAuiPosY() + child.getAuiGridHeight());
        }
        // HEIGHT wins over GRID_HEIGHT in the same way as WIDTH does in getWidth.
        if (mHasAuiHeight) {
            gridHeight = Math.max(gridHeight, mAuiHeight.getValue());
        } else if (mHasAuiGridHeight) {
            gridHeight = Math.max(gridHeight, mAuiGridHeight);
        }
        if (gridHeight == Integer.MIN_VALUE) gridHeight = mAuiGridHeight;
        return new SizeAttribute(gridHeight, SizeAttribute.Unit.CHARACTER);
    }

    @Override
    public int getGridWidthLayoutFlags() {
        // Starts from the fixed value 3, and the OR with the descendants' horizontal flexible
        // flags can only add bits, never clear them.
        int gridWidthLayoutFlags = 3;
        gridWidthLayoutFlags |= getDescendentFlexibleFlags(Orientation.HORIZONTAL);
        return gridWidthLayoutFlags;
    }

    @Override
    public int getGridHeightLayoutFlags() {
        // Same scheme as the width flags, but descendants are queried for the vertical
        // orientation.
        int gridHeightLayoutFlags = 3;
        gridHeightLayoutFlags |= getDescendentFlexibleFlags(Orientation.VERTICAL);
        return gridHeightLayoutFlags;
    }

    @Override
    public int getGridMinimumWidth() {
        return 0;
    }

    @Override
    public int getGridMinimumHeight() {
        return 0;
    }
    
}
