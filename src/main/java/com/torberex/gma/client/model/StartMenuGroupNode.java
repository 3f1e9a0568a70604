/*
 * Holds the attributes of a start-menu group, a smaller set than a start-menu command's, with no
 * COMMENT, EXEC or WAITING. setAttribute parses incoming strings into typed fields and sets their
 * received flags, and getAttribute reads them back as strings. Types outside the set fall through
 * to AbstractNode.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class StartMenuGroupNode
	extends AbstractNode
{
	/**
	 * getAttributeTypes returns this one static array to every caller, so it must not be changed.
	 */
	private final static AttributeType[] mAttributeTypes =
	{
		AttributeType.DISABLED,
		AttributeType.HIDDEN,
		AttributeType.IMAGE,
		AttributeType.NAME,
		AttributeType.TAG,
		AttributeType.TEXT
	};
	
	/**
	 * Defaults are enabled, VISIBLE and empty strings, and they are returned until the matching
	 * attribute is received.
	 */
	private boolean mAuiDisabled = false;
	
	private Visibility mAuiHidden = Visibility.VISIBLE;
	
	private String mAuiImage = "";
	
	private String mAuiName = "";
	
	private String mAuiTag = "";
	
	private String mAuiText = "";
	
	private boolean mHasAuiDisabled = false;
	
	private boolean mHasAuiHidden = false;
	
	private boolean mHasAuiImage = false;
	
	private boolean mHasAuiName = false;
	
	private boolean mHasAuiTag = false;
	
	private boolean mHasAuiText = false;
	
	public StartMenuGroupNode(Application app, int idRef, AbstractNode parent)
	{
		super(app, idRef, parent);
		
		Log.v("public StartMenuGroupNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}
	
	@Override
	public final NodeType getType()
	{
		return NodeType.START_MENU_GROUP;
	}
	
	@Override
	public AttributeType[] getAttributeTypes()
	{
		return mAttributeTypes;
	}
	
	@Override
	public final boolean hasAttribute(AttributeType attr)
	{
		// Reports reception only, so an unset DISABLED and a received "0" both read back as "0"
		// but differ here.
		switch(attr)
		{
			case DISABLED:
				return mHasAuiDisabled;
			case HIDDEN:
				return mHasAuiHidden;
			case IMAGE:
				return mHasAuiImage;
			case NAME:
				return mHasAuiName;
			case TAG:
				return mHasAuiTag;
			case TEXT:
				return mHasAuiText;
			default:
				return super.hasAttribute(attr);
		}
	}
	
	@Override
	public final String getAttribute(AttributeType attr)
	{
		switch(attr)
		{
			case DISABLED:
				// A received "5" reads back as "1", because only whether the number was non-zero
				// is kept.
				return mAuiDisabled ? "1" : "0";
			case HIDDEN:
				return mAuiHidden.getDvmName();
			case IMAGE:
				return mAuiImage;
			case NAME:
				return mAuiName;
			case TAG:
				return mAuiTag;
			case TEXT:
				return mAuiText;
			default:
				return super.getAttribute(attr);
		}
	}
	
	@Override
	public void setAttribute(AttributeType attr, String value)
	{
		Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
		
		// Values are parsed before the flag is set, so a failed parse leaves both unchanged and
		// skips the superclass call.
		switch(attr)
		{
			case DISABLED:
				// Any non-zero integer means disabled, and a non-numeric string throws
				// NumberFormatException.
				mAuiDisabled = Integer.parseInt(value) != 0;
				mHasAuiDisabled = true;
				break;
				
			case HIDDEN:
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
				
			case TAG:
				mAuiTag = value;
				mHasAuiTag = true;
				break;
				
			case TEXT:
				mAuiText = value;
				mHasAuiText = true;
				break;
		}
		
		// Called for every attribute, whether or not it was stored here.
		super.setAttribute(attr, value);
	}
	
	public final boolean isAuiDisabled()
	{
		return mAuiDisabled;
	}
	
	public final Visibility getAuiHidden()
	{
		return mAuiHidden;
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
	
	public final boolean hasAuiDisabled()
	{
		return mHasAuiDisabled;
	}
	
	public final boolean hasAuiHidden()
	{
		return mHasAuiHidden;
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
}
