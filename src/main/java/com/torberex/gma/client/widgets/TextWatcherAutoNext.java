/*
 * Moves input onward once an editable field is full: after each change it compares the text length
 * with the node's maximum length. When the limit is reached, it sends a synthetic TAB key-up event
 * through the node's controller, with the node's parent as the target. The other two callbacks
 * only log, and a maximum of 0 turns the behaviour off.
 */
package com.torberex.gma.client.widgets;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;

import com.torberex.gma.client.model.IEditableNode;
import com.torberex.gma.core.android.Log;

public class TextWatcherAutoNext implements TextWatcher {

  /**
   * Supplies the length limit, the controller and the parent node that are used when the field
   * fills.
   */
  private IEditableNode mIEditableNode;

  public TextWatcherAutoNext(IEditableNode editableNode) {
    Log.v("public TextWatcherAutoNext(editableNode='", editableNode, "')");
    this.mIEditableNode = editableNode;
  }

  @Override
  public void afterTextChanged(Editable s) {
    Log.v("public void afterTextChanged(s='", s, "')");
    // A limit of 0 means no limit. With a limit of 4, the fourth character gives length 4 >= 4 and
    // sends TAB, and any later change that keeps the length at 4 or more sends it again.
    if ((mIEditableNode.getAuiMaxLength() != 0) && (s.toString().length() >= mIEditableNode.getAuiMaxLength())) {
      // Only a key-up event is built and passed on.
      KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB);
      mIEditableNode.getController().sendKeyEvent(mIEditableNode.getParent(), event);
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    Log.v("public void beforeTextChanged(s='", s, "', start='", start, "', count='", count, "', after='", after, "')");
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    Log.v("public void onTextChanged(s='", s, "', start='", start, "', before='", before, "', count='", count, "')");
  }

}
