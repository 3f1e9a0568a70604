package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.FormController;
import com.torberex.gma.core.android.Log;

/**
 * Corresponds to the FORM AUI tag.
 */
public final class FormNode extends AbstractNode {
    /**
     * All possible attribute types for FormNode.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] { AttributeType.BLINK, AttributeType.BOLD, AttributeType.BUILD, AttributeType.COLOR,
            AttributeType.DELIMITERS, AttributeType.DIM, AttributeType.FORM_LINE, AttributeType.HEIGHT, AttributeType.HIDDEN, AttributeType.IMAGE, AttributeType.IS_PASSWORD,
            AttributeType.MIN_HEIGHT, AttributeType.MIN_WIDTH, AttributeType.NAME, AttributeType.REVERSE, AttributeType.SPACING, AttributeType.SQL_DB_NAME, AttributeType.STYLE,
            AttributeType.TAG, AttributeType.TEXT, AttributeType.UNDERLINE, AttributeType.VERSION, AttributeType.VISIBLE_ID, AttributeType.WIDTH, AttributeType.WINDOW_STYLE };
    
    /**
     * The FormController associated with this FormNode.
     */
    private FormController mFormController;
    
    /**
     * Constructor.
     * @param app The associated Application.
     * @param idRef The ID reference.
     * @param parent The parent node.
     */
    public FormNode(final Application app, final int idRef, final AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public FormNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }
    
    @Override
    public final NodeType getType() {
        // Fixed for every instance, and independent of any attribute value.
        return NodeType.FORM;
    }
    
    @Override
    public AttributeType[] getAttributeTypes() {
        // The same static array is returned to every caller and shared by all FormNode instances.
        // Changing its contents would change the attribute list of every form.
        return mAttributeTypes;
    }

    //region UI Attributes
    /**
     * UI attribute.
     */
    private boolean mAuiBlink = false;
    /**
     * UI attribute.
     */
    private boolean mAuiBold = false;
    /**
     * UI attribute.
     */
    private String mAuiBuild = "";
    /**
     * UI attribute.
     */
    private Color mAuiColor = Color.BLACK;
    /**
     * UI attribute.
     */
    private String mAuiDelimiters = "";
    /**
     * UI attribute.
     */
    private boolean mAuiDim = false;
    /**
     * UI attribute.
     */
    private int mAuiFormLine = 0;
    /**
     * UI attribute.
     */
    private SizeAttribute mAuiHeight = new SizeAttribute();
    /**
     * UI attribute.
     */
    private Visibility mAuiHidden = Visibility.VISIBLE;
    /**
     * UI attribute.
     */
    private String mAuiImage = "";
    /**
     * UI attribute.
     */
    private boolean mAuiIsPassword = false;
    /**
     * UI attribute.
     */
    private int mAuiMinHeight = 0;
    /**
     * UI attribute.
     */
    private int mAuiMinWidth = 0;
    /**
     * UI attribute.
     */
    private String mAuiName = "";
    /**
     * UI attribute.
     */
    private boolean mAuiReverse = false;
    /**
     * UI attribute.
     */
    private Spacing mAuiSpacing = Spacing.NORMAL;
    /**
     * UI attribute.
     */
    private String mAuiSqlDbName = "";
    /**
     * UI attribute.
     */
    private String mAuiStyle = "";
    /**
     * UI attribute.
     */
    private String mAuiTag = "";
    /**
     * UI attribute.
     */
    private String mAuiText = "";
    /**
     * UI attribute.
     */
    private boolean mAuiUnderline = false;
    /**
     * UI attribute.
     */
    private String mAuiVersion = "";
    /**
     * UI attribute.
     */
    private int mAuiVisibleId = 0;
    /**
     * UI attribute.
     */
    private SizeAttribute mAuiWidth = new SizeAttribute();
    /**
     * UI attribute.
     */
    private String mAuiWindowStyle = "";
    
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiBlink = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiBold = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiBuild = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiColor = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiDelimiters = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiDim = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiFormLine = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiHeight = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiHidden = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiImage = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiIsPassword = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiMinHeight = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiMinWidth = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiName = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiReverse = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiSpacing = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiSqlDbName = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiStyle = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiTag = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiText = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiUnderline = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiVersion = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiVisibleId = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiWidth = false;
    /**
     * Flag that indicates if UI attribute was explicitly set.
     */
    private boolean mHasAuiWindowStyle = false;
    //endregion

