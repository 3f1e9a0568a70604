/*
 * Receives each life-cycle step of the client activity as it happens.
 */
package com.torberex.gma.extension.v1;

public interface OnApplicationStateChangedListener
{
    void stateChanged(ApplicationState state);
}
