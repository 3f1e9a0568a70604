/*
 * Models one table element of the user-interface tree. It receives its attributes as strings
 * through setAttribute, stores each one as a typed field plus a flag recording that it was set,
 * and gives them back either as strings through getAttribute or as typed values through the getAui
 * and hasAui accessors. Types this class does not handle are passed to the superclass, and
 * setAttribute also forwards every handled update there. When the node is added to the tree,
 * onAdded builds a TableController and keeps it, unless the enclosing window is a navigator
 * window. Later calls such as onNoVMRespond reach that controller. The DOUBLE_CLICK string also
 * serves as the node's action name, and the layout methods report fixed grid and stack flags.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.TableColumnLineController;
import com.torberex.gma.client.controllers.TableController;
import com.torberex.gma.core.android.Log;

/**
 * TableNode.
 *
 * Table element of the user interface tree.
 *
 */
public final class TableNode extends AbstractMultipleValuesContainerNode implements IStackLayoutableNode, IActionNode, IActionContainerNode
{
    /**
     * Attribute types a table accepts, returned as is by getAttributeTypes. Each entry has a
     * matching case in hasAttribute, getAttribute and setAttribute. Adding a type therefore means
     * adding a value field, a has-flag and a case in all three switches; otherwise the type falls
     * through to the superclass.
     */
    private static final AttributeType[]   mAttributeTypes       = { AttributeType.ACTION_ACTIVE, AttributeType.ACTION_ID_REF, AttributeType.ACTIVE, AttributeType.AGGREGATE_TEXT, AttributeType.BUFFER_SIZE, AttributeType.COMMENT, AttributeType.CURRENT_COLUMN, AttributeType.CURRENT_ROW, AttributeType.DIALOG_TYPE, AttributeType.DOUBLE_CLICK, AttributeType.EXPANDED_COLUMN, AttributeType.FILTER, AttributeType.NO_FILTER, AttributeType.FONT_PITCH, AttributeType.FOCUS_ON_FIELD, AttributeType.GRID_HEIGHT, AttributeType.GRID_WIDTH, AttributeType.HEIGHT, AttributeType.HIDDEN, AttributeType.ID_COLUMN, AttributeType.IMAGE_COLLAPSED, AttributeType.IMAGE_EXPANDED, AttributeType.IMAGE_LEAF, AttributeType.IS_NODE_COLUMN, AttributeType.IS_TREE, AttributeType.MULTI_ROW_SELECTION, AttributeType.NAME, AttributeType.OFFSET, AttributeType.PAGE_SIZE, AttributeType.PARENT_ID_COLUMN, AttributeType.POS_X, AttributeType.POS_Y, AttributeType.SAMPLE, AttributeType.SIZE, AttributeType.SORT_COLUMN, AttributeType.SORT_TYPE, AttributeType.STYLE, AttributeType.TAB_NAME, AttributeType.TAG, AttributeType.TEXT, AttributeType.UNHIDABLE_COLUMNS, AttributeType.UNMOVABLE_COLUMNS, AttributeType.UNSIZABLE_COLUMNS, AttributeType.UNSORTABLE_COLUMNS, AttributeType.WANT_FIXED_PAGE_SIZE, AttributeType.WIDTH };

    /**
     * Set only by createController, which onAdded calls. It stays null until then, and for good
     * when the table sits in a navigator window. Any caller of getController must therefore handle
     * null, as onNoVMRespond does.
     */
    private TableController mController;
    /**
     * Stays 0 until setGridMinimumHeight is called. getGridMinimumHeight reports it as given, with
     * no resource lookup, unlike the minimum width.
     */
    private int             mGridMinimumHeight;

