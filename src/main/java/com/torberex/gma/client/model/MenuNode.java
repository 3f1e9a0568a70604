/*
 * Holds the attributes of a menu node as typed fields, each paired with a flag that records
 * whether the attribute was ever set, and picks the controller that renders the menu. setAttribute
 * parses incoming strings into the fields and then forwards the pair to the base class, while
 * getAttribute turns the fields back into strings. onAdded chooses a dialog, action-bar or list
 * controller from the style attribute and whether the parent has a form child. refreshController
 * repeats that choice later, swaps the controller only when its kind changes, and then refreshes
 * the child action nodes' controllers.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractActionContainerController;
import com.torberex.gma.client.controllers.ActionBarMenuController;
import com.torberex.gma.client.controllers.DialogMenuController;
import com.torberex.gma.client.controllers.ListMenuController;
import com.torberex.gma.core.android.Log;

import java.util.HashMap;

public final class MenuNode extends AbstractNode implements IActionContainerNode {
	
	/**
	 * Maps the style names used in attributes to constants; DEFAULT also serves as the fallback
	 * for any name other than the four listed.
	 */
	public enum MenuStyle {
		DEFAULT("default"),
		DIALOG("dialog"),
		POPUP("popup"),
		WINMSG("winmsg");
		
		/**
		 * Name-to-constant index filled by the static block below; it cannot be filled from the
		 * constructor because an enum's static fields are not yet initialized while its constants
		 * are being constructed.
		 */
		private static final HashMap<String, MenuStyle> mLookup	= new HashMap<String, MenuStyle>();
		private final String	mDvmName;
		
		static {
			for (final MenuStyle attr : values())
				mLookup.put(attr.getDvmName(), attr);
		}
		
		private MenuStyle(String name)					{ mDvmName = name; }
		public final String getDvmName()				{ return mDvmName; }
		/**
		 * Looks the name up in the index and falls back to DEFAULT, so a null, empty or unknown
		 * name, such as "Dialog" with a capital letter, yields DEFAULT rather than null.
		 */
		public static MenuStyle fromDvmName(String name)
														{ Log.v("public MenuStyle fromDvmName(name='", name, "')");
														  final MenuStyle menuStyle = mLookup.get(name);
														  return menuStyle == null ? DEFAULT : menuStyle; }
	};
	
	/**
	 * Attributes this node handles itself; the same eleven appear in hasAttribute, getAttribute
	 * and setAttribute, so adding one means extending all of these and adding a value field and a
	 * has-flag.
	 */
	private static final AttributeType[] mAttributeTypes = new AttributeType[] {
		AttributeType.ACTIVE,
		AttributeType.COMMENT,
		AttributeType.HIDDEN,
		AttributeType.IMAGE,
		AttributeType.NAME,
		AttributeType.PARENT,
		AttributeType.POS_Y,
		AttributeType.SELECTION,
		AttributeType.STYLE,
		AttributeType.TAG,
		AttributeType.TEXT
	};

	/**
	 * Null until onAdded runs; afterwards it is replaced only by refreshController, and only when
	 * the required controller kind differs from the current one.
	 */
	private AbstractActionContainerController	mActionContainerController;
	private boolean						mAuiActive			= false;
	private String						mAuiComment			= "";
	private Visibility					mAuiHidden			= Visibility.VISIBLE;
	private String						mAuiImage			= "";
	private String						mAuiName			= "";
	private int							mAuiParent			= 0;
	private int							mAuiPosY			= 0;
	private String						mAuiSelection		= "";
	private MenuStyle					mAuiStyle			= MenuStyle.DEFAULT;
	private String						mAuiTag				= "";
	private String						mAuiText			= "";
	/**
	 * Each has-flag starts false and becomes true once setAttribute receives that attribute,
	 * letting callers tell an explicit value from the default held in the field above.
	 */
	private boolean						mHasAuiActive		= false;
	private boolean						mHasAuiComment		= false;
	private boolean						mHasAuiHidden		= false;
	private boolean						mHasAuiImage		= false;
	private boolean						mHasAuiName			= false;
	private boolean						mHasAuiParent		= false;
	private boolean						mHasAuiPosY			= false;
	private boolean						mHasAuiSelection	= false;
	private boolean						mHasAuiStyle		= false;
	private boolean						mHasAuiTag			= false;
	private boolean						mHasAuiText			= false;
	private boolean						mAlreadyAdded		= false;	// Set to true once the menu has been added.
	
	public MenuNode(final Application app, final int idRef, final AbstractNode parent)
															{ super(app, idRef, parent);
															  Log.v("public MenuNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')"); }

	@Override final public NodeType	getType()				{ return NodeType.MENU; }
	
	@Override public AttributeType[] getAttributeTypes()	{ return mAttributeTypes; }
	
	/**
	 * Reports only whether the attribute was received, not its value; for example, STYLE reports
	 * false until set even though getAttribute still returns the DEFAULT style's name. Other
	 * attributes are answered by the base class.
	 */
	@Override final public boolean hasAttribute(final AttributeType attr) {
		switch(attr) {
		case ACTIVE:	return mHasAuiActive;
		case COMMENT:	return mHasAuiComment;
		case HIDDEN:	return mHasAuiHidden;
		case IMAGE:		return mHasAuiImage;
		case NAME:		return mHasAuiName;
		case PARENT:	return mHasAuiParent;
		case POS_Y:		return mHasAuiPosY;
		case SELECTION: return mHasAuiSelection;
		case STYLE:		return mHasAuiStyle;
		case TAG:		return mHasAuiTag;
		case TEXT:		return mHasAuiText;
		default:		return super.hasAttribute(attr);
		}
	}
	
	@Override final public String getAttribute(final AttributeType attr)
															{ switch(attr) {
															  // Booleans are written as "1" or "0"; since
															  // setAttribute treats any nonzero integer as true,
															  // an ACTIVE value of "2" reads back as "1".
															  case ACTIVE:		return mAuiActive ? "1" : "0";
															  case COMMENT:		return mAuiComment;
															  case HIDDEN:		return mAuiHidden.getDvmName();
															  case IMAGE:		return mAuiImage;
															  case NAME:		return mAuiName;
															  case PARENT:		return Integer.toString(mAuiParent);
															  case POS_Y:		return Integer.toString(mAuiPosY);
															  case SELECTION:	return mAuiSelection;
															  case STYLE:		return mAuiStyle.getDvmName();
															  case TAG:			return mAuiTag;
															  case TEXT:		return mAuiText;
															  default:			return super.getAttribute(attr);
															  } }
	
	@Override public void setAttribute(final AttributeType attr, final String value)
															{ Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
															  switch(attr) {
															  // Integer.parseInt throws NumberFormatException on
															  // text such as "yes" or an empty string; that
															  // happens before the has-flag is set and before the
															  // base class sees the value, so the node keeps its
															  // previous state.
															  case ACTIVE: 		mAuiActive    = Integer.parseInt(value) != 0; mHasAuiActive = true; break;
															  case COMMENT:		mAuiComment	  = value; mHasAuiComment = true; break;
															  case HIDDEN:		mAuiHidden	  = Visibility.fromDvmName(value); mHasAuiHidden = true; break;
															  case IMAGE:		mAuiImage 	  = value; mHasAuiImage = true; break;
															  case NAME:		mAuiName	  = value; mHasAuiName = true; break;
															  case PARENT:		mAuiParent 	  = Integer.parseInt(value); mHasAuiParent = true; break;
															  case POS_Y:		mAuiPosY	  = Integer.parseInt(value); mHasAuiPosY = true; break;
															  case SELECTION: 	mAuiSelection = value; mHasAuiSelection = true; break;
															  case STYLE: 		mAuiStyle	  = MenuStyle.fromDvmName(value); mHasAuiStyle = true; break;
															  case TAG:			mAuiTag		  = value; mHasAuiTag = true; break;
															  case TEXT:		mAuiText  	  = value; mHasAuiText = true; break;
															  default:			break;
															  }
															  // Runs for every attribute, including the ones
															  // handled above, so the base class sees every
															  // setAttribute call that gets past the switch
															  // without an exception.
															  super.setAttribute(attr, value); }
	
	final public boolean isAuiActive()						{ return mAuiActive; }
	final public String getAuiComment()						{ return mAuiComment; }
	final public Visibility getAuiHidden()					{ return mAuiHidden; }
	final public String getAuiImage()						{ return mAuiImage; }
	@Override final public String getAuiName()				{ return mAuiName; }
	final public int getAuiParent()							{ return mAuiParent; }
	final public int getAuiPosY()							{ return mAuiPosY; }
	final public String getAuiSelection()					{ return mAuiSelection; }
	final public MenuStyle getAuiStyle()					{ return mAuiStyle; }
	final public String getAuiTag()							{ return mAuiTag; }
	final public String getAuiText()						{ return mAuiText; }
	final public boolean hasAuiActive()						{ return mHasAuiActive; }
	final public boolean hasAuiComment()					{ return mHasAuiComment; }
	final public boolean hasAuiHidden()						{ return mHasAuiHidden; }
	final public boolean hasAuiImage()						{ return mHasAuiImage; }
	@Override final public boolean hasAuiName()				{ return mHasAuiName; }
	final public boolean hasAuiParent()						{ return mHasAuiParent; }
	final public boolean hasAuiPosY()						{ return mHasAuiPosY; }
	final public boolean hasAuiSelection()					{ return mHasAuiSelection; }
	final public boolean hasAuiStyle()						{ return mHasAuiStyle; }
	final public boolean hasAuiTag()						{ return mHasAuiTag; }
	final public boolean hasAuiText()						{ return mHasAuiText; }

    /**
     * true if the node has already been added
     */
	final public boolean isAlreadyAdded() 					{ return mAlreadyAdded; }


    /**
     * Sets the already-added flag to the given value.
     */
	public void setAlreadyAdded(boolean value)				{ Log.v("public void setAlreadyAdded(value='", value, "')");
															  mAlreadyAdded = value; }

    @Override final public void onAdded(){
        Log.v("public void onAdded()");
        // Any of the three non-default styles gives a dialog controller; DEFAULT, whether set
        // explicitly or never set, falls through to the layout-based choice.
        if(hasAuiStyle() && (getAuiStyle() == MenuStyle.DIALOG || getAuiStyle() == MenuStyle.WINMSG || getAuiStyle() == MenuStyle.POPUP)){
            mActionContainerController = new DialogMenuController(this);
        } else {
            // Without a parent or without a form sibling, the menu is shown as a list.
            if(getParent() == null || getParent().getFirstChild(FormNode.class) == null){
                mActionContainerController = new ListMenuController(this);
            } else {
                mActionContainerController = new ActionBarMenuController(this);
            }
        }
    }

    /**
     * Returns null if onAdded has not run yet.
     */
    @Override final public AbstractActionContainerController getController(){
        return mActionContainerController;
    }

    /**
     * Recomputes the controller from the style attribute and the parent's children.
     * When the controller changes, the controllers of the action nodes are refreshed
     * and the attributes are reset.
     */
    final public void refreshController() {
        Log.v("public void refreshController()");
        boolean controllerRefreshed = false;

        if(hasAuiStyle() && (getAuiStyle() == MenuStyle.DIALOG || getAuiStyle() == MenuStyle.WINMSG || getAuiStyle() == MenuStyle.POPUP)){
            // A new controller is created only on a change of kind; when the current controller is
            // already of the needed kind it is kept and the refresh step at the end does not run.
            if(!(mActionContainerController instanceof DialogMenuController)){
                if(mActionContainerController instanceof ListMenuController){
                    // Only an outgoing list controller has its view detached from its parent here;
                    // an outgoing controller of another kind is replaced without this call, and
                    // switching to a list controller detaches nothing.
                    mActionContainerController.removeViewFromParent(this, mActionContainerController.getView());
                }
                mActionContainerController = new DialogMenuController(this);
                controllerRefreshed = true;
            }
        } else {
            if(getParent().getFirstChild(FormNode.class) != null){
                if(!(mActionContainerController instanceof ActionBarMenuController)){
                    if(mActionContainerController instanceof ListMenuController){
                        mActionContainerController.removeViewFromParent(this, mActionContainerController.getView());
                    }
                    mActionContainerController = new ActionBarMenuController(this);
                    controllerRefreshed = true;
                }
            } else {
                if(!(mActionContainerController instanceof ListMenuController)){
                    mActionContainerController = new ListMenuController(this);
                    controllerRefreshed = true;
                }
            }
        }

        // After a swap, each MenuActionNode child is told to refresh its own controller, and only
        // then are the menu's attributes reset; with no swap neither step runs.
        if(controllerRefreshed){
            for (MenuActionNode menuActionNode : getChildren(MenuActionNode.class)) {
                menuActionNode.refreshController();
            }
            resetAttributes();
        }
    }

    @Override public IMenuActionNode getActionNode(String actionName) {
		// Returns the first child implementing IMenuActionNode whose qualified action name equals
		// the argument exactly, or null when none matches; later children with the same name are
		// never reached.
		for (final IMenuActionNode action : getChildren(IMenuActionNode.class)) {
			if (action.getQualifiedActionName().equals(actionName))
				return action;
		}
		return null; // not found
	}

    @Override public boolean containsActionWithImage() {
    	Log.v("public boolean containsActionWithImage()");
		// Only MenuActionNode children are checked here, whereas getActionNode searches all
		// IMenuActionNode children; the loop stops at the first child whose hasAuiImage is true
		// and returns false for a menu with no such child.
		for (final MenuActionNode action : getChildren(MenuActionNode.class)) {
			if (action.hasAuiImage())
				return true;
        }
		return false;
    }

    @Override public boolean isActive() {
		// False until an ACTIVE attribute with a nonzero value has been set.
		return mAuiActive;
	}
}
