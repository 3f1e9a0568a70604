/*
 * Holds one window of a client-side UI node tree as typed fields. Each attribute arrives as a
 * string through setAttribute, is parsed into its field and is marked as received by a matching
 * "has" flag, then is passed on to AbstractNode. getAttribute turns the typed value back into a
 * string, and hasAttribute reports the flag. onAdded picks a controller from the window type and
 * name, so those attributes must already be set by then. The remaining methods search child nodes
 * for the active action container or a dialog action, and decide whether actions may be shown,
 * using the split-view controller or the parent's current-window id.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.PromptController;
import com.torberex.gma.client.controllers.WindowController;
import com.torberex.gma.client.controllers.WindowSplitViewController;
import com.torberex.gma.core.android.Log;

/**
 * Window node of type WINDOW: each of its own attributes is a typed value paired with a flag
 * recording whether it was ever received.
 */
public final class WindowNode extends AbstractNode {
	// --------------------------------------------------------------------
	// Static attributes
	// --------------------------------------------------------------------

	private static final AttributeType[] mAttributeTypes = //
	{ //
			AttributeType.BLINK,//
			AttributeType.BOLD,//
			AttributeType.BORDER,//
			AttributeType.COLOR,//
			AttributeType.COMMENT_LINE, //
			AttributeType.COMMENT_LINE_HIDDEN,//
			AttributeType.DIM,//
			AttributeType.ERROR_LINE,//
			AttributeType.FORM_LINE, //
			AttributeType.GRID_HEIGHT,//
			AttributeType.GRID_WIDTH,//
			AttributeType.HEIGHT,//
			AttributeType.IMAGE, //
			AttributeType.IS_PASSWORD, //
			AttributeType.MENU_LINE, //
			AttributeType.MESSAGE_LINE, //
			AttributeType.NAME, //
			AttributeType.PARENT, //
			AttributeType.POS_X,//
			AttributeType.POS_Y,//
			AttributeType.PROMPT_LINE, //
			AttributeType.REVERSE,//
			AttributeType.STYLE,//
			AttributeType.TAG,//
			AttributeType.TEXT,//
			AttributeType.UNDERLINE,//
			AttributeType.WIDTH,//
			AttributeType.WINDOW_TYPE //
	};

	// --------------------------------------------------------------------
	// Attributes
	// --------------------------------------------------------------------

	private WindowController mWindowController;

	/**
	 * The typed attribute values below keep these defaults until setAttribute stores a parsed
	 * value, so a getter cannot tell a default from a received value without the matching has
	 * flag.
	 */
	private boolean mAuiBlink = false;

	private boolean mAuiBold = false;

	private boolean mAuiBorder = false;

	/**
	 * Default color when none has been received; getAttribute reports it through its getDvmName
	 * form.
	 */
	private Color mAuiColor = Color.BLACK;

	private int mAuiCommentLine = 0;

	private int mAuiCommentLineHidden = 0;

	private boolean mAuiDim = false;

	private int mAuiErrorLine = 0;

	private int mAuiFormLine = 0;

	/**
	 * Grid sizes default to 1, not 0, so an unset grid height reads back as "1".
	 */
	private int mAuiGridHeight = 1;

	private int mAuiGridWidth = 1;

	/**
	 * Height and width start as default-constructed SizeAttribute objects, and setAttribute
	 * replaces them with new ones.
	 */
	private SizeAttribute mAuiHeight = new SizeAttribute();

	private String mAuiImage = "";

	private boolean mAuiIsPassword = false;

	private int mAuiMenuLine = 0;

	private int mAuiMessageLine = 0;

	private String mAuiName = "";

	/**
	 * Parent id defaults to -1 and reads back as "-1" until a PARENT value arrives.
	 */
	private int mAuiParent = -1;

	private int mAuiPosX = 0;

	private int mAuiPosY = 0;

	private int mAuiPromptLine = 0;

	private boolean mAuiReverse = false;

	private String mAuiStyle = "";

	private String mAuiTag = "";

	private String mAuiText = "";

	private boolean mAuiUnderline = false;

	private SizeAttribute mAuiWidth = new SizeAttribute();

	/**
	 * Default window type is NORMAL, which gives the node a plain WindowController in onAdded
	 * unless the name is "Prompt".
	 */
	private WindowType mAuiWindowType = WindowType.NORMAL;

	/**
	 * Presence flags start false and are only ever set to true, in setAttribute after a value
	 * parses; nothing here clears them.
	 */
	private boolean mHasAuiBlink = false;

