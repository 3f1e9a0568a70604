package com.torberex.gma.host;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android's part in binding: a bind to a service that the host created is answered with the binder that the
 * service's own onBind returned for the first bind with an equal intent (Robolectric alone answers with null).
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowServiceBinding extends ShadowContextImpl {

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        AndroidHost.bindToCreatedService(intent);
        return super.bindService(intent, connection, flags);
    }
}
