/*
 * Exposes a two-call Binder service for switching a Bluetooth mode and reading a Bluetooth status.
 * Stub decodes each incoming transaction and calls the subclass's implementation of the matching
 * method. Booleans cross the Parcel as ints in both directions. Transaction codes 1 and 2 fix
 * which method runs, so callers must send the same codes and argument order.
 */
package com.symbol.osx.proxyframework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBluetoothModeChangeService extends IInterface {
    boolean setBluetoothMode(boolean mode) throws RemoteException;
    boolean getBluetoothStatus() throws RemoteException;

    public static abstract class Stub extends Binder implements IBluetoothModeChangeService
    {
        private static final String DESCRIPTOR = "com.symbol.osx.proxyframework.IBluetoothModeChangeService";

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
                    // Any nonzero int reads as true, so a caller sending 1 or 2 both gets true,
                    // and only 0 gives false.
                    final boolean arg0 = data.readInt() != 0;
                    final boolean result = this.setBluetoothMode(arg0);
                    reply.writeNoException();
                    // The result goes back as 1 for true and 0 for false, after the no-exception
                    // header the caller reads first.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    final boolean result_getBluetoothStatus = this.getBluetoothStatus();
                    reply.writeNoException();
                    reply.writeInt(result_getBluetoothStatus ? 1 : 0);
                    return true;
            }
            // Codes other than 1, 2 and the interface query go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
