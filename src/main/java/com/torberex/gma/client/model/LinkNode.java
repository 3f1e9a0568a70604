/*
 * Holds the four attributes of a link node: a column name, a field id reference, a name and a tag.
 * Each one has a stored value and a flag that records whether it was ever set. setAttribute parses
 * the text, updates the value and its flag, and then always hands the attribute to the base class,
 * while getAttribute turns the values back into strings.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class LinkNode extends AbstractNode
{
	/*
	 * class members
	 */
	private static final AttributeType[] mAttributeTypes=
	{
		AttributeType.COL_NAME,
		AttributeType.FIELD_ID_REF,
		AttributeType.NAME,
		AttributeType.TAG,
	};

	/*
	 * instance members
	 */

    private String mAuiColName = "";
	/**
	 * Defaults to 0 and is read back as "0" until a FIELD_ID_REF value arrives.
	 */
	private int mAuiFieldIdRef = 0;
	private String mAuiName = "";
	private String mAuiTag = "";

	/**
	 * A flag becomes true on the first assignment of its attribute and is never reset.
	 */
	private boolean mHasAuiColName = false;
	private boolean mHasAuiFieldIdRef = false;
	private boolean mHasAuiName = false;
	private boolean mHasAuiTag = false;

	/*
	 * lifecycle
	 */

	public LinkNode(Application app, int idRef, AbstractNode parent )
	{
		super(app, idRef,parent);
		Log.v("public LinkNode(","app='",app,"', idRef='",idRef,"', parent='",parent,"')");
	}

	/*
	 *  implement prototypical methods
	 */

	@Override
	public final NodeType getType()
	{
		return NodeType.LINK;
	}

	@Override
	public AttributeType[] getAttributeTypes()
	{
		return mAttributeTypes;
	}

	@Override
	public final boolean hasAttribute( AttributeType attr )
	{
		switch (attr)
		{
			case COL_NAME:
				return mHasAuiColName;
			case FIELD_ID_REF:
				return mHasAuiFieldIdRef;
			case NAME:
				return mHasAuiName;
			case TAG:
				return mHasAuiTag;
			default:
				// COL_NAME, FIELD_ID_REF, NAME and TAG are answered here; all other types go to
				// the base class.
				return super.hasAttribute(attr);
		}
	}

	@Override
	public final String getAttribute( AttributeType attr )
	{
		switch (attr)
		{
			case COL_NAME:
				return mAuiColName;
			case FIELD_ID_REF:
				return Integer.toString( mAuiFieldIdRef );
			case NAME:
				return mAuiName;
			case TAG:
				return mAuiTag;
			default:
				return super.getAttribute( attr );
		}
	}

	@Override
	public void setAttribute( AttributeType attr,String value )
	{
		Log.v("public void setAttribute(","attr='",attr,"', value='",value,"')");
		switch( attr )
		{
			case COL_NAME:
				mAuiColName = value;
				mHasAuiColName = true;
				break;
			case FIELD_ID_REF:
				// Text that is not an integer throws NumberFormatException here, before the flag
				// is set and before the base class sees the value.
				mAuiFieldIdRef = Integer.parseInt(value);
				mHasAuiFieldIdRef = true;
				break;
			case NAME:
				mAuiName = value;
				mHasAuiName = true;
				break;
		    case TAG:
				mAuiTag = value;
				mHasAuiTag = true;
				break;
			default:
				break;
		}
		// Runs for every attribute, including ones this node ignores, once the switch finishes
		// without throwing.
		super.setAttribute( attr, value );
	}

	/*
	 * accessors
	 */
	public final String getAuiColName()
	{
		return mAuiColName;
	}

	public final int getAuiFieldIdRef()
	{
		return mAuiFieldIdRef;
	}

	public final String getAuiName()
	{
		return mAuiName;
	}

	public final String getAuiTag()
	{
		return mAuiTag;
	}

	// "has" accessors

	public final boolean hasAuiColName()
	{
		return mHasAuiColName;
	}

	public final boolean hasAuiFieldIdRef()
	{
		return mHasAuiFieldIdRef;
	}

	public final boolean hasAuiName()
	{
		return mHasAuiName;
	}

	public final boolean hasAuiTag()
	{
		return mHasAuiTag;
	}
}
