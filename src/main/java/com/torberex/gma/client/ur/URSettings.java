/*
 * Holds the UR application base URI, the rendering base URL and the rendering connection type,
 * which keep their defaults until the setters replace them. Request URLs under the application
 * base are mapped onto the rendering base by swapping the prefix. The same base URI also gives the
 * index page URI and the DVM resource prefix. A null setter argument is logged and the old value
 * is kept.
 */
package com.torberex.gma.client.ur;

import android.net.Uri;

import com.torberex.gma.core.android.Log;

public class URSettings
{
	private Uri			mApplicationBaseUri	= Uri.parse("http://localhost");
	private String		mRenderingBaseUrl	= "gbc://";
	private URRuntimeConnectionType	mRenderingConnectionType;

	public URSettings()
	{
		this.mRenderingConnectionType = URRuntimeConnectionType.DEFAULT;
	}

	void setApplicationURBaseUri(final String uri)
	{
		if(uri == null)
		{
			Log.w("uri is null, that means no HTTP url has been configured");
			return;
		}
		this.mApplicationBaseUri = Uri.parse(uri);

		if((this.mApplicationBaseUri.getPort() == 443 && this.mApplicationBaseUri.getScheme().equals("https"))
			|| (this.mApplicationBaseUri.getPort() == 80 && this.mApplicationBaseUri.getScheme().equals("http")))
		{
			final String tmpUri = uri.replaceFirst(":\\d+/", "/");
			this.mApplicationBaseUri = Uri.parse(tmpUri);
		}
	}

	void setRenderingBaseUri(final String renderingBaseUri)
	{
		Log.v("public void setRenderingBaseUri(renderingBaseUri='", renderingBaseUri, "')");
		if(renderingBaseUri == null)
		{
			Log.w("uri is null, that means no HTTP url has been configured");
			return;
		}
		this.mRenderingBaseUrl = renderingBaseUri;
	}

	void setRenderingConnectionType(final URRuntimeConnectionType cType)
	{
		this.mRenderingConnectionType = cType;
	}

	URRuntimeConnectionType getRenderingConnectionType()
	{
		return this.mRenderingConnectionType;
	}

	public Uri getApplicationBaseUri()
	{
		return this.mApplicationBaseUri;
	}

	/**
	 * Translate an application base url in a rendering base url
	 *
	 * @param url
	 *            String to transform
	 * @return Translated string
	 */
	String translateToRenderingUrl(final String url)
	{
		final int prefixLength = this.mApplicationBaseUri.toString().length();
		String ret = url.substring(prefixLength + 1);

		if(this.mRenderingBaseUrl.endsWith("//"))
		{
			ret = this.mRenderingBaseUrl.concat(ret);
		}
		else
		{
			ret = this.mRenderingBaseUrl.concat("/" + ret);
		}

		return ret;
	}

	Uri getApplicationIndexUri()
	{
		return Uri.withAppendedPath(this.mApplicationBaseUri,
				"index.html" + "?UR_PLATFORM_TYPE=native" + "&UR_PLATFORM_NAME=GMA" + "&UR_PROTOCOL_TYPE=direct");
	}

	/**
	 * Build an uri for external resources requests from a base uri
	 *
	 * @param baseUri
	 *            Base uri
	 * @return Uri for external resources requests
	 */
	Uri getResourcePrefixFromBaseUri(Uri baseUri)
	{
		return Uri.withAppendedPath(baseUri, "__dvm__");
	}
}
