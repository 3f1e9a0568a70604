// A small replacement of Cordova's plugin API for this project: the result a plugin sends for a call.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;

/**
 * A status with a message. getMessage gives the message encoded as JSON (a string is quoted, binary
 * data is Base64 text); getStrMessage gives a string message as is. A result that keeps its callback
 * leaves the callback context open for more results.
 */
public class PluginResult {

    public enum Status {
        NO_RESULT("No result"),
        OK("OK"),
        CLASS_NOT_FOUND_EXCEPTION("Class not found"),
        ILLEGAL_ACCESS_EXCEPTION("Illegal access"),
        INSTANTIATION_EXCEPTION("Instantiation error"),
        MALFORMED_URL_EXCEPTION("Malformed url"),
        IO_EXCEPTION("IO error"),
        INVALID_ACTION("Invalid action"),
        JSON_EXCEPTION("JSON error"),
        ERROR("Error");

        private final String mText;

        Status(String text) {
            mText = text;
        }
    }

    public static final int MESSAGE_TYPE_STRING = 1;
    public static final int MESSAGE_TYPE_JSON = 2;
    public static final int MESSAGE_TYPE_NUMBER = 3;
    public static final int MESSAGE_TYPE_BOOLEAN = 4;
    public static final int MESSAGE_TYPE_NULL = 5;
    public static final int MESSAGE_TYPE_ARRAYBUFFER = 6;

    private final int mStatus;
    private final int mMessageType;
    private final String mStrMessage;
    private final String mEncodedMessage;
    private boolean mKeepCallback = false;

    /**
     * The message is the status's own text, such as "Invalid action".
     */
    public PluginResult(Status status) {
        this(status, status.mText);
    }

    public PluginResult(Status status, String message) {
        this(status, message == null ? MESSAGE_TYPE_NULL : MESSAGE_TYPE_STRING, message == null ? "" : message,
                message == null ? "null" : JSONObject.quote(message));
    }

    public PluginResult(Status status, JSONObject message) {
        this(status, MESSAGE_TYPE_JSON, null, String.valueOf(message));
    }

    public PluginResult(Status status, JSONArray message) {
        this(status, MESSAGE_TYPE_JSON, null, String.valueOf(message));
    }

    public PluginResult(Status status, int i) {
        this(status, MESSAGE_TYPE_NUMBER, null, String.valueOf(i));
    }

    public PluginResult(Status status, byte[] data) {
        this(status, MESSAGE_TYPE_ARRAYBUFFER, null, Base64.getEncoder().encodeToString(data));
    }

    private PluginResult(Status status, int messageType, String strMessage, String encodedMessage) {
        mStatus = status.ordinal();
        mMessageType = messageType;
        mStrMessage = strMessage;
        mEncodedMessage = encodedMessage;
    }

    /** The ordinal of the Status. */
    public int getStatus() {
        return mStatus;
    }

    public int getMessageType() {
        return mMessageType;
    }

    public String getMessage() {
        return mEncodedMessage;
    }

    /** The message of a string (or null, as "") result; null for other types. */
    public String getStrMessage() {
        return mStrMessage;
    }

    public void setKeepCallback(boolean keepCallback) {
        mKeepCallback = keepCallback;
    }

    public boolean getKeepCallback() {
        return mKeepCallback;
    }

    @Override
    public String toString() {
        return "PluginResult{status=" + Status.values()[mStatus] + ", message=" + mEncodedMessage + ", keepCallback=" + mKeepCallback + "}";
    }
}
