package com.torberex.gma.vm;

import com.torberex.gma.core.android.Log;

/**
 * Exception carrying a com error status and an optional description.
 * */
public class ComHttpException extends Exception {

	/**
	 * Status codes stay distinct because callers compare them with getStatus. COM_ERROR_NONE is
	 * the status until one is set.
	 */
	public static final int COM_ERROR_NONE = 0;
	public static final int COM_BAD_URI = -15548;
	public static final int COM_CHARSET_RUNTIME_ERROR = -15552;
	public static final int COM_HTTP_RUNTIME_ERROR = -15549;
	public static final int COM_ERROR_INTERNAL = -15599;
	public static final int COM_ERROR_INDEX_OUT_OF_BOUND = -15554;
	public static final int COM_ERROR_OPERATION_FAILED = -15566;
	public static final int COM_ERROR_PARAMETER_NULL = -15567;
	public static final int COM_INVALID_PARAMETERS = -15535;
	public static final int COM_WS_FEATURE_OPTION_INVALID_VALUE = -15546;
	public static final int COM_STREAM_UNSUPPORTED = -15555;
	public static final int COM_STREAM_NO_REQUEST_SENT = -15556;
	public static final int COM_STREAM_ENDED = -15560;
	public static final int COM_STREAM_IN_PROGRESS = -15561;
	public static final int COM_STREAM_NOT_STARTED = -15562;
	public static final int COM_STREAM_ALREADY_STARTED = -15563;
	public static final int COM_STREAM_PEER_SHUTDOWN = -15564;
	public static final int COM_WS_GETREQUEST_ERROR = -15565;
	public static final int COM_WSDL_GENERATION_ERROR = -15551;
	public static final int COM_XML_RUNTIME_ERROR = -15550;
	public static final int COM_WS_UNSUPPORTED_ERROR = -15547;
	public static final int COM_WS_REGISTERED = -15545;
	public static final int COM_STREAM_REQUEST_ALREADY_SENT = -15557;
	public static final int COM_STREAM_WAIT_FOR_RESPONSE = -15558;
	public static final int COM_STREAM_NO_STREAM = -15559;

	//The status error code for the current error
    private int status = COM_ERROR_NONE;
	//an additional description of the error
    private String comHttpDescription = null;
    
    /**
	 * @param errStatus     the error code
	 */
    public ComHttpException(int errStatus) {
    	// The description stays null with this constructor.
    	Log.v("public ComHttpException(errStatus='", errStatus, "')");
        status = errStatus;
    }
    
    /**
	 * @param errStatus     the error code
	 * @param ourDescription     the additional description of the error code
	 */
	public ComHttpException(int errStatus, String ourDescription) {
		Log.v("public ComHttpException(errStatus='", errStatus, "', ourDescription='", ourDescription, "')");
		status = errStatus;
		comHttpDescription = ourDescription;
	}
	
	/**
	 * @param ourDescription     the additional description of the error code
	 */
	public void setComHttpDescription(String ourDescription) {
		// Status and description remain mutable after construction, so a caught instance can be
		// changed before it is thrown again.
		Log.v("public void setComHttpDescription(ourDescription='", ourDescription, "')");
		comHttpDescription = ourDescription;
	}
	
	/**
	 * @param errStatus     the error code
	 */
	public void setStatus(int errStatus) {
		Log.v("public void setStatus(errStatus='", errStatus, "')");
		status = errStatus;
	}

	/**
	 * @return the additional description of the error code
	 */
	public String getComHttpDescription() {
		// May be null when no description was given.
		return comHttpDescription;
	}
	
	/**
	 * @return the error code
	 */
	public int getStatus() {
		return status;
	}
}