    //region Attribute accessors
    @Override
    public final boolean hasAttribute(final AttributeType attr) {
        // Returns true only once setAttribute has received that attribute. Nothing in this class
        // resets a flag, so it stays true for the life of the node even if the value equals the
        // default. Types not handled here are answered by the base class.
        switch (attr) {
        case BLINK:
            return mHasAuiBlink;
        case BOLD:
            return mHasAuiBold;
        case BUILD:
            return mHasAuiBuild;
        case COLOR:
            return mHasAuiColor;
        case DELIMITERS:
            return mHasAuiDelimiters;
        case DIM:
            return mHasAuiDim;
        case FORM_LINE:
            return mHasAuiFormLine;
        case HEIGHT:
            return mHasAuiHeight;
        case HIDDEN:
            return mHasAuiHidden;
        case IMAGE:
            return mHasAuiImage;
        case IS_PASSWORD:
            return mHasAuiIsPassword;
        case MIN_HEIGHT:
            return mHasAuiMinHeight;
        case MIN_WIDTH:
            return mHasAuiMinWidth;
        case NAME:
            return mHasAuiName;
        case REVERSE:
            return mHasAuiReverse;
        case SPACING:
            return mHasAuiSpacing;
        case SQL_DB_NAME:
            return mHasAuiSqlDbName;
        case STYLE:
            return mHasAuiStyle;
        case TAG:
            return mHasAuiTag;
        case TEXT:
            return mHasAuiText;
        case UNDERLINE:
            return mHasAuiUnderline;
        case VERSION:
            return mHasAuiVersion;
        case VISIBLE_ID:
            return mHasAuiVisibleId;
        case WIDTH:
            return mHasAuiWidth;
        case WINDOW_STYLE:
            return mHasAuiWindowStyle;
        default:
            // Not a FormNode specific attribute. Defer to super class.
            return super.hasAttribute(attr);
        }
    }
    
    @Override
    public final String getAttribute(final AttributeType attr) {
        // Values are returned even when never set, as the field defaults: "0" for flags and
        // numbers, "" for text, and the names of Color.BLACK for COLOR and Visibility.VISIBLE for
        // HIDDEN. Use hasAttribute to tell a default from a received value. Flags are written back
        // as "1" or "0", so a BLINK set from "5" reads back as "1", which setAttribute parses to
        // the same true.
        switch (attr) {
        case BLINK:
            return (mAuiBlink ? "1" : "0");
        case BOLD:
            return (mAuiBold ? "1" : "0");
        case BUILD:
            return mAuiBuild;
        case COLOR:
            return mAuiColor.getDvmName();
        case DELIMITERS:
            return mAuiDelimiters;
        case DIM:
            return (mAuiDim ? "1" : "0");
        case FORM_LINE:
            return Integer.toString(mAuiFormLine);
        case HEIGHT:
            return mAuiHeight.toString();
        case HIDDEN:
            return mAuiHidden.getDvmName();
        case IMAGE:
            return mAuiImage;
        case IS_PASSWORD:
            return (mAuiIsPassword ? "1" : "0");
        case MIN_HEIGHT:
            return Integer.toString(mAuiMinHeight);
        case MIN_WIDTH:
            return Integer.toString(mAuiMinWidth);
        case NAME:
            return mAuiName;
        case REVERSE:
            return (mAuiReverse ? "1" : "0");
        case SPACING:
            return mAuiSpacing.getDvmName();
        case SQL_DB_NAME:
            return mAuiSqlDbName;
        case STYLE:
            return mAuiStyle;
        case TAG:
            return mAuiTag;
        case TEXT:
            return mAuiText;
        case UNDERLINE:
            return (mAuiUnderline ? "1" : "0");
        case VERSION:
            return mAuiVersion;
        case VISIBLE_ID:
            return Integer.toString(mAuiVisibleId);
        case WIDTH:
            return mAuiWidth.toString();
        case WINDOW_STYLE:
            return mAuiWindowStyle;
        default:
            // Not a FormNode specific attribute. Defer to super class.
            return super.getAttribute(attr);
        }
    }
    
