package com.torberex.gma.extension.v1;

/**
 * The life-cycle steps of the client activity that {@link OnApplicationStateChangedListener} is told.
 */
public enum ApplicationState
{
    START, RESUME, PAUSE, STOP, DESTROY
}
