/*
 * Builds the reply text for a DVM function call: set writes a status code and numbered return
 * values, setError writes the function-error code with a message. The constructor writes nothing,
 * so one of these calls is needed before toString gives a complete reply; a second call appends
 * another reply after the first.
 */
package com.torberex.gma.client.userevents;

import com.torberex.gma.client.model.INode;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.StringHelper;

/**
 * This event represents a return value from a function call to the DVM
 */
public class FunctionCallEvent extends AbstractUserEvent {

  /**
   * Status code for a FunctionCallEvent
   */
  public static enum Status {
    /**
     * Codes written into the result field; only SUCCESS is non-negative.
     */
    SUCCESS(0),
    UNKNOWN_FUNCTION(-1),
    UNKNOWN_MODULE(-2),
    STACK_ERROR(-3),
    FUNCTION_ERROR(-4);

    int mCode;

    private Status(int code) {
      mCode = code;
    }

    public int getCode() {
      return mCode;
    }
  }

  private StringBuilder mEvent = new StringBuilder();

  public FunctionCallEvent(INode node) {

    super(node);

    Log.v("public FunctionCallEvent(node='", node, "')");
  }

  public FunctionCallEvent setError(String message) {
    Log.v("public FunctionCallEvent setError(message='", message, "')");

    mEvent.append("{FunctionCallEvent 0 {{result \"" + Status.FUNCTION_ERROR.getCode() + "\"} {errorMessage \"");

    // A null message leaves the errorMessage value empty.
    if (message != null)
      mEvent.append(StringHelper.escape(message));

    mEvent.append("\"}}}");
    return this;
  }

  /**
   * Sets the function call's status and return values
   */
  public FunctionCallEvent set(Status status, Object[] returnValues) {

    Log.v("public FunctionCallEvent set(status='", status, "', returnValues='", returnValues, "')");

    mEvent.append("{FunctionCallEvent 0{{result \"").append(status.getCode()).append("\"}}");

    // A null array omits the return-value block entirely.
    if (returnValues != null) {
      mEvent.append("{");
      // Return values are numbered from 1; for {42, null} the entries read {FunctionCallReturn
      // 1{{isNull "0"}{value "42"}}{}} and {FunctionCallReturn 2{{isNull "1"}{value ""}}{}},
      // inside one extra pair of braces.
      for (int i = 0; i < returnValues.length; i++) {
        Object ret = returnValues[i];
        mEvent.append("{FunctionCallReturn ").append(i + 1).append("{");

        String isNull = "0";
        String value = "";
        if (ret == null) {
          isNull = "1";
        }
        else if (ret instanceof Integer) {
          value = ret.toString();
        }
        else {
          value = ret.toString();
        }

        mEvent.append("{isNull \"").append(isNull).append("\"}");
        mEvent.append("{value \"").append(StringHelper.escape(value)).append("\"}");

        mEvent.append("}{}}");
      }
      mEvent.append("}");
    }
    mEvent.append("}");

    return this;
  }

  @Override
  public String toString() {

    return mEvent.toString();
  }
}
