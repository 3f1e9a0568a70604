/*
 * Checked exception carrying a message, which the constructor also writes to the verbose log.
 */
package com.torberex.gma.client.ur.exceptions;

import com.torberex.gma.core.android.Log;

public class BootstrapException extends Exception {
    public BootstrapException(String message) {
        super(message);
        Log.v("public BootstrapException(message='", message, "')");
    }
}
