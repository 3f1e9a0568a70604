package com.torberex.gma.client;

import com.torberex.gma.client.model.AbstractNode;

/**
 * Told each new status of the runtime (the UserInterface node's runtimeStatus).
 */
public interface IRuntimeStatusListener
{
    void onRuntimeStatusChanged(AbstractNode.RuntimeStatus runtimeStatus);
}
