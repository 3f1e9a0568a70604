package com.torberex.gma.client.cache;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.collection.LruCache;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.Application;
import com.torberex.gma.client.IRuntimeStatusListener;
import com.torberex.gma.client.controllers.IDrawableRequester;
import com.torberex.gma.client.controllers.IProgressDrawableRequester;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.INode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.graphics.GeneroIconic;
import com.torberex.gma.core.graphics.GeneroIconicsDrawable;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.BitmapHelper;
import com.mikepenz.iconics.typeface.IIcon;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The {@link DrawableFactory} is responsible to load bitmap from a path or an
 * resource ID. The loading of the bitmap is asynchronous and then delivery to
 * {@link IDrawableRequester#onDrawableRetrieved(Drawable, LoadedBy)}.<br/>
 * <br/>
 * The loading is made by several ways (local, web-service, ...).
 */
public final class DrawableFactory implements Runnable, IRuntimeStatusListener
{

	/** Maximum size of picture supported by the client **/
	public static int MAX_BOUNDS_SIZE = 0;

	/** Extension of images the client can manipulate **/
	public static final String IMAGE_EXTENSIONS = ".png;.PNG;.jpg;.JPG;.jpeg;.JPEG;.gif;.GIF;";

	/**
	 * split drops the trailing empty entry, leaving 8 extensions tried in this order. ".png" comes
	 * before ".PNG", which decides the winner when both files exist.
	 */
	private static final String[] IMAGE_EXTENSIONS_LIST = IMAGE_EXTENSIONS.split(";");

	private final static String[] AVAILABLE_HTTP_SCHEMES = { "http", "https", "ftp" };

	/**
	 * States set by the DrawableFactory to describe where bitmap were
	 * retrieved.
	 */
	public enum LoadedBy
	{
		/** Retrieved by memory cache **/
		MEMORY_CACHE,
		/** Retrieved by resource **/
		RESOURCE,
		/** Retrieved by disk **/
		DISK,
		/** Retrieved by web-service **/
		FILE_TRANSFER,
		/** Retrieved by file **/
		FILE,
		/** Retrieved by http **/
		HTTP,
		/** Retrieved by font **/
		FONT,
		/** Retrieved by content **/
		CONTENT,
		/** Bitmap not found **/
		NOT_FOUND,
		/** When builder add new pending status **/
		INIT
	}

	private AbstractClientActivity mActivity;

	private int mWaitFontFileCounter = 0;
	private final ArrayList<FontDrawableRequest> mWaitingFontDrawableRequests = new ArrayList<FontDrawableRequest>();

	private final LinkedBlockingQueue<DrawableBuild> mDrawableRequestQueue = new LinkedBlockingQueue<DrawableBuild>();

	private final LinkedList<DrawableBuild> mPendingRequests = new LinkedList<DrawableBuild>();
	private final Object mSyncVMRequests = new Object();

	/** The memory cache **/
	private LruCache<String, Bitmap> mImagesMemoryCache = new LruCache<String, Bitmap>(
		(int) (Runtime.getRuntime().maxMemory() / 100 * 10 / 1024)) {
		// The capacity passed above is 10% of the maximum heap, in kilobytes. A 256 MiB heap gives
		// 268435456 / 100 * 10 / 1024 = 26214 KB.
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// Integer division: a 100 x 100 ARGB_8888 bitmap weighs 40000 / 1024 = 39 KB. A bitmap
			// under 1024 bytes counts as 0 toward the limit.
			Log.v("protected int sizeOf(key='", key, "', bitmap='", bitmap, "')");
			// The cache size will be measured in kilobytes rather than
			// number of items.
			return bitmap.getByteCount() / 1024;
		}
	};

	private AbstractCacheManager mResourcesCacheManager;
	private final AbstractCacheManager mHTTPResourcesCacheManager;

	/**
	 * Has no requesters and never reaches proceed(); run() only checks it by identity.
	 */
	private final DrawableBuild POISON = new DrawableBuild();

	private DrawableBuild mCurrentDrawableBuild = null;

	/**
	 * Default constructor of the DrawableFactory
	 *
	 * @param application
	 */
	public DrawableFactory(Application application)
	{
		super();
		Log.v("public DrawableFactory(application='", application, "')");
		mActivity = application.getActivity();
		mResourcesCacheManager = application.getResourcesCacheManager();
		mHTTPResourcesCacheManager = application.getHTTPResourcesCacheManager();
		// This is the longest screen side, e.g. 2400 on a 1080 x 2400 device. It is static, so
		// each new factory overwrites the value every caller sees.
		MAX_BOUNDS_SIZE = Math.max(ActivityHelper.getDeviceWidth(mActivity), ActivityHelper.getDeviceHeight(mActivity));

		// factory management
		Thread thread = new Thread(this, "DrawableFactory");
		// One worker thread per factory; it runs until stop() queues POISON.
		thread.start();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		DrawableBuild drawableBuild;
		Log.d("[CLIENT][DRAWABLE-FACTORY]  Drawable factory thread started");
		try
		{
			// POISON is compared by identity. Builds queued before stop() are still processed;
			// anything queued after it is cleared below.
			while ((drawableBuild = mDrawableRequestQueue.take()) != POISON)
			{

				// Held for the whole processing step, so fire() cannot merge into a build between
				// taking it and delivering it. Callers of fire() block for that time.
				synchronized (mDrawableRequestQueue)
				{
					mCurrentDrawableBuild = drawableBuild;
					// ignoreCache skips the lookup here, and fire() skips merging for such builds,
					// so each one is processed on its own.
					if (drawableBuild.mIgnoreCache)
					{
						drawableBuild.proceed();
					}
					else
					{
						final Bitmap image = findBitmapInCache(drawableBuild);
						if (image != null)
						{
							Log.d("[CLIENT][DRAWABLE-FACTORY]  Loaded image '", drawableBuild.toString(),
								"' from memory cache");
							onBitmapRetrieved(drawableBuild, image, LoadedBy.MEMORY_CACHE);
						}
						else
						{
							drawableBuild.proceed();
						}
					}
				}
			}
		}
		catch (InterruptedException e)
		{
			Log.e("[CLIENT][DRAWABLE-FACTORY] Interrupting BlockingQueue.take should never happen", e);
		}

		// finish properly the {@link DrawableFactory#run()} methods.
		mImagesMemoryCache.evictAll();
		mDrawableRequestQueue.clear();
		synchronized (mWaitingFontDrawableRequests)
		{
			mWaitingFontDrawableRequests.clear();
		}
		mActivity = null;

		Log.d("[CLIENT][DRAWABLE-FACTORY]  Drawable factory thread stopped");
	}

	/**
	 * Ask the given resources cache for the drawable
	 *
	 * @param cacheManager
	 * @param drawableBuild
	 */
	private void askToResourcesCache(AbstractCacheManager cacheManager, DrawableBuild drawableBuild)
	{
		Log.v("private void askToResourcesCache(cacheManager='", cacheManager, "', drawableBuild='", drawableBuild, "')");
		// Only one resource request runs at a time, across both cache managers.
		synchronized (mSyncVMRequests)
		{
			Log.d("[CLIENT][DRAWABLE-FACTORY]  Drawable not found => asking DVM for '", drawableBuild.mUri, "'");
			showLoadingIcon(drawableBuild);
			try
			{
				UserInterfaceNode userInterface = mActivity.getCurrentApplication().getUserInterfaceNode();
				if ((userInterface != null)
					&& userInterface.getAuiRuntimeStatus() == AbstractNode.RuntimeStatus.INTERACTIVE)
				{
					AbstractCacheManager.Response response =
						cacheManager.askForResource(mActivity.getDvmConnection(), drawableBuild.mUri.toString());

					if (response.isOK())
					{
						Bitmap bitmap = null;

						if (response.getFile() != null)
						{
							bitmap =
								BitmapHelper.create().setFile(response.getFile()).setRequestedHeight(drawableBuild.mHeight)
									.setRequestedWidth(drawableBuild.mWidth).setMaxSize(MAX_BOUNDS_SIZE).decode();
						}
						else
						{
							bitmap =
								BitmapHelper.create().setInputStream(response.getInputStream())
									.setRequestedHeight(drawableBuild.mHeight).setRequestedWidth(drawableBuild.mWidth)
									.setMaxSize(MAX_BOUNDS_SIZE).decode();
						}

						if (drawableBuild.mScaleDrawable && drawableBuild.hasBounds())
						{
							bitmap =
								BitmapHelper.scale(drawableBuild.mUri.toString(), bitmap, drawableBuild.mWidth,
									drawableBuild.mHeight, MAX_BOUNDS_SIZE);
						}
						onBitmapRetrieved(drawableBuild, bitmap, LoadedBy.FILE_TRANSFER);
					}
					else
					{
						// A failed transfer falls back to a built-in icon named by the URI, drawn
						// in the build color. With no such icon, NOT_FOUND is delivered.
						Log.d("[CLIENT][DRAWABLE-FACTORY]  VM file transfer failed when trying to get '"
							+ drawableBuild.mUri.toString() + "'");
						if (mActivity != null)
						{
							final IIcon wantedIcon = GeneroIconic.Icon.findIcon(drawableBuild.mUri.toString());
							if (wantedIcon != null)
							{
								final GeneroIconicsDrawable generoIconicsDrawable = new GeneroIconicsDrawable(mActivity);
								generoIconicsDrawable.icon(wantedIcon);
								generoIconicsDrawable.color(drawableBuild.mColor);

								if (drawableBuild.hasBounds())
								{
									generoIconicsDrawable.sizePx(Math.max(drawableBuild.mHeight, drawableBuild.mWidth));
								}
								onDrawableRetrieved(drawableBuild, generoIconicsDrawable, LoadedBy.FONT);
							}
							else
							{
								onBitmapRetrieved(drawableBuild, null, LoadedBy.NOT_FOUND);
							}
						}
					}
				}
				else
				{
					// When the runtime is not interactive, the build is parked and fired again by
					// onRuntimeStatusChanged once the status becomes INTERACTIVE. Nothing is
					// delivered until then.
					synchronized (mPendingRequests)
					{
						mPendingRequests.add(drawableBuild);
					}
				}
			}
			catch (Exception e)
			{
				// Any exception is logged and the requesters get NOT_FOUND.
				Log.e(e);
				onBitmapRetrieved(drawableBuild, null, LoadedBy.NOT_FOUND);
			}
		}
	}

	/**
	 * Display that an image is loading
	 *
	 * @param drawableBuild
	 */
	private void showLoadingIcon(final DrawableBuild drawableBuild)
	{
		Log.v("private void showLoadingIcon(drawableBuild='", drawableBuild, "')");
		final AbstractClientActivity activity = mActivity;
		if (activity != null)
		{
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					final List<IDrawableRequester> requesters;
					synchronized (drawableBuild)
					{
						requesters = new ArrayList<IDrawableRequester>(drawableBuild.mRequesters);
					}
					// Only IProgressDrawableRequester instances get onLoading, and only on the UI
					// thread.
					for (final IDrawableRequester iDrawableRequester : requesters)
					{
						if (iDrawableRequester instanceof IProgressDrawableRequester)
						{
							((IProgressDrawableRequester) iDrawableRequester).onLoading();
						}
					}
				}
			});
		}
	}

	/** Find bitmap */
	private Bitmap findBitmapInCache(DrawableBuild drawableBuild)
	{
		Log.v("private Bitmap findBitmapInCache(drawableBuild='", drawableBuild, "')");
		Bitmap image = null;
		if (drawableBuild.mUri != null)
		{
			// A build with another size or color misses here and is decoded again.
			image = getBitmapFromMemCache(drawableBuild.mUri.toString());
			if (image == null)
			{
				image =
					getBitmapFromMemCache(generateIdentifierForCache(drawableBuild.mUri.toString(),
						drawableBuild.mWidth, drawableBuild.mHeight, drawableBuild.mColor));
			}
		}
		return image;
	}

	/**
	 * Get a file path from a Uri. This will get the the path for
	 * storage
	 * access
	 * framework
	 * Documents, as well as the _data field for the MediaStore
	 * and
	 * other file-based ContentProviders.
	 *
	 * @param activity The activity context.
	 * @param contentUri The Uri to query.
	 */
	private static String getPathFromContentUri(Activity activity, final Uri contentUri)
	{
		if (contentUri == null)
		{
			return null;
		}
		String result = null;
		Cursor cursor =
			activity.getContentResolver().query(contentUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null && cursor.getCount() > 0)
		{
			try
			{
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				if (column_index >= 0 && cursor.moveToFirst())
				{
					result = cursor.getString(column_index);
					if (result == null)
					{
						// Document IDs are expected as "type:id", e.g. "image:42" gives 42, which
						// is then looked up by _ID among external images. An ID without a colon
						// throws here.
						final String id = DocumentsContract.getDocumentId(contentUri).split(":")[1];
						final String[] column = { MediaStore.Images.Media.DATA };
						final String sel = MediaStore.Images.Media._ID + "=?";
						cursor.close();
						cursor =
							activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column,
								sel, new String[] { id }, null);
						if (cursor != null)
						{
							int columnIndex = cursor.getColumnIndex(column[0]);
							if (cursor.moveToFirst())
							{
								result = cursor.getString(columnIndex);
							}
						}
					}
				}
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		else
		{
			// With no cursor or no row, the URI path itself is used as a file path.
			if (cursor != null)
			{
				cursor.close();
			}
			result = contentUri.getPath();
		}
		return result;

	}

	/**
	 * Ask {@link DrawableFactory} to load a bitmap.
	 *
	 * @param requester
	 *            : Object which want the final bitmap
	 * @param node
	 *            : Node that make the request.
	 * @return The object in order to configure the request in a simple way.
	 */
	public DrawableBuild build(IDrawableRequester requester, INode node)
	{
		Log.v("public DrawableBuild build(requester='", requester, "', node='", node, "')");
		return new DrawableBuild(requester, node);
	}

	/**
	 * Similar to {@link DrawableFactory#build(IDrawableRequester, INode)} with the difference that the final bitmap is
	 * notified to several objects.
	 *
	 * @param requesters
	 *            : All the objects which want the final bitmap
	 * @param node
	 *            : Node that make the request.
	 * @return The object in order to configure the request in a simple way.
	 */
	public DrawableBuild build(List<IDrawableRequester> requesters, INode node)
	{
		Log.v("public DrawableBuild build(requesters='", requesters, "', node='", node, "')");
		return new DrawableBuild(requesters, node);
	}

	/**
	 * Check is the icon font has color
	 *
	 * @param uri
	 *            Path to the font
	 * @return True if has a color
	 */
	private boolean hasFontColor(final Uri uri)
	{
		// Font URIs have the form font:prefix:hexcode[:color]. "font:icons:e8b6" splits into 3
		// parts and has no color; a fourth part is the color.
		final String[] fontAttributes = uri.toString().split(":");
		return fontAttributes.length > 3;
	}

	/**
	 * Find the color of the font
	 *
	 * @param uri
	 *            Path to interpret
	 * @return The color
	 */
	private int findFontColor(Uri uri)
	{
		Log.v("private int findFontColor(uri='", uri, "')");
		final String[] fontAttributes = uri.toString().split(":");
		if (fontAttributes.length > 3)
		{
			final String fontColorCode = fontAttributes[3];
			return StyleHelper.stringColorToColorId(fontColorCode);
		}
		else
		{
			return Color.BLACK;
		}
	}

	/**
	 * Find the font and the character in the typeface
	 *
	 * @param uri
	 *            Font path
	 * @param color
	 *            Color if not found in the Font path.
	 * @return Character font from font file
	 */
	private GeneroIconicsDrawable findFontAndTransformToDrawable(final Uri uri, final int color)
	{
		Log.v("private generoIconicsDrawable findFontAndTransformToDrawable(uri='", uri, "', color='", color, "')");
		final GeneroIconicsDrawable result;
		final String[] fontAttributes = uri.toString().split(":");
		if (fontAttributes.length >= 3)
		{
			final String fontPrefix = fontAttributes[1];
			final String fontChar = fontAttributes[2];

			if (!mFontTypeFaces.containsKey(fontPrefix))
			{
				Log.e("[CLIENT][DRAWABLE-FACTORY] Font name not found: ", fontPrefix);
				return null;
			}

			// Get color from font attributes
			int fontColor = color;
			// Only exactly four parts are read here. With a fifth part the passed color is kept,
			// which fire() has already derived from part 3 through findFontColor.
			if (fontAttributes.length == 4)
			{
				final String fontColorCode = fontAttributes[3];
				fontColor = StyleHelper.stringColorToColorId(fontColorCode);
			}

			if (mActivity != null)
			{
				try
				{
					// The hex code point is cast to char, which keeps only the low 16 bits: "e8b6"
					// gives U+E8B6, while "1f600" becomes U+F600.
					final char character = (char) Integer.parseInt(fontChar, 16);
					result = new GeneroIconicsDrawable(mActivity);
					result.icon(character, mFontTypeFaces.get(fontPrefix), fontPrefix);
					result.color(fontColor);
				}
				catch (NumberFormatException e)
				{
					Log.e("[CLIENT][DRAWABLE-FACTORY] Invalid font char: ", fontChar);
					return null;
				}
			}
			else
			{
				Log.e("[CLIENT][DRAWABLE-FACTORY] Cannot find font: no activity found");
				return null;
			}

			return result;
		}
		else
		{
			Log.e("[CLIENT][DRAWABLE-FACTORY] Font value doesn't contains three values");
			return null;
		}
	}

	/**
	 * Add the bitmap to the memory cache.
	 *
	 * @param key
	 * @param bitmap
	 */
	private void addBitmapToMemoryCache(String key, Bitmap bitmap)
	{
		Log.v("private void addBitmapToMemoryCache(key='", key, "', bitmap='", bitmap, "')");
		// The first bitmap stored for a key wins. A later result with the same key, including one
		// from an ignoreCache build, is dropped.
		if (getBitmapFromMemCache(key) == null)
		{
			Log.d("[CLIENT][DRAWABLE-FACTORY]  Added bitmap '", key, "' into the memory cache");
			mImagesMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * Get the bitmap from their uri from the memory cache.
	 *
	 * @param key
	 * @return
	 */
	private Bitmap getBitmapFromMemCache(String key)
	{
		return mImagesMemoryCache.get(key);
	}

	/**
	 * Identify the bitmap in the cache.
	 *
	 * @param uriPath
	 * @param reqWidth
	 * @param reqHeight
	 * @param color
	 * @return
	 */
	private String generateIdentifierForCache(String uriPath, int reqWidth, int reqHeight, int color)
	{
		Log.v("private String generateIdentifierForCache(uriPath='", uriPath, "', reqWidth='", reqWidth,
			"', reqHeight='", reqHeight, "', color='", color, "')");
		// Example: uri "logo", 40 x 32, black gives "logo-40-32--16777216". The double dash comes
		// from the negative color int.
		return uriPath + "-" + reqWidth + "-" + reqHeight + "-" + color;
	}

	/**
	 * This method is used to stop the drawable factory.
	 */
	public void stop()
	{
		Log.v("public void stop()");
		Log.d("[CLIENT][DRAWABLE-FACTORY]  Drawable factory stopped");

		mDrawableRequestQueue.add(POISON);
	}

	/**
	 * Check if there is requests for font waiting to be perform
	 *
	 * @return True if there are requests
	 */
	private boolean isWaitingForFont()
	{
		return (mWaitFontFileCounter > 0);
	}

	/** Flag DrawableFactory has wait for a font file **/
	public synchronized void waitForFontFile()
	{
		Log.v("public void waitForFontFile()");
		mWaitFontFileCounter++;
	}

	/** Flag DrawableFactory has received one font file entirely **/
	public synchronized void releaseFontDrawableRequests()
	{
		Log.v("public void releaseFontDrawableRequests()");
		final List<FontDrawableRequest> releasedRequests = new ArrayList<FontDrawableRequest>();
		synchronized (mWaitingFontDrawableRequests)
		{
			// Each waitForFontFile() must be matched by one call here. The parked requests go out
			// only when the count is exactly zero, and each is fired again, so its color is
			// computed again.
			mWaitFontFileCounter--;

			if (mWaitFontFileCounter == 0)
			{
				releasedRequests.addAll(mWaitingFontDrawableRequests);
				mWaitingFontDrawableRequests.clear();
			}
		}

		// All font file received, send all waiting font drawable requests
		for (FontDrawableRequest fontDrawableRequest : releasedRequests)
		{
			this.build(fontDrawableRequest.mDrawableRequesters, fontDrawableRequest.mNode)
				.setUri(fontDrawableRequest.mUri)
				.setWidth(fontDrawableRequest.mReqWidth)
				.setHeight(fontDrawableRequest.mReqHeight)
				.setColor(fontDrawableRequest.mColor)
				.fire();
		}
	}

    /**
     * When the drawable is retrieved, the drawable Requester are informed via this method.
     *
     * @param drawableBuild
     *            Build that contains the drawableRequester.
     * @param bitmap
     * @param loadedBy
     *            Type of loading mode
     */
    private void onBitmapRetrieved(final DrawableBuild drawableBuild, Bitmap bitmap, final LoadedBy loadedBy)
    {
    	Log.v("private void onBitmapRetrieved(drawableBuild='", drawableBuild, "', bitmap='", bitmap, "', loadedBy='", loadedBy, "')");
    	if (bitmap != null)
        {
    		final Drawable drawable = new BitmapDrawable(mActivity.getResources(), bitmap);
    		onDrawableRetrieved(drawableBuild, drawable, loadedBy);
    	}
		else
		{
			onDrawableRetrieved(drawableBuild, null, loadedBy);
		}
	}

    /**
     * When the drawable is retrieved, the drawable Requester are informed via this method.
     *
     * @param drawableBuild
     *            Build that contains the drawableRequester.
     * @param drawable
     * @param loadedBy
     *            Type of loading mode
     */
	private void onDrawableRetrieved(final DrawableBuild drawableBuild, final Drawable drawable, final LoadedBy loadedBy)
	{
		Log.v("private void onDrawableRetrieved(drawableBuild='", drawableBuild, "', drawable='", drawable, "', loadedBy='", loadedBy, "')");

		if (drawable != null)
		{
			Bitmap bitmap = null;
			if (drawable instanceof GeneroIconicsDrawable)
			{
				bitmap = ((GeneroIconicsDrawable) drawable).toBitmap();
			}
			else if (drawable instanceof BitmapDrawable)
			{
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			}

			if (bitmap != null)
			{
				// Stored under the size and color key, not under the bare URI. String.valueOf
				// turns a null URI into "null" instead of throwing.
				addBitmapToMemoryCache(generateIdentifierForCache(String.valueOf(drawableBuild.mUri),
							drawableBuild.mWidth, drawableBuild.mHeight, drawableBuild.mColor), bitmap);
			}
		}

		final AbstractClientActivity activity = mActivity;
		if (activity != null)
		{
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					final List<IDrawableRequester> requesters;
					synchronized (drawableBuild)
					{
						// Set on the UI thread. Once set, fire() stops adding requesters to this
						// build while it is the current one.
						drawableBuild.onDrawableRetrievedCalled();
						requesters = new ArrayList<IDrawableRequester>(drawableBuild.mRequesters);
					}
					for (final IDrawableRequester drawableRequester : requesters)
					{
						if (drawable != null)
						{
							// Each requester first gets (null, INIT) to clear its placeholder,
							// then the real drawable. A null drawable skips the clearing call.
							drawableRequester.onDrawableRetrieved(null, LoadedBy.INIT); // Clean placeholder
						}
						Log.d("[CLIENT][DRAWABLE-FACTORY]  On drawable retrieved ", drawableBuild, " - loaded by ",
							loadedBy);
						drawableRequester.onDrawableRetrieved(drawable, loadedBy);
					}
				}
			});
		}
		else
		{
			Log.e("[CLIENT][DRAWABLE-FACTORY] Cannot retrieve drawable: no activity");
		}
	}

    /** Links between font name and their TypeFace */
    HashMap<String, Typeface> mFontTypeFaces = new HashMap<String, Typeface>();

    /** Adding font and name to the typeface list */
    public void setFontTypeface(final Typeface typeface, String name)
    {
    	Log.v("public void setFontTypeface(typeface='", typeface, "', name='", name, "')");
    	mFontTypeFaces.put(name, typeface);
    }

    /** Take the next parked build, or null when none is left */
    private DrawableBuild pollPendingRequest()
    {
    	synchronized (mPendingRequests)
    	{
    		return mPendingRequests.poll();
    	}
    }

    /** Follow the status of the runtime to fire the pending requests */
    @Override
	public void onRuntimeStatusChanged(AbstractNode.RuntimeStatus runtimeStatus)
	{
    	Log.v("public void onRuntimeStatusChanged(runtimeStatus='", runtimeStatus, "')");
    	// Re-fired builds go through fire() again, so they can merge with queued ones or be served
    	// from the cache.
    	if (runtimeStatus == AbstractNode.RuntimeStatus.INTERACTIVE)
    	{
    		DrawableBuild drawableBuild;
    		while ((drawableBuild = pollPendingRequest()) != null)
    		{
				drawableBuild.fire();
			}
    	}
	}

	/**
	 * Build is simple way to configure the request to load the final drawable.
	 */
	public class DrawableBuild
	{
		/** Style attribute searched for default color of the application */
		private static final String STYLE_DEFAULT_TTF_COLOR = "defaultTTFColor";

		private List<IDrawableRequester> mRequesters = new ArrayList<IDrawableRequester>();
		private INode mNode;
		private Uri mUri;
		/**
		 * -1 means no resource ID; proceed() tries it only when the URI is null or empty.
		 */
		private int mResId;

		private int mWidth = 0;
		private int mHeight = 0;

		/**
		 * Only a start value: fire() overwrites it through setIconColorDrawableFactory.
		 */
		private int mColor = Color.GRAY;

		private boolean mAskToVm = true;
		private boolean mIgnoreCache = false;
		private boolean mScaleDrawable = true;
		private boolean mOnDrawableRetrievedCalled = false;

		private boolean mHasWidth = false;
		private boolean mHasHeight = false;

		/** Default constructor **/
		DrawableBuild()
		{
			mRequesters = null;
			mNode = null;
			mUri = null;
			mResId = -1;
		}

		/** Constructor with requester and node **/
		DrawableBuild(IDrawableRequester requesters, INode node)
		{
			super();
			Log.v("public DrawableBuild(requester='", requesters, "', node='", node, "')");
			mRequesters.add(requesters);
			mNode = node;

			mUri = null;
			mResId = -1;
		}

		/** Constructor with requesters and node **/
		DrawableBuild(List<IDrawableRequester> requesters, INode node)
		{
			super();
			mRequesters = requesters;
			mNode = node;

			mUri = null;
			mResId = -1;
		}

		/** Define the uri of the file to access **/
		public DrawableBuild setUri(Uri uri)
		{
			Log.v("public DrawableBuild setRenderingBaseUri(uri='", uri, "')");
			mUri = uri;
			return this;
		}

		/** Define the resId of the file to access **/
		public DrawableBuild setResId(int resId)
		{
			Log.v("public DrawableBuild setResId(resId='", resId, "')");
			mResId = resId;
			return this;
		}

		/** Define the width of the file needed **/
		public DrawableBuild setWidth(float width)
		{
			Log.v("public DrawableBuild setWidth(width='", width, "')");
			// Rounded to the nearest pixel: 39.5 becomes 40, 39.4 becomes 39.
			setWidth(Math.round(width));
			return this;
		}

		/** Define the height of the file needed **/
		public DrawableBuild setHeight(float height)
		{
			Log.v("public DrawableBuild setHeight(height='", height, "')");
			setHeight(Math.round(height));
			return this;
		}

		/** Define the width of the file needed **/
		public DrawableBuild setWidth(int width)
		{
			Log.v("public DrawableBuild setWidth(width='", width, "')");
			mWidth = width;
			mHasWidth = true;
			return this;
		}

		/** Define the height of the file needed **/
		public DrawableBuild setHeight(int height)
		{
			Log.v("public DrawableBuild setHeight(height='", height, "')");
			mHeight = height;
			mHasHeight = true;
			return this;
		}

		/**
		 * Default color for font
		 *
		 * @param color
		 * @return
		 */
		public DrawableBuild setColor(int color)
		{
			Log.v("public DrawableBuild setColor(color='", color, "')");
			mColor = color;
			return this;
		}

		/** Define if the DrawableFactory needs to ask to the dvm **/
		public DrawableBuild setAskToVm(boolean askToVm)
		{
			Log.v("public DrawableBuild setAskToVm(askToResourcesCache='", askToVm, "')");
			mAskToVm = askToVm;
			return this;
		}

		/** Ignore the cache */
		public DrawableBuild ignoreCache(boolean ignoreCache)
		{
			Log.v("public DrawableBuild ignoreCache(ignoreCache='", ignoreCache, "')");
			mIgnoreCache = ignoreCache;
			return this;
		}

		/** Resizing the drawable to give boundaries width / height */
		public DrawableBuild scaleDrawable(boolean scaleDrawable)
		{
			Log.v("public boolean scaleDrawable(scaleDrawable='", scaleDrawable, "')");
			mScaleDrawable = scaleDrawable;
			return this;
		}

		/** Methods to allow {@link DrawableFactory} to flag if onDrawableRetrieved has been called */
		void onDrawableRetrievedCalled()
		{
			Log.v("public void onDrawableRetrievedCalled()");
			mOnDrawableRetrievedCalled = true;
		}

		/** If {@link #setWidth(int)} or {@link #setWidth(float)} has been called with value */
		boolean hasWidth()
		{
			return mHasWidth;
		}

		/** If {@link #setHeight(int)} or {@link #setHeight(float)} has been called with value */
		boolean hasHeight()
		{
			return mHasHeight;
		}

		public boolean hasBounds()
		{ // mHeight != 0 covers the case {mHasWidth = true; mWidth = 0;}
			// Parsed as ((hasHeight() || hasWidth()) && mWidth != 0) || mHeight != 0. A nonzero
			// height is enough on its own, while a nonzero width counts only once a size setter
			// ran. Width 40 with no height gives true; width 0 and height 0 give false even after
			// both setters ran.
			return (hasHeight() || hasWidth()) && mWidth != 0 || mHeight != 0;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString()
		{
			return "{ NODE: " + mNode.getIdRef() +
				   ", URI: " + ((mUri == null)? "null" : mUri) +
				   ", RES_ID: " + mResId +
				   ", REQUESTER: " + ((mRequesters == null)? "null" : mRequesters.getClass().getSimpleName()) +
				   ", WIDTH: " + mWidth +
				   ", HEIGHT: " + mHeight +
				   ", COLOR: " + mColor +
				   ", ASK_VM: " + mAskToVm +
				   ", IGNORE_CACHE: " + mIgnoreCache +
				   " }";
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object object)
		{
			Log.v("public boolean equals(object='", object, "')");
			boolean result = false;
			DrawableBuild drawableBuild = (DrawableBuild) object;
			result = (mResId == drawableBuild.mResId);
			if (mUri != null && drawableBuild.mUri != null)
			{
				result &= mUri.equals(drawableBuild.mUri);
			}
			else
			{
				result &= (mUri == drawableBuild.mUri);
			}
			result &= mWidth == drawableBuild.mWidth;
			result &= mHeight == drawableBuild.mHeight;
			result &= mColor == drawableBuild.mColor;
			result &= (mAskToVm == drawableBuild.mAskToVm);
			result &= (mIgnoreCache == drawableBuild.mIgnoreCache);
			result &= (mScaleDrawable == drawableBuild.mScaleDrawable);
			return result;
		}

		/** Fire the request to drawable factory. **/
		public void fire()
		{
			Log.v("public void fire()");
			Log.d("[CLIENT][DRAWABLE-FACTORY]  Ask for ", DrawableBuild.this);
			setIconColorDrawableFactory((AbstractNode) mNode);
			// This is the same lock the factory thread holds while handling a build, so the queue
			// scan and mCurrentDrawableBuild are seen consistently. fire() therefore waits while a
			// build is processed, including a VM or HTTP transfer.
			synchronized (mDrawableRequestQueue)
			{
				// Queue request, all pending requests updated.
				// Add requester to previous request when needed.
				if (!mIgnoreCache)
				{
					final Iterator<DrawableBuild> iterator = mDrawableRequestQueue.iterator();
					while (iterator.hasNext())
					{
						final DrawableBuild queuedDrawableRequest = iterator.next();
						// equals() compares only URI, resource ID, size, color and flags, never
						// requesters or node. Different views asking for the same image therefore
						// share one queued build and one decode.
						if (queuedDrawableRequest.equals(DrawableBuild.this))
						{
							Log.d("[CLIENT][DRAWABLE-FACTORY]  Add requester for ", mUri,
								" to a pending drawable request object");
							queuedDrawableRequest.mRequesters.addAll(mRequesters);
							return;
						}
					}

					// Like the queue merge above, this branch returns once the requesters join the
					// current build whose delivery has not run yet.
					if (mCurrentDrawableBuild != null && mCurrentDrawableBuild != DrawableBuild.this
							&& mCurrentDrawableBuild.mRequesters != mRequesters
							&& mCurrentDrawableBuild.equals(DrawableBuild.this))
					{
						synchronized (mCurrentDrawableBuild)
						{
							if (!mCurrentDrawableBuild.mOnDrawableRetrievedCalled)
							{
								mCurrentDrawableBuild.mRequesters.addAll(mRequesters);
								return;
							}
						}
					}

					if (mUri != null)
					{
						// A cache hit on the caller's thread is delivered without queuing; the
						// factory thread never sees this build.
						final Bitmap image = findBitmapInCache(DrawableBuild.this);
						if (image != null)
						{
							Log.d("[CLIENT][DRAWABLE-FACTORY]  Loaded image '", mUri.toString(), "' from memory cache");
							onBitmapRetrieved(DrawableBuild.this, image, LoadedBy.MEMORY_CACHE);
							return;
						}
					}
				}

				mDrawableRequestQueue.add(DrawableBuild.this);
			}
		}

		/**
		 * Continue to proceed the request in the drawable factory thread. The
		 * steps are : 1. Verify if local file is available 2. Use the VM to get
		 * the file 3. Verify if a font, http or content access exist
		 * 4. Fall back to the resource ID
		 */
		private void proceed()
		{
			Log.v("private void proceed()");
			Log.d("[CLIENT][DRAWABLE-FACTORY]  Proceed ", DrawableBuild.this);
			if (mUri != null && !mUri.toString().isEmpty())
			{
				if (mUri.getScheme() == null)
				{// disk
					String uri = mUri.toString();
					File imageFile = new File(uri);
					// A missing or relative path is searched for in the DVM file search path.
					// Without a DVM connection the original File is kept and passed to the decoder
					// as is.
					if (!imageFile.exists() || !imageFile.isAbsolute())
					{
						if (mActivity.getDvmConnection() != null)
						{

							imageFile = null;

							// The first directory with a match wins. In each directory the exact
							// name is tried before the extensions, e.g. "logo", then "logo.png",
							// "logo.PNG", "logo.jpg" and so on.
							for (final String currentPath : mActivity.getDvmConnection().getFileSearchPath())
							{
								File currentFile = new File(currentPath, mUri.toString());
								if (!currentFile.exists())
								{
									for (String extension : IMAGE_EXTENSIONS_LIST)
									{
										currentFile = new File(currentPath, mUri.toString() + extension);
										if (currentFile.exists())
										{
											// find the extension
											imageFile = currentFile;
											break;
										}
									}

								}
								else
								{
									imageFile = currentFile;
								}

								if (imageFile != null)
								{
									// find a path
									break;
								}
							}
						}
					}

					if (imageFile != null)
					{
						BitmapHelper bitmapHelper =
							BitmapHelper.create().setFile(imageFile).setMaxSize(MAX_BOUNDS_SIZE);
						if (hasBounds())
						{
							bitmapHelper.setRequestedWidth(mWidth);
							bitmapHelper.setRequestedHeight(mHeight);
						}
						Bitmap bitmap = bitmapHelper.decode();

						if (mScaleDrawable && hasBounds())
						{
							bitmap = BitmapHelper.scale(mUri.toString(), bitmap, mWidth, mHeight, MAX_BOUNDS_SIZE);
						}
						// A failed decode delivers nothing: requesters get neither a drawable nor
						// NOT_FOUND.
						if (bitmap != null)
						{
							onBitmapRetrieved(DrawableBuild.this, bitmap, LoadedBy.FILE);
						}
					}
					else if (mAskToVm)
					{
						askToResourcesCache(mResourcesCacheManager, DrawableBuild.this);
					}
					else
					{
						// Without the VM, a name-only URI can still match a built-in icon.
						final IIcon wantedIcon = GeneroIconic.Icon.findIcon(mUri.toString());
						if (wantedIcon != null)
						{
							final GeneroIconicsDrawable generoIconicsDrawable =
								new GeneroIconicsDrawable(mActivity);
							generoIconicsDrawable.icon(wantedIcon);
							generoIconicsDrawable.color(mColor);

							if (hasBounds())
							{
								// Icons are square, sized to the longer requested side: 24 x 32
								// gives 32.
								generoIconicsDrawable.sizePx(Math.max(mHeight, mWidth));
							}
							onDrawableRetrieved(DrawableBuild.this, generoIconicsDrawable, LoadedBy.FONT);
						}
						else
						{
							onBitmapRetrieved(DrawableBuild.this, null, LoadedBy.NOT_FOUND);
						}
					}
				}
				else
				{// font / content / http
					final String scheme = mUri.getScheme();

					// if font
					if (scheme.equals("font"))
					{
						// While font files are still arriving, the request is parked with its size
						// and color. releaseFontDrawableRequests fires it again once the counter
						// is back to zero.
						synchronized (mWaitingFontDrawableRequests)
						{
							if (isWaitingForFont())
							{
								mWaitingFontDrawableRequests.add(new FontDrawableRequest(mRequesters, mUri, mNode,
									mWidth, mHeight, mColor));
								return;
							}
						}

						// run the font
						GeneroIconicsDrawable generoIconicsDrawable = findFontAndTransformToDrawable(mUri, mColor);
						if (hasBounds() && generoIconicsDrawable != null)
						{
							generoIconicsDrawable.sizePx(Math.max(mHeight, mWidth));
						}
						onDrawableRetrieved(DrawableBuild.this, generoIconicsDrawable, LoadedBy.FONT);
					}
					else
					{// ask for content / http
						// Only this check lower-cases the scheme; "font" and "content" must match
						// exactly.
						if (Arrays.asList(AVAILABLE_HTTP_SCHEMES).contains(scheme.toLowerCase(Locale.getDefault()))) // Asking HTTP resource
						{
							askToResourcesCache(mHTTPResourcesCacheManager, DrawableBuild.this);
						}
						else if (scheme.equals("content"))
						{// content storage, define on the bitmap helper that path is used.
							BitmapHelper bitmapHelper = BitmapHelper.create()
								.setPath(getPathFromContentUri(mActivity, mUri)).setMaxSize(MAX_BOUNDS_SIZE);
							if (hasBounds()) {
								bitmapHelper.setRequestedWidth(mWidth);
								bitmapHelper.setRequestedHeight(mHeight);
							}

							Bitmap bitmap = bitmapHelper.decode();

							if (mScaleDrawable && hasBounds()) {
								bitmap = BitmapHelper.scale(mUri.toString(), bitmap, mWidth, mHeight, MAX_BOUNDS_SIZE);
							}
							// As for files, a null decode leaves the requesters without any
							// callback.
							if (bitmap != null) {
								onBitmapRetrieved(DrawableBuild.this, bitmap, LoadedBy.CONTENT);
							}
						}
						else
						{// asking for resource
							// Any other scheme with askToVm off delivers nothing.
							if (mAskToVm)
							{
								askToResourcesCache(mResourcesCacheManager, DrawableBuild.this);
							}
						}
					}
				}
			}
			else if (mResId != -1)
			{
				// Resource builds never read the memory cache, because findBitmapInCache needs a
				// URI.
				Bitmap bitmap = BitmapFactory.decodeResource(mActivity.getResources(), mResId);
				if (mScaleDrawable && hasBounds())
				{
					bitmap =
						BitmapHelper.scale(String.valueOf(mResId), bitmap, mWidth, mHeight, MAX_BOUNDS_SIZE);
				}

				if (bitmap != null)
				{
					onBitmapRetrieved(DrawableBuild.this, bitmap, LoadedBy.RESOURCE);
				}
				else
				{
					Log.e("[CLIENT][DRAWABLE-FACTORY] Resource ID '", String.valueOf(mResId), "' not found");
					onBitmapRetrieved(DrawableBuild.this, null, LoadedBy.NOT_FOUND);
				}
			}
			else
			{
				onBitmapRetrieved(DrawableBuild.this, null, LoadedBy.NOT_FOUND);
			}
		}

		/**
		 * Retrieve the default color for the TTF style attribute, i.e. the color for background and foreground
		 * Note that if the method fails, then the color returned by getFallBackColor method is used
		 * @param node Node whose style is read, may be null
		 * @return the style attribute String or null if not found
		 */
		private String getDefaultTTFColorFromStyleAttribute(AbstractNode node) {
			// Override default color from settings to match with Theme
			if (node != null)
			{
				String styleAttribute = node.getStyleAttributeString(STYLE_DEFAULT_TTF_COLOR);
				if (styleAttribute != null && !styleAttribute.isEmpty())
				{
					return styleAttribute;
				}
			}

			return null;
		}

		/**
		 * Define the color of the drawable.
		 *
		 * @param node
		 *            Node to check if there is color in the uri.
		 */
		private void setIconColorDrawableFactory(AbstractNode node)
		{
			Log.v("private void setIconColorDrawableFactory(node='", node, "')");
			boolean hasColorSet = false;
			int colorId = Color.BLACK;
			if (mUri != null)
			{
				final String scheme = mUri.getScheme();
				if ((scheme != null) && scheme.equals("font"))
				{
					if (hasFontColor(mUri))
					{
						colorId = findFontColor(mUri);
						hasColorSet = true;
					}
				}
			}

			if (!hasColorSet) {
				// A null node yields null here, and the next branch then dereferences it. So
				// fire() needs a non-null node unless the URI carries a font color.
				String defaultColorStyleAttribute = getDefaultTTFColorFromStyleAttribute(node);
				if (defaultColorStyleAttribute != null) {
					colorId = StyleHelper.stringColorToColorId(defaultColorStyleAttribute);
				} else if (node.getController() != null) {
					int fallBackColor = node.getController().getFallBackColor();
					// Override default color from settings to match with Theme
					if (fallBackColor == 0)
					{
						colorId =
								ActivityHelper.getAttribute(node.getApplication().getActivity(), R.attr.colorAccent)
										.getColor(0, Color.GRAY);
					}
					else
					{
						colorId = fallBackColor;
					}
				}
			}

			// This always replaces whatever setColor() stored before fire(), so a caller's color
			// never survives. Precedence: the color part of a font URI, then the defaultTTFColor
			// style attribute, then the controller fallback color, then the theme colorAccent when
			// that fallback is 0. With none of these the color stays black.
			setColor(colorId);
		}

	}

	/**
	 * Class representing a font drawable that is waiting for all font files to be received before being created
	 */
	private class FontDrawableRequest
	{
		private final List<IDrawableRequester> mDrawableRequesters;
		private Uri mUri;
		private INode mNode;
		private int mReqWidth;
		private int mReqHeight;
		private int mColor;

		private FontDrawableRequest(final List<IDrawableRequester> drawableRequesters, Uri uri, INode node, int reqWidth,
								   int reqHeight, int color)
		{
			Log.v("private FontDrawableRequest(requesters='", drawableRequesters, "', uri='", uri, "', node='", node, "', reqWidth='", reqWidth, "', reqHeight='", reqHeight, "', color='", color, "')");
			mDrawableRequesters = drawableRequesters;
			mUri = uri;
			mNode = node;
			mReqWidth = reqWidth;
			mReqHeight = reqHeight;
			mColor = color;
		}

		@Override
		public String toString()
		{
			return "(REQUESTER: " + mDrawableRequesters.getClass().getSimpleName() +
				   ", URI: " + ((mUri == null)? "null" : mUri) +
				   ", REQ_WIDTH: " + mReqWidth +
				   ", REQ_HEIGHT: " + mReqHeight +
				   ", COLOR: " + mColor +
				   ")";
		}

	}


}
