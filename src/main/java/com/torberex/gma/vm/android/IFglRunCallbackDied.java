package com.torberex.gma.vm.android;

import android.os.IInterface;

/**
 * Told when the process of a callback registered in a {@link FglRunCallbackListWithDiedCallback}
 * dies, with the cookie it was registered with.
 */
public interface IFglRunCallbackDied<E extends IInterface>
{
    void remoteCallbackDied(E callback, Object cookie);
}
