package com.symbol.osx.proxyframework;

import android.app.Service;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.net.Uri;
import android.os.IBinder;
import android.os.ServiceManager;
import android.util.Log;

import com.symbol.osx.applist.AppListManager;
import com.symbol.osx.applist.IAppListManager;

public class AppInstallerService extends Service {
	private final IAppInstallerServiceStub mBinder;
	private static boolean bModuleAuthenticated = false; // Flag to avoid unauthorized use

	private class IAppInstallerServiceStub extends IAppInstallerService.Stub {    
		// Install a new application package
		public void installPackage(Uri packageURI, IPackageInstallObserver observer, int flags, String installerPackageName) {
			String pkgFileName  = getPackageFileName(packageURI);          
			Log.i("PF_AppInstallerService", "Attempt to install package: " + packageURI 
					+ "\n Source installer: " + installerPackageName
					+ "\n Package File Name: " + ((pkgFileName != null) ? pkgFileName : "N/A"));
			// Check if app lock is in effect
			if (!getAppListManager().allowPackageInstallation(pkgFileName))
			{
				Log.e("PF_AppInstallerService", "Cannot bypass app install lockout");
				return;
			}
			// Let the standard package manager do the install
			getPackageManager().installPackage(packageURI, observer, flags, installerPackageName);
		}

		// Delete an existing application package
		public void deletePackage(String packageName, IPackageDeleteObserver observer, int flags) {
			Log.i("PF_AppInstallerService", "Attempt to delete package: " + packageName);
			// Let the package manager do the work
			getPackageManager().deletePackage(packageName, observer, flags);
		}

		// Obtain the application list manager handle
		private AppListManager getAppListManager() {
			IBinder binder = ServiceManager.getService("app_list");
			IAppListManager mgr = IAppListManager.Stub.asInterface(binder);
			AppListManager alm = new AppListManager(mgr);
			return alm;
		}

		// Get path to the application package file
		private String getPackageFileName(Uri packageURI) {
			return packageURI.getPath();
		}
	}

	public AppInstallerService() {
		// Create the remote service stub
		mBinder = new IAppInstallerServiceStub();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if(Authenticate.symbolSecurityAuthenticate() != null)
		{
			bModuleAuthenticated = true;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		IBinder binderHandle;
		
		if(true == bModuleAuthenticated)
		{
			Log.d("PF_AppInstallerService","This is authenticated device!!! Hence returning the ApplicationInstaller Handler to client");
			binderHandle = mBinder;
		}
		else
		{
			Log.d("PF_AppInstallerService","This is un-authenticated device!!! Hence returning NULL to client");
		    binderHandle = null;
		}
		
		return binderHandle;
	}
}
