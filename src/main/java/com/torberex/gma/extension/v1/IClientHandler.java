package com.torberex.gma.extension.v1;

/**
 * What an extension may do with the running application: fire, check and cancel dialog actions,
 * and follow the activity's life cycle.
 */
public interface IClientHandler
{
    /** Fires the action of that name in the current dialog, if the dialog has it. */
    void postDialogAction(String action);

    /** True while an event for the action of that name waits to be sent. */
    boolean isDialogActionPending(String action);

    /** Drops the first waiting event for the action of that name; false when there was none. */
    boolean cancelDialogAction(String action);

    void setOnApplicationStateChangedListener(OnApplicationStateChangedListener listener);
}