    /**
     * Typed attribute values. The initializers are the values getAttribute and the getters return
     * before setAttribute has written the attribute, so an unset ACTION_ACTIVE reads as "0".
     */
    private boolean         mAuiActionActive     = false;
    /**
     * Reads as -1 through getAttribute, as "-1", until the server sends ACTION_ID_REF.
     */
    private int             mAuiActionIdRef      = -1;
    private boolean         mAuiActive           = false;
    private String          mAuiAggregateText    = "";
    private int             mAuiBufferSize       = 0;
    private String          mAuiComment          = "";
    private int             mAuiCurrentColumn    = 0;
    /**
     * The current row starts at -1, while the current column starts at 0; getAttribute formats
     * them as "-1" and "0" when neither has been sent.
     */
    private int             mAuiCurrentRow       = -1;
    private DialogType      mAuiDialogType       = DialogType.NONE;
    private String          mAuiDoubleClick      = "";
    private String          mAuiExpandedColumn   = "";
    private String          mAuiFilter           = "";
    private boolean         mAuiNoFilter         = false;
    private boolean         mAuiFocusOnField     = false;
    private FontPitch       mAuiFontPitch        = FontPitch.DEFAULT;
    /**
     * The grid span defaults to 1 by 1, so an unset GRID_HEIGHT or GRID_WIDTH reads as "1".
     */
    private int             mAuiGridHeight       = 1;
    private int             mAuiGridWidth        = 1;
    /**
     * setAttribute replaces this with a new SizeAttribute built from the string rather than
     * changing the existing object. A reference obtained earlier from getAuiHeight or getHeight
     * keeps the old value.
     */
    private SizeAttribute   mAuiHeight           = new SizeAttribute();
    private Visibility      mAuiHidden           = Visibility.VISIBLE;
    private String          mAuiIdColumn         = "";
    private String          mAuiImageCollapsed   = "";
    private String          mAuiImageExpanded    = "";
    private String          mAuiImageLeaf        = "";
    private String          mAuiIsNodeColumn     = "";
    private boolean         mAuiIsTree           = false;
    private boolean         mAuiMultiRowSelection = false;
    private String          mAuiName             = "";
    private int             mAuiOffset           = 0;
    private int             mAuiPageSize         = 0;
    private String          mAuiParentIdColumn   = "";
    private int             mAuiPosX             = 0;
    private int             mAuiPosY             = 0;
    private String          mAuiSample           = "";
    private int             mAuiSize             = 0;
    /**
     * Defaults to -1, so getAttribute returns "-1" for SORT_COLUMN until a value arrives.
     */
    private int             mAuiSortColumn       = -1;
    private SortType        mAuiSortType         = SortType.NONE;
    private String          mAuiStyle            = "";
    private String          mAuiTabName          = "";
    private String          mAuiTag              = "";
    private String          mAuiText             = "";
    private boolean         mAuiUnhidableColumns  = false;
    private boolean         mAuiUnmovableColumns  = false;
    private boolean         mAuiUnsizableColumns  = false;
    private boolean         mAuiUnsortableColumns = false;
    private boolean         mAuiWantFixedPageSize = false;
    private SizeAttribute   mAuiWidth             = new SizeAttribute();

    /**
     * One flag per attribute, false until setAttribute stores that attribute. No code here ever
     * clears a flag. The flags let callers tell an explicitly sent value from a field initializer,
     * for example CURRENT_ROW "-1" sent by the server versus the default.
     */
    private boolean         mHasAuiActionActive    = false;
    private boolean         mHasAuiActive          = false;
    private boolean         mHasAuiActionIdRef     = false;
    private boolean         mHasAuiAggregateText   = false;
    private boolean         mHasAuiBufferSize      = false;
    private boolean         mHasAuiComment         = false;
    private boolean         mHasAuiCurrentColumn   = false;
    private boolean         mHasAuiCurrentRow      = false;
    private boolean         mHasAuiDialogType      = false;
    private boolean         mHasAuiDoubleClick     = false;
    private boolean         mHasAuiExpandedColumn  = false;
    private boolean         mHasAuiFilter          = false;
    private boolean         mHasAuiNoFilter        = false;
    private boolean         mHasAuiFocusOnField    = false;
    private boolean         mHasAuiFontPitch       = false;
    private boolean         mHasAuiGridHeight      = false;
    private boolean         mHasAuiGridWidth       = false;
    private boolean         mHasAuiHeight          = false;
    private boolean         mHasAuiHidden          = false;
    private boolean         mHasAuiIdColumn        = false;
    private boolean         mHasAuiImageCollapsed  = false;
    private boolean         mHasAuiImageExpanded   = false;
    private boolean         mHasAuiImageLeaf       = false;
    private boolean         mHasAuiIsNodeColumn    = false;
    private boolean         mHasAuiIsTree          = false;
    private boolean         mHasAuiMultiRowSelection = false;
    private boolean         mHasAuiName            = false;
    private boolean         mHasAuiOffset          = false;
    private boolean         mHasAuiPageSize        = false;
    private boolean         mHasAuiParentIdColumn  = false;
    private boolean         mHasAuiPosX            = false;
    private boolean         mHasAuiPosY            = false;
    private boolean         mHasAuiSample          = false;
    private boolean         mHasAuiSize            = false;
    private boolean         mHasAuiSortColumn       = false;
    private boolean         mHasAuiSortType         = false;
    private boolean         mHasAuiStyle            = false;
    private boolean         mHasAuiTabName          = false;
    private boolean         mHasAuiTag              = false;
    private boolean         mHasAuiText             = false;
    private boolean         mHasAuiUnhidableColumns  = false;
    private boolean         mHasAuiUnmovableColumns  = false;
    private boolean         mHasAuiUnsizableColumns  = false;
    private boolean         mHasAuiUnsortableColumns = false;
    private boolean         mHasAuiWantFixedPageSize = false;
    private boolean         mHasAuiWidth             = false;

