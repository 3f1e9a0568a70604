/*
 * Implements the extension-facing IClientHandler on top of an Application, so outside code can
 * fire, query and cancel dialog actions and register a state listener. postDialogAction walks from
 * the user interface node to the current window and its current action container, and fires an
 * ActionEvent for the named action only if every step exists. isDialogActionPending and
 * cancelDialogAction scan the application's queued user events while holding a lock on that same
 * list. The events list and the activity are captured once in the constructor, so objects the
 * application swaps in later are not seen.
 */
package com.torberex.gma.client;

import com.torberex.gma.client.model.IActionContainerNode;
import com.torberex.gma.client.model.IActionNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.userevents.AbstractUserEvent;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.extension.v1.IClientHandler;
import com.torberex.gma.extension.v1.OnApplicationStateChangedListener;

import java.util.ArrayList;

public class ApplicationClientHandler implements IClientHandler {

    private final ArrayList<AbstractUserEvent> mUserEvents;

    private final AbstractClientActivity mActivity;

    private final Application mApplication;

    public ApplicationClientHandler(Application application) {
        super();
        Log.v( "public ApplicationClientHandler(application='", application, "')" );
        mApplication = application;
        // This is the same list object the application queues user events in, so the synchronized
        // blocks below coordinate with any other code that locks that list.
        mUserEvents  = application.getUserEvents();
        mActivity    = application.getActivity();
    }

    @Override
    public void postDialogAction( String action ) {
        Log.v( "public void postDialogAction(action='", action, "')" );
        UserInterfaceNode uiNode = mApplication.getUserInterfaceNode();
        if (uiNode != null) {
            WindowNode currentWindow = uiNode.getCurrentWindowNode();
            if (currentWindow != null) {
                IActionContainerNode currentActionContainer = currentWindow.getCurrentActionContainerNode();
                if (currentActionContainer != null) {
                    // Any missing link in the chain, or an action name the current container does
                    // not know, makes the call return without doing anything.
                    IActionNode actionNode = currentActionContainer.getActionNode(action);
                    if (actionNode != null) {
                        new ActionEvent(actionNode).fire();
                    }
                }
            }
        }
    }

    @Override
    public boolean isDialogActionPending( String action ) {
        synchronized(mUserEvents) {
            // Only ActionEvent entries count, and the match uses the node's action name with
            // equals, so a null argument matches nothing.
            for( AbstractUserEvent userEvent : mUserEvents) {
                if( userEvent instanceof ActionEvent ) {
                    ActionEvent actionEvent = (ActionEvent) userEvent;
                    if( actionEvent.getNode().getActionName().equals(action) ) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    public boolean cancelDialogAction( String action ) {
        Log.v( "public boolean cancelDialogAction(action='", action, "')" );
        synchronized(mUserEvents) {
            // Only the first matching event is removed; if two queued events share the action
            // name, a second cancel is needed for the other one.
            ActionEvent actionEventToRemove = null;
            for( AbstractUserEvent userEvent : mUserEvents) {
                if( userEvent instanceof ActionEvent ) {
                    ActionEvent actionEvent = (ActionEvent) userEvent;
                    if( actionEvent.getNode().getActionName().equals(action) ) {
                        actionEventToRemove = actionEvent;
                        break;
                    }
                }
            }

            if( actionEventToRemove != null ) {
                mUserEvents.remove( actionEventToRemove );
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void setOnApplicationStateChangedListener(OnApplicationStateChangedListener onApplicationStateChanged) {
        Log.v( "public void setOnApplicationStateChangedListener(onApplicationStateChanged='", onApplicationStateChanged, "')" );
        // The activity may have been null when this handler was built; in that case the listener
        // is dropped without error.
        if (mActivity != null) {
            mActivity.setOnApplicationStateChangedListener(onApplicationStateChanged);
        }
    }

}
