/*
 * Converts style attribute strings into Android text settings and reads highlight state. A font
 * size string becomes a pixel value, and font style, weight and family strings become a Typeface.
 * Whether a view is highlighted comes from the nearest multiple-values container node.
 * StylesManager calls these helpers while applying styles, and they keep no state of their own.
 */
package com.torberex.gma.client.styles;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;

import com.torberex.gma.client.model.AbstractMultipleValuesContainerNode;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.INode;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;

public class StyleManagerHelper
{
	/**
	 * textFontSize must not be null. The leading run of digits and dots becomes the number, and
	 * everything from the first other character on becomes the unit, so "1.5em" splits into "1.5"
	 * and "em". The result always goes through applyDimension, which returns pixels.
	 */
	public static float convertStyleFontSizeToFloat( Context context, String textFontSize )
	{
		Log.v( "public float convertStyleFontSizeToFloat(context='", context, "', textFontSize='", textFontSize, "')" );
		String fontSizeFloat = "";
		String fontSizeUnit = "";
		// Stays PX for "em" and for named sizes, because those branches already compute the size
		// that is then passed on as pixels; only "pt" switches to points, so "12pt" means 12
		// points converted for this display.
		int fontSizeType = TypedValue.COMPLEX_UNIT_PX;
		float size = 1;
		int length = textFontSize.length();
		// Split the numeric part from the unit suffix
		for( int i = 0; i < length; i++ )
		{
			char c = textFontSize.charAt( i );
			if( c == '.' || Character.isDigit( c ) )
			{
				fontSizeFloat += c;
			}
			else
			{
				fontSizeUnit = textFontSize.substring( i );
				break;
			}
		}

		switch( fontSizeUnit )
		{
			case "pt":
				size = Float.parseFloat( fontSizeFloat );
				fontSizeType = TypedValue.COMPLEX_UNIT_PT;
				break;
			case "em":
				// Only this branch catches a bad number, and size then keeps its initial 1, so the
				// result is one default text size. Example: "2em" with a default text size of 14
				// gives 28.
				try
				{
					size = Float.parseFloat( fontSizeFloat );
				}
				catch( NumberFormatException e )
				{
					Log.i( "'", fontSizeFloat, "' isn't a valid floating point value" );
				}

				size *= ActivityHelper.getDefaultTextSize( context );
				break;
			default:
				// Any other unit string is looked up by name, and the numeric part is ignored.
				AbstractNode.FontSize fs = AbstractNode.FontSize.fromDvmName( fontSizeUnit );
				size = fs.getValue( context );
				break;
		}

		return TypedValue.applyDimension( fontSizeType, size, context.getResources().getDisplayMetrics() );
	}

	static Typeface convertStyleFontStylesToTypeface( String textFontStyle, String textFontWeight, String textFontFamily )
	{
		Typeface textTypeface = null;
		int style = Typeface.NORMAL;
		// "italic" and "oblique" both set ITALIC, and "bold", "demi-bold" and "black" set BOLD;
		// any other weight stays normal. Both bits together make BOLD_ITALIC.
		if( textFontStyle != null && ( textFontStyle.equals( "italic" ) || textFontStyle.equals( "oblique" ) ) )
		{
			style |= Typeface.ITALIC;
		}
		if( textFontWeight != null &&
		    ( textFontWeight.equals( "bold" ) || textFontWeight.equals( "demi-bold" ) || textFontWeight.equals( "black" ) ) )
		{
			style |= Typeface.BOLD;
		}
		// The shared constants are used only for plain cases. For example, family "serif" with
		// weight "bold" skips them and reaches Typeface.create("serif", BOLD), and a null family
		// with italic reaches create with a null name.
		if( textFontFamily == null )
		{
			if( style == Typeface.NORMAL )
			{
				textTypeface = Typeface.DEFAULT;
			}
			else if( style == Typeface.BOLD )
			{
				textTypeface = Typeface.DEFAULT_BOLD;
			}
		}
		else if( textFontFamily.equals( "monospace" ) && style == Typeface.NORMAL )
		{
			textTypeface = Typeface.MONOSPACE;
		}
		else if( textFontFamily.equals( "sans-serif" ) && style == Typeface.NORMAL )
		{
			textTypeface = Typeface.SANS_SERIF;
		}
		else if( textFontFamily.equals( "serif" ) && style == Typeface.NORMAL )
		{
			textTypeface = Typeface.SERIF;
		}

		if( textTypeface == null )
		{
			textTypeface = Typeface.create( textFontFamily, style );
		}

		return textTypeface;
	}

	/**
	 * The node itself is used if it is a container, otherwise its nearest container ancestor. With
	 * neither, the view counts as not highlighted and no controller is asked.
	 */
	static boolean viewIsHighlighted( View view, INode node )
	{
		AbstractMultipleValuesContainerNode highlightMultipleValuesContainerNode;
		if( node instanceof AbstractMultipleValuesContainerNode )
		{
			highlightMultipleValuesContainerNode = (AbstractMultipleValuesContainerNode)node;
		}
		else
		{
			highlightMultipleValuesContainerNode = node.getAncestor( AbstractMultipleValuesContainerNode.class );
		}
		return( null != highlightMultipleValuesContainerNode ) &&
		       highlightMultipleValuesContainerNode.getController().isViewHighlighted( view, node );
	}
}
