/*
 * Sends the page's JavaScript console output to the app log, choosing the log level from the
 * message level. Each line carries the source, the line number and the text.
 */
package com.torberex.gma.client.ur;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.torberex.gma.core.android.Log;

public class URWebChromeClient extends WebChromeClient
{
	URWebChromeClient()
	{
		Log.d("[CLIENT][UR] Created UR web chrome client");
	}

	@Override
	public boolean onConsoleMessage(final ConsoleMessage consoleMessage)
	{
		Log.v("public boolean onConsoleMessage(consoleMessage='", consoleMessage, "')");
		final String msgTag = "[UR] onConsoleMessage";
		final String msgRaw = consoleMessage.sourceId() + " - " + consoleMessage.lineNumber() + " - " + consoleMessage.message();

		switch(consoleMessage.messageLevel())
		{
			case WARNING:
				Log.w(msgTag, " [WARN] ", msgRaw);
				break;
			case ERROR:
				Log.e(msgTag, " [ERROR] ", msgRaw);
				break;
			case DEBUG:
			case LOG:
			case TIP:
			default:
				// Debug, log, tip and any unknown levels are all logged at debug level.
				Log.d(msgTag, " [INFO] ", msgRaw);
				break;
		}

		// Returning true reports the message as handled, so the WebView does not print it to the
		// console itself.
		return true;
	}
}
