/*
 * Tracks, for each view, the style strings last applied from its node, and reports only changes to
 * an OnStyleChangedListener. apply expands the requested styles and resolves each attribute
 * through the node. It then compares the value with the view's cached ViewNodeStyle, updates the
 * cache and fires the matching callback. mViewStyles holds that cache by view, and mNodeViews
 * records which views each node was applied to, so delete can drop their caches. stop clears only
 * the cache, so the next apply reports every non-null value again.
 */
package com.torberex.gma.client.styles;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.INode;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class StylesManager
{
	/**
	 * Colour int sent with a RESTORE status; the font size path uses a literal -1 in the same
	 * role.
	 */
	private static final int    INVALID_INT          = -1;
	public static final String  STYLE_DEFAULT_TTF_COLOR  = "defaultTTFColor";
	private final Activity                  mActivity;
	/**
	 * Keyed by the view object passed to apply, so lookups rely on that object's equals and
	 * hashCode.
	 */
	private final HashMap<Object, ViewNodeStyle> mViewStyles = new HashMap<>();
	/**
	 * Each list holds a view once, because apply checks contains before adding.
	 */
	private final HashMap<INode, List<Object>>   mNodeViews  = new HashMap<>();

	/**
	 * Each name is the attribute key passed to the node. ALL, TEXT and BACKGROUND have empty names
	 * and only act as groups expanded by apply; if they reach the switch they hit its default
	 * branch and do nothing.
	 */
	public enum Style
	{
		ALL(""),
		TEXT(""),
		BACKGROUND(""),
		BACKGROUND_COLOR( "backgroundColor" ),
		TEXT_COLOR( "textColor" ),
		FONT_FAMILY( "fontFamily" ),
		FONT_SIZE( "fontSize" ),
		FONT_STYLE( "fontStyle" ),
		FONT_WEIGHT( "fontWeight" ),
		HIGHLIGHT_COLOR( "highlightColor" ),
		HIGHLIGHT_TEXT_COLOR( "highlightTextColor" ),
		SPELL_CHECK( "spellCheck" ),
		TEXT_FORMAT( "textFormat" ),
		DEFAULTTTF_COLOR(STYLE_DEFAULT_TTF_COLOR);

		private String mName;

		Style( String name )
		{
			mName = name;
		}

		public String getName()
		{
			return mName;
		}

	}

	/**
	 * Sent with each callback: OK carries a new value, and RESTORE means the attribute went from a
	 * value to null or highlighting ended. NOK marks no change and never reaches the listener,
	 * because callbacks fire only for changes.
	 */
	@SuppressWarnings( "unused" )
	public enum Status
	{
		OK,
		NOK,
		RESTORE
	}

	public StylesManager( Activity activity )
	{
		Log.v( "public StylesManager(activity='", activity, "')" );
		mActivity = activity;
	}

	/**
	 * Passes null as limitParentNode to the node lookups.
	 */
	public void apply( final OnStyleChangedListener callback, final INode node, Object view, final Style... styles )
	{
		Log.v( "public void apply(callback='", callback, "', node='", node, "', view='", view, "', styles='", styles, "')" );
		apply( callback, node, view, null, styles );
	}

	/**
	 * view must be an android View when HIGHLIGHT_COLOR or HIGHLIGHT_TEXT_COLOR is handled, since
	 * it is cast there. limitParentNode goes to every attribute lookup except SPELL_CHECK and
	 * TEXT_FORMAT.
	 */
	public void apply( final OnStyleChangedListener callback,
	                   final INode node, Object view, Class<?> limitParentNode, final Style... styles )
	{
		Log.v( "public void apply(callback='", callback, "', node='", node, "', view='", view, "', styles='", styles, "')" );

		List<Style> _styles = new ArrayList<>();
		// ALL expands only when it is the sole argument, and it then yields every constant,
		// including the three group names, which do nothing. Mixed with other styles, ALL is kept
		// as it is and also does nothing.
		if( styles.length == 1 && styles[0] == Style.ALL )
		{
			_styles = Arrays.asList( Style.values() );
		}
		else
		{
			for( Style style : styles )
			{
				// TEXT does not include SPELL_CHECK, and BACKGROUND does not include
				// DEFAULTTTF_COLOR; those must be named directly.
				if( style == Style.TEXT )
				{
					_styles.addAll( Arrays.asList( new Style[] { Style.TEXT_COLOR, Style.HIGHLIGHT_TEXT_COLOR, Style.FONT_FAMILY, Style.FONT_SIZE, Style.FONT_STYLE, Style.FONT_WEIGHT, Style.TEXT_FORMAT } ) );
				}
				else if( style == Style.BACKGROUND )
				{
					_styles.addAll( Arrays.asList( new Style[] { Style.BACKGROUND_COLOR, Style.HIGHLIGHT_COLOR } ) );
				}
				else
				{
					_styles.add( style );
				}
			}
		}

		// Each pass handles one style and fires at most one callback. A repeat finds the cache
		// already updated and stays silent, so the FONT_FAMILY, FONT_WEIGHT and FONT_STYLE entries
		// from TEXT report the typeface once.
		for( Style style : _styles )
		{
			boolean hasNodeStyle;
			// The cache entry and the node-to-view link are created on first use, even if no style
			// turns out to have changed.
			ViewNodeStyle viewNodeStyle = mViewStyles.get( view );
			hasNodeStyle = viewNodeStyle != null;
			if( !hasNodeStyle )
			{
				viewNodeStyle = new ViewNodeStyle();
				mViewStyles.put( view, viewNodeStyle );
			}

			boolean hasNodeView;
			List<Object> nodeViews = mNodeViews.get( node );
			hasNodeView = nodeViews != null;
			if( !hasNodeView )
			{
				nodeViews = new ArrayList<>();
				nodeViews.add( view );
				mNodeViews.put( node, nodeViews );
			}
			else if( !nodeViews.contains( view ) )
			{
				nodeViews.add( view );
			}

			// All results are reset for each style, so flags from an earlier style never fire
			// twice.
			boolean backgroundColorChanged = false;
			boolean  defaultTTFColorChanged = false;
			boolean textColorChanged = false;
			boolean highlightTextColorChanged = false;
			boolean highlightBackgroundColorChanged = false;
			boolean fontSizeChanged = false;
			boolean textFontFamilyChanged = false;
			boolean textFontWeightChanged = false;
			boolean textFontStyleChanged = false;
			boolean spellCheckChanged = false;
			boolean textFormatChanged = false;

			Status backgroundColorStatus = Status.NOK;
			int backgroundColorInt = 0;
			Status defaultTTFColorStatus = Status.NOK;
			int defaultTTFColorInt = 0;
			Status highlightBackgroundColorStatus = Status.NOK;
			int highlightBackgroundColorInt = 0;
			Status textColorStatus = Status.NOK;
			int textColorInt = 0;
			Status highlightTextColorStatus = Status.NOK;
			int highlightTextColorInt = 0;
			Status textFontSizeStatus = Status.NOK;
			float textFontSizeFloat = 0;
			Status textTypefaceStatus = Status.NOK;
			Typeface textTypeface = null;

			Status spellCheckStatus = Status.NOK;
			String spellCheckValue = "yes";
			Status textFormatStatus = Status.NOK;
			String textFormatValue = null;
			switch( style )
			{
				default:
					break;

				case DEFAULTTTF_COLOR:
					// The plain string rule used by most cases: null to null, or equal strings, is
					// no change. Null to a value, or a new value, gives OK with the parsed colour,
					// and a value to null gives RESTORE with INVALID_INT.
					String defaultTTFColor = node.getStyleAttributeString( style.getName(), limitParentNode );
				if( viewNodeStyle.getDefaultTTFColor() == null )
				{
					defaultTTFColorChanged = defaultTTFColor != null;
				}
				else
				{
					defaultTTFColorChanged = !viewNodeStyle.getDefaultTTFColor().equals( defaultTTFColor );
				}

				if( defaultTTFColorChanged )
				{
					viewNodeStyle.setDefaultTTFColorColor( defaultTTFColor );
					defaultTTFColorStatus = ( defaultTTFColor != null ) ? Status.OK : Status.RESTORE;
					// Parsing runs only for OK, so stringColorToColorId is never given null.
					defaultTTFColorInt = defaultTTFColorStatus == Status.OK ? StyleHelper
							.stringColorToColorId( defaultTTFColor ) : INVALID_INT;
				}
				else
				{
					defaultTTFColorStatus = Status.NOK;
					defaultTTFColorInt = INVALID_INT;
				}
				break;



				case BACKGROUND_COLOR:
					String backgroundColor = node.getStyleAttributeString( style.getName(), limitParentNode );
					if( viewNodeStyle.getBackgroundColor() == null )
					{
						backgroundColorChanged = backgroundColor != null;
					}
					else
					{
						backgroundColorChanged = !viewNodeStyle.getBackgroundColor().equals( backgroundColor );
					}

					if( backgroundColorChanged )
					{
						viewNodeStyle.setBackgroundColor( backgroundColor );
						backgroundColorStatus = ( backgroundColor != null ) ? Status.OK : Status.RESTORE;
						backgroundColorInt = backgroundColorStatus == Status.OK ? StyleHelper
								.stringColorToColorId( backgroundColor ) : INVALID_INT;
					}
					else
					{
						backgroundColorStatus = Status.NOK;
						backgroundColorInt = INVALID_INT;
					}
					break;

				case HIGHLIGHT_COLOR:
					// While highlighted, this reports on every apply, not only on change. It sends
					// the style colour, or the activated_background resource when none is set. The
					// stored flag lets a later pass send RESTORE exactly once after highlighting
					// ends.
					if( StyleManagerHelper.viewIsHighlighted( (View)view, node ) )
					{
						highlightBackgroundColorChanged = true;
						viewNodeStyle.setIsBackgroundHighlighted( true );

						String highlightBackgroundColor = node.getStyleAttributeString( style.getName(), limitParentNode );
						highlightBackgroundColorStatus = Status.OK;
						if( highlightBackgroundColor != null )
						{
							highlightBackgroundColorInt = StyleHelper.stringColorToColorId( highlightBackgroundColor );
						}
						else
						{
							highlightBackgroundColorInt = ActivityHelper.getColor( mActivity, R.color.activated_background );
						}
					}
					else
					{
						if( viewNodeStyle.isBackgroundHighlighted() )
						{
							highlightBackgroundColorChanged = true;
							viewNodeStyle.setIsBackgroundHighlighted( false );
							highlightBackgroundColorStatus = Status.RESTORE;
						}
						else
						{
							highlightBackgroundColorChanged = false;
							highlightBackgroundColorStatus = Status.NOK;
						}
						highlightBackgroundColorInt = INVALID_INT;
					}
					break;

				case TEXT_COLOR:
					String textColor = node.getStyleAttributeString( style.getName(), limitParentNode );
					if( viewNodeStyle.getTextColor() == null )
					{
						textColorChanged = textColor != null;
					}
					else
					{
						textColorChanged = !viewNodeStyle.getTextColor().equals( textColor );
					}

					if( textColorChanged )
					{
						viewNodeStyle.setTextColor( textColor );
						textColorStatus = ( textColor != null ) ? Status.OK : Status.RESTORE;
						textColorInt = textColorStatus == Status.OK ? StyleHelper.stringColorToColorId( textColor ) : INVALID_INT;
					}
					else
					{
						textColorStatus = Status.NOK;
						textColorInt = INVALID_INT;
					}
					break;

				case HIGHLIGHT_TEXT_COLOR:
					// While highlighted, the cached string is compared by the same rule as the
					// plain colours.
					if( StyleManagerHelper.viewIsHighlighted( (View)view, node ) )
					{
						String highlightTextColor = node.getStyleAttributeString( style.getName(), limitParentNode );
						if( viewNodeStyle.getHighlightTextColor() == null )
						{
							highlightTextColorChanged = highlightTextColor != null;
						}
						else
						{
							highlightTextColorChanged = !viewNodeStyle.getHighlightTextColor().equals( highlightTextColor );
						}

						if( highlightTextColorChanged )
						{
							viewNodeStyle.setHighlightTextColor( highlightTextColor );
							highlightTextColorStatus = ( highlightTextColor != null ) ? Status.OK : Status.RESTORE;
							highlightTextColorInt =
							    highlightTextColorStatus == Status.OK ? StyleHelper.stringColorToColorId( highlightTextColor )
							                                          : INVALID_INT;
						}
						else
						{
							highlightTextColorStatus = Status.NOK;
							highlightTextColorInt = INVALID_INT;
						}
					}
					else
					{
						// When not highlighted, a cached highlight colour causes one RESTORE and
						// is then cleared. Example: with "#f00" cached, highlighting ends and
						// RESTORE is sent; if it is highlighted again with "#f00", the cache is
						// null and OK is sent.
						highlightTextColorChanged = viewNodeStyle.getHighlightTextColor() != null;
						highlightTextColorStatus = highlightTextColorChanged ? Status.RESTORE : Status.NOK;
						highlightTextColorInt = INVALID_INT;
						viewNodeStyle.setHighlightTextColor( null );
					}
					break;

				case FONT_SIZE:
					String textFontSize = node.getStyleAttributeString( style.getName(), limitParentNode );
					if( viewNodeStyle.getTextFontSize() == null )
					{
						fontSizeChanged = textFontSize != null;
					}
					else
					{
						fontSizeChanged = !viewNodeStyle.getTextFontSize().equals( textFontSize );
					}

					if( fontSizeChanged )
					{
						viewNodeStyle.setTextFontSize( textFontSize );
						textFontSizeStatus = ( textFontSize != null ) ? Status.OK : Status.RESTORE;
						// On change to a value, the string is converted to pixels, so "12pt"
						// becomes its point size scaled for the display; on RESTORE or no change,
						// -1 is sent.
						textFontSizeFloat = textFontSizeStatus == Status.OK
						    ? StyleManagerHelper.convertStyleFontSizeToFloat( mActivity, textFontSize )
						    : -1;
					}
					else
					{
						textFontSizeStatus = Status.NOK;
						textFontSizeFloat = -1;
					}
					break;

				case FONT_FAMILY:
				case FONT_WEIGHT:
				case FONT_STYLE:
					// All three attributes are read whatever the triggering style, because one
					// Typeface is built from all of them. Only the changed parts are written to
					// the cache. Example: cached weight "bold" now null with family "serif" gives
					// OK with Typeface.SERIF; RESTORE comes only when all three are null.
					String textFontFamily = node.getStyleAttributeString( Style.FONT_FAMILY.getName(), limitParentNode );
					String textFontWeight = node.getStyleAttributeString( Style.FONT_WEIGHT.getName(), limitParentNode );
					String textFontStyle = node.getStyleAttributeString( Style.FONT_STYLE.getName(), limitParentNode );

					if( viewNodeStyle.getTextFontFamily() == null )
					{
						textFontFamilyChanged = textFontFamily != null;
					}
					else
					{
						textFontFamilyChanged = !viewNodeStyle.getTextFontFamily().equals( textFontFamily );
					}
					if( viewNodeStyle.getTextFontWeight() == null )
					{
						textFontWeightChanged = textFontWeight != null;
					}
					else
					{
						textFontWeightChanged = !viewNodeStyle.getTextFontWeight().equals( textFontWeight );
					}
					if( viewNodeStyle.getTextFontStyle() == null )
					{
						textFontStyleChanged = textFontStyle != null;
					}
					else
					{
						textFontStyleChanged = !viewNodeStyle.getTextFontStyle().equals( textFontStyle );
					}

					if( textFontFamilyChanged || textFontWeightChanged || textFontStyleChanged )
					{
						if( textFontFamilyChanged )
						{
							viewNodeStyle.setTextFontFamily( textFontFamily );
						}
						if( textFontWeightChanged )
						{
							viewNodeStyle.setTextFontWeight( textFontWeight );
						}
						if( textFontStyleChanged )
						{
							viewNodeStyle.setTextFontStyle( textFontStyle );
						}

						if( textFontFamily == null && textFontWeight == null && textFontStyle == null )
						{
							textTypefaceStatus = Status.RESTORE;
						}
						else
						{
							textTypefaceStatus = Status.OK;
						}
						textTypeface = textTypefaceStatus == Status.OK ? StyleManagerHelper
						    .convertStyleFontStylesToTypeface( textFontStyle, textFontWeight, textFontFamily ) : null;
					}
					else
					{
						textTypefaceStatus = Status.NOK;
						textTypeface = null;
					}
					break;

				case SPELL_CHECK:
					// Read without limitParentNode. The value is sent as a string, so RESTORE
					// carries null.
					spellCheckValue = node.getStyleAttributeString( style.getName() );
					if( viewNodeStyle.getSpellCheck() == null )
					{
						spellCheckChanged = spellCheckValue != null;
					}
					else
					{
						spellCheckChanged = !viewNodeStyle.getSpellCheck().equals( spellCheckValue );
					}

					if( spellCheckChanged )
					{
						viewNodeStyle.setSpellCheck( spellCheckValue );
						spellCheckStatus = ( spellCheckValue != null ) ? Status.OK : Status.RESTORE;
					}
					else
					{
						spellCheckStatus = Status.NOK;
					}
					break;

				case TEXT_FORMAT:
					// Read without limitParentNode, and like spellCheck it is forwarded unparsed
					// with null on RESTORE.
					textFormatValue = node.getStyleAttributeString( style.getName() );
					if( viewNodeStyle.getTextFormat() == null )
					{
						textFormatChanged = textFormatValue != null;
					}
					else
					{
						textFormatChanged = !viewNodeStyle.getTextFormat().equals( textFormatValue );
					}

					if( textFormatChanged )
					{
						viewNodeStyle.setTextFormat( textFormatValue );
						textFormatStatus = ( textFormatValue != null ) ? Status.OK : Status.RESTORE;
					}
					else
					{
						textFormatStatus = Status.NOK;
					}
					break;
			}

			// Callbacks fire after the cache is updated. Highlight and ordinary background share
			// onBackgroundColorChanged and are told apart by From.HIGHLIGHT versus From.STYLE; the
			// two text colours are told apart the same way.
			if( backgroundColorChanged )
			{
				callback.onBackgroundColorChanged( backgroundColorStatus, backgroundColorInt, StyleHelper.From.STYLE );
			}
			if (defaultTTFColorChanged )
			{
				callback.onDefaultTTFColorChanged( defaultTTFColorStatus, defaultTTFColorInt, StyleHelper.From.STYLE );
			}
			if( highlightBackgroundColorChanged )
			{
				callback.onBackgroundColorChanged( highlightBackgroundColorStatus,
				                                   highlightBackgroundColorInt,
				                                   StyleHelper.From.HIGHLIGHT );
			}
			if( textColorChanged )
			{
				callback.onTextColorChanged( textColorStatus, textColorInt, StyleHelper.From.STYLE );
			}
			if( highlightTextColorChanged )
			{
				callback.onTextColorChanged( highlightTextColorStatus, highlightTextColorInt, StyleHelper.From.HIGHLIGHT );
			}
			if( fontSizeChanged )
			{
				callback.onTextFontSizeChanged( textFontSizeStatus, textFontSizeFloat );
			}
			if( textFontFamilyChanged || textFontWeightChanged || textFontStyleChanged )
			{
				callback.onTextTypefaceChanged( textTypefaceStatus, textTypeface );
			}
			if( spellCheckChanged )
			{
				callback.onSpellCheckChanged( spellCheckStatus, spellCheckValue );
			}
			if( textFormatChanged )
			{
				callback.onTextFormatChanged( textFormatStatus, textFormatValue );
			}
		}
	}

	/**
	 * Empties the per-view cache but keeps mNodeViews. On the next apply every non-null value
	 * counts as new and is reported as OK, while null values report nothing.
	 */
	public void stop()
	{
		Log.v( "public void stop()" );
		mViewStyles.clear();
	}

	/**
	 * Drops the node's view list and the cache of each listed view. A view also applied by another
	 * node loses its cache too, so that node's next apply reports its values as new.
	 */
	public void delete( AbstractNode node )
	{
		Log.v( "public void delete(node='", node, "')" );
		List<Object> views = mNodeViews.remove( node );
		if( views != null )
		{
			for( Object view : views )
			{
				mViewStyles.remove( view );
			}
		}
	}
}