    @Override
    public void setAttribute(final AttributeType attr, final String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
        // Flag and number attributes go through Integer.parseInt. A null, empty or non-numeric
        // value such as "true" throws NumberFormatException out of this method and leaves the
        // previous value and flag in place. Text attributes are stored exactly as given, null
        // included, and getAttribute then returns that same value.
        switch (attr) {
        case BLINK:
            // Any non-zero integer means true: "1", "5" and "-1" all give true, and only "0" gives
            // false.
            mAuiBlink = Integer.parseInt(value) != 0;
            mHasAuiBlink = true;
            break;
        case BOLD:
            mAuiBold = Integer.parseInt(value) != 0;
            mHasAuiBold = true;
            break;
        case BUILD:
            mAuiBuild = value;
            mHasAuiBuild = true;
            break;
        case COLOR:
            mAuiColor = Color.fromDvmName(value);
            mHasAuiColor = true;
            break;
        case DELIMITERS:
            mAuiDelimiters = value;
            mHasAuiDelimiters = true;
            break;
        case DIM:
            mAuiDim = Integer.parseInt(value) != 0;
            mHasAuiDim = true;
            break;
        case FORM_LINE:
            // Stored as parsed with no range check, so zero and negative values are accepted. A
            // number outside the int range throws NumberFormatException.
            mAuiFormLine = Integer.parseInt(value);
            mHasAuiFormLine = true;
            break;
        case HEIGHT:
            // A new SizeAttribute replaces the old one instead of updating it, so an instance
            // obtained earlier from getAuiHeight keeps the old size. WIDTH below works the same
            // way.
            mAuiHeight = new SizeAttribute(value);
            mHasAuiHeight = true;
            break;
        case HIDDEN:
            mAuiHidden = Visibility.fromDvmName(value);
            mHasAuiHidden = true;
            break;
        case IMAGE:
            mAuiImage = value;
            mHasAuiImage = true;
            break;
        case IS_PASSWORD:
            mAuiIsPassword = Integer.parseInt(value) != 0;
            mHasAuiIsPassword = true;
            break;
        case MIN_HEIGHT:
            // Minimum sizes are plain ints with no check against HEIGHT or WIDTH, so a minimum
            // larger than the size is stored unchanged.
            mAuiMinHeight = Integer.parseInt(value);
            mHasAuiMinHeight = true;
            break;
        case MIN_WIDTH:
            mAuiMinWidth = Integer.parseInt(value);
            mHasAuiMinWidth = true;
            break;
        case NAME:
            mAuiName = value;
            mHasAuiName = true;
            break;
        case REVERSE:
            mAuiReverse = Integer.parseInt(value) != 0;
            mHasAuiReverse = true;
            break;
        case SPACING:
            mAuiSpacing = Spacing.fromDvmName(value);
            mHasAuiSpacing = true;
            break;
        case SQL_DB_NAME:
            mAuiSqlDbName = value;
            mHasAuiSqlDbName = true;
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
        case UNDERLINE:
            mAuiUnderline = Integer.parseInt(value) != 0;
            mHasAuiUnderline = true;
            break;
        case VERSION:
            mAuiVersion = value;
            mHasAuiVersion = true;
            break;
        case VISIBLE_ID:
            mAuiVisibleId = Integer.parseInt(value);
            mHasAuiVisibleId = true;
            break;
        case WIDTH:
            mAuiWidth = new SizeAttribute(value);
            mHasAuiWidth = true;
            break;
        case WINDOW_STYLE:
            mAuiWindowStyle = value;
            mHasAuiWindowStyle = true;
            break;
        // Types not listed above change no local field or flag and only reach the base class
        // below.
        default:
            // Don't do anything. Defer to super class.
            break;
        }
        // Every attribute, including those handled above, is passed on to the base class after the
        // local field is updated, so the base class sees the same value. If a parse above throws,
        // neither the local flag nor the base class is updated.
        super.setAttribute(attr, value);
    }
    //endregion

