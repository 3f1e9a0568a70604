/*
 * Builds the text for selecting a range of rows on a node, using the selection mode's DVM name and
 * the given start and end indexes.
 */
package com.torberex.gma.client.userevents;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.INode;
import com.torberex.gma.core.android.Log;

/**
 * This event represents a row selection on the client.
 *
 */
public class RowSelectionEvent extends AbstractUserEvent {

  StringBuilder mEvent = new StringBuilder();

  public RowSelectionEvent(INode configurable, AbstractNode.SelectionMode mode, int from, int to) {

    super(configurable);

    Log.v("public RowSelectionEvent(node='", configurable, "', mode='", mode, "', from='", from, "', to='", to, "')");

    mEvent.append("{RowSelectionEvent 0 {{idRef \"");
    mEvent.append(configurable.getIdRef());
    mEvent.append("\"}{selectionMode \"");
    mEvent.append(mode.getDvmName());
    // The indexes are written unchecked; from 2 to 5 gives {startIndex "2"}{endIndex "5"}.
    mEvent.append("\"}{startIndex \"");
    mEvent.append(from);
    mEvent.append("\"}{endIndex \"");
    mEvent.append(to);
    mEvent.append("\"}}}");
  }

  @Override
  public String toString() {

    return mEvent.toString();
  }
}
