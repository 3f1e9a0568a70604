package com.torberex.gma.host;

import com.torberex.gma.vm.FglRun;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

import java.util.List;

import standin.runtime.StandInFglRun;

/**
 * The host's loading of FglRun's native library: on the JVM the library is the stand-in {@link StandInFglRun}
 * (System.loadLibrary is a no-op in Robolectric's instrumented classes), and each native method is routed to it.
 */
@Implements(FglRun.class)
public class ShadowFglRun extends ShadowService {

    @Implementation
    protected static int main(String fglDir, String fglRuntimePrivatePath, String appPath, String appName,
            List<String> parameters, List<String> env) {
        return StandInFglRun.main(fglDir, fglRuntimePrivatePath, appPath, appName, parameters, env);
    }

    @Implementation
    protected static void stop() {
        StandInFglRun.stop();
    }

    @Implementation
    protected static void attachDebugger() {
        StandInFglRun.attachDebugger();
    }

    @Implementation
    protected static void detachDebugger() {
        StandInFglRun.detachDebugger();
    }

    @Implementation
    protected static void interruptDebugger() {
        StandInFglRun.interruptDebugger();
    }
}
