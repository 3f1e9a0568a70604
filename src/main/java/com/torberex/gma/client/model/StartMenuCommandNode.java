/*
 * Holds the attributes of a start-menu command entry as typed fields, each paired with a flag that
 * records whether the attribute has been received. setAttribute parses incoming strings into the
 * fields, getAttribute formats them back, and hasAttribute reports the flags. Any attribute type
 * outside this set is left to AbstractNode.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class StartMenuCommandNode
	extends AbstractNode
{
	/**
	 * Shared static array that getAttributeTypes hands to every caller as the same instance.
	 */
	private final static AttributeType[] mAttributeTypes =
	{
		AttributeType.COMMENT,
		AttributeType.DISABLED,
		AttributeType.EXEC,
		AttributeType.HIDDEN,
		AttributeType.IMAGE,
		AttributeType.NAME,
		AttributeType.TAG,
		AttributeType.TEXT,
		AttributeType.WAITING
	};
	
	private String mAuiComment = "";
	
	/**
	 * Starts out enabled and VISIBLE, and getAttribute reports these defaults as "0" and the
	 * visible name until setAttribute replaces them.
	 */
	private boolean mAuiDisabled = false;
	
	private String mAuiExec = "";
	
	private Visibility mAuiHidden = Visibility.VISIBLE;
	
	private String mAuiImage = "";
	
	private String mAuiName = "";
	
	private String mAuiTag = "";
	
	private String mAuiText = "";
	
	private int mAuiWaiting = 0;
	
	private boolean mHasAuiComment = false;
	
	private boolean mHasAuiDisabled = false;
	
	private boolean mHasAuiExec = false;
	
	private boolean mHasAuiHidden = false;
	
	private boolean mHasAuiImage = false;
	
	private boolean mHasAuiName = false;
	
	private boolean mHasAuiTag = false;
	
	private boolean mHasAuiText = false;
	
	private boolean mHasAuiWaiting = false;
	
	public StartMenuCommandNode(Application app, int idRef, AbstractNode parent)
	{
		super(app, idRef, parent);
		
		Log.v("public StartMenuCommandNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}
	
	@Override
	public final NodeType getType()
	{
		return NodeType.START_MENU_COMMAND;
	}
	
	@Override
	public AttributeType[] getAttributeTypes()
	{
		return mAttributeTypes;
	}
	
	@Override
	public final boolean hasAttribute(AttributeType attr)
	{
		// A true result only means the attribute was received, since every field also has a
		// readable default.
		switch(attr)
		{
			case COMMENT:
				return mHasAuiComment;
			case DISABLED:
				return mHasAuiDisabled;
			case EXEC:
				return mHasAuiExec;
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
			case WAITING:
				return mHasAuiWaiting;
			default:
				return super.hasAttribute(attr);
		}
	}
	
	@Override
	public final String getAttribute(AttributeType attr)
	{
		switch(attr)
		{
			case COMMENT:
				return mAuiComment;
			case DISABLED:
				// DISABLED is written back as "1" or "0". A received "2" reads back as "1",
				// because setAttribute keeps only whether the number was non-zero.
				return mAuiDisabled ? "1" : "0";
			case EXEC:
				return mAuiExec;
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
			case WAITING:
				return Integer.toString(mAuiWaiting);
			default:
				return super.getAttribute(attr);
		}
	}
	
	@Override
	public void setAttribute(AttributeType attr, String value)
	{
		Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
		
		// Values are parsed before the flag is set, so a parse failure leaves both the field and
		// its flag unchanged and skips the superclass call.
		switch(attr)
		{
			case COMMENT:
				mAuiComment = value;
				mHasAuiComment = true;
				break;
				
			case DISABLED:
				// Any non-zero integer counts as disabled, and a non-numeric string throws
				// NumberFormatException.
				mAuiDisabled = Integer.parseInt(value) != 0;
				mHasAuiDisabled = true;
				break;
				
			case EXEC:
				mAuiExec = value;
				mHasAuiExec = true;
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
				
			case WAITING:
				// Kept as the parsed number, so getAttribute returns its canonical form, for
				// example "007" comes back as "7".
				mAuiWaiting = Integer.parseInt(value);
				mHasAuiWaiting = true;
				break;
		}
		
		// The superclass receives every attribute, including those stored here.
		super.setAttribute(attr, value);
	}
	
	public final String getAuiComment()
	{
		return mAuiComment;
	}
	
	public final boolean isAuiDisabled()
	{
		return mAuiDisabled;
	}
	
	public final String getAuiExec()
	{
		return mAuiExec;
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
	
	public final int getAuiWaiting()
	{
		return mAuiWaiting;
	}
	
	public final boolean hasAuiComment()
	{
		return mHasAuiComment;
	}
	
	public final boolean hasAuiDisabled()
	{
		return mHasAuiDisabled;
	}
	
	public final boolean hasAuiExec()
	{
		return mHasAuiExec;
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
	
	public final boolean hasAuiWaiting()
	{
		return mHasAuiWaiting;
	}
}