    /**
     * Only passes the arguments to the superclass and logs them. No attribute is set and no
     * controller exists until onAdded runs.
     */
    public TableNode( final Application app, final int idRef, final AbstractNode parent )
    {
        super(app, idRef, parent);
        Log.v("public TableNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType()
    {
        return NodeType.TABLE;
    }

    /**
     * Returns the shared static array itself, the same instance for every TableNode.
     */
    @Override
    public AttributeType[] getAttributeTypes()
    {
        return TableNode.mAttributeTypes;
    }

    /**
     * hasAttribute.
    *
    * @param attr
    * @return returns True if the specified attribute is defined.
     */
    @Override
    public final boolean hasAttribute( AttributeType attr )
    {
        // Answers from the has-flags for the table's own types and asks the superclass for any
        // other type.
        switch( attr )
        {
        case ACTION_ACTIVE :
            return mHasAuiActionActive;
        case ACTION_ID_REF :
            return mHasAuiActionIdRef;
        case ACTIVE :
            return mHasAuiActive;
        case AGGREGATE_TEXT :
            return mHasAuiAggregateText;
        case BUFFER_SIZE :
            return mHasAuiBufferSize;
        case COMMENT :
            return mHasAuiComment;
        case CURRENT_COLUMN :
            return mHasAuiCurrentColumn;
        case CURRENT_ROW :
            return mHasAuiCurrentRow;
        case DIALOG_TYPE :
            return mHasAuiDialogType;
        case DOUBLE_CLICK :
            return mHasAuiDoubleClick;
        case EXPANDED_COLUMN :
            return mHasAuiExpandedColumn;
        case FILTER :
            return mHasAuiFilter;
        case NO_FILTER :
            return mHasAuiNoFilter;
        case FOCUS_ON_FIELD :
            return mHasAuiFocusOnField;
        case FONT_PITCH :
            return mHasAuiFontPitch;
        case GRID_HEIGHT :
            return mHasAuiGridHeight;
        case GRID_WIDTH :
            return mHasAuiGridWidth;
        case HEIGHT :
            return mHasAuiHeight;
        case HIDDEN :
            return mHasAuiHidden;
        case ID_COLUMN :
            return mHasAuiIdColumn;
        case IMAGE_COLLAPSED :
            return mHasAuiImageCollapsed;
        case IMAGE_EXPANDED :
            return mHasAuiImageExpanded;
        case IMAGE_LEAF :
            return mHasAuiImageLeaf;
        case IS_NODE_COLUMN :
            return mHasAuiIsNodeColumn;
        case IS_TREE :
            return mHasAuiIsTree;
        case MULTI_ROW_SELECTION :
            return mHasAuiMultiRowSelection;
        case NAME :
            return mHasAuiName;
        case OFFSET :
            return mHasAuiOffset;
        case PAGE_SIZE :
            return mHasAuiPageSize;
        case PARENT_ID_COLUMN :
            return mHasAuiParentIdColumn;
        case POS_X :
            return mHasAuiPosX;
        case POS_Y :
            return mHasAuiPosY;
        case SAMPLE :
            return mHasAuiSample;
        case SIZE :
            return mHasAuiSize;
        case SORT_COLUMN :
            return mHasAuiSortColumn;
        case SORT_TYPE :
            return mHasAuiSortType;
        case STYLE :
            return mHasAuiStyle;
        case TAB_NAME :
            return mHasAuiTabName;
        case TAG :
            return mHasAuiTag;
        case TEXT :
            return mHasAuiText;
        case UNHIDABLE_COLUMNS :
            return mHasAuiUnhidableColumns;
        case UNMOVABLE_COLUMNS :
            return mHasAuiUnmovableColumns;
        case UNSIZABLE_COLUMNS :
            return mHasAuiUnsizableColumns;
        case UNSORTABLE_COLUMNS :
            return mHasAuiUnsortableColumns;
        case WANT_FIXED_PAGE_SIZE :
            return mHasAuiWantFixedPageSize;
        case WIDTH :
            return mHasAuiWidth;
        default :
        {
            // Types outside this class's list, for example ones shared by all nodes, are resolved
            // by the superclass.
            return super.hasAttribute(attr);
        }
        }
    }

    /**
     * getAttribute.
    *
    * @param attr
    * @return returns the String value of the specified attribute.
     */
    @Override
    public final String getAttribute( AttributeType attr )
    {
        // Converts the stored typed value back to the string form setAttribute accepts. Booleans
        // become "1" or "0", integers use Integer.toString, enums use getDvmName and sizes use
        // SizeAttribute.toString. The string is returned even when the matching has-flag is false.
        switch( attr )
        {
        case ACTION_ACTIVE :
            // Reports the normalized flag, not the original text: setAttribute(ACTION_ACTIVE, "5")
            // stores true, so this returns "1".
            return !mAuiActionActive ? "0" : "1";
        case ACTION_ID_REF :
            return Integer.toString(mAuiActionIdRef);
        case ACTIVE :
            return !mAuiActive ? "0" : "1";
        case AGGREGATE_TEXT :
            return mAuiAggregateText;
        case BUFFER_SIZE :
            return Integer.toString(mAuiBufferSize);
        case COMMENT :
            return mAuiComment;
        case CURRENT_COLUMN :
            return Integer.toString(mAuiCurrentColumn);
        case CURRENT_ROW :
            return Integer.toString(mAuiCurrentRow);
        case DIALOG_TYPE :
            return mAuiDialogType.getDvmName();
        case DOUBLE_CLICK :
            return mAuiDoubleClick;
        case EXPANDED_COLUMN :
            return mAuiExpandedColumn;
        case FILTER :
            return mAuiFilter;
        case NO_FILTER :
            return !mAuiNoFilter ? "0" : "1";
        case FOCUS_ON_FIELD :
            return !mAuiFocusOnField ? "0" : "1";
        case FONT_PITCH :
            return mAuiFontPitch.getDvmName();
        case GRID_HEIGHT :
            return Integer.toString(mAuiGridHeight);
        case GRID_WIDTH :
            return Integer.toString(mAuiGridWidth);
        case HEIGHT :
            return mAuiHeight.toString();
        case HIDDEN :
            return mAuiHidden.getDvmName();
        case ID_COLUMN :
            return mAuiIdColumn;
        case IMAGE_COLLAPSED :
            return mAuiImageCollapsed;
        case IMAGE_EXPANDED :
            return mAuiImageExpanded;
        case IMAGE_LEAF :
            return mAuiImageLeaf;
        case IS_NODE_COLUMN :
            return mAuiIsNodeColumn;
        case IS_TREE :
            return !mAuiIsTree ? "0" : "1";
        case MULTI_ROW_SELECTION :
            return !mAuiMultiRowSelection ? "0" : "1";
        case NAME :
            return mAuiName;
        case OFFSET :
            return Integer.toString(mAuiOffset);
        case PAGE_SIZE :
            return Integer.toString(mAuiPageSize);
        case PARENT_ID_COLUMN :
            return mAuiParentIdColumn;
        case POS_X :
            return Integer.toString(mAuiPosX);
        case POS_Y :
            return Integer.toString(mAuiPosY);
        case SAMPLE :
            return mAuiSample;
        case SIZE :
            return Integer.toString(mAuiSize);
        case SORT_COLUMN :
            return Integer.toString(mAuiSortColumn);
        case SORT_TYPE :
            return mAuiSortType.getDvmName();
        case STYLE :
            return mAuiStyle;
        case TAB_NAME :
            return mAuiTabName;
        case TAG :
            return mAuiTag;
        case TEXT :
            return mAuiText;
        case UNHIDABLE_COLUMNS :
            return !mAuiUnhidableColumns ? "0" : "1";
        case UNMOVABLE_COLUMNS :
            return !mAuiUnmovableColumns ? "0" : "1";
        case UNSIZABLE_COLUMNS :
            return !mAuiUnsizableColumns ? "0" : "1";
        case UNSORTABLE_COLUMNS :
            return !mAuiUnsortableColumns ? "0" : "1";
        case WANT_FIXED_PAGE_SIZE :
            return !mAuiWantFixedPageSize ? "0" : "1";
        case WIDTH :
            return mAuiWidth.toString();
        default :
        {
            return super.getAttribute(attr);
        }
        }
    }

    /**
     * setAttribute.
    *
    * @param attr
    * @param value
     */
    @Override
    public void setAttribute( AttributeType attr, String value )
    {        
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
        // Each case parses the value, stores it and raises its has-flag. For numeric and boolean
        // types Integer.parseInt throws NumberFormatException on null, "" or "abc". The exception
        // leaves that field and flag unchanged and skips the super call below. Booleans take any
        // non-zero integer as true, so "-1" and "2" both read back as "1".
        switch( attr )
        {
        case ACTION_ACTIVE :
            mAuiActionActive = ( Integer.parseInt(value) != 0 );
            mHasAuiActionActive = true;
            break;
        case ACTION_ID_REF :
            mAuiActionIdRef = Integer.parseInt(value);
            mHasAuiActionIdRef = true;
            break;
        case ACTIVE :
            mAuiActive = ( Integer.parseInt(value) != 0 );
            mHasAuiActive = true;
            break;
        case AGGREGATE_TEXT :
            mAuiAggregateText = value;
            mHasAuiAggregateText = true;
            break;
        case BUFFER_SIZE :
            mAuiBufferSize = Integer.parseInt(value);
            mHasAuiBufferSize = true;
            break;
        case COMMENT :
            mAuiComment = value;
            mHasAuiComment = true;
            break;
        case CURRENT_COLUMN :
            mAuiCurrentColumn = Integer.parseInt(value);
            mHasAuiCurrentColumn = true;
            break;
        case CURRENT_ROW :
            mAuiCurrentRow = Integer.parseInt(value);
            mHasAuiCurrentRow = true;
            break;
        case DIALOG_TYPE :
            // The enum cases go through the type's fromDvmName, the inverse of the getDvmName used
            // in getAttribute. Its handling of unknown names belongs to that enum.
            mAuiDialogType = DialogType.fromDvmName(value);
            mHasAuiDialogType = true;
            break;
        case DOUBLE_CLICK :
            mAuiDoubleClick = value;
            mHasAuiDoubleClick = true;
            break;
        case EXPANDED_COLUMN :
            mAuiExpandedColumn = value;
            mHasAuiExpandedColumn = true;
            break;
        case FILTER :
            mAuiFilter = value;
            mHasAuiFilter = true;
            break;
        case NO_FILTER :
            mAuiNoFilter = ( Integer.parseInt(value) != 0 );
            mHasAuiNoFilter = true;
            break;
        case FOCUS_ON_FIELD :
            mAuiFocusOnField = ( Integer.parseInt(value) != 0 );
            mHasAuiFocusOnField = true;
            break;
        case FONT_PITCH :
            mAuiFontPitch = FontPitch.fromDvmName(value);
            mHasAuiFontPitch = true;
            break;
        case GRID_HEIGHT :
            mAuiGridHeight = Integer.parseInt(value);
            mHasAuiGridHeight = true;
            break;
        case GRID_WIDTH :
            mAuiGridWidth = Integer.parseInt(value);
            mHasAuiGridWidth = true;
            break;
        case HEIGHT :
            // HEIGHT and WIDTH strings are parsed by the SizeAttribute constructor, and
            // getAttribute gives back that object's toString.
            mAuiHeight = new SizeAttribute(value);
            mHasAuiHeight = true;
            break;
        case HIDDEN :
            mAuiHidden = Visibility.fromDvmName(value);
            mHasAuiHidden = true;
            break;
        case ID_COLUMN :
            mAuiIdColumn = value;
            mHasAuiIdColumn = true;
            break;
        case IMAGE_COLLAPSED :
            mAuiImageCollapsed = value;
            mHasAuiImageCollapsed = true;
            break;
        case IMAGE_EXPANDED :
            mAuiImageExpanded = value;
            mHasAuiImageExpanded = true;
            break;
        case IMAGE_LEAF :
            mAuiImageLeaf = value;
            mHasAuiImageLeaf = true;
            break;
        case IS_NODE_COLUMN :
            mAuiIsNodeColumn = value;
            mHasAuiIsNodeColumn = true;
            break;
        case IS_TREE :
            mAuiIsTree = ( Integer.parseInt(value) != 0 );
            mHasAuiIsTree = true;
            break;
        case MULTI_ROW_SELECTION :
            mAuiMultiRowSelection = ( Integer.parseInt(value) != 0 );
            mHasAuiMultiRowSelection = true;
            break;
        case NAME :
            mAuiName = value;
            mHasAuiName = true;
            break;
        case OFFSET :
            mAuiOffset = Integer.parseInt(value);
            mHasAuiOffset = true;
            break;
        case PAGE_SIZE :
            mAuiPageSize = Integer.parseInt(value);
            mHasAuiPageSize = true;
            break;
        case PARENT_ID_COLUMN :
            mAuiParentIdColumn = value;
            mHasAuiParentIdColumn = true;
            break;
        case POS_X :
            mAuiPosX = Integer.parseInt(value);
            mHasAuiPosX = true;
            break;
        case POS_Y :
            mAuiPosY = Integer.parseInt(value);
            mHasAuiPosY = true;
            break;
        case SAMPLE :
            mAuiSample = value;
            mHasAuiSample = true;
            break;
        case SIZE :
            mAuiSize = Integer.parseInt(value);
            mHasAuiSize = true;
            break;
        case SORT_COLUMN :
            mAuiSortColumn = Integer.parseInt(value);
            mHasAuiSortColumn = true;
            break;
        case SORT_TYPE :
            mAuiSortType = SortType.fromDvmName(value);
            mHasAuiSortType = true;
            break;
        case STYLE :
            mAuiStyle = value;
            mHasAuiStyle = true;
            break;
        case TAB_NAME :
            mAuiTabName = value;
            mHasAuiTabName = true;
            break;
        case TAG :
            mAuiTag = value;
            mHasAuiTag = true;
            break;
        case TEXT :
            mAuiText = value;
            mHasAuiText = true;
            break;
        case UNHIDABLE_COLUMNS :
            mAuiUnhidableColumns = ( Integer.parseInt(value) != 0 );
            mHasAuiUnhidableColumns = true;
            break;
        case UNMOVABLE_COLUMNS :
            mAuiUnmovableColumns = ( Integer.parseInt(value) != 0 );
            mHasAuiUnmovableColumns = true;
            break;
        case UNSIZABLE_COLUMNS :
            mAuiUnsizableColumns = ( Integer.parseInt(value) != 0 );
            mHasAuiUnsizableColumns = true;
            break;
        case UNSORTABLE_COLUMNS :
            mAuiUnsortableColumns = ( Integer.parseInt(value) != 0 );
            mHasAuiUnsortableColumns = true;
            break;
        case WANT_FIXED_PAGE_SIZE :
            mAuiWantFixedPageSize = ( Integer.parseInt(value) != 0 );
            mHasAuiWantFixedPageSize = true;
            break;
        case WIDTH :
            mAuiWidth = new SizeAttribute(value);
            mHasAuiWidth = true;
            break;
        // Types outside this class's list are not stored here at all; only the superclass call
        // below handles them.
        default :
            break;
        }
        // Runs after every successful case, handled or not, so the superclass sees each attribute
        // too. This call happens after the local store.
        super.setAttribute(attr, value);
    }

    /**
     * The typed getters return the current field, which is the initializer value while the
     * matching hasAui flag is still false.
     */
    public final boolean isAuiActionActive()
    {
        return mAuiActionActive;
    }

    public final int getAuiActionIdRef()
    {
        return mAuiActionIdRef;
    }

    public final boolean isAuiActive()
    {
        return mAuiActive;
    }

    public final String getAuiAggregateText()
    {
        return mAuiAggregateText;
    }

    public final int getAuiBufferSize()
    {
        return mAuiBufferSize;
    }

    public final String getAuiComment()
    {
        return mAuiComment;
    }

    public final int getAuiCurrentColumn()
    {
        return mAuiCurrentColumn;
    }

    public final int getAuiCurrentRow()
    {
        return mAuiCurrentRow;
    }

    public final DialogType getAuiDialogType()
    {
        return mAuiDialogType;
    }

    public final String getAuiDoubleClick()
    {
        return mAuiDoubleClick;
    }

    public final String getAuiExpandedColumn()
    {
        return mAuiExpandedColumn;
    }

    public final String getAuiFilter()
    {
        return mAuiFilter;
    }

    public final boolean isAuiNoFilter()
    {
        return mAuiNoFilter;
    }

    public final boolean isAuiFocusOnField()
    {
        return mAuiFocusOnField;
    }

    public final FontPitch getAuiFontPitch()
    {
        return mAuiFontPitch;
    }

    public final int getAuiGridHeight()
    {
        return mAuiGridHeight;
    }

    public final int getAuiGridWidth()
    {
        return mAuiGridWidth;
    }

    public final SizeAttribute getAuiHeight()
    {
        return mAuiHeight;
    }

    public final Visibility getAuiHidden()
    {
        return mAuiHidden;
    }

    public final String getAuiIdColumn()
    {
        return mAuiIdColumn;
    }

    public final String getAuiImageCollapsed()
    {
        return mAuiImageCollapsed;
    }

    public final String getAuiImageExpanded()
    {
        return mAuiImageExpanded;
    }

    public final String getAuiImageLeaf()
    {
        return mAuiImageLeaf;
    }

    public final String getAuiIsNodeColumn()
    {
        return mAuiIsNodeColumn;
    }

    public final boolean isAuiIsTree()
    {
        return mAuiIsTree;
    }

    public final boolean isAuiMultiRowSelection()
    {
        return mAuiMultiRowSelection;
    }

    public final String getAuiName()
    {
        return mAuiName;
    }

    public final int getAuiOffset()
    {
        return mAuiOffset;
    }

    public final int getAuiPageSize()
    {
        return mAuiPageSize;
    }

    public final String getAuiParentIdColumn()
    {
        return mAuiParentIdColumn;
    }

    public final int getAuiPosX()
    {
        return mAuiPosX;
    }

    public final int getAuiPosY()
    {
        return mAuiPosY;
    }

    public final String getAuiSample()
    {
        return mAuiSample;
    }

    public final int getAuiSize()
    {
        return mAuiSize;
    }

    public final int getAuiSortColumn()
    {
        return mAuiSortColumn;
    }

    public final SortType getAuiSortType()
    {
        return mAuiSortType;
    }

    public final String getAuiStyle()
    {
        return mAuiStyle;
    }

    public final String getAuiTabName()
    {
        return mAuiTabName;
    }

    public final String getAuiTag()
    {
        return mAuiTag;
    }

    public final String getAuiText()
    {
        return mAuiText;
    }

    public final boolean isAuiUnhidableColumns()
    {
        return mAuiUnhidableColumns;
    }

    public final boolean isAuiUnmovableColumns()
    {
        return mAuiUnmovableColumns;
    }

    public final boolean isAuiUnsizableColumns()
    {
        return mAuiUnsizableColumns;
    }

    public final boolean isAuiUnsortableColumns()
    {
        return mAuiUnsortableColumns;
    }

    public final boolean isAuiWantFixedPageSize()
    {
        return mAuiWantFixedPageSize;
    }

    public final SizeAttribute getAuiWidth()
    {
        return mAuiWidth;
    }

    /**
     * The hasAui methods expose the same flags hasAttribute reads, one per attribute, without
     * going through the switch.
     */
    public final boolean hasAuiActionActive()
    {
        return mHasAuiActionActive;
    }

    public final boolean hasAuiActionIdRef()
    {
        return mHasAuiActionIdRef;
    }

    public final boolean hasAuiActive()
    {
        return mHasAuiActive;
    }

    public final boolean hasAuiAggregateText()
    {
        return mHasAuiAggregateText;
    }

    public final boolean hasAuiBufferSize()
    {
        return mHasAuiBufferSize;
    }

    public final boolean hasAuiComment()
    {
        return mHasAuiComment;
    }

    public final boolean hasAuiCurrentColumn()
    {
        return mHasAuiCurrentColumn;
    }

    public final boolean hasAuiCurrentRow()
    {
        return mHasAuiCurrentRow;
    }

    public final boolean hasAuiDialogType()
    {
        return mHasAuiDialogType;
    }

    public final boolean hasAuiDoubleClick()
    {
        return mHasAuiDoubleClick;
    }

    public final boolean hasAuiExpandedColumn()
    {
        return mHasAuiExpandedColumn;
    }

    public final boolean hasAuiFilter()
    {
        return mHasAuiFilter;
    }

    public final boolean hasAuiFocusOnField()
    {
        return mHasAuiFocusOnField;
    }

    public final boolean hasAuiNoFilter()
    {
        return mHasAuiNoFilter;
    }

    public final boolean hasAuiFontPitch()
    {
        return mHasAuiFontPitch;
    }

    public final boolean hasAuiGridHeight()
    {
        return mHasAuiGridHeight;
    }

    public final boolean hasAuiGridWidth()
    {
        return mHasAuiGridWidth;
    }

    public final boolean hasAuiHeight()
    {
        return mHasAuiHeight;
    }

    public final boolean hasAuiHidden()
    {
        return mHasAuiHidden;
    }

    public final boolean hasAuiIdColumn()
    {
        return mHasAuiIdColumn;
    }

    public final boolean hasAuiImageCollapsed()
    {
        return mHasAuiImageCollapsed;
    }

    public final boolean hasAuiImageExpanded()
    {
        return mHasAuiImageExpanded;
    }

    public final boolean hasAuiImageLeaf()
    {
        return mHasAuiImageLeaf;
    }

    public final boolean hasAuiIsNodeColumn()
    {
        return mHasAuiIsNodeColumn;
    }

    public final boolean hasAuiIsTree()
    {
        return mHasAuiIsTree;
    }

    public final boolean hasAuiMultiRowSelection()
    {
        return mHasAuiMultiRowSelection;
    }

    public final boolean hasAuiName()
    {
        return mHasAuiName;
    }

    /**
     * Reports the ACTIVE attribute, so a table is inactive (false) until ACTIVE is sent with a
     * non-zero value.
     */
    @Override
    public boolean isActive()
    {
        return mAuiActive;
    }

    public final boolean hasAuiOffset()
    {
        return mHasAuiOffset;
    }

    public final boolean hasAuiPageSize()
    {
        return mHasAuiPageSize;
    }

    public final boolean hasAuiParentIdColumn()
    {
        return mHasAuiParentIdColumn;
    }

    public final boolean hasAuiPosX()
    {
        return mHasAuiPosX;
    }

    public final boolean hasAuiPosY()
    {
        return mHasAuiPosY;
    }

    public final boolean hasAuiSample()
    {
        return mHasAuiSample;
    }

    public final boolean hasAuiSize()
    {
        return mHasAuiSize;
    }

    public final boolean hasAuiSortColumn()
    {
        return mHasAuiSortColumn;
    }

    public final boolean hasAuiSortType()
    {
        return mHasAuiSortType;
    }

    public final boolean hasAuiStyle()
    {
        return mHasAuiStyle;
    }

    public final boolean hasAuiTabName()
    {
        return mHasAuiTabName;
    }

    public final boolean hasAuiTag()
    {
        return mHasAuiTag;
    }

    public final boolean hasAuiText()
    {
        return mHasAuiText;
    }

    public final boolean hasAuiUnhidableColumns()
    {
        return mHasAuiUnhidableColumns;
    }

    public final boolean hasAuiUnmovableColumns()
    {
        return mHasAuiUnmovableColumns;
    }

    public final boolean hasAuiUnsizableColumns()
    {
        return mHasAuiUnsizableColumns;
    }

    public final boolean hasAuiUnsortableColumns()
    {
        return mHasAuiUnsortableColumns;
    }

    public final boolean hasAuiWantFixedPageSize()
    {
        return mHasAuiWantFixedPageSize;
    }

    public final boolean hasAuiWidth()
    {
        return mHasAuiWidth;
    }

    /**
     * Both arguments are ignored. The controller is always built for this node and stored in
     * mController, so a second call replaces the stored controller with a new one.
     */
    @Override
    public AbstractController createController( IValueContainerNode valueContainerNode, IValueNode valueNode )
    {
        Log.v("public AbstractController createController(valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
        return mController = new TableController(this);
    }

    @Override
    public final void onAdded()
    {
        // Creates the controller as soon as the node is attached, so later calls such as
        // onNoVMRespond have a target, except in the case below.
        Log.v("public void onAdded()");
        /* No controller for table elements in a navigator window. */
        WindowNode window = getAncestor(WindowNode.class);
        if( window != null && window.getAuiWindowType() == WindowType.NAVIGATOR )
        {
            // A table inside a navigator window returns here, so mController stays null for the
            // node's whole life.
            return;
        }
        // Nulls are enough because createController does not use its arguments.
        createController(null, null);
    }

    @Override
    public final TableController getController()
    {
        return mController;
    }

    /**
     * Answers the focus query from the FOCUS_ON_FIELD attribute; false until that attribute is set
     * to a non-zero value.
     */
    @Override
    public boolean isFocusOnField()
    {
        return mAuiFocusOnField;
    }

    /**
     * Makes a new TableColumnLineController for the given value node on every call. Nothing is
     * kept, so the caller owns the result.
     */
    @Override
    public AbstractLineController createLineController( ValueNode valueNode )
    {
        Log.v("public AbstractLineController createLineController(valueNode='", valueNode, "')");
        return new TableColumnLineController(valueNode);
    }

    /**
     * Reports the ACTION_ACTIVE attribute, false by default.
     */
    @Override
    public boolean isActionActive()
    {
        return mAuiActionActive;
    }

    /**
     * True once DOUBLE_CLICK has been set, even to an empty string; the other action methods read
     * that same string.
     */
    @Override
    public boolean hasActionName()
    {
        return mHasAuiDoubleClick;
    }

    @Override
    public String getActionName()
    {
        // Drops everything up to and including the first dot. "dialog.accept" gives "accept",
        // "a.b.c" gives "b.c", and a name with no dot such as "accept" comes back whole.
        int i = mAuiDoubleClick.indexOf(".");
        if( i != -1 )
        {
            return mAuiDoubleClick.substring(i + 1);
        }
        return mAuiDoubleClick;
    }

    /**
     * The qualified name is the DOUBLE_CLICK string unchanged, prefix included.
     */
    @Override
    public String getQualifiedActionName()
    {
        return mAuiDoubleClick;
    }

    /**
     * Returns the DOUBLE_CLICK string as the text, while hasActionText below always reports false.
     */
    @Override
    public String getActionText()
    {
        return mAuiDoubleClick;
    }

    /**
     * Always false for tables, whatever DOUBLE_CLICK holds.
     */
    @Override
    public boolean hasActionText()
    {
        return false;
    }

    /**
     * Full-screen eligibility depends only on isSingleLayoutableNode, the same test that changes
     * the grid height flags below.
     */
    @Override
    public boolean canTakeFullScreen()
    {
        Log.v("public boolean canTakeFullScreen()");
        return isSingleLayoutableNode();
    }

    @Override
    public IMenuActionNode getActionNode( String actionName )
    {
        // Action lookup goes through the nearest WindowNode ancestor. When no window encloses the
        // table, this returns null instead of throwing.
        WindowNode window = getAncestor(WindowNode.class);
        if( window != null )
        {
            return window.getActionNode(actionName);
        }
        return null;
    }

    /**
     * Always false for tables.
     */
    @Override
    public boolean containsActionWithImage()
    {
        Log.v("public boolean containsActionWithImage()");
        return false;
    }

    /**
     * Returns the stored instance, the same object getAuiWidth returns, which setAttribute(WIDTH,
     * ...) swaps rather than changes.
     */
    @Override
    public final SizeAttribute getWidth()
    {
        return mAuiWidth;
    }

    @Override
    public SizeAttribute getHeight()
    {
        return mAuiHeight;
    }

    /**
     * ****************************************************
     * 
     * IStackLayoutableNode interface.
     * 
     * ****************************************************
     */
    @Override
    public int getStackHeightFlags()
    {
        // A fixed value that does not depend on any attribute of the table.
        return 1;
    }

    @Override
    public int getStackMinimumHeight()
    {
        // The stack minimum height is always 0, independent of mGridMinimumHeight.
        return 0;
    }

    @Override
    public int getGridWidthLayoutFlags()
    {
        // A fixed width flag value, the same base value the height flags start from.
        return 16;
    }

    @Override
    public int getGridHeightLayoutFlags()
    {
        // Begins at 16, ORs in 3 only when the node is not the single layoutable node, and always
        // ORs in 0x100. The single case gives 16 | 0x100 = 272; the other case gives 16 | 3 |
        // 0x100 = 275.
        int flags = 16;
        if ( !isSingleLayoutableNode() )
        {
            flags |= 3;
        }
        flags |= 0x100;
        
        return flags;
    }

    @Override
    public int getGridMinimumWidth()
    {
        // Looks up the dimension resource on every call, converted to whole pixels by
        // getDimensionPixelSize. It needs the application's activity to be available at that
        // point.
        return getApplication().getActivity().getResources().getDimensionPixelSize(com.torberex.gma.core.R.dimen.table_grid_minimum_width);
    }

    @Override
    public int getGridMinimumHeight()
    {
        // Returns whatever setGridMinimumHeight last stored, or 0 if it was never called.
        return mGridMinimumHeight;
    }

    /**
     * setGridMinimumHeight
     * @param minimumHeight
     */
    public void setGridMinimumHeight( int minimumHeight )
    {
        // Stores the value without checks, so zero or negative heights pass straight to
        // getGridMinimumHeight.
        Log.v("public void setGridMinimumHeight(minimumHeight='", minimumHeight, "')");
        mGridMinimumHeight = minimumHeight;
    }

    @Override
    public void onNoVMRespond()
    {
        Log.v("public void onNoVMRespond()");
        // The controller is null before onAdded and in navigator windows. The null check lets this
        // be called in either state without failing.
        if( getController() != null )
        {
            getController().onNoVMResponse();
        }
    }
}
