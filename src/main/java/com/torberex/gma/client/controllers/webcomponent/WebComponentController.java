/*
 * Connects a web component node to an Android WebView and passes GICAPI JavaScript calls between
 * the page and the VM. Each changed attribute arrives through onSetAttribute. ACTIVE and
 * DIALOG_TYPE only set a flag, and onSetAttributes then sends one combined onStateChanged call.
 * The node value goes into the page as a URL for simple web pages and through onData for other
 * components. Flush-data, focus and action requests from the page go back as events. On the first
 * page load onICHostReady is queued ahead of pending calls, and in remote mode file URLs under the
 * private cache are served from disk or the resource cache manager.
 */
package com.torberex.gma.client.controllers.webcomponent;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.cache.AbstractCacheManager;
import com.torberex.gma.client.controllers.IDecorationController;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.IActionNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.PropertyDictNode;
import com.torberex.gma.client.model.WebComponentNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.userevents.ConfigureEvent;
import com.torberex.gma.client.widgets.webview.GIcapiWebViewInterface;
import com.torberex.gma.client.widgets.webview.GIcapiWebViewInterface17;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.NetHelper;
import com.torberex.gma.core.helpers.StringHelper;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.EmbeddedDvmConnection;
import com.torberex.gma.vm.connection.RemoteDvmConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class WebComponentController extends AbstractWebComponentController
		implements IDecorationController {

	/**
	 * Set by ACTIVE and DIALOG_TYPE changes so that onSetAttributes sends one state call per
	 * batch. It is cleared only after that call is built without a JSONException.
	 */
	private boolean mShouldProcessStateChanged;
	/**
	 * Holds the last node value taken in, or the relative URL waiting on a file transfer.
	 * getWidgetValue returns it, so it is the value sendValueAndCursorsIfModified sends.
	 */
	private String mValueBuffer = "";
	private final IValueNode mValueNode;
    private final IValueContainerNode mContainerNode;
	
    /**
     * Keeps the value and container nodes and re-sends the property dictionary to the page
     * whenever the component node's children change.
     */
    public WebComponentController(final WebComponentNode webComponentNode, final IValueContainerNode valueContainerNode, final IValueNode valueNode) {
    	super(webComponentNode, valueContainerNode, valueNode);
        
		Log.v("public WebComponentController(webComponentNode='", webComponentNode, "', valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");

        mValueNode = valueNode;
        mContainerNode = valueContainerNode;
        
        // Each children change re-serializes the whole PropertyDictNode through processProperties,
        // not just the child that changed.
        webComponentNode.registerForChildrenChanges( new AbstractNode.OnChildrenChangedCallback() {
        	@Override
        	public void onChanged() {
        		Log.v("public void onChanged()");

        		WebComponentController.this.processProperties();
        	}
        });
    }

    @Override
    public final void onSetAttribute(final IAttributeNode node, final AbstractNode.AttributeType attributeType) {
    	Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

        switch (attributeType) {
            case ACTIVE:
                getWebView().setEnabled(mContainerNode.isAuiActive());
                mShouldProcessStateChanged = true;
                break;
                
            case COMPONENT_TYPE:
            	// addJavascriptInterface takes effect on the next page load, so the bridge is
            	// installed before the component URL is loaded below.
            	updateIcApiBridge();

                // A remote connection fetches the component files first. Otherwise the URI is
                // resolved locally, and nothing loads if none is found.
                if (getActivity().getDvmConnection() instanceof RemoteDvmConnection) {
                    loadComponentTypeFromCacheOrDoFileTransfer();
                } else {
                    final String foundWebComponentUri = getNode().findWebComponentUri();
                    if (foundWebComponentUri != null) {
                        loadUrlOrRestoreState(foundWebComponentUri);
                    }
                }
                break;
                
            case HIDDEN:
                // Any visibility other than VISIBLE uses GONE, so a hidden component takes no
                // layout space.
                getWebView().setVisibility(mContainerNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE ? View.GONE : View.VISIBLE);
                break;
                
            case NO_ENTRY:
                getWebView().setActivated(mContainerNode.isAuiNoEntry());
                break;
                
            case VALUE:
            	// For a simple web page the value is a URL to show. For any other component it is
            	// data passed to the page's onData.
            	String newUrl = mValueNode.getAuiValue();
            	if (getNode().isSimpleWebPage()) {
	            	// newUrl contains an absolute or relative (to Images path) URL
	            	if (newUrl.startsWith("file://") && !newUrl.startsWith("file:///")) {
	            		// Relative path to the images path
	            		final AbstractDvmConnection dvmConnection = getActivity().getDvmConnection();

	            		String htmlFileBasename = newUrl.substring(7); // "file://".length()
	
	            		if (dvmConnection instanceof EmbeddedDvmConnection) {
	            			// Embedded mode: we point to the application folder
	            			String applicationDirectory = ((EmbeddedDvmConnection) dvmConnection).getFGLServer().getApplicationSettings().getApplicationDirectory();
	            			newUrl = "file://" + applicationDirectory + File.separatorChar + htmlFileBasename;

	            		} else {
		            		//File not in the cache directory. Run a FT and load the web page when the FT is finished
		            		loadHtmlFileFromCacheOrDoFileTransfer(htmlFileBasename);
		            		mValueBuffer = newUrl;
		            		// This break skips both the load check below and the buffer update at
		            		// the end of the case, so the buffer keeps the relative URL.
		            		break;
	            		}
	            	}
	
	            	// Comparing against the URL already shown avoids a reload, and the lost page
	            	// state, when the same value is set again.
	            	final String loadedUrl = getWebView().getUrl();
	            	if (loadedUrl != null && loadedUrl.equals(newUrl)) {
	            		// Don't reload the URL already loaded in the WebView
	                	Log.d("[CLIENT][CONTROLLER] SimpleWebPage: avoid to reload the page: " + newUrl);
	            	} else {
	                    loadUrlOrRestoreState(newUrl);
	            	}
            	} else {
            		if (mValueNode.hasAuiValue()) {
                		// The escaped value is wrapped in double quotes so onData receives it as a
                		// JavaScript string literal. Nothing is sent when the node has no value.
                		registerGICAPIJavascriptCall(new JavascriptGICAPICall(JavascriptGICAPICallType.ON_DATA, 
                				"\"" + StringHelper.escape(mValueNode.getAuiValue()) + "\""));
                	}
            	}
        		mValueBuffer = newUrl;
                break;

            case DIALOG_TYPE:
                // Touch-mode focus is allowed only while a dialog type other than NONE is set.
                getWebView().setFocusableInTouchMode(mContainerNode.getAuiDialogType() != AbstractNode.DialogType.NONE ? true : false);
                mShouldProcessStateChanged = true;
                break;

            default:
                break;
        }
	}

    @Override
	public void onSetAttributes(final List<AbstractNode.AttributeType> attributes) {
		super.onSetAttributes(attributes);

		Log.v("public void onSetAttributes(attributes='", attributes, "')");

		if (mShouldProcessStateChanged){
			try {
				processStateChanged(mContainerNode.isAuiActive(), mContainerNode.getAuiDialogType());
				mShouldProcessStateChanged = false;
			} catch (JSONException e) {
				Log.e("[CLIENT][CONTROLLER] Unable to process state changed call: ", e);
			}
		}
	}

	@Override
	protected String getNodeValue() {
		return mValueNode.getAuiValue();
	}

	@Override
	protected String getWidgetValue() {
		return getValueBuffer();
	}
	
	@Override
	public void sendValueAndCursorsIfModified(){
		Log.v("public void sendValueAndCursorsIfModified()");

		callOnFlushData();
		sendValueAndCursorIfModified(getWidgetValue());

		triggerDialogTouched();
	}

	private void updateIcApiBridge() {
		Log.v("private void updateIcApiBridge()");

		// Pick the JavaScript bridge implementation matching the Android API level
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			getWebView().addJavascriptInterface(new GIcapiWebViewInterface17(mContainerNode, this), GICAPI);
		} else {
			getWebView().addJavascriptInterface(new GIcapiWebViewInterface(mContainerNode, this), GICAPI);
		}
	}

	/**
	 * Nothing is done while the web component already holds the user-event lock, for simple web
	 * pages, or before the page is ready. The lock is taken inside the posted runnable and
	 * released when the ON_FLUSH_DATA call returns in onGICAPICallReturn.
	 */
	private void callOnFlushData() {
		Log.v("private void callOnFlushData()");

		final Application application = getApplication();
		if(application != null && !application.isUserEventsLockedByWebComponent() && 
			!getNode().isSimpleWebPage() && this.isWebViewReady()){
			application.getDvmInputHandler().post(new Runnable() {
				
				@Override
				public void run() {
					// We need to lock user events, so that we don't allow user events when one is already running.
					application.lockUserEventsFromWebComponent();
					registerGICAPIJavascriptCall(new JavascriptGICAPICall(JavascriptGICAPICallType.ON_FLUSH_DATA));
				}
			});
		}
	}

    @Override
    public void sendData(final String data) {
    	Log.v("public void sendData(data='", data, "')");
        // Data pushed by the page goes back as the component's value.
        sendValue(data);
    }

    @Override
    protected final IValueNode getValueNode() {
        return mValueNode;
    }

	@Override
	public void sendFocus(){
		Log.v("public void sendFocus()");

	    // A ConfigureEvent is fired only when the container is not already focused.
	    if( !mContainerNode.isFocused() ) {
	        new ConfigureEvent(mContainerNode).fire();
	    }
	}
	
	@Override
	public void sendAction(final String actionName) {
		Log.v("public void sendAction(actionName='", actionName, "')");

		// A flush is requested first so the page can push its data before the action. The action
		// is then looked up by name in the enclosing window, and an unknown name is only logged.
		callOnFlushData();
		
		WindowNode win = mContainerNode.getAncestor(WindowNode.class);
        IActionNode actionNode = win.getActionNode(actionName);
        
        if (actionNode==null){
        	Log.e("[CLIENT][CONTROLLER] No action available with name '" + actionName + "'");
        } else {
        	new ActionEvent(actionNode).from(mContainerNode).fire();
        }
        
	}

	private void triggerDialogTouched() {
		Log.v("private void triggerDialogTouched()");

		// Fires the container's dialog-touched action when one exists and otherwise does nothing.
		final ActionNode dialogTouchedNode = getDialogTouchedNode((AbstractNode) mContainerNode);
		if(dialogTouchedNode != null) {
			new ActionEvent(dialogTouchedNode).from(mContainerNode).fire();
    	}
	}

	private String getValueBuffer() {
		return mValueBuffer;
	}

	@Override
	public void registerDialogTouchedListener(){
		Log.v("public void registerDialogTouchedListener()");
	}
	
    private void processProperties() {
		Log.v("private void processProperties()");

    	final PropertyDictNode propertyDictNode = getNode().getFirstChild(PropertyDictNode.class);
    	// Skipped for simple web pages and when the component has no property dictionary.
    	if(propertyDictNode !=null && !getNode().isSimpleWebPage()){

    		JSONStringer stringer = new JSONStringer();
			try {
				propertyDictNode.serializeProperties(true, stringer);
				String json = stringer.toString();
				StringBuilder prop = new StringBuilder();

				// Backslashes are doubled and double and single quotes escaped before the text is
				// wrapped in single quotes. For example, {"k":1} becomes {\"k\":1}.
				for (int i = 0; i < json.length(); i++) {
					char c = json.charAt(i);

					if(c == '\"'){
						prop.append("\\\"");
					}
					else if(c == '\\'){
						prop.append("\\\\");
					}
					else if(c == '\''){
						prop.append("\\'");
					}
					else{
						prop.append(c);
					}
				}

				// Single quotes were escaped above because the JSON is wrapped in single quotes
				// here for onProperty.
				registerGICAPIJavascriptCall(new JavascriptGICAPICall(JavascriptGICAPICallType.ON_PROPERTY, 
						"'" + prop + "'"));

			} catch (JSONException e) {
				Log.e("[CLIENT][CONTROLLER] Unable to convert the WebComponent properties to JSON", e);
			}
    	}
	}

	private void processStateChanged(final boolean isEnabled, final AbstractNode.DialogType dialogType) throws JSONException{
		Log.v("private void processStateChanged(active='", isEnabled, "', dialogType='", dialogType, "')");

		final JSONObject jsonObject = new JSONObject();
		// active is sent as 1 or 0 and the dialog type by its VM name. The JSON text is then
		// escaped and double-quoted, for example {"active":1,...} becomes a quoted string with
		// escaped inner quotes.
		jsonObject.put("active", isEnabled ? 1 : 0);
		jsonObject.put("dialogType", dialogType.getDvmName());

		registerGICAPIJavascriptCall(new JavascriptGICAPICall(JavascriptGICAPICallType.ON_STATE_CHANGED, 
				"\"" + StringHelper.escape(jsonObject.toString()) + "\""));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.v("public void onSaveInstanceState(bundle='", outState, "')");

		final Bundle webViewOutState = new Bundle();
		getWebView().saveState(webViewOutState);
		outState.putBundle(WEB_VIEW_STATE, webViewOutState);
	}

	@Override
	public void onGICAPICallReturn(String errorMessage, String returnValue) {
		Log.v("public void onGICAPICallReturn(errorMessage='", errorMessage, "'), returnValue='", returnValue, "')");

		// The call type comes from the call currently in progress, so this branch depends on
		// returns arriving in the order the calls were sent.
		switch (getCurrentJavascriptGICAPICall().mJavascriptGICAPICallType) {
			case ON_IC_HOST_READY:
				if (errorMessage != null) {
					Log.d("[CLIENT][CONTROLLER] Close the application which embeds a web component because onICHostReady function isn't present");

					getNode().getApplication().raiseError(getActivity().getString(R.string.application_has_been_closed_because, 
							getActivity().getString(R.string.webcomponent_javascript_raised_an_issue, returnValue + " - " + errorMessage)));
					// Returning here skips the superclass handling once the application error has
					// been raised for a failed onICHostReady.
					return;
				}
				break;
			case ON_FLUSH_DATA:
				// Unlock user events only when flush data returns
				getNode().getApplication().unlockUserEventsFromWebComponent();
				break;
			default:
				break;
		}

		super.onGICAPICallReturn(errorMessage, returnValue);
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		Log.v("public void onPageFinished(view='", view, "', url='", url, "')");

		// Readiness setup runs only on the first page finish. Later loads, such as navigation
		// inside a simple web page, only schedule the delayed work below.
		if (!this.isWebViewReady()) {
			setWebViewIsReady();

			if( !getNode().isSimpleWebPage() ) {
				// The onICHostReady call is put before any previously queued (and not executed) GICAPI calls
				getJavascriptGICAPICalls().addFirst(new JavascriptGICAPICall(JavascriptGICAPICallType.ON_IC_HOST_READY, GICAPI_VERSION));
				sendNextGICAPICall();
			}

			sendNextCall();
		}

		// Request a new layout shortly after the page has been loaded
		getWebView().postDelayed(new Runnable() {
			@Override
			public void run() {
				getWebView().requestLayout();

				// If is a simple web page, sends the url to the vm
				if(getNode().isSimpleWebPage()
				   && mContainerNode != null) {

		            sendValueAndCursorIfModified(url);
					Log.d("[CLIENT][CONTROLLER] SimpleWebPage: New url reported to the VM: " + url);
				}

				triggerDialogTouched();
				Log.d("[CLIENT][CONTROLLER] SimpleWebPage: DialogTouched fired!");
			}
		}, ON_PAGE_READY_DELAY_MS);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		Log.v("public WebResourceResponse shouldInterceptRequest(view='", view, "', url='", url, "')");

		// Returning null lets the WebView load the URL itself. Embedded mode never intercepts.
		if(getActivity().getDvmConnection() instanceof EmbeddedDvmConnection){
			return null;
		}

		// Only file urls inside the private fgl-cache path are intercepted
        if (!url.startsWith("file://")) {
            return null;
        }

		String privateFglCachePath = Path.getPrivateFglResourcesCachePath(getActivity());
		String privateFglCacheUri = "file://" + privateFglCachePath;
		if (!url.startsWith(privateFglCacheUri)) {
			return null;
		}

		InputStream is = null;
		File file = new File(url.substring("file://".length()));
		// The canonical-path check rejects URLs whose ".." segments resolve outside the cache
		// folder even though the string prefix matched.
		if (!isInsideFolder(file, privateFglCachePath)) {
			Log.e("[CLIENT][CONTROLLER] Failed to load ", url);
			return null;
		}
		if (file.exists()) {
			try {
				is = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				Log.e("[CLIENT][CONTROLLER] ", e.getMessage());
			}
		} else {
			String urlWithoutPrefix = url.substring(privateFglCacheUri.length() + 1);
			AbstractCacheManager cacheManager = getApplication().getResourcesCacheManager();
			AbstractDvmConnection dvmConnection = getActivity().getDvmConnection();
			// The resource is first requested relative to the web component's files, then, if that
			// fails, by the bare relative path as a simple web page would use it.
			AbstractCacheManager.Response response = cacheManager.askForResource(dvmConnection, getFoundWebComponentPath() + urlWithoutPrefix);
			// For a remote APPLICATION
			//  - Style sheet or javascript (relative to the Javascript WebComponent files)
			//  - Images (relative to images path)
			//  - Images (relative to the Javascript WebComponent files)
			if (response.isOK()) {
				is = response.getInputStream();
			} else {
				// For a remote SIMPLE WebPage
				//  - Style sheet or javascript (relative to the Javascript WebComponent files)
				//  - Images (relative to images path)
				response = cacheManager.askForResource(dvmConnection, urlWithoutPrefix);
				if (response.isOK()) {
					is = response.getInputStream();
				}
			}
		}

		if (is != null) {
			Log.d("[CLIENT][CONTROLLER] Load stream from url : ", url);

			String contentType = NetHelper.getMimeTypeFromUrl(url);
			// Fall back to text/html when the MIME type is unknown
			if (contentType == null) {
				contentType = "text/html";
			}
			// No encoding is given, and the stream is handed to the WebView unread.
			return new WebResourceResponse(contentType, null, is);
		} else {
			Log.e("[CLIENT][CONTROLLER] Failed to load ", url);
			return null;
		}
	}

	/**
	 * Compares canonical paths and appends a separator so that a sibling such as /cache2 does not
	 * count as inside /cache. An IOException counts as outside.
	 */
	private static boolean isInsideFolder(final File file, final String folderPath) {
		try {
			String base = new File(folderPath).getCanonicalPath();
			String target = file.getCanonicalPath();
			String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(basePrefix);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onFocusedChanged(boolean hasFocus) {
		super.onFocusedChanged(hasFocus);
		
		Log.v("public void onFocusedChanged(polarity='", hasFocus, "')");
		
		// Focus changes reach the page as onFocus("true") or onFocus("false") only for non-simple
		// components whose page is ready, and changes before that are not queued.
		if(!getNode().isSimpleWebPage() && this.isWebViewReady()) {
			registerGICAPIJavascriptCall(new JavascriptGICAPICall(JavascriptGICAPICallType.ON_FOCUS, Boolean.toString(hasFocus)));
		}
	}
}
