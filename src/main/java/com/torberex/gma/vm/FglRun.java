/*
 * Runs an embedded VM as an Android service in its own process. onStartCommand validates the
 * launching intent, records the connection id, binds to ConnectivityService and starts a dedicated
 * thread that calls the native main and then exits the process. The static mInstance marks that a
 * VM is already running and also serves as the Context for the static message handler. Clients
 * control the VM through the Messenger returned by onBind, sending the integer codes below. Any
 * end of the VM, onDestroy and a STOP message each call System.exit.
 */
package com.torberex.gma.vm;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import com.torberex.gma.core.IFglRunService;
import com.torberex.gma.core.IFglRunServiceCallback;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Boast;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ForegroundServiceNotificationHelper;
import com.torberex.gma.monitor.ConnectivityService;

import java.util.ArrayList;
import java.util.List;

public class FglRun extends Service
{
    /**
     * Codes read from Message.what by IncomingHandler, with values 1 to 6; any other value falls
     * through to the default Handler handling.
     */
    public static final int ATTACH_DEBUGGER = 1;
    public static final int DETACH_DEBUGGER = 2;
    public static final int INTERRUPT_DEBUGGER = 3;
    public static final int START_FOREGROUND = 4;
    public static final int STOP_FOREGROUND = 5;
    public static final int STOP = 6;

    /**
     * Intent extra keys read by onStartCommand; APPLICATION_NAME, APPLICATION_PATH and
     * CONNECTION_ID are required, while PARAMETERS and ENVIRONMENT are optional string lists.
     */
    public static final String APPLICATION_NAME = "APPLICATION_NAME";
    public static final String APPLICATION_PATH = "APPLICATION_PATH";
    public static final String PARAMETERS = "PARAMETERS";
    public static final String ENVIRONMENT = "ENVIRONMENT";
    public static final String CONNECTION_ID = "CONNECTION_ID";
    /**
     * Broadcast action sent when the VM thread starts and when it ends, carrying IS_RUNNING as
     * true and then false.
     */
    public static final String RECEIVER_NOTIFICATION = "RECEIVER_NOTIFICATION";
    public static final String IS_RUNNING = "IS_RUNNING";

    public static final String STDOUT = "stdout.log";
    public static final String STDERR = "stderr.log";

    /**
     * Notification channel passed to the helper that builds the foreground notification in
     * onStartCommand.
     */
    public static final String CHANNEL_ID = "GMA_FGLRUN_CHANNEL_1";

    private static final String CHANNEL_NAME = "GMA FGLRUN channel";

    /**
     * Set only after an intent passed validation and cleared before each process exit; while it is
     * non-null, a second onStartCommand refuses to start another VM.
     */
    private static FglRun mInstance;

    /**
     * Taken from the CONNECTION_ID extra, where -1 means absent and blocks the start; it also
     * selects the VM log cache directory and is returned to ConnectivityService through mCallback.
     */
    private long mConnectionId;

    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected.
     */
    private IFglRunService mService;

    private Notification mNotification;

    /**
     * Binder callback registered with ConnectivityService so that it can ask which connection this
     * VM process serves.
     */
    private IFglRunServiceCallback mCallback = new IFglRunServiceCallback.Stub() {
        @Override
        public long getConnectionId() throws RemoteException
        {
            return mConnectionId;
        }
    };

