package com.torberex.gma.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract that an fglrun process hands to the connectivity service: the service asks it
 * the id of the connection that the process runs.
 */
public interface IFglRunServiceCallback extends IInterface
{
    String DESCRIPTOR = "com.torberex.gma.core.IFglRunServiceCallback";

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IFglRunServiceCallback
    {
        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IFglRunServiceCallback interface,
         * generating a proxy if needed.
         */
        public static IFglRunServiceCallback asInterface(IBinder obj)
        {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IFglRunServiceCallback))) {
                return ((IFglRunServiceCallback) iin);
            }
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
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getConnectionId: {
                    data.enforceInterface(DESCRIPTOR);
                    long result = this.getConnectionId();
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        static final int TRANSACTION_getConnectionId = (IBinder.FIRST_CALL_TRANSACTION + 0);

        private static class Proxy implements IFglRunServiceCallback
        {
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

            @Override
            public long getConnectionId() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getConnectionId, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * @return the id of the DVM connection that the calling fglrun process runs
     */
    long getConnectionId() throws RemoteException;
}
