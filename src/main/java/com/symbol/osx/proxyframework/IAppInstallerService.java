/*
 * Declares a binder interface for installing a package from a Uri and deleting a package by name,
 * each reporting back through a platform package observer. Its Stub unpacks incoming transactions
 * 1 and 2 into those two calls, so an implementing service only has to subclass Stub.
 */
package com.symbol.osx.proxyframework;

import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver2;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAppInstallerService extends IInterface 
{
	public abstract void installPackage(Uri packageURI, 
										IPackageInstallObserver2 observer,
										int flags, 
										String installerPackageName) throws RemoteException;

	public abstract void deletePackage(String packageName, 
									   IPackageDeleteObserver observer,
									   int flags) throws RemoteException;

	/**
	 * Subclasses implement both methods. The constructor attaches the descriptor that
	 * enforceInterface checks on each transaction.
	 */
	abstract class Stub extends Binder implements IAppInstallerService 
	{
		public Stub() {
			attachInterface(this, "com.symbol.osx.proxyframework.IAppInstallerService");
		}
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException 
		{			
			switch (code) 
			{
				case INTERFACE_TRANSACTION: 
				{
					reply.writeString("com.symbol.osx.proxyframework.IAppInstallerService");
					return true;
				}
				case 1: 
				{
					data.enforceInterface("com.symbol.osx.proxyframework.IAppInstallerService");
					
					Uri url;
					
					// The int flag tells whether a Uri follows. Zero yields a null Uri, so the
					// sender must write the flag before the parcelable.
					if (0 != data.readInt()) {
						url = Uri.CREATOR.createFromParcel(data);
					} 
					else {
						url = null;
					}
					// The observer arrives as a raw binder and asInterface wraps it for calls back
					// to the client.
					IPackageInstallObserver2 observer = IPackageInstallObserver2.Stub.asInterface(data.readStrongBinder());
					
					int intflags = data.readInt();
					
					String strInstallerPackageName = data.readString();
					
					// Both methods return nothing, so the reply only tells the caller that no
					// exception occurred.
					installPackage(url, observer, intflags, strInstallerPackageName);
					reply.writeNoException();
					
					return true;

				}

				case 2: 
				{
					data.enforceInterface("com.symbol.osx.proxyframework.IAppInstallerService");
					String pn = data.readString();
					IPackageDeleteObserver observer = IPackageDeleteObserver.Stub
							.asInterface(data.readStrongBinder());
					int arg2 = data.readInt();

					deletePackage(pn, observer, arg2);
					reply.writeNoException();
					return true;
				}
			}
			// Any other code goes to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}
}
