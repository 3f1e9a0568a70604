/*
 * Defines a Binder IPC contract with two calls that pass a callback binder to a service, to
 * register or unregister it. On the service side, a subclass of Stub receives each transaction in
 * onTransact, checks the interface token, turns the incoming binder into a callback through
 * IFglRunServiceCallback.Stub.asInterface and calls the matching method. On the client side,
 * asInterface returns the local object when caller and service share a process; otherwise it wraps
 * the binder in Proxy, which writes the call into a Parcel and sends it with transact. A
 * process-wide default implementation, settable once, receives calls that the remote side did not
 * handle.
 */
package com.torberex.gma.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IFglRunService extends IInterface
{
    /**
     * Proxy writes this token first in every call and the stub checks it with enforceInterface, so
     * both sides must use the identical string or the call is rejected.
     */
    String DESCRIPTOR = "com.torberex.gma.core.IFglRunService";

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IFglRunService
    {
        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            // Registering this object under DESCRIPTOR makes queryLocalInterface on it return this
            // object, which lets asInterface skip the proxy inside the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IFglRunService interface,
         * generating a proxy if needed.
         */
        public static IFglRunService asInterface(IBinder obj)
        {
            if ((obj == null)) {
                return null;
            }
            // A non-null result means the binder is a local object; the instanceof test rejects a
            // local object of another type registered under the same descriptor.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IFglRunService))) {
                return ((IFglRunService) iin);
            }
            // A new Proxy is created on each call for a remote binder.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // Answers the descriptor query without checking a token, since this query carries
                // none.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // Reads in the order Proxy wrote: token, then binder; a null binder reaches
                // registerCallback as a null callback.
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IFglRunServiceCallback fglrunCallback;
                    fglrunCallback = IFglRunServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(fglrunCallback);
                    // Marks success, so the proxy's readException returns without throwing.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IFglRunServiceCallback fglrunCallback;
                    fglrunCallback = IFglRunServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(fglrunCallback);
                    reply.writeNoException();
                    return true;
                }
            }
            // Any other code goes to Binder, whose false result makes the proxy fall back to the
            // default implementation.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The codes count up from FIRST_CALL_TRANSACTION; Proxy and the stub share these
         * constants, so the numbering stays matched on both sides.
         */
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * Set the default implementation of IFglRunService, used when a
         * transaction is not handled by the remote side.
         */
        public static boolean setDefaultImpl(IFglRunService impl)
        {
            // The first non-null value is stored; any later call throws, even with null, and null
            // while unset returns false.
            if ((Stub.Proxy.sDefaultImpl == null) && (impl != null)) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            else if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            else  {
                return false;
            }
        }

        /**
         * Get the default implementation of IFglRunService
         */
        public static IFglRunService getDefaultImpl()
        {
            return Stub.Proxy.sDefaultImpl;
        }

        private static class Proxy implements IFglRunService
        {
            /**
             * Binder of the remote service; every call is sent through it.
             */
            private IBinder mRemote;

            Proxy(IBinder binder)
            {
                mRemote = binder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             *
             * Register a callback to a plugin.<br>
             *
             * @param fglrunCallback The callback to register
             */
            @Override
            public void registerCallback(IFglRunServiceCallback fglrunCallback) throws RemoteException
            {
                // Both parcels come from the pool and go back in the finally block, on every path,
                // including the default fallback and exceptions.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((((fglrunCallback != null)) ? (fglrunCallback.asBinder()) : (null)));
                    // Flags 0 makes a synchronous call that blocks until the reply parcel is
                    // filled.
                    boolean status = mRemote.transact(Stub.TRANSACTION_registerCallback, data, reply, 0);

                    // False means the remote side did not handle the code, so the call goes to the
                    // default implementation and the empty reply is not read.
                    if (!status && (Stub.getDefaultImpl() != null)) {
                        Stub.getDefaultImpl().registerCallback(fglrunCallback);
                        return;
                    }
                    // Rethrows an exception the service wrote into the reply; otherwise returns
                    // normally.
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             *
             * Unregister a callback to a plugin.<br>
             *
             * @param fglrunCallback The callback to unregister
             */
            @Override
            public void unregisterCallback(IFglRunServiceCallback fglrunCallback) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((((fglrunCallback != null)) ? (fglrunCallback.asBinder()) : (null)));
                    boolean status = mRemote.transact(Stub.TRANSACTION_unregisterCallback, data, reply, 0);

                    // Same fallback as in registerCallback: unhandled code goes to the default
                    // implementation.
                    if (!status && (Stub.getDefaultImpl() != null)) {
                        Stub.getDefaultImpl().unregisterCallback(fglrunCallback);
                        return;
                    }
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public static IFglRunService sDefaultImpl;
        }
    }

    /**
     *
     * Register a callback to a plugin.<br>
     *
     * @param fglrunCallback The callback to register
     */
    void registerCallback(IFglRunServiceCallback fglrunCallback) throws RemoteException;

    /**
     *
     * Unregister a callback to a plugin.<br>
     *
     * @param fglrunCallback The callback to unregister
     */
    void unregisterCallback(IFglRunServiceCallback fglrunCallback) throws RemoteException;

    /**
     * No-op implementation whose asBinder returns null, so it has no binder to send through IPC.
     */
    static class Default implements IFglRunService
    {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void registerCallback(IFglRunServiceCallback fglrunCallback) throws RemoteException {
        }

        @Override
        public void unregisterCallback(IFglRunServiceCallback fglrunCallback) throws RemoteException {
        }
    }
}
