// Stand-in for what only the device's Google Play services do for push messages: they are reported present, and the
// messaging token is fetched and deleted without them. Register it with @Config(shadows = {ShadowPlayServices.class,
// ShadowPlayServices.Messaging.class}).
package com.torberex.gma.host;

import android.content.Context;

import com.google.android.datatransport.TransportFactory;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.concurrent.Executor;

/** Play services are there and up to date. */
@Implements(GoogleApiAvailability.class)
public class ShadowPlayServices {

    /** The token that the stand-in token service gives. */
    public static final String TOKEN = "standin-fcm-token";

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** The messaging entry point: getToken() gives {@link #TOKEN}, deleteToken() succeeds; the rest is the real class. */
    @Implements(FirebaseMessaging.class)
    public static class Messaging {

        private static final String METADATA = "com.google.firebase.messaging.Metadata", RPC = "com.google.firebase.messaging.GmsRpc";
        private static FirebaseMessaging instance;

        @Implementation
        protected static synchronized FirebaseMessaging getInstance() {
            if (instance == null) {
                FirebaseApp.getInstance(); // fails as the real one does when the app has no Firebase project
                try {
                    ClassLoader loader = FirebaseMessaging.class.getClassLoader();
                    instance = Shadow.newInstance(FirebaseMessaging.class, new Class<?>[]{FirebaseApp.class, FirebaseInstanceIdInternal.class,
                            FirebaseInstallationsApi.class, TransportFactory.class, Subscriber.class, Class.forName(METADATA, false, loader),
                            Class.forName(RPC, false, loader), Executor.class, Executor.class}, new Object[9]);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            return instance;
        }

        @Implementation
        protected void __constructor__(FirebaseApp app, FirebaseInstanceIdInternal iid, FirebaseInstallationsApi installations,
                TransportFactory transport, Subscriber subscriber, @ClassName(METADATA) Object metadata, @ClassName(RPC) Object rpc,
                Executor taskExecutor, Executor initExecutor) {
            // no connection to Play services
        }

        @Implementation
        protected Task<String> getToken() {
            return Tasks.forResult(TOKEN);
        }

        @Implementation
        protected Task<Void> deleteToken() {
            return Tasks.forResult(null);
        }
    }
}
