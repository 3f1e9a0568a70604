/*
 * Answers a client call with the public root path from Path.getPublicRootPath, passing a directory
 * type only when exactly one argument is given and using the no-type form when there are none.
 */
package com.torberex.gma.client.controllers.functioncalls.android;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.android.Log;

/**
 * This function gives the public root path, optionally for a given type of directory.
 */
public class GetExternalStoragePath extends AbstractFunctionCall {

    @Override
    public void invoke(final Object[] aArguments) throws RuntimeException {
        Log.v("public void invoke(args='", aArguments, "')");

        // More than one argument throws here, so the branches below only see zero or one.
        if (aArguments.length > 1) {
            throwIllegalArgumentException(Arg.NO, Arg.ONE);
        }

        if (aArguments.length == 1) {
            String type    = (String) aArguments[0];
            returnValues(Path.getPublicRootPath(getCurrentActivity(), type));
        } else {
            returnValues(Path.getPublicRootPath(getCurrentActivity()));
        }
    }
}