	private boolean mHasAuiBold = false;

	private boolean mHasAuiBorder = false;

	private boolean mHasAuiColor = false;

	private boolean mHasAuiCommentLine = false;

	private boolean mHasAuiCommentLineHidden = false;

	private boolean mHasAuiDim = false;

	private boolean mHasAuiErrorLine = false;

	private boolean mHasAuiFormLine = false;

	private boolean mHasAuiGridHeight = false;

	private boolean mHasAuiGridWidth = false;

	private boolean mHasAuiHeight = false;

	private boolean mHasAuiImage = false;

	private boolean mHasAuiIsPassword = false;

	private boolean mHasAuiMenuLine = false;

	private boolean mHasAuiMessageLine = false;

	private boolean mHasAuiName = false;

	private boolean mHasAuiParent = false;

	private boolean mHasAuiPosX = false;

	private boolean mHasAuiPosY = false;

	private boolean mHasAuiPromptLine = false;

	private boolean mHasAuiReverse = false;

	private boolean mHasAuiStyle = false;

	private boolean mHasAuiTag = false;

	private boolean mHasAuiText = false;

	private boolean mHasAuiUnderline = false;

	private boolean mHasAuiWidth = false;

	private boolean mHasAuiWindowType = false;

	/**
	 * Stays null until setSplitViewController is called, and canDisplayActions treats null as "no
	 * split view".
	 */
	private WindowSplitViewController mSplitViewController = null;

	// --------------------------------------------------------------------
	// Constructor
	// --------------------------------------------------------------------

