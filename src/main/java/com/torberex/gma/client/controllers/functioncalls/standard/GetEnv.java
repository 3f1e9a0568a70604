/*
 * Returns the value of the environment variable named by the single argument. System.getenv gives
 * null for an undefined name, and that null is passed on to returnValues.
 */
package com.torberex.gma.client.controllers.functioncalls.standard;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;

public class GetEnv extends AbstractFunctionCall {

  @Override
  public void invoke(Object[] args) throws RuntimeException {
    Log.v("public void invoke(args='", args, "')");

    if (args.length != 1) {
      throwIllegalArgumentException(Arg.ONE);
    }

    if (args[0] == null) {
      raiseError("First argument is null");
      return;
    }

    String name = (String) args[0];

    String result = System.getenv(name);
    returnValues(result);
  }
}
