package com.torberex.gma.client.controllers.functioncalls.standard;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;

/**
 * Sets the web components path of the current application.
 */
public class SetWebComponentPath extends AbstractFunctionCall {

  /**
   * @param args - args[0]: a folder name (string)
   * @throws IllegalArgumentException when args length is different from 1
   */
  @Override
  public void invoke(Object[] args) throws RuntimeException {
    Log.v("public void invoke(args='", args, "')");
    if(args.length != 1) {
      throwIllegalArgumentException(Arg.ONE);
    }
    // The path is stored as given, with no check that the folder exists.
    String path = (String)args[0];
    ((AbstractClientActivity)getCurrentActivity()).getCurrentApplication().setWebComponentPath(path);

    // Always returns true once the path has been set.
    returnValues(true);
  }
}
