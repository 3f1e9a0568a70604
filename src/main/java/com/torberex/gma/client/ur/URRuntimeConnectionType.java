/*
 * Lists the rendering connection types; each one holds an Android string resource id, and getText
 * resolves it through a Context.
 */
package com.torberex.gma.client.ur;

import android.content.Context;

import com.torberex.gma.core.R;

public enum URRuntimeConnectionType
{
	DEFAULT(R.string._default);

	private final int mTextIdentifier;

	URRuntimeConnectionType(final int textIdentifier) { mTextIdentifier = textIdentifier; }

	public String getText(Context context) { return context.getString(mTextIdentifier); }
}
