/*
 * Base for controllers of action nodes that show an image. fetchDefaultActionImageWithName asks
 * the application's DrawableFactory for a square icon of MENU_ICON_SIZE, with the VM lookup turned
 * off, and passes this controller as the requester. The drawable comes back through
 * onDrawableRetrieved. Here that method only logs, so a subclass must override it to use the
 * image.
 */
package com.torberex.gma.client.controllers;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.IActionNode;
import com.torberex.gma.client.model.INode;
import com.torberex.gma.core.android.Log;

import java.util.Locale;

public abstract class AbstractActionController extends AbstractController implements IDrawableRequester
{

	AbstractActionController(final INode node)
	{
		super(node);
		Log.v("public AbstractActionController(node='", node, "')");
	}

	/**
	 * The name is lower-cased with Locale.ROOT before it is parsed as a URI, so "Save" and "SAVE"
	 * resolve to the same resource whatever the device locale.
	 */
	void fetchDefaultActionImageWithName(final IActionNode actionNode, final String imageName)
	{
		Log.v("public void fetchDefaultActionImageWithName(actionNode='", actionNode, "', name='", imageName, "')");
		actionNode.getApplication().getDrawableFactory().build(this, actionNode)
				.setUri(Uri.parse(imageName.toLowerCase(Locale.ROOT)))
				.setWidth(Application.MENU_ICON_SIZE)
				.setHeight(Application.MENU_ICON_SIZE)
				.setAskToVm(false)
				.fire();
	}

	public abstract Drawable getImageDrawable();

	abstract void setItemVisible(final boolean isVisible);

	abstract void setItemVisiblePermanently(final boolean isVisible);


	/**
	 * Callback from the DrawableFactory request above. The base version drops the drawable, so
	 * subclasses that show it must override this method.
	 */
	@Override
	public void onDrawableRetrieved(final Drawable drawable, final DrawableFactory.LoadedBy loadedBy)
	{
		Log.v("public void onDrawableRetrieved(drawable='", drawable, "')");
	}
}
