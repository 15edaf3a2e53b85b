/*
 * Defines a Binder service for managing certificates and private keys. It installs and removes CA
 * and client certificates, loads them or private keys in bulk from keystore bytes, and lists and
 * fetches certificate data. It can also unlock a key store, set its password or reset it.
 * Stub.onTransact reads the arguments for transaction codes 1 to 15 from the incoming Parcel in a
 * fixed order, calls the subclass's implementation, and writes a no-exception header followed by
 * the result. Boolean results travel as 1 or 0, counts as raw ints, lists as string lists and
 * certificate data as byte arrays.
 */
package com.symbol.osx.proxyframework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ICertInstallerService extends IInterface {
    boolean resetFactoryDefault(String storeType) throws RemoteException;
    boolean unlockAndroidKeyStore(String authenticationStr) throws RemoteException;
    boolean setAndroidKeyStorePassword(String authenticationStr) throws RemoteException;
    boolean installClientCertificate(String certFileName, byte[] certificateBytes) throws RemoteException;
    boolean removeClientCertificate(String certificateName) throws RemoteException;
    int installClientCertificatesFromKeyStore(byte[] certificateBytes, String keystorePassword, String keyStoreType) throws RemoteException;
    int installPrivateKeysFromKeyStore(byte[] certificateBytes, String keystorePassword, String keyStoreType) throws RemoteException;
    boolean removePrivateKey(String privateKeyName) throws RemoteException;
    boolean installCACertificate(String certFileName, byte[] certificateBytes, String storeType) throws RemoteException;
    boolean removeCACertificate(String certificateName, String storeType) throws RemoteException;
    int installCACertificatesFromKeyStore(byte[] certificateBytes, String keystorePassword, String storeType, String keyStoreType) throws RemoteException;
    List<String> getCACertificateList(String storeType) throws RemoteException;
    List<String> getClientCertificateList() throws RemoteException;
    byte[] getCACertificateInfo(String certificateName, String storeType) throws RemoteException;
    byte[] getClientCertificateInfo(String certificateName) throws RemoteException;

    public static abstract class Stub extends Binder implements ICertInstallerService
    {
        private static final String DESCRIPTOR = "com.symbol.osx.proxyframework.ICertInstallerService";

        /**
         * Registering this object with DESCRIPTOR lets queryLocalInterface with the same
         * descriptor return it directly to a caller in the same process, skipping Parcel
         * marshalling.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes are assigned in switch order, not declaration order: code 1 runs
            // installCACertificate and code 15 runs resetFactoryDefault. Any caller must send
            // these exact numbers, and renumbering one breaks every client built against the
            // current mapping.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // The literal is the same text as DESCRIPTOR. Both must change together, or
                    // the interface query answer and the enforceInterface checks will disagree.
                    reply.writeString("com.symbol.osx.proxyframework.ICertInstallerService");
                    return true;

                case 1:
                    // enforceInterface checks the interface token the caller wrote at the start of
                    // the Parcel and throws a SecurityException when it names a different
                    // descriptor, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in exactly the order the caller wrote them: name,
                    // certificate bytes, then store type. Swapping two reads would hand the wrong
                    // values to the implementation.
                    final String arg0 = data.readString();
                    // createByteArray reads a length-prefixed array and returns null when the
                    // caller wrote a null array, so implementations can receive null certificate
                    // bytes.
                    final byte[] arg1 = data.createByteArray();
                    final String arg2 = data.readString();
                    final boolean result = this.installCACertificate(arg0, arg1, arg2);
                    reply.writeNoException();
                    // The boolean result becomes 1 for true and 0 for false, and the caller must
                    // decode the reply int the same way.
                    reply.writeInt(result ? 1 : 0);
                    return true;

                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    // The four reads follow the parameter order of
                    // installCACertificatesFromKeyStore: bytes, keystore password, store type,
                    // keystore type.
                    final byte[] arg0_installCACertificatesFromKeyStore = data.createByteArray();
                    final String arg1_installCACertificatesFromKeyStore = data.readString();
                    final String arg2_installCACertificatesFromKeyStore = data.readString();
                    final String arg3_installCACertificatesFromKeyStore = data.readString();
                    final int result_installCACertificatesFromKeyStore = this.installCACertificatesFromKeyStore(arg0_installCACertificatesFromKeyStore, arg1_installCACertificatesFromKeyStore, arg2_installCACertificatesFromKeyStore, arg3_installCACertificatesFromKeyStore);
                    reply.writeNoException();
                    // Int results are written unchanged rather than folded to 1 or 0, so whatever
                    // value the implementation returns, including a negative one, reaches the
                    // caller as is.
                    reply.writeInt(result_installCACertificatesFromKeyStore);
                    return true;

                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    final String arg0_removeCACertificate = data.readString();
                    final String arg1_removeCACertificate = data.readString();
                    final boolean result_removeCACertificate = this.removeCACertificate(arg0_removeCACertificate, arg1_removeCACertificate);
                    reply.writeNoException();
                    reply.writeInt(result_removeCACertificate ? 1 : 0);
                    return true;

                case 4:
                    data.enforceInterface(DESCRIPTOR);
                    final String arg0_installClientCertificate = data.readString();
                    final byte[] arg1_installClientCertificate = data.createByteArray();
                    final boolean result_installClientCertificate = this.installClientCertificate(arg0_installClientCertificate, arg1_installClientCertificate);
                    reply.writeNoException();
                    reply.writeInt(result_installClientCertificate ? 1 : 0);
                    return true;

                case 5:
                    data.enforceInterface(DESCRIPTOR);
                    // Codes 5 and 7 share the same wire layout, bytes then two strings, and differ
                    // only in which implementation method receives them.
                    final byte[] arg0_installClientCertificatesFromKeyStore = data.createByteArray();
                    final String arg1_installClientCertificatesFromKeyStore = data.readString();
                    final String arg2_installClientCertificatesFromKeyStore = data.readString();
                    final int result_installClientCertificatesFromKeyStore = this.installClientCertificatesFromKeyStore(arg0_installClientCertificatesFromKeyStore, arg1_installClientCertificatesFromKeyStore, arg2_installClientCertificatesFromKeyStore);
                    reply.writeNoException();
                    reply.writeInt(result_installClientCertificatesFromKeyStore);
                    return true;

                case 6:
                    data.enforceInterface(DESCRIPTOR);
                    final String arg0_removeClientCertificate = data.readString();
                    final boolean result_removeClientCertificate = this.removeClientCertificate(arg0_removeClientCertificate);
                    reply.writeNoException();
                    reply.writeInt(result_removeClientCertificate ? 1 : 0);
                    return true;

                case 7:
                    data.enforceInterface(DESCRIPTOR);
                    final byte[] arg0_installPrivateKeysFromKeyStore = data.createByteArray();
                    final String arg1_installPrivateKeysFromKeyStore = data.readString();
                    final String arg2_installPrivateKeysFromKeyStore = data.readString();
                    final int result_installPrivateKeysFromKeyStore = this.installPrivateKeysFromKeyStore(arg0_installPrivateKeysFromKeyStore, arg1_installPrivateKeysFromKeyStore, arg2_installPrivateKeysFromKeyStore);
                    reply.writeNoException();
                    reply.writeInt(result_installPrivateKeysFromKeyStore);
                    return true;

                case 8:
                    data.enforceInterface(DESCRIPTOR);
                    final String arg0_removePrivateKey = data.readString();
                    final boolean result_removePrivateKey = this.removePrivateKey(arg0_removePrivateKey);
                    reply.writeNoException();
                    reply.writeInt(result_removePrivateKey ? 1 : 0);
                    return true;

                case 9:
                    data.enforceInterface(DESCRIPTOR);
                    final String arg0_getCACertificateList = data.readString();
                    // readString returns null when the caller wrote a null string, and that null
                    // is passed on to the implementation unchanged.
                    final List<String> tempResult_getCACertificateList = this.getCACertificateList(arg0_getCACertificateList);
                    reply.writeNoException();
                    // writeStringList writes a count and then each string. When the list itself is
                    // null it writes a null marker instead, so the caller can tell an empty list
                    // from none.
                    reply.writeStringList(tempResult_getCACertificateList);
                    return true;

                case 10:
                    data.enforceInterface(DESCRIPTOR);
                    // Code 10 carries no arguments beyond the interface token.
                    final List<String> tempResult_getClientCertificateList = this.getClientCertificateList();
                    reply.writeNoException();
                    reply.writeStringList(tempResult_getClientCertificateList);
                    return true;

                case 11:
                    data.enforceInterface(DESCRIPTOR);
                    final String arg0_getCACertificateInfo = data.readString();
                    final String arg1_getCACertificateInfo = data.readString();
                    final byte[] result_getCACertificateInfo = this.getCACertificateInfo(arg0_getCACertificateInfo, arg1_getCACertificateInfo);
                    reply.writeNoException();
                    // A null byte array from the implementation is written as Parcel's null marker
                    // rather than as an empty array.
                    reply.writeByteArray(result_getCACertificateInfo);
                    return true;

                case 12:
                    data.enforceInterface(DESCRIPTOR);
                    final String arg0_getClientCertificateInfo = data.readString();
                    final byte[] result_getClientCertificateInfo = this.getClientCertificateInfo(arg0_getClientCertificateInfo);
                    reply.writeNoException();
                    reply.writeByteArray(result_getClientCertificateInfo);
                    return true;

                case 13:
                    data.enforceInterface(DESCRIPTOR);
                    // Codes 13 and 14 both take a single authentication string and return their
                    // outcome as 1 or 0.
                    final String arg0_unlockAndroidKeyStore = data.readString();
                    final boolean result_unlockAndroidKeyStore = this.unlockAndroidKeyStore(arg0_unlockAndroidKeyStore);
                    reply.writeNoException();
                    reply.writeInt(result_unlockAndroidKeyStore ? 1 : 0);
                    return true;

                case 14:
                    data.enforceInterface(DESCRIPTOR);
                    final String arg0_setAndroidKeyStorePassword = data.readString();
                    final boolean result_setAndroidKeyStorePassword = this.setAndroidKeyStorePassword(arg0_setAndroidKeyStorePassword);
                    reply.writeNoException();
                    reply.writeInt(result_setAndroidKeyStorePassword ? 1 : 0);
                    return true;

                case 15:
                    data.enforceInterface(DESCRIPTOR);
                    final String arg0_resetFactoryDefault = data.readString();
                    final boolean result_resetFactoryDefault = this.resetFactoryDefault(arg0_resetFactoryDefault);
                    reply.writeNoException();
                    reply.writeInt(result_resetFactoryDefault ? 1 : 0);
                    return true;

            }
            // Any code outside 1 to 15, other than the interface query, falls through to Binder's
            // default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
