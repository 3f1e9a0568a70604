/*
 * Keeps a reference to a scroll area node and passes the node to the base controller. It creates
 * no view of its own.
 */
package com.torberex.gma.client.controllers;

import com.torberex.gma.client.model.ScrollAreaNode;
import com.torberex.gma.core.android.Log;

/**
 * Controller class for a {@link ScrollAreaNode}.
 *
 */
public class ScrollAreaController extends AbstractController {
	// Model
	private ScrollAreaNode mScrollAreaNode;

	public ScrollAreaController(ScrollAreaNode scrollAreaNode) {
		super(scrollAreaNode);

		Log.v("public ScrollAreaController(scrollAreaNode='", scrollAreaNode, "')");

		mScrollAreaNode = scrollAreaNode;
	}
}
