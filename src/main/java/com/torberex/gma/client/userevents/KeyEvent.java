/*
 * Builds the key-press text for a node, either from an Android key event mapped to DVM key names
 * or from a key string used as given. KeyName maps Android key-code names to DVM names and back.
 */
package com.torberex.gma.client.userevents;

import com.torberex.gma.client.model.INode;
import com.torberex.gma.core.android.Log;

import java.util.HashMap;

/**
 * This event represents a key press on the client
 */
public class KeyEvent extends AbstractUserEvent {

  public static enum KeyName {

    ESCAPE("Esc"),
    DEL("Backspace"),
    FORWARD_DEL("Del"),
    INSERT("Ins"),
    MOVE_HOME("Home"),
    MOVE_END("End"),
    PAGE_UP("PgUp"),
    PAGE_DOWN("PgDown"),
    DPAD_UP("Up"),
    DPAD_DOWN("Down"),
    DPAD_LEFT("Left"),
    DPAD_RIGHT("Right"),
    ENTER("Tab");

    /**
     * Reverse map from DVM name to KeyName, filled once when the enum loads; fromDvmName returns
     * null for a name not in it.
     */
    private final static HashMap<String, KeyName> mLookup = new HashMap<String, KeyName>();

    static {
      for (KeyName attr : KeyName.values()) {
        mLookup.put(attr.getDvmName(), attr);
      }
    }

    private final String mDvmName;

    private KeyName(String name) {
      mDvmName = name;
    }

    public String getDvmName() {
      return mDvmName;
    }

    public static KeyName fromDvmName(String name) {
      Log.v("public KeyName fromDvmName(name='", name, "')");
      return mLookup.get(name);
    }
  }

  private StringBuilder mEvent = new StringBuilder();

  public KeyEvent(INode node, android.view.KeyEvent keyEvent) {

    super(node);

    Log.v("public KeyEvent(node='", node, "', keyEvent='", keyEvent, "')");

    // For example KEYCODE_DPAD_UP becomes DPAD_UP, which KeyName maps to Up.
    String androidKeyString = android.view.KeyEvent
      .keyCodeToString(keyEvent.getKeyCode())
      .replace("KEYCODE_", "");
    String dvmKeyString;


    try {
      dvmKeyString = KeyName.valueOf(androidKeyString).getDvmName();
    }
    catch (IllegalArgumentException exception) {
      dvmKeyString = androidKeyString;
    }

    mEvent.append("{KeyEvent 0 {{keyName \"");
    // Modifiers are prefixed in the fixed order shift, control, alt, so shift and control with up
    // gives SHIFT-CONTROL-Up.
    if (keyEvent.isShiftPressed()) {
      mEvent.append("SHIFT-");
    }
    if (keyEvent.isCtrlPressed()) {
      mEvent.append("CONTROL-");
    }
    if (keyEvent.isAltPressed()) {
      mEvent.append("ALT-");
    }
    mEvent.append(dvmKeyString);
    mEvent.append("\"}");
    mEvent.append("{idRef\"");
    mEvent.append(node.getIdRef());
    mEvent.append("\"}}}");
  }

  public KeyEvent(INode node, String keys) {

    super(node);

    Log.v("public KeyEvent(node='", node, "', keys='", keys, "')");

    mEvent.append("{KeyEvent 0 {{keyName \"");
    // The keys string is inserted as is, without escaping.
    mEvent.append(keys);
    mEvent.append("\"}");
    mEvent.append("{idRef\"");
    mEvent.append(node.getIdRef());
    mEvent.append("\"}}}");
  }

  @Override
  public String toString() {

    return mEvent.toString();
  }
}
