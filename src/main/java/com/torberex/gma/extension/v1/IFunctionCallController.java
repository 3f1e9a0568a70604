package com.torberex.gma.extension.v1;

import android.app.Activity;
import android.content.Intent;

/**
 * The client's side of a running front call: its answer, its error, the activities it starts.
 */
public interface IFunctionCallController
{
    void returnValues(IFunctionCall functionCall, Object... values);

    void raiseError(IFunctionCall functionCall, String message);

    void startActivity(IFunctionCall functionCall, Intent intent);

    /** The result comes back through the call's onActivityResult(resultCode, data). */
    void startActivityForResult(IFunctionCall functionCall, Intent intent);

    /** The result comes back through the call's onActivityResult(requestCode, resultCode, data). */
    void startActivityForResult(IFunctionCall functionCall, Intent intent, int requestCode);

    Activity getCurrentActivity();

    IClientHandler getClientHandler();
}
