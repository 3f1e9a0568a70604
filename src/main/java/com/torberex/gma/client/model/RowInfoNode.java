/*
 * Tracks whether a row is selected as a boolean, with a flag saying whether SELECTED was ever
 * received. Only that type is answered locally; all others, and every update, are passed on to
 * AbstractNode.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class RowInfoNode
 			extends AbstractNode
{
	private static final AttributeType[] mAttributeTypes =
	{
		AttributeType.SELECTED,
	};

	private boolean mAuiSelected = false;

	private boolean mHasAuiSelected = false;

	public RowInfoNode(final Application app, final int idRef, final AbstractNode parent)
	{
		super(app, idRef, parent);
		Log.v("public RowInfoNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	@Override
	public final NodeType getType()
	{
		return NodeType.ROW_INFO;
	}

	@Override
	public AttributeType[] getAttributeTypes()
	{
		return mAttributeTypes;
	}

	@Override
	public final boolean hasAttribute(final AttributeType attr)
	{
		switch (attr)
		{
		case SELECTED: return mHasAuiSelected;
		default:
			return super.hasAttribute(attr);
		}
	}

	@Override
	public final String getAttribute(final AttributeType attr)
	{
		switch (attr)
		{
		// Always yields "1" or "0", whatever numeric form was set.
		case SELECTED: return mAuiSelected ? "1" : "0";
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
		case SELECTED:
			// Any nonzero integer counts as selected, so "2" or "-1" reads back as "1". A
			// non-numeric value throws NumberFormatException before the flag or the superclass is
			// touched.
			mAuiSelected = Integer.parseInt(value) != 0;
			mHasAuiSelected = true;
			break;
		default:
			break;
		}

		super.setAttribute(attr, value);
	}

	public final boolean isAuiSelected()
	{
		return mAuiSelected;
	}

	public final boolean hasAuiSelected()
	{
		return mHasAuiSelected;
	}
}
