package com.torberex.gma.client.userevents;

import com.torberex.gma.client.controllers.AbstractFocusableController;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IActionNode;
import com.torberex.gma.client.model.IBackgroundActionNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.core.android.Log;

/**
 * This event represents an action on the client.
 *
 */
public class ActionEvent extends AbstractUserEvent {

  StringBuilder mEvent = new StringBuilder();

  public ActionEvent(IActionNode action) {

    super(action);

    Log.v("public ActionEvent(node='", action, "')");

    // The text is built once here, so a later change to the node's idRef is not reflected. For
    // example, idRef 12 gives {ActionEvent 0 {{idRef "12"}}}.
    mEvent.append("{ActionEvent 0 {{idRef \"");
    mEvent.append(action.getIdRef());
    mEvent.append("\"}}}");
  }

  @Override
  public IActionNode getNode() {

    return (IActionNode)super.getNode();
  }

  @Override
  public String toString() {

    return mEvent.toString();
  }

  @Override
  public void fire() {

    Log.v("public void fire()");

    // Fire only if the current action is active, or if it is an interrupt.
    IActionNode action = getNode();
    // An interrupt skips the active check and goes straight to the DVM connection instead of the
    // user event queue.
    boolean isInterrupt = action.getActionName().equals("interrupt");

    if ((action.isActionActive() || isInterrupt) &&
        action.getApplication() != null &&
        action.getApplication().getUserInterfaceNode() != null) {

      if (isInterrupt) {
        action.getApplication().getActivity().getDvmConnection().interrupt();
      }
      else {

        UserInterfaceNode ui = action.getApplication().getUserInterfaceNode();

        if(isUserActionEvent()) {

          WindowNode ancestorWindowNode = action.getAncestor(WindowNode.class);

          WindowNode currentWindowNode = ui.getCurrentWindowNode();

          // If the action belongs to a window other than the current one, a configure event
          // switching the current window is fired ahead of the action. Navigator windows never
          // trigger this switch.
          if(ancestorWindowNode != null &&
             ancestorWindowNode.getAuiWindowType() != AbstractNode.WindowType.NAVIGATOR &&
             ancestorWindowNode != currentWindowNode) {

            new ConfigureEvent(ui)
              .add(AbstractNode.AttributeType.CURRENT_WINDOW, Integer.toString(ancestorWindowNode.getIdRef()))
              .fire();
          }
        }

        AbstractNode focusedNode = ui.getFocusedNode();

        //conditioned by the fromNode and the focused node.
        //if the event was not from the Focused node , we need to send the value.
        if (focusedNode != null && (this.getFromNode() == null || focusedNode != this.getFromNode())) {

          if (focusedNode.getController() instanceof AbstractFocusableController) {

            AbstractFocusableController controller = (AbstractFocusableController) focusedNode.getController();
            controller.sendValueAndCursorsIfModified();
          }
        }

        // This is fired last, so any window switch and pending field value are queued before the
        // action itself.
        super.fire();
      }
    }
  }

  //Check if is user action event or background action
  private boolean isUserActionEvent() {

    // An action counts as background if its node implements the interface or its name matches one
    // of the identifiers, ignoring case.
    boolean isUserActionEvent = !(getNode() instanceof  IBackgroundActionNode);

    //We need to check if the name match any of IBackgroundActionNode's names instead of the whole IBackgroundActionNode interface
    if(isUserActionEvent) {
      for (String id: IBackgroundActionNode.IDENTIFIERS) {

        if (getNode().getActionName().equalsIgnoreCase(id)) {
          isUserActionEvent = false;
          break;
        }
      }
    }

    return isUserActionEvent;
  }
}
