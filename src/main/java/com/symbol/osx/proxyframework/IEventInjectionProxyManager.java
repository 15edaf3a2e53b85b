/*
 * Defines a one-call Binder service that hands an android.os.Message across processes to a
 * handleMessageProxy implementation. Stub.onTransact verifies the interface token, rebuilds the
 * Message from the Parcel when one was sent, and calls the subclass. It then replies with only a
 * no-exception header.
 */
package com.symbol.osx.proxyframework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

public interface IEventInjectionProxyManager extends IInterface {
    void handleMessageProxy(Message msg) throws RemoteException;

    public static abstract class Stub extends Binder implements IEventInjectionProxyManager
    {
        private static final String DESCRIPTOR = "com.symbol.osx.proxyframework.IEventInjectionProxyManager";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    final Message arg0;
                    // A leading int flags whether a Message follows. A value of 0 means the caller
                    // sent null and nothing more is read. Any other value means Message.CREATOR
                    // reads the Message fields next.
                    if (data.readInt() != 0) {
                        arg0 = Message.CREATOR.createFromParcel(data);
                    }
                    else {
                        arg0 = null;
                    }
                    this.handleMessageProxy(arg0);
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
