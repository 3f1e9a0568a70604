/*
 * Describes a rendering mode and an optional base URL, parsed from a text value.
 */
package com.torberex.gma.vm.connection;

import com.torberex.gma.core.android.Log;

import java.util.Locale;

public class Rendering {

	public enum Type {
		UNDEFINED,
		/**
		 * parse returns UNKNOWN for a null value and for a name that matches no constant; no code
		 * in this file produces UNDEFINED.
		 */
		UNKNOWN,//for values out of those defined in this enum
		NATIVE,
		UNIVERSAL
	}

	private final Type mType;
	private boolean mHasUri = false;
	private String mUrl;

	Rendering(Type type) {
		mType = type;
	}

	/**
	 * Takes the text before the first plus sign as the type name, case-insensitively, and the part
	 * after "=" in the second segment as the URL. For example, native+base="gbc" gives type NATIVE
	 * with URL gbc, and a second segment without "=" leaves no URL set.
	 */
	public static Rendering parse(String value) {
		Log.v("public Rendering parse(value='",value,"')");
		if ( value!=null ) {
			String[] splitValue = value.split("\\+");
			String valueName = splitValue[0];
			try {
				Type renderingType = Type.valueOf(valueName.toUpperCase(Locale.ROOT));
				Rendering rendering = new Rendering(renderingType);
				if ( splitValue.length>1 ) {// add url if present
					String[] splitGbcUrl = splitValue[1].split("=", 2);
					if ( splitGbcUrl.length==2 ) {// add rendering baseUrl if present
						String url = splitGbcUrl[1];
						// At most one quote character is removed from each end, and each end is
						// checked on its own, so mismatched quotes are stripped too.
						if ( url.startsWith("\"") || url.startsWith("'") ) {
							url = url.substring(1);
						}
						if ( url.endsWith("\"") || url.endsWith("'") ) {
							url = url.substring(0, url.length() - 1);
						}
						rendering.setUrl(url);
					}
				}
				return rendering;
			} catch ( IllegalArgumentException e ) {
				Log.w(e);
			}
		}
		return new Rendering(Type.UNKNOWN);
	}

	public void setUrl(String url) {
		Log.v("public void setRenderingBaseUri(url='",url,"')");
		mHasUri = true;
		mUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}

	public boolean hasUri() {
		return mHasUri;
	}

	public Type getType() {
		return mType;
	}
}
