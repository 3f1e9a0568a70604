package com.torberex.gma.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Robolectric as the host of the app's two processes: vm/FglRun lives in its own ':fglrun' process on Android and
 * ends it with System.exit when the runtime ends or the service is destroyed. Under this runner such a call ends that
 * process's part (it returns, or ends the message being handled) instead of the test's JVM. Tests that start an embedded application run with it.
 */
public class AndroidHostRunner extends RobolectricTestRunner {

    public AndroidHostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Collection<Interceptor> findInterceptors() {
        List<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
        interceptors.add(new ProcessExit());
        return interceptors;
    }

    /** FglRun and its nested classes (the runtime's thread, the message handler) are where System.exit is called. */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .addInstrumentedPackage("com.torberex.gma.vm.FglRun").build();
    }

    public static final class ProcessExit extends Interceptor {

        public ProcessExit() {
            super(new MethodRef(System.class, "exit"));
        }

        public static void exit(int status) {
            System.err.println("[host] System.exit(" + status + ") ends the :fglrun process; the test's JVM goes on");
            try { // the host of the test's sandbox (this class is the runner's) plays the process's end
                Class.forName(AndroidHost.class.getName(), true, Thread.currentThread().getContextClassLoader())
                        .getMethod("fglrunProcessEnded").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            for (StackTraceElement caller : new Throwable().getStackTrace()) {
                // On the main looper, the process's end also ends the message being handled (AndroidHost.pump goes on).
                if (caller.getClassName().endsWith("FglRun$IncomingHandler")) throw new ProcessEnded();
            }
        }

        public static final class ProcessEnded extends RuntimeException {
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            return (theClass, value, params) -> {
                exit((Integer) params[0]);
                return null;
            };
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            return MethodHandles.lookup().findStatic(ProcessExit.class, "exit", MethodType.methodType(void.class, int.class));
        }
    }
}
