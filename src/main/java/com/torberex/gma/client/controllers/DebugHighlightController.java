package com.torberex.gma.client.controllers;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.FormFieldNode;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

/**
 * Briefly highlights the view of the node referenced by an idRef.
 */
public class DebugHighlightController {

	/**
	 * Constructor
	 */
	public DebugHighlightController( Application application, int idRef ) {
		// Any failure along the way, such as an unknown idRef, no controller up the tree or a null
		// view, leaves every view as it was.
		Log.v( "public DebugHighlightController(app='", application, "', idRef='", idRef, "')" );

		// retrieve the node from the idRef
		AbstractNode node = application.getNodesManager().getNode( idRef );
		if ( node != null ) {
			// find the first node who has a controller and use it to retrieve the view
			while ( node != null && node.getController() == null ) {
				node = node.getParent();
			}
		}

		if ( node != null ) {
			View view;
			if ( node instanceof FormFieldNode
					&& ((FormFieldNode) node).getFormFieldController() != null ) {
				// use the form field controller view instead
				view = ((FormFieldNode) node).getFormFieldController().getView();
			} else {
				// retrieve its view
				view = node.getController().getView( idRef );
			}

			if ( view != null ) {
				// retrieve the runnable restoring the original background
				Runnable drawDrawable = null;
				// The restore runnable is stored on the view itself. Repeated highlights within
				// the delay reuse it, so the captured background stays the original rather than
				// the green one.
				if ( view.getTag( R.id.debug_service_highlight_runnable ) == null ) {
					final Drawable originalBackground = view.getBackground();
					final View view2 = view;
					drawDrawable = new Runnable() {
						public void run() {
							view2.setBackground( originalBackground );
							// Clearing the tag lets the next highlight capture whatever background
							// is current at that moment.
							view2.setTag( R.id.debug_service_highlight_runnable, null );
						}
					};
					view.setTag( R.id.debug_service_highlight_runnable, drawDrawable );
				} else {
					Object finalRunnable = view.getTag( R.id.debug_service_highlight_runnable );
					drawDrawable = finalRunnable != null ? (Runnable) finalRunnable : null;
				}

				if ( drawDrawable != null ) {
					// draw in green
					view.removeCallbacks( drawDrawable );

					// Opaque green in ARGB.
					view.setBackgroundColor( 0xff00ff00 );
					view.postDelayed( drawDrawable, 2000 );
				}
			}
		}
	}
}
