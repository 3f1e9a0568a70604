package com.torberex.gma.client.controllers.functioncalls;

/**
 * Waits for the outcome of a JavaScript call made in a web component.
 */
public interface IJavascriptCallResultListener
{
    /** The call's result as the page returned it ("null"/"undefined" for none). */
    void onJavascriptCallResult(String value);

    /** A console error that the call raised. */
    void onJavascriptCallError(String value);

    /** The JavaScript text of the call, to match the errors against. */
    String getJSCommand();
}
