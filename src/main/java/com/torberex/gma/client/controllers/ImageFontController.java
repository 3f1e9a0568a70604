/*
 * Loads a font resource for an image-font node and registers it with the application's drawable
 * factory under the node's name. The constructor puts the factory into a waiting state for font
 * drawables. When HREF is set, the resource is fetched through the resources cache and turned into
 * a Typeface on success. Pending requests are released whether the load succeeds or not.
 */
package com.torberex.gma.client.controllers;

import android.graphics.Typeface;
import android.net.Uri;

import com.torberex.gma.client.cache.AbstractCacheManager;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ImageFontNode;
import com.torberex.gma.core.android.Log;

import java.io.File;

public class ImageFontController extends AbstractController {
	/**
	 * Semicolon-separated font file extensions, listed in both letter cases.
	 */
	public static final String FONT_EXTENSIONS = ".ttf;.TTF;";
	
	private final ImageFontNode mImageFontNode;

	private File mFontFile;

	public ImageFontController(final ImageFontNode imageFontNode) {
		super(imageFontNode);
		Log.v("public ImageFontController(imageFontNode='", imageFontNode, "')");
		mImageFontNode = imageFontNode;
		// Pending font drawables are held from here. They are released once the href resource
		// has been handled, whether or not it could be loaded.
		imageFontNode.getApplication().getDrawableFactory().waitForFontFile();
	}

	@Override
	final public void onSetAttribute(final AbstractNode.AttributeType attributeType) {
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
		switch (attributeType) {
		case HREF:
			String href = mImageFontNode.getAuiHref();
			String name = mImageFontNode.getAuiName();
			// Backslashes become slashes before parsing, e.g. "fonts\icons.ttf" becomes
			// "fonts/icons.ttf".
			Uri uri = Uri.parse(href.replace('\\', '/'));
			AbstractCacheManager.Response response = getApplication().getResourcesCacheManager().askForResource(
					getActivity().getDvmConnection(), uri.toString());
			try {
				if (response.isOK()) {
					mFontFile = response.getFile();
					Typeface typeFace = Typeface.createFromFile(mFontFile);
					getApplication().getDrawableFactory().setFontTypeface(typeFace, name);
				}
			} finally {
				mImageFontNode.getApplication().getDrawableFactory().releaseFontDrawableRequests();
			}
			break;
			
		default:
			break;
		}
	}

	/**
	 * Null until an HREF resource has loaded successfully.
	 */
	public File getFontFile() {
		return mFontFile;
	}

}
