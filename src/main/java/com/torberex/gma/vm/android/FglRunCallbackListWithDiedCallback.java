package com.torberex.gma.vm.android;

import android.os.IInterface;
import android.os.RemoteCallbackList;

import com.torberex.gma.core.android.Log;

/**
 * A list of remote callbacks that tells its {@link IFglRunCallbackDied} when the process behind a
 * registered callback dies (the list drops that callback itself).
 */
public class FglRunCallbackListWithDiedCallback<E extends IInterface> extends RemoteCallbackList<E>
{
    private final IFglRunCallbackDied<E> mCallbackDied;

    public FglRunCallbackListWithDiedCallback(IFglRunCallbackDied<E> callbackDied)
    {
        super();
        Log.v("public FglRunCallbackListWithDiedCallback(callbackDied='", callbackDied, "')");
        mCallbackDied = callbackDied;
    }

    @Override
    public void onCallbackDied(E callback, Object cookie)
    {
        Log.v("public void onCallbackDied(callback='", callback, "', cookie='", cookie, "')");
        if (mCallbackDied != null)
        {
            mCallbackDied.remoteCallbackDied(callback, cookie);
        }
    }
}
