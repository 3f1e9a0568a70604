package com.torberex.gma.core.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

public class ViewHelper {
	private static final int BUTTON_LEFT = 1;
	private static final int BUTTON_MIDDLE = 2;
	private static final int BUTTON_RIGHT = 3;

	public enum Tooltip {
		SHOW_ABOVE, SHOW_BELOW
	}

	public static ViewGroup getActionBar( Activity activity ) {
		Window window = activity.getWindow();
		View windowDecorView = window.getDecorView();
		// The action bar is found by resolving the id name "action_bar" in the app's package and
		// searching the window's decor view.
		int actionBarId = activity.getResources().getIdentifier( "action_bar", "id", activity.getPackageName() );
		return (ViewGroup) windowDecorView.findViewById( actionBarId );
	}

	public static ViewGroup getMenuView( Activity activity ) {
		View view;
		ViewGroup actionBar = getActionBar( activity );
		ViewGroup menuView = null;

		for( int i = 0; i < actionBar.getChildCount(); i++ ) {
			view = actionBar.getChildAt( i );

			// Matched by class-name suffix, so an ActionMenuView from any package qualifies.
			// Returns null if there is none.
			if( view.getClass().getName().endsWith( "ActionMenuView" ) ) {
				menuView = (ViewGroup) view;
				break;
			}
		}

		return menuView;
	}

	public static TextView getMenuItemView( Activity activity, MenuItem item ) {
		String itemTitle;
		String contentDesc;
		TextView menuTextItem;
		ViewGroup menuView;

		// Hidden items are never matched.
		if( !item.isVisible() ) {
			return null;
		}

		menuView = getMenuView( activity );

		for( int i = 0; i < menuView.getChildCount(); i++ ) {
			if( menuView.getChildAt( i ) instanceof TextView ) {
				menuTextItem = (TextView) menuView.getChildAt( i );
				itemTitle = menuTextItem.getText().toString();

				if( menuTextItem.getContentDescription() != null ) {
					contentDesc = menuTextItem.getContentDescription().toString();
				}
				else {
					contentDesc = "";
				}

				// Items with text are matched by title. Items without text, e.g. icon-only ones,
				// fall back to their content description.
				if( !itemTitle.isEmpty() ) {
					if( itemTitle.equals( item.getTitle().toString() ) ) {
						return menuTextItem;
					}
				}
				else if( !contentDesc.isEmpty() ) {
					String menuItemTitle = item.getTitle().toString();

					if( contentDesc.equals( menuItemTitle ) ) {
						return menuTextItem;
					}
				}
			}
		}

		return null;
	}

	public static boolean visibleOnScreen( View view ) {
		Log.v( "public boolean visibleOnScreen(view='", view, "')" );

		Rect r = new Rect();
		boolean visible = view.getGlobalVisibleRect( r );

		// Because the visible rect is clipped, this is true only when the whole view is visible,
		// not just part of it.
		return visible && view.getWidth() <= r.width() && view.getHeight() <= r.height();
	}

	/**
	 * This function generate a touch event on the view
	 * The touch is down for 100ms with the left button, then a touch up event is generated.
	 *
	 * @param view The view that will be click
	 */
	public static void clickOnView( View view ) {
		Log.v( "public void clickOnView(view='", view, "')" );

		final int duration = 100;
		final int button = BUTTON_LEFT;

		clickOnView( view, duration, button );
	}

	/**
	 * This function generate a touch event on the view:
	 * A touch down at the center of the view is generated, then a touch up event.
	 * The right button adds the long press timeout to the duration.
	 *
	 * @param view     The view that will be click
	 * @param duration The time in ms between the touch down and touch up
	 * @param button   The code associated to the button that will be stimulated
	 */
	public static void clickOnView( View view, int duration, int button ) {
		Log.v( "public void clickOnView(view='", view, "', duration='", duration, "', button='", button, "')" );

		if( view != null ) {
			View win = view.getRootView();

			if( button == BUTTON_RIGHT ) {
				// Lengthens the press by the long-press timeout, e.g. 100 ms becomes 600 ms with a
				// 500 ms timeout.
				duration = duration + ViewConfiguration.getLongPressTimeout();
			}

			int[] coordinates = new int[2];
			view.getLocationInWindow( coordinates );
			// These are window coordinates, so the events go to the root view. The halves use
			// integer division.
			float x = coordinates[0] + view.getWidth() / 2;
			float y = coordinates[1] + view.getHeight() / 2;

			long downTime = SystemClock.uptimeMillis();
			// Nothing waits here: duration only moves each event's time past its down time.
			long eventTime = downTime + duration;
			MotionEvent motionEvent = MotionEvent.obtain( downTime, eventTime, MotionEvent.ACTION_DOWN, x, y, 0 );
			win.dispatchTouchEvent( motionEvent );

			downTime = SystemClock.uptimeMillis();
			eventTime = downTime + duration;
			motionEvent = MotionEvent.obtain( downTime, eventTime, MotionEvent.ACTION_UP, x, y, 0 );
			win.dispatchTouchEvent( motionEvent );

			if( !view.isClickable() ) {
				view.performClick();
			}
		}
	}

	// Show Static Tooltip
	public static boolean showTooltip( View view, CharSequence text ) {
		Log.v( "public boolean showTooltip(view='", view, "', text='", text, "')" );

		return showTooltip( view, text, Tooltip.SHOW_ABOVE );
	}

	// Show Static Tooltip - I (Select Show ABOVE or BELOW alternatives)
	public static boolean showTooltip( View view, CharSequence text, Tooltip tooltip ) {
		Log.v( "public boolean showTooltip(view='", view, "', text='", text, "', tooltip='", tooltip, "')" );

		// Null or empty text shows nothing and returns false.
		if( TextUtils.isEmpty( text ) ) {
			return false;
		}

		final int[] screenPos = new int[2]; // origin is device display
		final Rect displayFrame = new Rect(); // includes decorations (e.g. status bar)
		view.getLocationOnScreen( screenPos );
		view.getWindowVisibleDisplayFrame( displayFrame );

		final Context context = view.getContext();
		final int width = view.getWidth();
		final int height = view.getHeight();
		final int midx = screenPos[0] + width / 2;    // mid x coordinate
		final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

		// Estimated height of the Toast
		final int toastHeight = (int) context.getResources().getDimension( R.dimen.tooltip_height );

		// Create the tooltip Toast
		Toast cheatSheet = Toast.makeText( context, text, Toast.LENGTH_SHORT );

		// Falls back to showing below when the view is too close to the top for the toast to fit
		// above it.
		if( ( screenPos[1] < toastHeight ) || ( tooltip == Tooltip.SHOW_BELOW ) ) {
			// Position the Toast below the View
			cheatSheet.setGravity( Gravity.TOP | Gravity.CENTER_HORIZONTAL, midx - screenWidth / 2, screenPos[1] - displayFrame.top + height + 20 );
		}
		else {
			// Position the Toast above the View
			cheatSheet.setGravity( Gravity.TOP | Gravity.CENTER_HORIZONTAL, midx - screenWidth / 2, screenPos[1] - displayFrame.top - toastHeight );
		}

		cheatSheet.show();

		return true;
	}
}
