/*
 * Builds a configure event for one node from attribute-value pairs, kept both as event text and in
 * a map. All add calls must precede fire, which closes the text with its final braces, drops
 * queued configure events for the same node that this one covers and then queues this one.
 */
package com.torberex.gma.client.userevents;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.INode;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This event represents a configure event on the client.
 *
 */
public class ConfigureEvent extends AbstractUserEvent {

  private final HashMap<AbstractNode.AttributeType, String> mAttributes = new HashMap<>();

  StringBuilder mEvent = new StringBuilder();

  boolean mIsEmpty = true;

  public ConfigureEvent(INode configurable) {

    super(configurable);

    Log.v("public ConfigureEvent(node='", configurable, "')");

    mEvent.append("{ConfigureEvent 0 {{idRef \"");
    mEvent.append(configurable.getIdRef());
    mEvent.append("\"}");
  }

  /**
   * Adding the same attribute twice keeps the last value in the map but writes both entries to the
   * text.
   */
  public ConfigureEvent add(AbstractNode.AttributeType configurableProperty, String value) {
    Log.v("public ConfigureEvent add(attribute='", configurableProperty, "', value='", value, "')");

    mAttributes.put(configurableProperty, value);

    mEvent.append('{');
    mEvent.append(configurableProperty.getDvmName());
    mEvent.append(" \"");
    mEvent.append(StringHelper.escape(value));
    mEvent.append("\"}");

    mIsEmpty = false;

    return this;
  }

  public boolean isEmpty() {

    return mIsEmpty;
  }

  @Override
  public String toString() {

    return mEvent.toString();
  }

  @Override
  public void fire() {

    Log.v("public void fire()");

    fireUniq();
  }

  public HashMap<AbstractNode.AttributeType, String> getAttributes() {

    return mAttributes;
  }

  public void fireUniq() {

    Log.v("public void fireUniq()");

    // With idRef 5 and one attribute the text ends as {ConfigureEvent 0 {{idRef "5"}{name
    // "value"}}}, where name is the attribute's DVM name.
    mEvent.append("}}");

    Application application = getNode().getApplication();
    ArrayList<AbstractUserEvent> userEvents = application.getUserEvents();
    ArrayList<AbstractUserEvent> userEventsToRemove = new ArrayList<AbstractUserEvent>();

    // Queued configure events for the same node are dropped when this event's attribute set contains
    // all of their attributes. This event is queued in their place.
    for (AbstractUserEvent userEvent:userEvents) {
      if ((userEvent.getNode() == getNode()) && (userEvent instanceof ConfigureEvent)) {
        ConfigureEvent configureEvent = (ConfigureEvent)userEvent;
        // A queued {A} is dropped by this {A, B}, a queued {A, B} survives this {A}, and a queued
        // event with no attributes is always dropped.
        if (getAttributes().keySet().containsAll(configureEvent.getAttributes().keySet())) {
          userEventsToRemove.add(userEvent);
        }
      }
    }

    // Removing after the loop keeps the list unchanged while it is iterated; remove matches
    // through equals, that is by text.
    for (AbstractUserEvent userEvent:userEventsToRemove) {
      userEvents.remove(userEvent);
    }

    super.fire();
  }
}
