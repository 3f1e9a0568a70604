/*
 * Holds, for one view, the raw style strings last applied by StylesManager, which compares new
 * attribute values against them to decide what changed. A null field means no value is applied, so
 * a later non-null value counts as a change. The setters only log and store.
 */
package com.torberex.gma.client.styles;

import com.torberex.gma.core.android.Log;

class ViewNodeStyle
{
	/**
	 * Colour strings are kept unparsed; StylesManager turns them into ints only when sending a
	 * callback.
	 */
	private String  mBackgroundColor;
	private String  mDefaultTTFColor;
	private String  mTextColor;
	/**
	 * Filled only while the view is highlighted, and set back to null by StylesManager when
	 * highlighting ends, so it can be compared again on the next highlight.
	 */
	private String  mHighlightTextColor;
	/**
	 * Set when a highlight background was sent, so StylesManager can send a single RESTORE once
	 * highlighting stops.
	 */
	private boolean mIsBackgroundHighlighted;
	/**
	 * Holds the size text such as "12pt", not the pixel value, so an equal string skips the
	 * conversion and the callback.
	 */
	private String  mTextFontSize;
	/**
	 * Family, weight and style are compared separately, but a change in any of them rebuilds a
	 * single Typeface from all three.
	 */
	private String  mTextFontFamily;
	private String  mTextFontWeight;
	private String  mTextFontStyle;
	/**
	 * spellCheck and textFormat are passed to the listener as strings, with no parsing here or in
	 * StylesManager.
	 */
	private String  mSpellCheck;
	private String  mTextFormat;

	public void setDefaultTTFColorColor( String defaultTTFColor )
	{
		Log.v( "public void setDefaultTTFColorColor(defaultTTFColor='", defaultTTFColor, "')" );
		mDefaultTTFColor = defaultTTFColor;
	}

	public String getDefaultTTFColor()
	{
		return mDefaultTTFColor;
	}

	public void setBackgroundColor( String backgroundColor )
	{
		Log.v( "public void setBackgroundColor(backgroundColor='", backgroundColor, "')" );
		mBackgroundColor = backgroundColor;
	}

	public String getBackgroundColor()
	{
		return mBackgroundColor;
	}

	public void setTextColor( String textColor )
	{
		Log.v( "public void setTextColor(textColor='", textColor, "')" );
		mTextColor = textColor;
	}

	public String getTextColor()
	{
		return mTextColor;
	}

	@SuppressWarnings( "SameParameterValue" )
	public void setHighlightTextColor( String highlightTextColor )
	{
		Log.v( "public void setTextColor(textColor='", highlightTextColor, "')" );
		mHighlightTextColor = highlightTextColor;
	}

	public String getHighlightTextColor()
	{
		return mHighlightTextColor;
	}

	@SuppressWarnings( "SameParameterValue" )
	public void setIsBackgroundHighlighted( boolean isBackgroundHighlighted )
	{
		Log.v( "public void setIsBackgroundHighlighted(isBackgroundHighlighted='", isBackgroundHighlighted, "')" );
		mIsBackgroundHighlighted = isBackgroundHighlighted;
	}

	public boolean isBackgroundHighlighted()
	{
		return mIsBackgroundHighlighted;
	}

	public void setTextFontSize( String textFontSize )
	{
		Log.v( "public void setTextFontSize(textFontSize='", textFontSize, "')" );
		mTextFontSize = textFontSize;
	}

	public String getTextFontSize()
	{
		return mTextFontSize;
	}

	public void setTextFontFamily( String textFontFamily )
	{
		Log.v( "public void setTextFontFamily(textFontFamily='", textFontFamily, "')" );
		mTextFontFamily = textFontFamily;
	}

	public String getTextFontFamily()
	{
		return mTextFontFamily;
	}

	public void setTextFontWeight( String textFontWeight )
	{
		Log.v( "public void setTextFontWeight(textFontWeight='", textFontWeight, "')" );
		mTextFontWeight = textFontWeight;
	}

	public String getTextFontWeight()
	{
		return mTextFontWeight;
	}

	public void setTextFontStyle( String textFontStyle )
	{
		Log.v( "public void setTextFontStyle(textFontStyle='", textFontStyle, "')" );
		mTextFontStyle = textFontStyle;
	}

	public String getTextFontStyle()
	{
		return mTextFontStyle;
	}

	public void setSpellCheck( String spellCheck )
	{
		Log.v( "public void setSpellCheck(spellCheck='", spellCheck, "')" );
		mSpellCheck = spellCheck;
	}

	public String getSpellCheck()
	{
		return mSpellCheck;
	}

	public void setTextFormat( String textFormat )
	{
		Log.v( "public void setTextFormat(textFormat='", textFormat, "')" );
		mTextFormat = textFormat;
	}

	public String getTextFormat()
	{
		return mTextFormat;
	}
}