    /**
     * On connect this wraps the binder and registers mCallback; a failed registration is only
     * logged and leaves mService set.
     */
    private ServiceConnection mConnectivityConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected (ComponentName className, IBinder binder)
        {
            mService = IFglRunService.Stub.asInterface(binder);

            Log.d("[VM] Fglrun service attached to connectivity service");
            try
            {
                mService.registerCallback(mCallback);
            }
            catch (RemoteException e)
            {
                Log.e("[VM] Something went wrong wen trying to register FglRun service callback");
            }

            Log.d("[VM] Fglrun connected to connectivity service");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            Log.v("public void onServiceDisconnected(className='", className, "')");

            mService = null;

            Log.d("[VM] Fglrun service detached to connectivity service");

            Log.d("[VM] Fglrun disconnected to connectivity service");
        }
    };

    /**
     * Loads the JNI library when the class is initialised, before any of the native methods
     * declared at the end of the class can be called.
     */
    static
    {
        System.loadLibrary("com_torberex_gma_vm_FglRun");
    }

    /**
     * Returns the running service as a Context, or null before a start was accepted and after the
     * VM ended.
     */
    public static Context getContext()
    {
        return mInstance;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.v("public int",
              " onStartCommand(intent='", intent,
              "', flags='", flags,
              "', startId='", startId, "')");
        Thread.currentThread().setName("FglRun (Service)");

        Log.w("onStartCommand ",
              (intent != null ? intent : "(null), "),
              flags, ", ",
              startId);

        // Only one VM may run per process, so a repeated start command shows a message and stops
        // this start without touching the running VM.
        if (mInstance != null)
        {
            Log.e("[VM] An embedded DVM connection already exists");

            Boast.showText(
                    this,
                    R.string.vm_already_running,
                    Toast.LENGTH_LONG);

            this.stopSelf();

            return Service.START_NOT_STICKY;
        }

        // The system delivers a null intent when it restarts the service after the process was
        // killed; with no application information to run, the service stops.
        if ( intent == null ) {
            Log.i("Android tried to restart the forcefully exited process");

            this.stopSelf();

            return Service.START_NOT_STICKY;
        }

        final String appPath     = intent.getStringExtra(APPLICATION_PATH);
        final String appName     = intent.getStringExtra(APPLICATION_NAME);

        // A default of -1 stands for an absent CONNECTION_ID and is checked together with the
        // other required values below.
        mConnectionId = intent.getLongExtra(CONNECTION_ID, -1);

        if (appPath == null || appName == null || mConnectionId == -1)
        {
            Log.e("[VM] Unable to start fglrun without complete application information: ",
                  "appName = '", appName, "' appPath = '", appPath, "'");

            Boast.showText(this, R.string.incomplete_application_information, Toast.LENGTH_LONG);

            this.stopSelf();

            return Service.START_NOT_STICKY;
        }

        // Set only after validation, so a rejected intent does not block later starts.
        mInstance = this;

        // Missing lists become empty, so the logging loops and the native main never receive a
        // null list from here.
        final List<String> parameters;
        if ( intent.hasExtra(PARAMETERS))
        {
            parameters = intent.getStringArrayListExtra(PARAMETERS);
        }
        else
        {
            parameters = new ArrayList<>();
        }

        final List<String> environment;
        if ( intent.hasExtra(ENVIRONMENT))
        {
            environment = intent.getStringArrayListExtra(ENVIRONMENT);
        }
        else
        {
            environment = new ArrayList<>();
        }

        // The TYPE extra marks this binding as coming from the VM process, and mCallback is
        // registered only once this binding connects.
        Intent serviceIntent = new Intent(this, ConnectivityService.class);
        serviceIntent.putExtra("TYPE", "FGLRUN");
        boolean bound = bindService(serviceIntent, mConnectivityConnection, Context.BIND_IMPORTANT);
        Log.i("BINDING CONNECTIVITY SERVICE=", bound);

        // Build notification
        mNotification = ForegroundServiceNotificationHelper.getForegroundNotification(this, CHANNEL_ID, CHANNEL_NAME);

        // The VM runs on its own thread because the native main blocks until the application ends,
        // while onStartCommand returns right after starting it.
        Thread vm_thread = new Thread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String FGL_DIR = Path.getPrivateFglDirPath(FglRun.this);
                        String VM_LOGS_CACHE_DIR = Path.getPrivateAppVMLogsCachePath(FglRun.this, mConnectionId);

                        Log.d("[VM] ========= STARTING VM =========");
                        Log.d("[VM] FGL_DIR = ", FGL_DIR);
                        Log.d("[VM] VM_LOGS_CACHE_DIR = ", VM_LOGS_CACHE_DIR);
                        Log.d("[VM] APP_PATH = ", appPath);
                        Log.d("[VM] APP_NAME = ", appName);
                        for ( String param : parameters )
                        {
                            Log.d("[VM] PARAMETER = ", param);
                        }
                        for ( String var : environment )
                        {
                            Log.d("[VM] ENVIRONMENT = ", var);
                        }
                        Log.d("[VM] ===============================");

                        // Tells receivers that the VM is about to run; the matching false
                        // broadcast follows once main returns.
                        Intent restartIntent = new Intent(RECEIVER_NOTIFICATION);
                        restartIntent.putExtra(IS_RUNNING, true);

                        sendBroadcast(restartIntent);

                        // Blocks for the whole run of the application, and its int result is not
                        // used.
                        FglRun.main(
                                FGL_DIR,
                                VM_LOGS_CACHE_DIR,
                                appPath,
                                appName,
                                parameters,
                                environment);

                        Log.i("FglRun execution finished. Exiting process");

                        Intent restartEndIntent = new Intent(RECEIVER_NOTIFICATION);
                        restartEndIntent.putExtra(IS_RUNNING, false);

                        sendBroadcast(restartEndIntent);

                        // Cleared before exit so that getContext no longer returns this service.
                        mInstance = null;

                        System.exit(0);
                    }
                },
                "FglRun.main");
        vm_thread.start();

        // START_NOT_STICKY asks the system not to recreate the service after the process is
        // killed, unless start intents are still pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Returns the notification built in onStartCommand, which is null before the first accepted
     * start.
     */
    public Notification getNotification()
    {
        return mNotification;
    }

    /**
     * Clients get the Messenger, so their messages are handled by IncomingHandler on the looper of
     * the thread that created the service.
     */
    @Override
    public IBinder onBind (Intent intent)
    {
        Log.v("public IBinder onBind(intent='", intent, "')");

        Log.w("onBind ", (intent != null ? intent : "(null)"));

        Log.d("[VM] FglRun service bound");

        return mMessenger.getBinder();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.w("onConfigurationChanged ",
              (newConfig != null ? newConfig : "(null)"));

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate()
    {
        Log.v("public void onCreate()");

        Log.w("onCreate");

        super.onCreate();
    }

    /**
     * Destroying the service ends the whole process, which also stops the VM thread.
     */
    @Override
    public void onDestroy()
    {
        Log.v("public void onDestroy()");

        Log.w("onDestroy");

        super.onDestroy();

        mInstance = null;

        System.exit(0);
    }

    @Override
    public void onLowMemory()
    {
        Log.v("public void onLowMemory()");

        Log.w("onLowMemory");

        super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent)
    {
        Log.v("public void onRebind(intent='", intent, "')");

        Log.w("onRebind ",
              (intent != null ? intent : "(null)"));

        super.onRebind(intent);
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        Log.v("public void onTaskRemoved(rootIntent='", intent, "')");

        Log.w("onTaskRemoved ",
              (intent != null ? intent : "(null)"));

        super.onTaskRemoved(intent);
    }

    @Override
    public void onTrimMemory(int level)
    {
        Log.v("public void onTrimMemory(level='", level, "')");

        Log.w("onTrimMemory ",
              level);

        super.onTrimMemory(level);
    }

    /**
     * Asks the service to stop once its clients have unbound; when the system then destroys it,
     * onDestroy exits the process.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.v("public boolean onUnbind(intent='", intent, "')");

        Log.w("onUnbind ",
              (intent != null ? intent : "(null)"));

        this.stopSelf();

        return super.onUnbind(intent);
    }

    // HANDLER
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Static handler without a reference to the service; it reaches the service through mInstance
     * and getContext, which stay null until a start command is accepted.
     */
    static class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            Log.v("public void handleMessage(msg='", msg, "')");

            switch (msg.what)
            {
                // Each debugger case first calls into the native VM and then shows a toast with
                // the service as Context.
                case ATTACH_DEBUGGER:
                    attachDebugger();

                    Boast.showText(
                            getContext()
                            ,R.string.debugger_attached,
                            Toast.LENGTH_LONG);

                    break;

                case DETACH_DEBUGGER:
                    detachDebugger();

                    Boast.showText(
                            getContext()
                            ,R.string.debugger_detached,
                            Toast.LENGTH_LONG);

                    break;

                case INTERRUPT_DEBUGGER:
                    interruptDebugger();

                    Boast.showText(
                            getContext()
                            ,R.string.debugger_interrupted,
                            Toast.LENGTH_LONG);

                    break;

                // Shows the notification built in onStartCommand under the fixed notification id
                // of the helper.
                case START_FOREGROUND:
                    mInstance.startForeground(ForegroundServiceNotificationHelper.NOTIFICATION_ID, mInstance.getNotification());
                    break;

                case STOP_FOREGROUND:
                    // Passing true also removes the notification.
                    mInstance.stopForeground(true);
                    break;

                // Exits the process at once, so the debugger broadcast after the switch is never
                // sent for STOP.
                case STOP:
                    mInstance = null;

                    System.exit(0);

                    break;

                default:
                    super.handleMessage(msg);

                    break;
            }

            // Sent after every handled message except STOP, including unknown codes that reach the
            // default case.
            getContext().sendBroadcast(new Intent("com.torberex.gma.vm.connection.DebugConnection.BROADCAST_RECEIVER_DEBUGGER"));
        }
    }

    // JNIs
    private static native void attachDebugger();
    private static native void detachDebugger();
    private static native void interruptDebugger();
    /**
     * Native entry point of the VM; it receives the private FGL directory, the per-connection log
     * cache directory, the application path and name, and the argument and environment lists.
     */
    private static native int main(
                        String fglDir,
                        String fglRuntimePrivatePath,
                        String appPath,
                        String appName,
                        List<String> parameters,
                        List<String> env);
    private static native void stop();
}
