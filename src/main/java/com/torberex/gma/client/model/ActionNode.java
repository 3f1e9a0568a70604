/*
 * Holds the attributes of an ACTION node using typed fields with "was set" flags, including a
 * boolean ACTIVE, the integers HELP_NUM and TAB_INDEX_RT, and HIDDEN as a Visibility, all parsed
 * from strings in setAttribute and re-encoded in getAttribute. When the node is added to the tree,
 * onAdded picks a controller. It picks none inside navigator or prompt windows, a floating action
 * button controller for floating actions, and an action bar menu controller otherwise. onAdded
 * then handles two special action names. The notification action sends a broadcast when pushes are
 * counted. The Cordova callback action fires a low-priority ActionEvent when the Cordova manager
 * holds pending data. The action methods derive the name, text, active state and visibility from
 * the stored attributes.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.Application;
import com.torberex.gma.client.CordovaManager;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.ActionBarMenuActionController;
import com.torberex.gma.client.controllers.FloatingActionButtonController;
import com.torberex.gma.client.fcm.FCMUtils;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.android.Log;

public final class ActionNode extends AbstractActionNode
{
	// @formatter:off
	private static final AttributeType[] mAttributeTypes =
	{
		AttributeType.ACCELERATOR_NAME,
		AttributeType.ACCELERATOR_NAME2,
		AttributeType.ACCELERATOR_NAME3,
		AttributeType.ACCELERATOR_NAME4,
		AttributeType.ACTIVE,
		AttributeType.COMMENT,
		AttributeType.CONTEXT_MENU,
		AttributeType.DEFAULT_VIEW,
		AttributeType.HELP_NUM,
		AttributeType.HIDDEN,
		AttributeType.IMAGE,
		AttributeType.NAME,
		AttributeType.TAB_INDEX_RT,
		AttributeType.TAG,
		AttributeType.TEXT,
		AttributeType.VALIDATE,
	};
	// @formatter:on

	private AbstractController mItemMenuActionController;

	private String mAuiAcceleratorName = "";
	private String mAuiAcceleratorName2 = "";
	private String mAuiAcceleratorName3 = "";
	private String mAuiAcceleratorName4 = "";
	/**
	 * ACTIVE defaults to false, so isActionActive reports false until the attribute arrives.
	 */
	private boolean mAuiActive = false;
	private String mAuiComment = "";
	private ViewType mAuiContextMenu = ViewType.SHOW_IF_NO_EXPLICIT_VIEW;
	private ViewType mAuiDefaultView = ViewType.SHOW_IF_NO_EXPLICIT_VIEW;
	private int mAuiHelpNum = 0;
	/**
	 * The default is VISIBLE, which together with the default view makes a fresh node count as
	 * visible.
	 */
	private Visibility mAuiHidden = Visibility.VISIBLE;
	private String mAuiImage = "";
	private String mAuiName = "";
	private int mAuiTabIndexRt = 0;
	private String mAuiTag = "";
	private String mAuiText = "";
	private String mAuiValidate = "";

	private boolean mHasAuiAcceleratorName = false;
	private boolean mHasAuiAcceleratorName2 = false;
	private boolean mHasAuiAcceleratorName3 = false;
	private boolean mHasAuiAcceleratorName4 = false;
	private boolean mHasAuiActive = false;
	private boolean mHasAuiComment = false;
	private boolean mHasAuiContextMenu = false;
	private boolean mHasAuiDefaultView = false;
	private boolean mHasAuiHelpNum = false;
	private boolean mHasAuiHidden = false;
	private boolean mHasAuiImage = false;
	private boolean mHasAuiName = false;
	private boolean mHasAuiTabIndexRt = false;
	private boolean mHasAuiTag = false;
	private boolean mHasAuiText = false;
	private boolean mHasAuiValidate = false;

	/**
	 * Only set and read through its accessors; onAdded does not consult or change it.
	 */
	private boolean mAlreadyAdded = false;

	public ActionNode(final Application app, final int idRef, final AbstractNode parent)
	{
		super(app, idRef, parent);
		Log.v("public ActionNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	@Override
	public final NodeType getType()
	{
		return NodeType.ACTION;
	}

	@Override
	public AttributeType[] getAttributeTypes()
	{
		return mAttributeTypes;
	}

	@Override
	public final boolean hasAttribute(final AttributeType attr)
	{
		// The flags record assignment, not content: ACTIVE set to "0" still reports true here.
		switch (attr)
		{
			case ACCELERATOR_NAME:
				return mHasAuiAcceleratorName;
			case ACCELERATOR_NAME2:
				return mHasAuiAcceleratorName2;
			case ACCELERATOR_NAME3:
				return mHasAuiAcceleratorName3;
			case ACCELERATOR_NAME4:
				return mHasAuiAcceleratorName4;
			case ACTIVE:
				return mHasAuiActive;
			case COMMENT:
				return mHasAuiComment;
			case CONTEXT_MENU:
				return mHasAuiContextMenu;
			case DEFAULT_VIEW:
				return mHasAuiDefaultView;
			case HELP_NUM:
				return mHasAuiHelpNum;
			case HIDDEN:
				return mHasAuiHidden;
			case IMAGE:
				return mHasAuiImage;
			case NAME:
				return mHasAuiName;
			case TAB_INDEX_RT:
				return mHasAuiTabIndexRt;
			case TAG:
				return mHasAuiTag;
			case TEXT:
				return mHasAuiText;
			case VALIDATE:
				return mHasAuiValidate;
			default:
				return super.hasAttribute(attr);
		}
	}

	@Override
	public final String getAttribute(final AttributeType attr)
	{
		switch (attr)
		{
			case ACCELERATOR_NAME:
				return mAuiAcceleratorName;
			case ACCELERATOR_NAME2:
				return mAuiAcceleratorName2;
			case ACCELERATOR_NAME3:
				return mAuiAcceleratorName3;
			case ACCELERATOR_NAME4:
				return mAuiAcceleratorName4;
			case ACTIVE:
				// Booleans are re-encoded as "1" or "0". For example, setting ACTIVE to "7" stores
				// true and reads back as "1", not "7".
				return mAuiActive ? "1" : "0";
			case COMMENT:
				return mAuiComment;
			case CONTEXT_MENU:
				return mAuiContextMenu.getDvmName();
			case DEFAULT_VIEW:
				return mAuiDefaultView.getDvmName();
			case HELP_NUM:
				// Integer attributes are re-encoded in decimal, so a value set as "007" reads back
				// as "7".
				return Integer.toString(mAuiHelpNum);
			case HIDDEN:
				return mAuiHidden.getDvmName();
			case IMAGE:
				return mAuiImage;
			case NAME:
				return mAuiName;
			case TAB_INDEX_RT:
				return Integer.toString(mAuiTabIndexRt);
			case TAG:
				return mAuiTag;
			case TEXT:
				return mAuiText;
			case VALIDATE:
				return mAuiValidate;
			default:
				return super.getAttribute(attr);
		}
	}

	@Override
	public void setAttribute(final AttributeType attr, final String value)
	{
		Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

		switch (attr)
		{
			case ACCELERATOR_NAME:
				mAuiAcceleratorName = value;
				mHasAuiAcceleratorName = true;
				break;
			case ACCELERATOR_NAME2:
				mAuiAcceleratorName2 = value;
				mHasAuiAcceleratorName2 = true;
				break;
			case ACCELERATOR_NAME3:
				mAuiAcceleratorName3 = value;
				mHasAuiAcceleratorName3 = true;
				break;
			case ACCELERATOR_NAME4:
				mAuiAcceleratorName4 = value;
				mHasAuiAcceleratorName4 = true;
				break;
			case ACTIVE:
				// Any non-zero integer means true. A non-numeric value makes parseInt throw
				// NumberFormatException before the flag is set, so neither the flag nor the parent
				// call below is reached.
				mAuiActive = Integer.parseInt(value) != 0 ? true : false;
				mHasAuiActive = true;
				break;
			case COMMENT:
				mAuiComment = value;
				mHasAuiComment = true;
				break;
			case CONTEXT_MENU:
				mAuiContextMenu = ViewType.fromDvmName(value);
				mHasAuiContextMenu = true;
				break;
			case DEFAULT_VIEW:
				mAuiDefaultView = ViewType.fromDvmName(value);
				mHasAuiDefaultView = true;
				break;
			case HELP_NUM:
				// HELP_NUM and TAB_INDEX_RT follow the same rule: a value that is not an int
				// throws before its flag changes.
				mAuiHelpNum = Integer.parseInt(value);
				mHasAuiHelpNum = true;
				break;
			case HIDDEN:
				// HIDDEN is stored as a Visibility, and isVisible compares against it.
				mAuiHidden = Visibility.fromDvmName(value);
				mHasAuiHidden = true;
				break;
			case IMAGE:
				mAuiImage = value;
				mHasAuiImage = true;
				break;
			case NAME:
				mAuiName = value;
				mHasAuiName = true;
				break;
			case TAB_INDEX_RT:
				mAuiTabIndexRt = Integer.parseInt(value);
				mHasAuiTabIndexRt = true;
				break;
			case TAG:
				mAuiTag = value;
				mHasAuiTag = true;
				break;
			case TEXT:
				mAuiText = value;
				mHasAuiText = true;
				break;
			case VALIDATE:
				mAuiValidate = value;
				mHasAuiValidate = true;
				break;
			default:
				break;
		}

		// Every attribute, handled or not, is passed on to the parent after the local fields are
		// updated.
		super.setAttribute(attr, value);
	}

	public final String getAuiAcceleratorName()
	{
		return mAuiAcceleratorName;
	}

	public final String getAuiAcceleratorName2()
	{
		return mAuiAcceleratorName2;
	}

	public final String getAuiAcceleratorName3()
	{
		return mAuiAcceleratorName3;
	}

	public final String getAuiAcceleratorName4()
	{
		return mAuiAcceleratorName4;
	}

	public final boolean isAuiActive()
	{
		return mAuiActive;
	}

	@Override
	public final String getAuiComment()
	{
		return mAuiComment;
	}

	public final ViewType getAuiContextMenu()
	{
		return mAuiContextMenu;
	}

	public final ViewType getAuiDefaultView()
	{
		return mAuiDefaultView;
	}

	public final int getAuiHelpNum()
	{
		return mAuiHelpNum;
	}

	@Override
	public final Visibility getAuiHidden()
	{
		return mAuiHidden;
	}

	@Override
	public final String getAuiImage()
	{
		return mAuiImage;
	}

	public final String getAuiName()
	{
		return mAuiName;
	}

	public final int getAuiTabIndexRt()
	{
		return mAuiTabIndexRt;
	}

	@Override
	public final String getAuiTag()
	{
		return mAuiTag;
	}

	public final String getAuiText()
	{
		return mAuiText;
	}

	public final String getAuiValidate()
	{
		return mAuiValidate;
	}

	public final boolean hasAuiAcceleratorName()
	{
		return mHasAuiAcceleratorName;
	}

	public final boolean hasAuiAcceleratorName2()
	{
		return mHasAuiAcceleratorName2;
	}

	public final boolean hasAuiAcceleratorName3()
	{
		return mHasAuiAcceleratorName3;
	}

	public final boolean hasAuiAcceleratorName4()
	{
		return mHasAuiAcceleratorName4;
	}

	public final boolean hasAuiActive()
	{
		return mHasAuiActive;
	}

	@Override
	public final boolean hasAuiComment()
	{
		return mHasAuiComment;
	}

	public final boolean hasAuiContextMenu()
	{
		return mHasAuiContextMenu;
	}

	public final boolean hasAuiDefaultView()
	{
		return mHasAuiDefaultView;
	}

	public final boolean hasAuiHelpNum()
	{
		return mHasAuiHelpNum;
	}

	@Override
	public final boolean hasAuiHidden()
	{
		return mHasAuiHidden;
	}

	@Override
	public final boolean hasAuiImage()
	{
		return mHasAuiImage;
	}

	public final boolean hasAuiName()
	{
		return mHasAuiName;
	}

	public final boolean hasAuiTabIndexRt()
	{
		return mHasAuiTabIndexRt;
	}

	@Override
	public final boolean hasAuiTag()
	{
		return mHasAuiTag;
	}

	public final boolean hasAuiText()
	{
		return mHasAuiText;
	}

	public final boolean hasAuiValidate()
	{
		return mHasAuiValidate;
	}

	public final boolean isAlreadyAdded()
	{
		return mAlreadyAdded;
	}

	/**
	 * A plain flag that callers can use to mark the node; nothing in this class acts on it.
	 */
	public void setAlreadyAdded(final boolean value)
	{
		Log.v("public void setAlreadyAdded(value='", value, "')");
		mAlreadyAdded = value;
	}

	@Override
	public final void onAdded()
	{
		// The parent's onAdded runs first, before the controller is chosen or any name is checked.
		super.onAdded();

		Log.v("public void onAdded()");

		// Actions of navigator and prompt windows get no menu action controller.


		WindowNode windowNode = getAncestor(WindowNode.class);
		// With no WindowNode ancestor the early exit is skipped and a controller is still created.
		if (windowNode != null)
		{
			if (windowNode.getAuiWindowType() == WindowType.NAVIGATOR || windowNode.isPromptWindow())
			{
				return;
			}
		}
		// The choice is made once per onAdded call; a later change in floating state does not swap
		// the controller.
		if (isFloating())
		{
			mItemMenuActionController = new FloatingActionButtonController(this);
		}
		else
		{
			mItemMenuActionController = new ActionBarMenuActionController(this);
		}

		AbstractClientActivity activity = getApplication().getActivity();
		// The match uses the unqualified name from getActionName, so a name like "prefix.X" is
		// treated the same as "X".
		if ( getActionName().equals(FCMUtils.NOTIFICATION_ACTION_NAME)){

			long pushCount = FCMUtils.getCountPush(activity);
			// The receiver is registered and the broadcast sent only when the stored push count is
			// positive.
			if (pushCount > 0)
			{
				Log.d("[CLIENT][MODEL] Pushcount = ", pushCount);
				FCMUtils.registerBroadcast(activity);
				FCMUtils.sendNotificationBroadcast(activity);
			}
		}
		else if ( getActionName().equals(CordovaManager.CORDOVA_CALLBACK_ACTION_NAME)){
			// if we are handling a cordovacallback event
			// check if we have pending data to send
			if (getApplication().getCordovaManager().hasPendingData()) {
				// if we have, fire the ActionEvent
				new ActionEvent(this).noSibling().lowPriority().fire();
			}

		}


	}

	/**
	 * Returns null if onAdded has not run or returned early for a navigator or prompt window.
	 */
	@Override
	public AbstractController getController()
	{
		return mItemMenuActionController;
	}

	@Override
	public boolean isActionActive()
	{
		// Returns the raw field without checking mHasAuiActive, so an unset ACTIVE reads as
		// inactive.
		return mAuiActive;
	}

	@Override
	public boolean hasActionName()
	{
		// Uses the flag, so a NAME explicitly set to an empty string still counts as present.
		return mHasAuiName;
	}

	@Override
	public boolean hasActionText()
	{
		return mHasAuiText;
	}

	@Override
	public String getActionName()
	{
		// a qualified name yields its second dot-separated part,
		// i.e. register.cancel becomes cancel
		if ( mAuiName.contains("."))
		{
			// Only the element at index 1 is kept, so "a.b.c" yields "b" and anything after a
			// second dot is dropped.
			return mAuiName.split("\\.")[1];
		}
		return mAuiName;


	}

	@Override
	public String getQualifiedActionName()
	{
		// The full NAME value, dots included, as opposed to the shortened form from getActionName.
		return mAuiName;
	}


	@Override
	public String getActionText()
	{
		return mAuiText;
	}

	@Override
	public boolean isVisible()
	{
		// A node with HIDDEN at VISIBLE is still hidden if DEFAULT_VIEW was explicitly set to the
		// never-show view. With DEFAULT_VIEW unset it stays at SHOW_IF_NO_EXPLICIT_VIEW, so only
		// HIDDEN decides.
		return (mAuiHidden == Visibility.VISIBLE && !(mHasAuiDefaultView && mAuiDefaultView == ViewType.SHOW_NEVER));
	}


}
