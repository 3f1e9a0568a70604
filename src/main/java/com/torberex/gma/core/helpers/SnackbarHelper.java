/*
 * Shows a Snackbar on the given view with white, bold, centred text and a background tinted with
 * the given colour. The colour is also stored as a tag on the Snackbar's layout.
 */
package com.torberex.gma.core.helpers;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.core.android.Log;
import com.google.android.material.R;
import com.google.android.material.snackbar.Snackbar;

public class SnackbarHelper {
	@SuppressWarnings("deprecation")
	public static void showSnackbar(View view, String message, final int duration, final int color ) {
		Log.v( "public void showSnackbar(view='", view, "', message='", message, "', duration='", duration, "', color='", color, "')" );

		Snackbar snackbar = Snackbar.make( view, message, duration );
		ViewGroup layout = (ViewGroup) snackbar.getView();
		// Looks the message view up by the Material library's own id and casts it to TextView, so
		// it depends on that library's Snackbar layout.
		TextView tv = (TextView) layout.findViewById( R.id.snackbar_text );

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			tv.setTextAlignment( View.TEXT_ALIGNMENT_CENTER );
		}
		else {
			tv.setGravity( Gravity.CENTER_HORIZONTAL );
		}

		tv.setTextColor( Color.WHITE );
		StyleHelper.applyTextTypeface( tv, Typeface.DEFAULT_BOLD );

		// The tag is written before the tint, and it keeps the plain colour int under this app
		// resource id.
		layout.setTag( com.torberex.gma.core.R.id.original_view_background_color, color );

		// SRC_IN keeps the background's shape and alpha but replaces every pixel's colour with the
		// given one.
		layout.getBackground().setColorFilter( color, PorterDuff.Mode.SRC_IN );

		snackbar.show();
	}
}
