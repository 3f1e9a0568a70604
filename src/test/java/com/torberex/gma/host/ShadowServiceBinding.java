package com.torberex.gma.host;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android's part in binding: a bind to a service that the host created is answered with the binder that the
 * service's own onBind returned for the first bind with an equal intent (Robolectric alone answers with null); a bind with
 * BIND_AUTO_CREATE to the app's service that is not created yet creates it, as Android does.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowServiceBinding extends ShadowContextImpl {

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        return AndroidHost.bindToCreatedService(intent, connection, flags) || super.bindService(intent, connection, flags);
    }
}