	public WindowNode(Application app, int idRef, AbstractNode parent) {
		// The base class keeps the application, id reference and parent that getIdRef and
		// getParent later return.
		super(app, idRef, parent);
		Log.v("public WindowNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	// --------------------------------------------------------------------
	// Methods
	// --------------------------------------------------------------------

	@Override
	public final NodeType getType() {
		return NodeType.WINDOW;
	}

	@Override
	public AttributeType[] getAttributeTypes() {
		// Returns the shared static array itself, not a copy.
		return mAttributeTypes;
	}

	@Override
	public final boolean hasAttribute(AttributeType attr) {
		// Reports whether a value was received, not whether it differs from the default. Before
		// any GRID_HEIGHT arrives this returns false even though getAttribute(GRID_HEIGHT) yields
		// "1".
		switch (attr) {
			case BLINK:
				return mHasAuiBlink;
			case BOLD:
				return mHasAuiBold;
			case BORDER:
				return mHasAuiBorder;
			case COLOR:
				return mHasAuiColor;
			case COMMENT_LINE:
				return mHasAuiCommentLine;
			case COMMENT_LINE_HIDDEN:
				return mHasAuiCommentLineHidden;
			case DIM:
				return mHasAuiDim;
			case ERROR_LINE:
				return mHasAuiErrorLine;
			case FORM_LINE:
				return mHasAuiFormLine;
			case GRID_HEIGHT:
				return mHasAuiGridHeight;
			case GRID_WIDTH:
				return mHasAuiGridWidth;
			case HEIGHT:
				return mHasAuiHeight;
			case IMAGE:
				return mHasAuiImage;
			case IS_PASSWORD:
				return mHasAuiIsPassword;
			case MENU_LINE:
				return mHasAuiMenuLine;
			case MESSAGE_LINE:
				return mHasAuiMessageLine;
			case NAME:
				return mHasAuiName;
			case PARENT:
				return mHasAuiParent;
			case POS_X:
				return mHasAuiPosX;
			case POS_Y:
				return mHasAuiPosY;
			case PROMPT_LINE:
				return mHasAuiPromptLine;
			case REVERSE:
				return mHasAuiReverse;
			case STYLE:
				return mHasAuiStyle;
			case TAG:
				return mHasAuiTag;
			case TEXT:
				return mHasAuiText;
			case UNDERLINE:
				return mHasAuiUnderline;
			case WIDTH:
				return mHasAuiWidth;
			case WINDOW_TYPE:
				return mHasAuiWindowType;
			default:
				// Attribute types this class does not own are answered by AbstractNode.
				return super.hasAttribute(attr);
		}
	}

	@Override
	public final String getAttribute(AttributeType attr) {
		// Converts each typed value back to text: booleans become "1" or "0", integers use
		// Integer.toString, and enums use getDvmName. Because setAttribute keeps only whether a
		// flag value is non-zero, setting BOLD to "5" reads back as "1".
		switch (attr) {
			case BLINK:
				return mAuiBlink ? "1" : "0";

			case BOLD:
				return mAuiBold ? "1" : "0";

			case BORDER:
				return mAuiBorder ? "1" : "0";

			case COLOR:
				return mAuiColor.getDvmName();

			case COMMENT_LINE:
				return Integer.toString(mAuiCommentLine);

			case COMMENT_LINE_HIDDEN:
				return Integer.toString(mAuiCommentLineHidden);

			case DIM:
				return mAuiDim ? "1" : "0";

			case ERROR_LINE:
				return Integer.toString(mAuiErrorLine);

			case FORM_LINE:
				return Integer.toString(mAuiFormLine);

			case GRID_HEIGHT:
				return Integer.toString(mAuiGridHeight);

			case GRID_WIDTH:
				return Integer.toString(mAuiGridWidth);

			case HEIGHT:
				// Relies on SizeAttribute.toString to give the text form of the stored size.
				return mAuiHeight.toString();

			case IMAGE:
				// String attributes come back exactly as stored, "" when never set.
				return mAuiImage;

			case IS_PASSWORD:
				return mAuiIsPassword ? "1" : "0";

			case MENU_LINE:
				return Integer.toString(mAuiMenuLine);

			case MESSAGE_LINE:
				return Integer.toString(mAuiMessageLine);

			case NAME:
				return mAuiName;

			case PARENT:
				return Integer.toString(mAuiParent);

			case POS_X:
				return Integer.toString(mAuiPosX);

			case POS_Y:
				return Integer.toString(mAuiPosY);

			case PROMPT_LINE:
				return Integer.toString(mAuiPromptLine);

			case REVERSE:
				return mAuiReverse ? "1" : "0";

			case STYLE:
				return mAuiStyle;

			case TAG:
				return mAuiTag;

			case TEXT:
				return mAuiText;

			case UNDERLINE:
				return mAuiUnderline ? "1" : "0";

			case WIDTH:
				return mAuiWidth.toString();

			case WINDOW_TYPE:
				return mAuiWindowType.getDvmName();

			default:
				// Attributes outside this class's list are read from AbstractNode.
				return super.getAttribute(attr);
		}
	}

	@Override
	public void setAttribute(AttributeType attr, String value) {
		Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
		// Each case parses first and sets the has flag second. If Integer.parseInt throws
		// NumberFormatException on a non-numeric value, the field and flag stay unchanged and
		// super.setAttribute is not reached.
		switch (attr) {
			case BLINK:
				// Any non-zero integer counts as true: "1", "2" and "-1" all give true, only "0"
				// gives false.
				mAuiBlink = Integer.parseInt(value) != 0;
				mHasAuiBlink = true;
				break;
			case BOLD:
				mAuiBold = Integer.parseInt(value) != 0;
				mHasAuiBold = true;
				break;
			case BORDER:
				mAuiBorder = Integer.parseInt(value) != 0;
				mHasAuiBorder = true;
				break;
			case COLOR:
				// The color name is converted by Color.fromDvmName, the inverse of the getDvmName
				// used in getAttribute.
				mAuiColor = Color.fromDvmName(value);
				mHasAuiColor = true;
				break;
			case COMMENT_LINE:
				mAuiCommentLine = Integer.parseInt(value);
				mHasAuiCommentLine = true;
				break;
			case COMMENT_LINE_HIDDEN:
				mAuiCommentLineHidden = Integer.parseInt(value);
				mHasAuiCommentLineHidden = true;
				break;
			case DIM:
				mAuiDim = Integer.parseInt(value) != 0;
				mHasAuiDim = true;
				break;
			case ERROR_LINE:
				mAuiErrorLine = Integer.parseInt(value);
				mHasAuiErrorLine = true;
				break;
			case FORM_LINE:
				mAuiFormLine = Integer.parseInt(value);
				mHasAuiFormLine = true;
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
				// A new SizeAttribute built from the raw text replaces the old one; the previous
				// object is not modified.
				mAuiHeight = new SizeAttribute(value);
				mHasAuiHeight = true;
				break;
			case IMAGE:
				// Text attributes are stored without parsing, so any string, including an empty
				// one, is accepted.
				mAuiImage = value;
				mHasAuiImage = true;
				break;
			case IS_PASSWORD:
				mAuiIsPassword = Integer.parseInt(value) != 0;
				mHasAuiIsPassword = true;
				break;
			case MENU_LINE:
				mAuiMenuLine = Integer.parseInt(value);
				mHasAuiMenuLine = true;
				break;
			case MESSAGE_LINE:
				mAuiMessageLine = Integer.parseInt(value);
				mHasAuiMessageLine = true;
				break;
			case NAME:
				mAuiName = value;
				mHasAuiName = true;
				break;
			case PARENT:
				// Stored as given; -1 is only the default, and any integer is accepted here.
				mAuiParent = Integer.parseInt(value);
				mHasAuiParent = true;
				break;
			case POS_X:
				mAuiPosX = Integer.parseInt(value);
				mHasAuiPosX = true;
				break;
			case POS_Y:
				mAuiPosY = Integer.parseInt(value);
				mHasAuiPosY = true;
				break;
			case PROMPT_LINE:
				mAuiPromptLine = Integer.parseInt(value);
				mHasAuiPromptLine = true;
				break;
			case REVERSE:
				mAuiReverse = Integer.parseInt(value) != 0;
				mHasAuiReverse = true;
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
			case WIDTH:
				mAuiWidth = new SizeAttribute(value);
				mHasAuiWidth = true;
				break;
			case WINDOW_TYPE:
				// The window type changes which controller onAdded creates, so it only takes
				// effect if it arrives before onAdded runs.
				mAuiWindowType = WindowType.fromDvmName(value);
				mHasAuiWindowType = true;
				break;
			// Types this class does not own change no field here but still reach the base class
			// below.
			default:
				break;
		}

		// Runs for every attribute after the switch, including the ones handled above, so the base
		// class sees each value this node parsed.
		super.setAttribute(attr, value);
	}

	/**
	 * These getters return the typed field as stored, which is the default from the field
	 * declaration until setAttribute stores a value.
	 */
	public final boolean isAuiBlink() {
		return mAuiBlink;
	}

	public final boolean isAuiBold() {
		return mAuiBold;
	}

	public final boolean isAuiBorder() {
		return mAuiBorder;
	}

	public final Color getAuiColor() {
		return mAuiColor;
	}

	public final int getAuiCommentLine() {
		return mAuiCommentLine;
	}

	public final int getAuiCommentLineHidden() {
		return mAuiCommentLineHidden;
	}

	public final boolean isAuiDim() {
		return mAuiDim;
	}

	public final int getAuiErrorLine() {
		return mAuiErrorLine;
	}

	public final int getAuiFormLine() {
		return mAuiFormLine;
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

	public final String getAuiImage() {
		return mAuiImage;
	}

	public final boolean isAuiIsPassword() {
		return mAuiIsPassword;
	}

	public final int getAuiMenuLine() {
		return mAuiMenuLine;
	}

	public final int getAuiMessageLine() {
		return mAuiMessageLine;
	}

	public final String getAuiName() {
		return mAuiName;
	}

	public final int getAuiParent() {
		return mAuiParent;
	}

	public final int getAuiPosX() {
		return mAuiPosX;
	}

	public final int getAuiPosY() {
		return mAuiPosY;
	}

	public final int getAuiPromptLine() {
		return mAuiPromptLine;
	}

	public final boolean isAuiReverse() {
		return mAuiReverse;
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

	public final boolean isAuiUnderline() {
		return mAuiUnderline;
	}

	public final SizeAttribute getAuiWidth() {
		return mAuiWidth;
	}

	public final WindowType getAuiWindowType() {
		return mAuiWindowType;
	}

	/**
	 * These report the presence flags that hasAttribute also switches over.
	 */
	public final boolean hasAuiBlink() {
		return mHasAuiBlink;
	}

	public final boolean hasAuiBold() {
		return mHasAuiBold;
	}

	public final boolean hasAuiBorder() {
		return mHasAuiBorder;
	}

	public final boolean hasAuiColor() {
		return mHasAuiColor;
	}

	public final boolean hasAuiCommentLine() {
		return mHasAuiCommentLine;
	}

	public final boolean hasAuiCommentLineHidden() {
		return mHasAuiCommentLineHidden;
	}

	public final boolean hasAuiDim() {
		return mHasAuiDim;
	}

	public final boolean hasAuiErrorLine() {
		return mHasAuiErrorLine;
	}

	public final boolean hasAuiFormLine() {
		return mHasAuiFormLine;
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

	public final boolean hasAuiImage() {
		return mHasAuiImage;
	}

	public final boolean hasAuiIsPassword() {
		return mHasAuiIsPassword;
	}

	public final boolean hasAuiMenuLine() {
		return mHasAuiMenuLine;
	}

	public final boolean hasAuiMessageLine() {
		return mHasAuiMessageLine;
	}

	public final boolean hasAuiName() {
		return mHasAuiName;
	}

	public final boolean hasAuiParent() {
		return mHasAuiParent;
	}

	public final boolean hasAuiPosX() {
		return mHasAuiPosX;
	}

	public final boolean hasAuiPosY() {
		return mHasAuiPosY;
	}

	public final boolean hasAuiPromptLine() {
		return mHasAuiPromptLine;
	}

	public final boolean hasAuiReverse() {
		return mHasAuiReverse;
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

	public final boolean hasAuiUnderline() {
		return mHasAuiUnderline;
	}

	public final boolean hasAuiWidth() {
		return mHasAuiWidth;
	}

	public final boolean hasAuiWindowType() {
		return mHasAuiWindowType;
	}

	@Override
	public final void onAdded() {
		Log.v("public void onAdded()");
		// isPromptWindow is checked here so that a prompt window of type NORMAL is not given a
		// plain WindowController.
		if (mAuiWindowType != WindowType.NAVIGATOR && !isPromptWindow()) {
			mWindowController = new WindowController(this);
		} else {
			if (isPromptWindow()) {
				mWindowController = new PromptController(this);
			}
		}
	}

	@Override
	public WindowController getController() {
		// Null before onAdded has run, and for a NAVIGATOR window not named "Prompt".
		return mWindowController;
	}

	public IActionContainerNode getCurrentActionContainerNode() {
		// Returns the first active container in the order getChildren yields them; if several are
		// active, later ones are ignored, and null means none is active.
		for (IActionContainerNode actionContainer : getChildren(IActionContainerNode.class)) {
			if (actionContainer.isActive()) {
				return actionContainer;
			}
		}
		return null;
	}

	public ActionNode getDialogTouchedNode() {
		// Searches every dialog child in turn and returns the first action that is both active and
		// named exactly "dialogtouched", or null when no dialog has one.
		for (DialogNode dialogNode : getChildren(DialogNode.class)) {
			for (ActionNode actionNode : dialogNode.getChildren(ActionNode.class)) {
				if (actionNode.isAuiActive() && actionNode.getAuiName().equals("dialogtouched")) {
					return actionNode;
				}
			}
		}
		return null;
	}

	public IMenuActionNode getActionNode(String actionName) {
		// Looks up the action only in the currently active container, so the result is null
		// whenever no container is active, even if a matching action exists in an inactive one.
		IActionContainerNode actionContainer = getCurrentActionContainerNode();
		if (actionContainer != null) {
			return actionContainer.getActionNode(actionName);
		}
		return null;
	}

	public boolean isSplitViewFragment() {
		// Only the LEFT and RIGHT window types count as halves of a split view.
		return mAuiWindowType == WindowType.LEFT || mAuiWindowType == WindowType.RIGHT;
	}

	public boolean isPromptWindow() {

		// The test is an exact, case-sensitive match, so "prompt" is not a prompt window.
		if (mAuiName.equals("Prompt")) {
			return true;
		}
		return false;
	}

	public WindowSplitViewController getSplitViewController() {
		return mSplitViewController;
	}

	public void setSplitViewController(WindowSplitViewController controller) {
		Log.v("public void setSplitViewController(controller='", controller, "')");
		// The controller is only stored here; canDisplayActions reads it through
		// getSplitViewController.
		mSplitViewController = controller;
	}

	public boolean isCurrentWindow() {
		// Requires the parent to be a UserInterfaceNode, otherwise the cast throws
		// ClassCastException; the window is current when the parent's current-window id equals
		// this node's id reference.
		return (((UserInterfaceNode) getParent()).getAuiCurrentWindow() == getIdRef());
	}

	public boolean canDisplayActions() {

		Log.v("public boolean canDisplayActions()");

		// Read through the getter, so a later change by setSplitViewController is seen on the next
		// call.
		WindowSplitViewController splitViewController = getSplitViewController();

		// if splitViewController null or Portrait mode is On
		if (splitViewController == null || splitViewController.isPortraitOrientation()) {
			// With no split view, or in portrait where the halves are not shown together, only the
			// current window may display actions.
			return isCurrentWindow();
		}
		// In a non-portrait split view, actions may be shown whenever the split view itself is
		// visible, whether or not this is the current window.
		return splitViewController.isVisible();
	}
}
