/*
 * Intercepts the UR web view's resource requests and answers them from local sources where it can.
 * The native bridge script comes from app assets, while DVM resources come from local paths or
 * cache managers. Runtime bundle files come from disk or the FGL cache, depending on the kind of
 * DVM connection. After each page loads, a script tag for the bridge is appended, and the request
 * it makes comes back through the interceptor. The connection, settings and cache managers are
 * fetched once at construction and shared by all callbacks. A null response lets the WebView load
 * the request itself.
 */
package com.torberex.gma.client.ur;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.cache.AbstractCacheManager;
import com.torberex.gma.client.cache.FglResourcesCacheManager;
import com.torberex.gma.client.cache.HTTPResourcesCacheManager;
import com.torberex.gma.client.ur.exceptions.BootstrapException;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.NetHelper;
import com.torberex.gma.core.helpers.UriHelper;
import com.torberex.gma.core.helpers.http.WebViewClientHelper;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.HttpDvmConnection;
import com.torberex.gma.vm.connection.RemoteDvmConnection;
import com.torberex.gma.vm.connection.StreamDvmConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class URWebViewClient extends WebViewClient
{
	private final AbstractDvmConnection		mDvmConnection;
	private final URApplication				mURApplication;
	private final AbstractCacheManager		mResourcesCacheManager;
	private final HTTPResourcesCacheManager	mHTTPResourcesCacheManager;
	private final FglResourcesCacheManager	mFGLResourcesCacheManager;

	/**
	 * Used both to URL-decode intercepted requests and as the encoding of most responses.
	 */
	private static final String				CHARSET							= "UTF-8";

	private static final String				JS_MIME_TYPE					= "text/javascript";
	private static final String				UR_NATIVEBRIDGE_NAME			= "gbc.nativebridge.js";
	private static final String				ASSET_UR_NATIVEBRIDGE			= "ur/overrides/" + UR_NATIVEBRIDGE_NAME;

	/**
	 * Fails with BootstrapException when the activity has no current application, before any cache
	 * manager is looked up.
	 */
	URWebViewClient(final URApplication urApplication) throws BootstrapException
	{
		this.mURApplication = urApplication;
		this.mDvmConnection = this.mURApplication.getActivity().getDvmConnection();

		final Application application = this.mURApplication.getActivity().getCurrentApplication();
		if(application == null)
		{
			throw new BootstrapException("No application instance found");
		}

		this.mResourcesCacheManager = application.getResourcesCacheManager();
		this.mHTTPResourcesCacheManager = application.getHTTPResourcesCacheManager();
		// The FGL cache comes from the ConnectivityService singleton, not the application, and is
		// used only for remote stream connections.
		this.mFGLResourcesCacheManager=ConnectivityService.getInstance().getFglResourcesCacheManager();
		Log.d("[CLIENT][UR] Created UR web view client");
	}

	@Override
	public void onPageStarted(final WebView webView, final String url, final Bitmap favicon)
	{
		Log.v("public void onPageStarted(webView='", webView, "', url='", url, "', favicon='", favicon, "')");
	}

	@Override
	public void onPageFinished(final WebView webView, String url)
	{
		Log.v("public void onPageFinished(webView='", webView, "', url='", url, "')");

		Log.d("[CLIENT][UR] Page has finished loading");

		// Inject the UR native bridge once the page has loaded
		injectURNativeBridge(webView);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(final WebView webView, final WebResourceRequest request)
	{
		Log.v("public WebResourceResponse shouldInterceptRequest(webView='", webView, "', request='", request, "')");

		String requestedUrl = request.getUrl().toString();

		try
		{
			// Decoding lets the prefix checks below compare against the unescaped settings URLs.
			// UTF-8 is always supported, so the empty catch only satisfies the checked exception
			// and keeps the raw URL.
			requestedUrl = URLDecoder.decode(requestedUrl, CHARSET);
		}
		catch(final UnsupportedEncodingException e1)
		{
		}

		Log.d("[CLIENT][UR] Intercepted request : ", requestedUrl);

		// A contains check matches the bridge name under any path, so the relative src of the
		// injected script is served from assets whatever the page's base is. If the asset fails to
		// open, the request continues through the normal routing below.
		if(requestedUrl.contains(UR_NATIVEBRIDGE_NAME))
		{
			try
			{
				return new WebResourceResponse(JS_MIME_TYPE, CHARSET, this.mURApplication.getActivity().getAssets().open(ASSET_UR_NATIVEBRIDGE));
			}
			catch(final IOException e1)
			{
				Log.d("[CLIENT][UR] Something went wrong when loading gbc native bridge file: ", e1);
			}
		}

		final Uri applicationBaseUri = this.mURApplication.getSettings().getApplicationBaseUri();
		final String applicationBaseUrl = applicationBaseUri.toString();

		// When the connection is closed, nothing is intercepted and every request falls through to
		// the WebView.
		if(!this.mDvmConnection.isClosed())
		{
			if(this.mDvmConnection instanceof StreamDvmConnection)
			{
				final Uri uriResourcePrefix = this.mURApplication.getSettings().getResourcePrefixFromBaseUri(applicationBaseUri);

				// Resources requested under the DVM resource prefix
				if(requestedUrl.startsWith(uriResourcePrefix.toString()))
				{
					final String resourceName = requestedUrl.substring(uriResourcePrefix.toString().length() + 1);

					InputStream inputStreamTest = null;

					final String[] extensions = new String[0];
					try
					{
						inputStreamTest = UriHelper.getInputStreamFromPath(this.mDvmConnection.getActivity(), resourceName, extensions);
					}
					catch(final FileNotFoundException e)
					{
						Log.e(e);
					}

					// Nothing was found at a local path, so the resource is requested from the
					// resources cache through the DVM connection.
					if(inputStreamTest == null)
					{
						Log.d("[CLIENT][UR] Asking for file transfer for ", resourceName);
						AbstractCacheManager.Response response = this.mResourcesCacheManager.askForResource(this.mDvmConnection, resourceName);
						if(response.isOK())
						{
							inputStreamTest = response.getInputStream();
						}
						else // Clients might ask for files which are not cached
						{
							// Webcomponent lookups try up to three names. For
							// webcomponents/x/lib/chart.js these are chart.js, then
							// webcomponents/chart.js, then webcomponents/chart/chart.js, and the
							// first OK response wins.
							if(resourceName.startsWith("webcomponents"))
							{
								Log.d("[CLIENT][UR] Asking cache for webcomponent resources ", resourceName);
								int lastIndex = resourceName.lastIndexOf("/");
								String jsName = resourceName.substring(lastIndex + 1);
								response = this.mResourcesCacheManager.askForResource(this.mDvmConnection, jsName);
								if(response.isOK())
								{
									inputStreamTest = response.getInputStream();
								}
								else // maybe the script is directly in the webcomponents folder
								{

									String folderScript = "webcomponents/" + jsName;
									response = this.mResourcesCacheManager.askForResource(this.mDvmConnection, folderScript);
									if(response.isOK())
									{
										inputStreamTest = response.getInputStream();
									}
									else // maybe the script is in a subfolder named after the component
									{
										lastIndex = jsName.lastIndexOf(".");
										final String componentName = lastIndex >= 0 ? jsName.substring(0, lastIndex) : jsName;
										folderScript = "webcomponents/" + componentName + "/" + jsName;
										response = this.mResourcesCacheManager.askForResource(this.mDvmConnection, folderScript);
										if(response.isOK())
										{
											inputStreamTest = response.getInputStream();
										}
									}
								}
							}
						}
					}

					if(inputStreamTest != null)
					{
						Log.d("[CLIENT][UR] Load stream from name : ", resourceName);
						// The MIME type is derived from the URL and no text encoding is set for
						// DVM resources.
						return new WebResourceResponse(NetHelper.getMimeTypeFromUrl(requestedUrl), null, inputStreamTest);
					}
					// The else-if below is skipped for prefixed requests, so a failed resource
					// ends in the null return.
					Log.e("[CLIENT][UR] Failed to load ", resourceName);
				}
				else if(requestedUrl.startsWith(applicationBaseUrl))
				{
					// Non-remote stream connections read runtime files directly from the rendering
					// base path on disk.
					if(!(this.mDvmConnection instanceof RemoteDvmConnection))
					{
						try
						{
							return loadURRuntime(requestedUrl);
						}
						catch(final FileNotFoundException e)
						{
							Log.d("[CLIENT][UR] Something went wrong when fetching UR bundle resource: " + e);
						}
					}
					else
					{ // Try to load the resourceCache if the DvmConnection is Remote
						try
						{
							String defaultUrPath = this.mURApplication.getSettings().translateToRenderingUrl(requestedUrl);
							defaultUrPath = defaultUrPath.replaceFirst("(\\?.*$)", "");
							AbstractCacheManager.Response response = this.mFGLResourcesCacheManager.askForResource(this.mDvmConnection, defaultUrPath);
							if(response.isOK())
							{
								return new WebResourceResponse(NetHelper.getMimeTypeFromUrl(requestedUrl), CHARSET, response.getInputStream());
							}
						}
						catch(final Exception e)
						{
							Log.d("[CLIENT][UR] Something went wrong when fetching UR bundle resource: " + e);
						}
					}
				}
			}
			else if(this.mDvmConnection instanceof HttpDvmConnection)
			{
				// For HTTP connections a local path is tried first for prefixed resources. If that
				// fails, and for every other request, the lookup falls back to the HTTP cache
				// keyed by the full decoded URL.
				final Uri uriResourcePrefix = this.mURApplication.getSettings().getResourcePrefixFromBaseUri(applicationBaseUri);
				if(requestedUrl.startsWith(uriResourcePrefix.toString()))
				{
					final String resourceName = requestedUrl.substring(uriResourcePrefix.toString().length() + 1);

					InputStream inputStreamTest = null;

					final String[] extensions = new String[0];
					try
					{
						inputStreamTest = UriHelper.getInputStreamFromPath(this.mDvmConnection.getActivity(), resourceName, extensions);
					}
					catch(final FileNotFoundException e)
					{
						Log.e(e);
					}

					if(inputStreamTest != null)
					{
						Log.d("[CLIENT][UR] Load stream from name : ", resourceName);
						return new WebResourceResponse(NetHelper.getMimeTypeFromUrl(requestedUrl), null, inputStreamTest);
					}

					Log.e("[CLIENT][UR] Failed to load ", resourceName);
				}
				try // Try to load the resourceCache in fallback
				{
					final AbstractCacheManager.Response response = this.mHTTPResourcesCacheManager.askForResource(this.mDvmConnection, requestedUrl);
					if(response.isOK())
					{
						return new WebResourceResponse(NetHelper.getMimeTypeFromUrl(requestedUrl), CHARSET, response.getInputStream());
					}
				}
				catch(final Exception e)
				{
					Log.d("[CLIENT][UR] Something went wrong when fetching UR bundle resource: " + e);
				}
			}
		}

		// Returning null makes the WebView perform the request over its own network stack.
		return null;
	}

	/**
	 * Injects the gbc.nativebridge.js script into the page
	 *
	 * @param webView
	 *            The webview needing the bridge
	 */
	private void injectURNativeBridge(final WebView webView)
	{
		Log.v("private void injectURNativeBridge(webView='", webView, "')");

		//@formatter:off
		final String addURNativeBridge = "(function() {" +
												"var headParent = document.getElementsByTagName('head').item(0);" +
												"var script = document.createElement('script');" +
												"script.type = 'text/javascript';" +
												"script.src = '" + UR_NATIVEBRIDGE_NAME + "';" +
												"headParent.appendChild(script);" +
										 "})()";
		//@formatter:on

		Log.d("[CLIENT][UR] Injected native bridge file");

		// A javascript: URL runs the snippet in the current page. The script element it appends
		// requests the bridge file, which shouldInterceptRequest serves from assets.
		webView.loadUrl("javascript:" + addURNativeBridge);
	}

	/**
	 * Load the URRuntime resource requested file
	 *
	 * @param requestedUrl
	 *            the requested resource
	 * @return the associated data as a web resource response
	 * @throws FileNotFoundException
	 *             when the resource could not be found
	 */
	private WebResourceResponse loadURRuntime(final String requestedUrl) throws FileNotFoundException
	{
		Log.v("private WebResourceResponse loadURRuntime(requestedUrl='", requestedUrl, "')");

		String urPath = this.mURApplication.getSettings().translateToRenderingUrl(requestedUrl);

		// Remove get arguments (if any) in the URI
		urPath = urPath.replaceFirst("(\\?.*$)", "");

		if(urPath.startsWith("file://"))
		{
			urPath = urPath.substring("file://".length());
		}

		final File urFile = new File(urPath);

		// Together the two checks accept only existing files whose canonical path lies under the
		// rendering base; a path that uses .. to leave the base is refused like a missing file.
		if(!urFile.exists() || !isInsideRenderingBase(urFile))
		{
			throw new FileNotFoundException("[UR] No UR runtime resource found for " + requestedUrl);
		}

		Log.d("[CLIENT][UR] Loaded UR resource at ", urFile.getAbsolutePath());

		final String fileContentType = NetHelper.getMimeTypeFromUrl(requestedUrl);

		// A FileNotFoundException from opening the stream propagates to the caller, just like the
		// explicit throw above.
		return new WebResourceResponse(fileContentType, CHARSET, new FileInputStream(urFile));
	}

	/**
	 * Tells whether a file lies inside the UR runtime rendering base folder
	 *
	 * @param file
	 *            the file to check
	 * @return true if the file is located under the rendering base folder
	 */
	private boolean isInsideRenderingBase(final File file)
	{
		final URSettings settings = this.mURApplication.getSettings();
		String basePath = settings.translateToRenderingUrl(settings.getApplicationBaseUri().toString() + "/");
		if(basePath.startsWith("file://"))
		{
			basePath = basePath.substring("file://".length());
		}
		try
		{
			String base = new File(basePath).getCanonicalPath();
			// Canonical paths drop the trailing separator, so it is added back; otherwise
			// /data/urx/a.js would count as inside /data/ur.
			if(!base.endsWith(File.separator))
			{
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		}
		catch(final IOException e)
		{
			// If the path cannot be resolved, the file is treated as outside the base and
			// loadURRuntime reports it as not found.
			return false;
		}
	}

	@Override
	public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error)
	{
		Log.v("public void onReceivedSslError(view='", view, "', handler='", handler, "', error='", error, "')");

		// The accept or cancel decision is left to the helper, which is given the activity and the
		// certificates the DVM connection allows.
		WebViewClientHelper.onReceivedSslError(view, handler, error, this.mURApplication.getActivity(), this.mDvmConnection.getAllowedCertificates(),
				null);
	}
}
