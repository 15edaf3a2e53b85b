/*
 * Defines a one-call Binder service that passes a launcher string to setDefaultHomeScreen and
 * returns its int result. Stub.onTransact checks the interface token for code 1, reads the string
 * and calls the subclass. It then writes a no-exception header and the int.
 */
package com.symbol.osx.proxyframework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHomeScreenDefaultService extends IInterface {
    int setDefaultHomeScreen(String launcher) throws RemoteException;

    public static abstract class Stub extends Binder implements IHomeScreenDefaultService
    {
        private static final String DESCRIPTOR = "com.symbol.osx.proxyframework.IHomeScreenDefaultService";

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
                    final String arg0 = data.readString();
                    final int result = this.setDefaultHomeScreen(arg0);
                    reply.writeNoException();
                    // The int is sent exactly as returned, with no mapping to success or failure
                    // codes.
                    reply.writeInt(result);
                    return true;
            }
            // Any other code except the interface query goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
