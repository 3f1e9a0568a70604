/*
 * Supplies KeyEvent's native key-code-to-name lookup by scanning KeyEvent's public int fields
 * named KEYCODE_ for one equal to the code, and returns that name without the prefix, so 47 gives
 * "S".
 */
package com.torberex.gma.host;

import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyEvent;

import java.lang.reflect.Field;

/** Stand-in for the host's native key names behind KeyEvent.keyCodeToString ("KEYCODE_S"), which Robolectric lacks. */
@Implements(KeyEvent.class)
public class ShadowKeyEventNames extends ShadowKeyEvent {

    @Implementation
    protected static String nativeKeyCodeToString(int keyCode) throws IllegalAccessException {
        for (Field field : KeyEvent.class.getFields()) {
            if (field.getName().startsWith("KEYCODE_") && field.getType() == int.class && field.getInt(null) == keyCode) {
                return field.getName().substring("KEYCODE_".length());
            }
        }
        // A code that matches no KEYCODE_ constant gives null.
        return null;
    }
}
