/*
 * Keeps the root user-interface node's attributes, which arrive as strings, and derives
 * window-level information from the node tree below it. `setAttribute` parses each known attribute
 * into a typed field, marks it as received, and then always passes the pair on to the superclass.
 * `getAttribute` turns the stored values back into strings, and `hasAttribute` reports the
 * received flags. After `setAttribute` has stored a batch of values, `onSetAttributes` tells the
 * application about runtime-status changes. `onAdded` creates the controller and `onRemoved`
 * reports the connection closed, so `getController` returns null until the node has been added.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.UserInterfaceController;
import com.torberex.gma.core.android.Log;

import java.util.ArrayList;
import java.util.List;

public final class UserInterfaceNode extends AbstractNode {
	/**
	 * Returned by getAttributeTypes. Each entry here also has a case in hasAttribute, getAttribute
	 * and setAttribute, so adding a type here means adding it to all three switches, or it falls
	 * through to the superclass.
	 */
	private static final AttributeType[] ATTRIBUTE_TYPES;

	static {
		ATTRIBUTE_TYPES = new AttributeType[] {
			AttributeType.CHAR_LENGTH_SEMANTICS,
			AttributeType.CLICKED_CANVAS_ITEM_ID,
			AttributeType.COMMENT_LINE,
			AttributeType.COMMENT_LINE_HIDDEN,
			AttributeType.CONTAINER,
			AttributeType.CURRENT_WINDOW,
			AttributeType.DB_CENTURY,
			AttributeType.DB_DATE,
			AttributeType.DECIMAL_SEPARATOR,
			AttributeType.ERROR_LINE,
			AttributeType.FIELD_ORDER,
			AttributeType.FIELD_SELECTION,
			AttributeType.FOCUS,
			AttributeType.FORM_LINE,
			AttributeType.HEIGHT,
			AttributeType.IMAGE,
			AttributeType.INPUT_WRAP,
			AttributeType.MENU_LINE,
			AttributeType.MESSAGE_LINE,
			AttributeType.NAME,
			AttributeType.PROC_ID,
			AttributeType.PROC_ID_PARENT,
			AttributeType.PROC_ID_WAITING,
			AttributeType.PROMPT_LINE,
			AttributeType.RUNTIME_STATUS,
			AttributeType.TAG,
			AttributeType.TEXT,
			AttributeType.THOUSANDS_SEPARATOR,
			AttributeType.TYPE,
			AttributeType.UI_MODE,
			AttributeType.WIDTH,
		};
	}
	
	/**
	 * Created in onAdded with this node; until that runs, getController returns null.
	 */
	private UserInterfaceController mUserInterfaceController;
	
	// Attributes
	private boolean mAuiCharLengthSemantics = false;
	/**
	 * These defaults are what the getters and getAttribute report for an attribute that was never
	 * received, so callers that need to tell "unset" from "set to the default" must check the
	 * matching has flag.
	 */
	private int mAuiClickedCanvasItemId = 0;
	private int mAuiCommentLine = 0;
	private int mAuiCommentLineHidden = 0;
	private String mAuiContainer = "";
	private int mAuiCurrentWindow = 0;
	private String mAuiDbCentury = "";
	private String mAuiDbDate = "";
	private String mAuiDecimalSeparator = "";
	private int mAuiErrorLine = 0;
	private FieldOrder mAuiFieldOrder = FieldOrder.UNCONSTRAINED;
	private int mAuiFieldSelection = 0;
	private int mAuiFocus = 0;
	private int mAuiFormLine = 0;
	private SizeAttribute mAuiHeight = new SizeAttribute();
	private String mAuiImage = "";
	private boolean mAuiInputWrap = false;
	private int mAuiMenuLine = 0;
	private int mAuiMessageLine = 0;
	private String mAuiName = "";
	private String mAuiProcId = "";
	private String mAuiProcIdParent = "";
	private String mAuiProcIdWaiting = "";
	private int mAuiPromptLine = 0;
	private RuntimeStatus mAuiRuntimeStatus = RuntimeStatus.INTERACTIVE;
	private String mAuiTag = "";
	private String mAuiText = "";
	private String mAuiThousandsSeparator = "";
	private String mAuiType = "";
	private UiMode mAuiUiMode = UiMode.DEFAULT;
	private SizeAttribute mAuiWidth = new SizeAttribute();

	// States
	private boolean mHasAuiCharLengthSemantics = false;
	/**
	 * Each flag becomes true only in the matching setAttribute case and is never cleared in this
	 * class. This lets a received value that equals the default, such as an empty TEXT, be told
	 * apart from no value at all.
	 */
	private boolean mHasAuiClickedCanvasItemId = false;
	private boolean mHasAuiCommentLine = false;
	private boolean mHasAuiCommentLineHidden = false;
	private boolean mHasAuiContainer = false;
	private boolean mHasAuiCurrentWindow = false;
	private boolean mHasAuiDbCentury = false;
	private boolean mHasAuiDbDate = false;
	private boolean mHasAuiDecimalSeparator = false;
	private boolean mHasAuiErrorLine = false;
	private boolean mHasAuiFieldOrder = false;
	private boolean mHasAuiFieldSelection = false;
	private boolean mHasAuiFocus = false;
	private boolean mHasAuiFormLine = false;
	private boolean mHasAuiHeight = false;
	private boolean mHasAuiImage = false;
	private boolean mHasAuiInputWrap = false;
	private boolean mHasAuiMenuLine = false;
	private boolean mHasAuiMessageLine = false;
	private boolean mHasAuiName = false;
	private boolean mHasAuiProcId = false;
	private boolean mHasAuiProcIdParent = false;
	private boolean mHasAuiProcIdWaiting = false;
	private boolean mHasAuiPromptLine = false;
	private boolean mHasAuiRuntimeStatus = false;
	private boolean mHasAuiTag = false;
	private boolean mHasAuiText = false;
	private boolean mHasAuiThousandsSeparator = false;
	private boolean mHasAuiType = false;
	private boolean mHasAuiUiMode = false;
	private boolean mHasAuiWidth = false;
	
	/**
	 * Only stores the node through the superclass; the controller is not built here but in
	 * onAdded.
	 */
	public UserInterfaceNode( Application app, int idRef, AbstractNode parent ) {
		super(app, idRef, parent);
		Log.v("public UserInterfaceNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	@Override
	public final NodeType getType() {
		return NodeType.USER_INTERFACE;
	}
	
	@Override
	public AttributeType[] getAttributeTypes() {
		return ATTRIBUTE_TYPES;
	}
	
	@Override
	public final boolean hasAttribute(AttributeType attr) {
		// Answers from the received flags only, not from the stored values. Attribute types
		// outside this node's list are left to the superclass.
		switch (attr) {
			case CHAR_LENGTH_SEMANTICS: return mHasAuiCharLengthSemantics;
			case CLICKED_CANVAS_ITEM_ID: return mHasAuiClickedCanvasItemId;
			case COMMENT_LINE: return mHasAuiCommentLine;
			case COMMENT_LINE_HIDDEN: return mHasAuiCommentLineHidden;
			case CONTAINER: return mHasAuiContainer;
			case CURRENT_WINDOW: return mHasAuiCurrentWindow;
			case DB_CENTURY: return mHasAuiDbCentury;
			case DB_DATE: return mHasAuiDbDate;
			case DECIMAL_SEPARATOR: return mHasAuiDecimalSeparator;
			case ERROR_LINE: return mHasAuiErrorLine;
			case FIELD_ORDER: return mHasAuiFieldOrder;
			case FIELD_SELECTION: return mHasAuiFieldSelection;
			case FOCUS: return mHasAuiFocus;
			case FORM_LINE: return mHasAuiFormLine;
			case HEIGHT: return mHasAuiHeight;
			case IMAGE: return mHasAuiImage;
			case INPUT_WRAP: return mHasAuiInputWrap;
			case MENU_LINE: return mHasAuiMenuLine;
			case MESSAGE_LINE: return mHasAuiMessageLine;
			case NAME: return mHasAuiName;
			case PROC_ID: return mHasAuiProcId;
			case PROC_ID_PARENT: return mHasAuiProcIdParent;
			case PROC_ID_WAITING: return mHasAuiProcIdWaiting;
			case PROMPT_LINE: return mHasAuiPromptLine;
			case RUNTIME_STATUS: return mHasAuiRuntimeStatus;
			case TAG: return mHasAuiTag;
			case TEXT: return mHasAuiText;
			case THOUSANDS_SEPARATOR: return mHasAuiThousandsSeparator;
			case TYPE: return mHasAuiType;
			case UI_MODE: return mHasAuiUiMode;
			case WIDTH: return mHasAuiWidth;
			default: return super.hasAttribute(attr);
		}
	}
	
	@Override
	public final String getAttribute(AttributeType attr) {
		// Produces the same string forms that setAttribute accepts: booleans as "1" or "0", ints
		// through Integer.toString, enums through getDvmName, sizes through
		// SizeAttribute.toString. For example, setting INPUT_WRAP to "5" stores true, and reading
		// it back gives "1". An attribute that was never set yields its default, e.g. COMMENT_LINE
		// gives "0".
		switch (attr) {
			case CHAR_LENGTH_SEMANTICS: return (mAuiCharLengthSemantics) ? "1" : "0";
			case CLICKED_CANVAS_ITEM_ID: return Integer.toString(mAuiClickedCanvasItemId);
			case COMMENT_LINE: return Integer.toString(mAuiCommentLine);
			case COMMENT_LINE_HIDDEN: return Integer.toString(mAuiCommentLineHidden);
			case CONTAINER: return mAuiContainer;
			case CURRENT_WINDOW: return Integer.toString(mAuiCurrentWindow);
			case DB_CENTURY: return mAuiDbCentury;
			case DB_DATE: return mAuiDbDate;
			case DECIMAL_SEPARATOR: return mAuiDecimalSeparator;
			case ERROR_LINE: return Integer.toString(mAuiErrorLine);
			case FIELD_ORDER: return mAuiFieldOrder.getDvmName();
			case FIELD_SELECTION: return Integer.toString(mAuiFieldSelection);
			case FOCUS: return Integer.toString(mAuiFocus);
			case FORM_LINE: return Integer.toString(mAuiFormLine);
			case HEIGHT: return mAuiHeight.toString();
			case IMAGE: return mAuiImage;
			case INPUT_WRAP: return (mAuiInputWrap) ? "1" : "0";
			case MENU_LINE: return Integer.toString(mAuiMenuLine);
			case MESSAGE_LINE: return Integer.toString(mAuiMessageLine);
			case NAME: return mAuiName;
			case PROC_ID: return mAuiProcId;
			case PROC_ID_PARENT: return mAuiProcIdParent;
			case PROC_ID_WAITING: return mAuiProcIdWaiting;
			case PROMPT_LINE: return Integer.toString(mAuiPromptLine);
			case RUNTIME_STATUS: return mAuiRuntimeStatus.getDvmName();
			case TAG: return mAuiTag;
			case TEXT: return mAuiText;
			case THOUSANDS_SEPARATOR: return mAuiThousandsSeparator;
			case TYPE: return mAuiType;
			case UI_MODE: return mAuiUiMode.getDvmName();
			case WIDTH: return mAuiWidth.toString();
			default: return super.getAttribute(attr); 
		}
	}
	
	@Override
	public void setAttribute(AttributeType attr, String value) {
		Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
		
		// Each numeric case uses Integer.parseInt, so an empty or non-numeric value throws
		// NumberFormatException. The throw happens before the flag is set and before
		// super.setAttribute runs. For the two boolean cases any nonzero number counts as true,
		// e.g. "2" gives true.
		switch (attr) {
			case CHAR_LENGTH_SEMANTICS: mAuiCharLengthSemantics = (Integer.parseInt(value) != 0); mHasAuiCharLengthSemantics = true; break;
			case CLICKED_CANVAS_ITEM_ID: mAuiClickedCanvasItemId = Integer.parseInt(value); mHasAuiClickedCanvasItemId = true; break;
			case COMMENT_LINE: mAuiCommentLine = Integer.parseInt(value); mHasAuiCommentLine = true; break;
			case COMMENT_LINE_HIDDEN: mAuiCommentLineHidden = Integer.parseInt(value); mHasAuiCommentLineHidden = true; break;
			case CONTAINER: mAuiContainer = value; mHasAuiContainer = true; break;
			case CURRENT_WINDOW: mAuiCurrentWindow = Integer.parseInt(value); mHasAuiCurrentWindow = true; break;
			case DB_CENTURY: mAuiDbCentury = value; mHasAuiDbCentury = true; break;
			case DB_DATE: mAuiDbDate = value; mHasAuiDbDate = true; break;
			case DECIMAL_SEPARATOR: mAuiDecimalSeparator = value; mHasAuiDecimalSeparator = true; break;
			case ERROR_LINE: mAuiErrorLine = Integer.parseInt(value); mHasAuiErrorLine = true; break;
			case FIELD_ORDER: mAuiFieldOrder = FieldOrder.fromDvmName(value); mHasAuiFieldOrder = true; break;
			case FIELD_SELECTION: mAuiFieldSelection = Integer.parseInt(value); mHasAuiFieldSelection = true; break;
			case FOCUS: mAuiFocus = Integer.parseInt(value); mHasAuiFocus = true; break;
			case FORM_LINE: mAuiFormLine = Integer.parseInt(value); mHasAuiFormLine = true; break;
			case HEIGHT: mAuiHeight = new SizeAttribute(value); mHasAuiHeight = true; break;
			case IMAGE: mAuiImage = value; mHasAuiImage = true; break;
			case INPUT_WRAP: mAuiInputWrap = (Integer.parseInt(value) != 0); mHasAuiInputWrap = true; break;
			case MENU_LINE: mAuiMenuLine = Integer.parseInt(value); mHasAuiMenuLine = true; break;
			case MESSAGE_LINE: mAuiMessageLine = Integer.parseInt(value); mHasAuiMessageLine = true; break;
			case NAME: mAuiName = value; mHasAuiName = true; break;
			case PROC_ID: mAuiProcId = value; mHasAuiProcId = true; break;
			case PROC_ID_PARENT: mAuiProcIdParent = value; mHasAuiProcIdParent = true; break;
			case PROC_ID_WAITING: mAuiProcIdWaiting = value; mHasAuiProcIdWaiting = true; break;
			case PROMPT_LINE: mAuiPromptLine = Integer.parseInt(value); mHasAuiPromptLine = true; break;
			case RUNTIME_STATUS: mAuiRuntimeStatus = RuntimeStatus.fromDvmName(value); mHasAuiRuntimeStatus = true; break;
			case TAG: mAuiTag = value; mHasAuiTag = true; break;
			case TEXT: mAuiText = value; mHasAuiText = true; break;
			case THOUSANDS_SEPARATOR: mAuiThousandsSeparator = value; mHasAuiThousandsSeparator = true; break;
			case TYPE: mAuiType = value; mHasAuiType = true; break;
			case UI_MODE: mAuiUiMode = UiMode.fromDvmName(value); mHasAuiUiMode = true; break;
			case WIDTH: mAuiWidth = new SizeAttribute(value); mHasAuiWidth = true; break;
		// Types this node does not hold change no local state and reach only the superclass call
		// below.
		default: break;
		}
		
		// Runs for every attribute, including those handled above, so the superclass sees each
		// value after this node has stored its own typed copy.
		super.setAttribute(attr, value);
	}

	// Getters
	public final boolean isAuiCharLengthSemantics() {
		// The value getters return the typed fields as they stand, which are the declared defaults
		// until setAttribute has stored a value; pair them with the hasAui methods below when the
		// difference matters.
		return mAuiCharLengthSemantics;
	}
	
	public final int getAuiClickedCanvasItemId() {
		return mAuiClickedCanvasItemId;
	}
	
	public final int getAuiCommentLine() {
		return mAuiCommentLine;
	}
	
	public final int getAuiCommentLineHidden() {
		return mAuiCommentLineHidden;
	}
	
	public final String getAuiContainer() {
		return mAuiContainer;
	}
	
	public final int getAuiCurrentWindow() {
		return mAuiCurrentWindow;
	}
	
	public final String getAuiDbCentury() {
		return mAuiDbCentury;
	}
	
	public final String getAuiDbDate() {
		return mAuiDbDate;
	}
	
	public final String getAuiDecimalSeparator() {
		return mAuiDecimalSeparator;
	}
	
	public final int getAuiErrorLine() {
		return mAuiErrorLine;
	}
	
	public final FieldOrder getAuiFieldOrder() {
		return mAuiFieldOrder;
	}
	
	public final int getAuiFieldSelection() {
		return mAuiFieldSelection;
	}
	
	public final int getAuiFocus() {
		return mAuiFocus;
	}
	
	public final int getAuiFormLine() {
		return mAuiFormLine;
	}
	
	public final SizeAttribute getAuiHeight() {
		return mAuiHeight;
	}
	
	public final String getAuiImage() {
		return mAuiImage;
	}
	
	public final boolean isAuiInputWrap() {
		return mAuiInputWrap;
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
	
	public final String getAuiProcId() {
		return mAuiProcId;
	}
	
	public final String getAuiProcIdParent() {
		return mAuiProcIdParent;
	}
	
	public final String getAuiProcIdWaiting() {
		return mAuiProcIdWaiting;
	}
	
	public final int getAuiPromptLine() {
		return mAuiPromptLine;
	}
	
	public final RuntimeStatus getAuiRuntimeStatus() {
		return mAuiRuntimeStatus;
	}
	
	public final String getAuiTag() {
		return mAuiTag;
	}
	
	public final String getAuiText() {
		return mAuiText;
	}
	
	public final String getAuiThousandsSeparator() {
		return mAuiThousandsSeparator;
	}
	
	public final String getAuiType() {
		return mAuiType;
	}
	
	public final UiMode getAuiUiMode() {
		return mAuiUiMode;
	}
	
	public final SizeAttribute getAuiWidth() {
		return mAuiWidth;
	}
	
	public final boolean hasAuiCharLengthSemantics() {
		// These return the same flags that hasAttribute reports, without going through the switch.
		return mHasAuiCharLengthSemantics;
	}
	
	public final boolean hasAuiClickedCanvasItemId() {
		return mHasAuiClickedCanvasItemId;
	}
	
	public final boolean hasAuiCommentLine() {
		return mHasAuiCommentLine;
	}
	
	public final boolean hasAuiCommentLineHidden() {
		return mHasAuiCommentLineHidden;
	}
	
	public final boolean hasAuiContainer() {
		return mHasAuiContainer;
	}
	
	public final boolean hasAuiCurrentWindow() {
		return mHasAuiCurrentWindow;
	}
	
	public final boolean hasAuiDbCentury() {
		return mHasAuiDbCentury;
	}
	
	public final boolean hasAuiDbDate() {
		return mHasAuiDbDate;
	}
	
	public final boolean hasAuiDecimalSeparator() {
		return mHasAuiDecimalSeparator;
	}
	
	public final boolean hasAuiErrorLine() {
		return mHasAuiErrorLine;
	}
	
	public final boolean hasAuiFieldOrder() {
		return mHasAuiFieldOrder;
	}
	
	public final boolean hasAuiFieldSelection() {
		return mHasAuiFieldSelection;
	}
	
	public final boolean hasAuiFocus() {
		return mHasAuiFocus;
	}
	
	public final boolean hasAuiFormLine() {
		return mHasAuiFormLine;
	}
	
	public final boolean hasAuiHeight() {
		return mHasAuiHeight;
	}
	
	public final boolean hasAuiImage() {
		return mHasAuiImage;
	}
	
	public final boolean hasAuiInputWrap() {
		return mHasAuiInputWrap;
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
	
	public final boolean hasAuiProcId() {
		return mHasAuiProcId;
	}
	
	public final boolean hasAuiProcIdParent() {
		return mHasAuiProcIdParent;
	}
	
	public final boolean hasAuiProcIdWaiting() {
		return mHasAuiProcIdWaiting;
	}
	
	public final boolean hasAuiPromptLine() {
		return mHasAuiPromptLine;
	}
	
	public final boolean hasAuiRuntimeStatus() {
		return mHasAuiRuntimeStatus;
	}
	
	public final boolean hasAuiTag() {
		return mHasAuiTag;
	}
	
	public final boolean hasAuiText() {
		return mHasAuiText;
	}
	
	public final boolean hasAuiThousandsSeparator() {
		return mHasAuiThousandsSeparator;
	}
	
	public final boolean hasAuiType() {
		return mHasAuiType;
	}
	
	public final boolean hasAuiUiMode() {
		return mHasAuiUiMode;
	}
	
	public final boolean hasAuiWidth() {
		return mHasAuiWidth;
	}
	
	@Override
	public final void onAdded() {
		Log.v("public void onAdded()");
		// Builds the controller around this node; getController depends on this having run.
		mUserInterfaceController = new UserInterfaceController(this);
	}

	@Override
	public final void onRemoved() {
		Log.v("public void onRemoved()");
		// The superclass handling runs first. After that, removing this root node reports the
		// connection as closed through the application's activity.
		super.onRemoved();
		getApplication().getActivity().getDvmConnection().onClosed();
	}
	
	@Override
	public final UserInterfaceController getController() {
		return mUserInterfaceController;
	}
	
	public AbstractNode getFocusedNode() {
		// FOCUS holds a node id that is looked up in the nodes manager. Unlike
		// getCurrentWindowNode, there is no check of the received flag or of the id's sign, so
		// with the default 0 the lookup is done with id 0.
		return getNodesManager().getNode(mAuiFocus);
	}
	
	public WindowNode getCurrentWindowNode() {
		// Returns null unless CURRENT_WINDOW was received and is positive; e.g. 0 or -3 gives
		// null. The cast assumes the id names a WindowNode and throws ClassCastException if it
		// names another node type.
		if (mHasAuiCurrentWindow && (mAuiCurrentWindow > 0)) {
			return (WindowNode)getNodesManager().getNode(mAuiCurrentWindow);
		}
		return null;
	}
	
	public WindowNode getNavigatorWindowNode() {
		// Returns the first WindowNode child, in getChildren order, whose window type is
		// NAVIGATOR, or null if there is none.
		for (WindowNode windowNode : this.getChildren(WindowNode.class)) {
			if (windowNode.getAuiWindowType() == WindowType.NAVIGATOR) {
				return windowNode;
			}
		}
		return null;
	}
	
	public String getTitle() {
		// Starts from this node's TEXT if received, otherwise its NAME, which may be empty. If the
		// current window has a form, the window's TEXT wins, then its NAME if non-empty. If there
		// is no form but there is a last menu, the first available of menu TEXT, window TEXT,
		// non-empty menu NAME and non-empty window NAME wins. For example, a menu without text
		// inside a window with text "Orders" gives "Orders". With no window, or with a window that
		// has neither a form nor a menu, the starting value is kept.
		String title = (mHasAuiText) ? mAuiText : mAuiName;
		WindowNode win = getCurrentWindowNode();
		if ( win != null ) {
			FormNode form = win.getFirstChild(FormNode.class);
			if ( form != null ) {
				if (win.hasAuiText()) {
					title = win.getAuiText();
				} else {
					if (!win.getAuiName().isEmpty()) {
						title = win.getAuiName();
					}
				}
			} else {
				MenuNode menu = win.getLastChild(MenuNode.class);
				if ( menu != null ) {
					if (menu.hasAuiText()) {
						title = menu.getAuiText();
					} else if (win.hasAuiText()) {
						title = win.getAuiText();
					} else if (!menu.getAuiName().isEmpty()) {
						title = menu.getAuiName();
					} else if (!win.getAuiName().isEmpty()) {
						title = win.getAuiName();
					}
				}
			}						
		}
		return title;
	}
	
	public String getImage() {
		// Starts from this node's IMAGE if received, otherwise null, and any current window's
		// image replaces it. A form image then takes precedence. The else branch runs both when
		// there is no form and when the form has no image, so in either case the last menu's image
		// is used unless that menu has the DIALOG style.
		String image = (mHasAuiImage) ? mAuiImage : null;
		WindowNode win = getCurrentWindowNode();
		if ( win != null ) {
			FormNode form = win.getFirstChild(FormNode.class);
			image = win.hasAuiImage() ? win.getAuiImage() : image;
			if ( form != null && form.hasAuiImage() ) {
				image = form.getAuiImage();
			} else {
				MenuNode menu = win.getLastChild(MenuNode.class);
				if ( menu != null && menu.hasAuiImage() && (menu.getAuiStyle() != MenuNode.MenuStyle.DIALOG) ) {
					image = menu.getAuiImage();
				}
			}				
			
		}
		return image;
	}
	
	public ArrayList<IActionContainerNode> getActionContainerNodes() {
		// Collects every toolbar, table, dialog and menu node in this node's subtree into a new
		// list on each call, in the visiting order of fillActionContainerNodes.
		ArrayList<IActionContainerNode> containerNodes = new ArrayList<IActionContainerNode>();
		fillActionContainerNodes(this, containerNodes);
		return containerNodes;
	}
	
	/**
	 * Depth-first pre-order walk, so a container is added before any containers nested inside it.
	 * The cast assumes each of the four matched node types implements IActionContainerNode.
	 * Recursion depth equals the depth of the tree.
	 */
	private void fillActionContainerNodes(AbstractNode node, ArrayList<IActionContainerNode> containerNodes) {
		Log.v("private void fillActionContainerNodes(node='", node, "', containerNodes='", containerNodes, "')");
		if ((node instanceof ToolBarNode)
				|| (node instanceof TableNode)
				|| (node instanceof DialogNode)
				|| (node instanceof MenuNode)) {
			containerNodes.add((IActionContainerNode)node);
		}
		for (AbstractNode child : node.getChildren()) {
			fillActionContainerNodes(child, containerNodes);
		}
	}
	
	@Override
	public void onSetAttributes(List<AttributeType> attributes) {
		Log.v("public void onSetAttributes(attributes='", attributes, "')");
		// The superclass runs first. By the time this method is called, setAttribute has already
		// stored the new values, so mAuiRuntimeStatus is the value just received. If
		// RUNTIME_STATUS appears more than once in the list, the application is notified once per
		// occurrence.
		super.onSetAttributes(attributes);
		for (AttributeType attributeType : attributes) {
			switch (attributeType) {
			case RUNTIME_STATUS:
				getApplication().onRuntimeStatusChanged(mAuiRuntimeStatus);
				break;
			default:
				break;
			}
		}
	}
	
}