    //region Accessors
    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final boolean isAuiBlink() {
        return mAuiBlink;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final boolean isAuiBold() {
        return mAuiBold;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final String getAuiBuild() {
        return mAuiBuild;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final Color getAuiColor() {
        // Color.BLACK until a COLOR attribute is received.
        return mAuiColor;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final String getAuiDelimiters() {
        return mAuiDelimiters;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final boolean isAuiDim() {
        return mAuiDim;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final int getAuiFormLine() {
        return mAuiFormLine;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final SizeAttribute getAuiHeight() {
        // Returns the stored instance itself, not a copy.
        return mAuiHeight;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final Visibility getAuiHidden() {
        // Visibility.VISIBLE until a HIDDEN attribute is received.
        return mAuiHidden;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final String getAuiImage() {
        return mAuiImage;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final boolean isAuiIsPassword() {
        return mAuiIsPassword;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final int getAuiMinHeight() {
        return mAuiMinHeight;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final int getAuiMinWidth() {
        return mAuiMinWidth;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final String getAuiName() {
        return mAuiName;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final boolean isAuiReverse() {
        return mAuiReverse;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final Spacing getAuiSpacing() {
        return mAuiSpacing;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final String getAuiSqlDbName() {
        return mAuiSqlDbName;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final String getAuiStyle() {
        return mAuiStyle;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final String getAuiTag() {
        return mAuiTag;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final String getAuiText() {
        return mAuiText;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final boolean isAuiUnderline() {
        return mAuiUnderline;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final String getAuiVersion() {
        return mAuiVersion;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final int getAuiVisibleId() {
        return mAuiVisibleId;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final SizeAttribute getAuiWidth() {
        return mAuiWidth;
    }

    /**
     * UI attribute.
     * @return The value of attribute.
     */
    public final String getAuiWindowStyle() {
        return mAuiWindowStyle;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiBlink() {
        return mHasAuiBlink;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiBold() {
        return mHasAuiBold;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiBuild() {
        return mHasAuiBuild;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiColor() {
        return mHasAuiColor;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiDelimiters() {
        return mHasAuiDelimiters;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiDim() {
        return mHasAuiDim;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiFormLine() {
        return mHasAuiFormLine;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiHeight() {
        return mHasAuiHeight;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiHidden() {
        return mHasAuiHidden;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiImage() {
        return mHasAuiImage;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiIsPassword() {
        return mHasAuiIsPassword;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiMinHeight() {
        return mHasAuiMinHeight;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiMinWidth() {
        return mHasAuiMinWidth;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiName() {
        return mHasAuiName;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiReverse() {
        return mHasAuiReverse;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiSpacing() {
        return mHasAuiSpacing;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiSqlDbName() {
        return mHasAuiSqlDbName;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiStyle() {
        return mHasAuiStyle;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiTag() {
        return mHasAuiTag;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiText() {
        return mHasAuiText;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiUnderline() {
        return mHasAuiUnderline;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiVersion() {
        return mHasAuiVersion;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiVisibleId() {
        return mHasAuiVisibleId;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiWidth() {
        return mHasAuiWidth;
    }

    /**
     * UI attribute.
     * @return Whether the attribute was set.
     */
    public final boolean hasAuiWindowStyle() {
        return mHasAuiWindowStyle;
    }
    //endregion

    @Override
    public final void onAdded() {
        Log.v("public void onAdded()");
        // A form with no WindowNode ancestor still gets a controller. Only a form whose window
        // type is NAVIGATOR is left without one.
        final WindowNode windowNode = getAncestor(WindowNode.class);
        // Forms located in the Navigator window get no controller.
        if ((windowNode == null) || (windowNode.getAuiWindowType() != WindowType.NAVIGATOR)) {
            // Each call to onAdded creates a new controller and replaces any earlier one held by
            // this node.
            mFormController = new FormController(FormNode.this);
        }
    }

    /**
     * Null until onAdded has run, and still null afterwards for a form in a NAVIGATOR window, so
     * callers must allow for null.
     */
    @Override
    public FormController getController() {
        return mFormController;
    }
}
