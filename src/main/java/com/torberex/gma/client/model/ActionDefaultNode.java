/*
 * Stores the attributes of an ACTION_DEFAULT node as typed fields, each paired with a flag that
 * records whether it was ever set. setAttribute takes string values and stores them. CONTEXT_MENU
 * and DEFAULT_VIEW are first turned into ViewType through fromDvmName. getAttribute turns them
 * back into strings through getDvmName, and hasAttribute answers from the flags. Attribute types
 * outside the listed set are handled by the parent class, and setAttribute forwards every call to
 * the parent after updating local state. The typed getters hand back the stored value, or its
 * default if the attribute was never set.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class ActionDefaultNode extends AbstractNode
{
	// @formatter:off
	private static final AttributeType[] mAttributeTypes =
	{
		AttributeType.ACCELERATOR_NAME,
		AttributeType.ACCELERATOR_NAME2,
		AttributeType.ACCELERATOR_NAME3,
		AttributeType.ACCELERATOR_NAME4,
		AttributeType.COMMENT,
		AttributeType.CONTEXT_MENU,
		AttributeType.DEFAULT_VIEW,
		AttributeType.IMAGE,
		AttributeType.NAME,
		AttributeType.TAG,
		AttributeType.TEXT,
		AttributeType.VALIDATE,
	};
	// @formatter:on

	private String mAuiAcceleratorName = "";
	private String mAuiAcceleratorName2 = "";
	private String mAuiAcceleratorName3 = "";
	private String mAuiAcceleratorName4 = "";
	private String mAuiComment = "";
	/**
	 * Both view attributes start as SHOW_IF_NO_EXPLICIT_VIEW, so getAttribute returns that value's
	 * DVM name even before anything is set.
	 */
	private ViewType mAuiContextMenu = ViewType.SHOW_IF_NO_EXPLICIT_VIEW;
	private ViewType mAuiDefaultView = ViewType.SHOW_IF_NO_EXPLICIT_VIEW;
	private String mAuiImage = "";
	private String mAuiName = "";
	private String mAuiTag = "";
	private String mAuiText = "";
	private String mAuiValidate = "";

	/**
	 * A flag becomes true the first time its attribute is set and nothing here clears it, so an
	 * explicit empty string can be told apart from the untouched default.
	 */
	private boolean mHasAuiAcceleratorName = false;
	private boolean mHasAuiAcceleratorName2 = false;
	private boolean mHasAuiAcceleratorName3 = false;
	private boolean mHasAuiAcceleratorName4 = false;
	private boolean mHasAuiComment = false;
	private boolean mHasAuiContextMenu = false;
	private boolean mHasAuiDefaultView = false;
	private boolean mHasAuiImage = false;
	private boolean mHasAuiName = false;
	private boolean mHasAuiTag = false;
	private boolean mHasAuiText = false;
	private boolean mHasAuiValidate = false;

	public ActionDefaultNode(final Application app, final int idRef, final AbstractNode parent)
	{
		super(app, idRef, parent);

		Log.v("public ActionDefaultNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	@Override
	public final NodeType getType()
	{
		return NodeType.ACTION_DEFAULT;
	}

	/**
	 * This returns the shared static array itself, so writing into the result would change the
	 * list for every instance.
	 */
	@Override
	public AttributeType[] getAttributeTypes()
	{
		return mAttributeTypes;
	}

	@Override
	public final boolean hasAttribute(final AttributeType attr)
	{
		// Only the twelve listed types are answered from local flags; any other type gets the
		// parent's answer.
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
			case COMMENT:
				return mHasAuiComment;
			case CONTEXT_MENU:
				return mHasAuiContextMenu;
			case DEFAULT_VIEW:
				return mHasAuiDefaultView;
			case IMAGE:
				return mHasAuiImage;
			case NAME:
				return mHasAuiName;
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
		// Unset attributes come back as their defaults, an empty string or the default view name,
		// so check hasAttribute to tell "unset" from "empty".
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
			case COMMENT:
				return mAuiComment;
			case CONTEXT_MENU:
				return mAuiContextMenu.getDvmName();
			case DEFAULT_VIEW:
				return mAuiDefaultView.getDvmName();
			case IMAGE:
				return mAuiImage;
			case NAME:
				return mAuiName;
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

		// Each recognised case stores the value and raises its flag together, which keeps
		// getAttribute and hasAttribute consistent.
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
			case COMMENT:
				mAuiComment = value;
				mHasAuiComment = true;
				break;
			case CONTEXT_MENU:
				// The view attributes are converted on the way in, so the stored value is a
				// ViewType and getAttribute re-encodes it instead of echoing the raw string.
				mAuiContextMenu = ViewType.fromDvmName(value);
				mHasAuiContextMenu = true;
				break;
			case DEFAULT_VIEW:
				mAuiDefaultView = ViewType.fromDvmName(value);
				mHasAuiDefaultView = true;
				break;
			case IMAGE:
				mAuiImage = value;
				mHasAuiImage = true;
				break;
			case NAME:
				mAuiName = value;
				mHasAuiName = true;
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
			// Unrecognised types change no local field; they only reach the parent call below.
			default:
				break;
		}

		// The parent is called for every attribute, handled or not, and only after the local
		// fields hold the new value.
		super.setAttribute(attr, value);
	}

	/**
	 * The typed getters do no conversion and return the stored field directly, or its initial
	 * default if the attribute was never set.
	 */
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

	public final String getAuiComment()
	{
		return mAuiComment;
	}

	/**
	 * Returns the enum rather than the DVM-name string that getAttribute produces.
	 */
	public final ViewType getAuiContextMenu()
	{
		return mAuiContextMenu;
	}

	public final ViewType getAuiDefaultView()
	{
		return mAuiDefaultView;
	}

	public final String getAuiImage()
	{
		return mAuiImage;
	}

	public final String getAuiName()
	{
		return mAuiName;
	}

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

	/**
	 * These mirror hasAttribute for each attribute and let callers avoid the switch.
	 */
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

	public final boolean hasAuiImage()
	{
		return mHasAuiImage;
	}

	public final boolean hasAuiName()
	{
		return mHasAuiName;
	}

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
}
