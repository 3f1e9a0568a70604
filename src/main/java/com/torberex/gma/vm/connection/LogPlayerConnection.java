/*
 * Replays a recorded text log as if it were a live VM connection. Once a handler is set, a
 * background thread scans the log for lines carrying the "Receiving VM" marker and decodes each
 * payload. The first decoded payload is parsed as VM meta and triggers a bootstrap message, and
 * every payload is then posted to the handler as an AUI message, one per second. Every outgoing
 * write and control call only logs, since there is no peer to talk to.
 */
package com.torberex.gma.vm.connection;

import android.os.Handler;
import android.os.Message;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.monitor.debug.DebugService;
import com.torberex.gma.vm.DvmChunk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LogPlayerConnection extends AbstractDvmConnection {


	private Handler mHandler;
	private final File mLogFile;


	/**
	 * Registers itself with the connectivity service straight away, using the current time as the
	 * connection id.
	 */
	public LogPlayerConnection(ConnectivityService service, File file) throws IllegalCharsetNameException, UnsupportedCharsetException {
		super(service, System.currentTimeMillis());
		Log.v("public LogPlayerConnection(service='",service,"', file='",file,"')");
		mLogFile = file;

		getConnectivityService().onNewDvmConnection(this);
	}

	@Override
	public void onAfterConnectionOrders() {
		Log.v("public void onAfterConnectionOrders()");
		//NOP
	}

	@Override
	public void setHandler(Handler handler) {
		Log.v("public void setHandler(handler='",handler,"')");
		// The handler must be stored before the replay thread starts, because that thread posts
		// every message through it; each call starts a fresh thread that reads the log from its
		// first line.
		mHandler = handler;
		dispatchEvents();
	}

	@Override
	public void interrupt() {
		Log.v("public void interrupt()");
		//NOP
	}

	@Override
	public boolean isIdle() {
		return true;
	}

	private void dispatchEvents() {
		Thread thread=new Thread(new Runnable() {
			@Override
			public void run() {
				try (FileInputStream fileInputStream=new FileInputStream(mLogFile);
					 BufferedReader bufferedReader=new BufferedReader(new InputStreamReader(fileInputStream, StandardCharsets.UTF_8))) {

					String line;
					while ( (line=bufferedReader.readLine())!=null ) {
						// Lines without the marker are skipped, so unrelated log output can sit
						// between recorded chunks.
						if (line.contains("Receiving VM")) {
							String aui;
							// The payload starts 14 characters after the marker, which is its 12
							// characters plus two more; a trailing two-character backslash-n
							// escape is turned into a real newline.
							if (line.endsWith("\\n")) {
								aui = new String((line.substring(line.indexOf("Receiving VM") + 14, line.length() - 2) + "\n").getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
							} else {
								aui = new String(line.substring(line.indexOf("Receiving VM") + 14).getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
							}
							// Literal percent and plus signs are escaped first, so URLDecoder
							// keeps them as they are; each backslash-x hex escape then becomes a
							// percent escape that decoding turns back into its byte.
							aui=aui.replace("%","%25").replace("+","%2B").replaceAll("\\\\x","%");
							aui = URLDecoder.decode(aui, "UTF-8");

							// Only the first matching chunk is treated as VM meta, so the
							// bootstrap message goes out once and ahead of that chunk's AUI
							// message.
							if (getVMMeta()==null ) {
								parseVMMeta(aui);
								mHandler.sendMessage(Message.obtain(null, Application.PROCESS_BOOTSTRAP));
							}

							//Log debugger stuff
							if (DebugService.isRunning()) {
								DebugService.getInstance().appendLog(aui);
							}

							mHandler.sendMessage(Message.obtain(null, DvmChunk.Type.AUI.getByte(), aui));
							try {
								// Paces the replay at one chunk per second.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (Exception e) {
					// Any read or decode failure ends the whole replay and is only logged.
					Log.e(e);
				}
			}
		});
		thread.start();
	}

	@Override
	public String buildClientMetaString(HashMap<String, Object> extraOptions) {
		Log.v("public String buildClientMetaString()");
		return "";
	}

	@Override
	public void writeClientMeta(HashMap<String, Object> extraOptions) {
		Log.v("public void writeClientMeta(extraOptions='",extraOptions,"')");
		//NOP
	}

	@Override
	public void writeMetaFileTransfer() {
		Log.v("public void writeMetaFileTransfer()");
		//NOP
	}

	@Override
	public void writeAui(String aui, boolean isUserActivity) {
		Log.v("public void writeAui(aui='",aui,"', isUserActivity='",isUserActivity,"')");
		//NOP
	}

	@Override
	public List<String> getFileSearchPath() {
		return Collections.emptyList();
	}

	@Override
	public List<String> getWebComponentUris() {
		return Collections.emptyList();
	}

	@Override
	public String getApplicationURBaseUri() {
		return "gbc://localhost";
	}

	@Override
	public String getRenderingBaseUri()
	{
		return "gbc://";
	}

	@Override
	public void onRuntimeStatusChanged(AbstractNode.RuntimeStatus runtimeStatus) {
		Log.v("public void onRuntimeStatusChanged(runtimeStatus='",runtimeStatus,"')");
		//NOP
	}
}
