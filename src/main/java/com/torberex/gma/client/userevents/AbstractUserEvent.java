/*
 * Base for client events sent to the application: subclasses build the event text, callers set
 * options through chained methods that return the same object, then call fire or fireQA to pass it
 * to the node's application. Equality compares toString text, so two events with identical text
 * count as equal.
 */
package com.torberex.gma.client.userevents;

import com.torberex.gma.client.model.INode;
import com.torberex.gma.core.android.Log;

public abstract class AbstractUserEvent {

  private INode mNode;
  private INode mFromNode;
  private boolean mNoSibling = false;
  private boolean mLowPriority = false;

  public AbstractUserEvent(INode node) {

    Log.v("public AbstractUserEvent(node='", node, "')");

    mNode = node;
  }

  /**
   * Returns the node
   *
   * @return
   *          the mNode
   */
  public INode getNode() {
    return mNode;
  }

  public INode getFromNode() {
    return mFromNode;
  }

  public boolean isNoSibling() {
    return mNoSibling;
  }

  public boolean isLowPriority() {
    return mLowPriority;
  }

  /**
   * Records the node the event came from; ActionEvent compares it with the focused node before
   * firing.
   */
  public AbstractUserEvent from(INode fromNode) {

    Log.v("public INode from(fromNode='", fromNode, "')");

    mFromNode = fromNode;
    return this;
  }

  public AbstractUserEvent noSibling() {

    Log.v("public AbstractUserEvent noSibling()");

    mNoSibling = true;
    return this;
  }

  public AbstractUserEvent lowPriority() {

    Log.v("public AbstractUserEvent lowPriority()");

    mLowPriority = true;
    return this;
  }

  public void fire() {

    Log.v("public void fire()");

    mNode.getApplication().sendUserEvent(this);
  }

  public void fireQA() {

    Log.v("public void fireQA()");

    mNode.getApplication().sendUserQAEvent(this);
  }

  @Override
  public boolean equals(Object object) {

    Log.v("public boolean equals(object='", object, "')");

    return toString().equals(object.toString());
  }
}
