/*
 * Exposes package install and delete over a binder, but only after onCreate's native
 * authentication check succeeds; otherwise onBind hands clients null. An install first asks the
 * app list service whether the package file may be installed, then streams the file into a
 * PackageInstaller session. It waits for the result on a broadcast receiver registered for that
 * session, then reports it to the caller's observer in legacy PackageManager codes. Deletion goes
 * straight to PackageManager.
 */
package com.symbol.osx.proxyframework;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver2;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.FileUtils;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.symbol.osx.applist.AppListManager;
import com.symbol.osx.applist.IAppListManager;

import java.io.InputStream;
import java.io.OutputStream;

public class AppInstallerService extends Service {
	private final IAppInstallerServiceStub mBinder;
	/**
	 * Set in onCreate and read in onBind. Being static and never reset here, it stays true for the
	 * process once any instance authenticates.
	 */
	private static boolean bModuleAuthenticated = false; // Flag to avoid unauthorized use

	private class IAppInstallerServiceStub extends IAppInstallerService.Stub {    
		// Install a new application package
		public void installPackage(Uri packageURI, IPackageInstallObserver2 observer, int flags, String installerPackageName) {
			// Only the URI's path component is checked by the lockout, not a resolved file. It can
			// be null, which the log line allows for.
			String pkgFileName  = getPackageFileName(packageURI);          
			Log.i("PF_AppInstallerService", "Attempt to install package: " + packageURI 
					+ "\n Source installer: " + installerPackageName
					+ "\n Package File Name: " + ((pkgFileName != null) ? pkgFileName : "N/A"));
			// Check if app lock is in effect
			if (!getAppListManager().allowPackageInstallation(pkgFileName))
			{
				Log.e("PF_AppInstallerService", "Cannot bypass app install lockout");
				// A refusal is reported through the observer with no package name, so the caller
				// sees a failed install rather than an exception.
				notifyObserver(observer, null, PackageManager.INSTALL_FAILED_USER_RESTRICTED, "Cannot bypass app install lockout");
				return;
			}
			// Let the standard package installer do the install
			installThroughPackageInstaller(packageURI, observer, flags, installerPackageName);
		}

		// Write the package file into an installer session; its outcome goes to the observer
		private void installThroughPackageInstaller(Uri packageURI, final IPackageInstallObserver2 observer, int flags, String installerPackageName) {
			PackageInstaller installer = getPackageManager().getPackageInstaller();
			PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
			// Caller flags are OR-ed onto the full-install defaults rather than replacing them.
			params.installFlags |= flags;
			params.setInstallerPackageName(installerPackageName);
			try {
				int sessionId = installer.createSession(params);
				PackageInstaller.Session session = installer.openSession(sessionId);
				// The content is copied as a single split named base.apk with unknown length (-1).
				// Try-with-resources closes both streams before commit, which the session needs.
				try (InputStream in = getContentResolver().openInputStream(packageURI);
						OutputStream out = session.openWrite("base.apk", 0, -1)) {
					FileUtils.copy(in, out);
				}
				// The action and the PendingIntent request code both carry the session id.
				// Concurrent installs therefore get distinct PendingIntents, and each receiver
				// sees only its own result.
				String action = "com.symbol.osx.proxyframework.INSTALL_RESULT_" + sessionId;
				registerReceiver(new BroadcastReceiver() {
					public void onReceive(Context context, Intent result) {
						// Unregistering first makes the receiver one-shot, so a later broadcast
						// with the same action cannot notify the observer again.
						unregisterReceiver(this);
						// Only STATUS_SUCCESS maps to INSTALL_SUCCEEDED. Any other status uses the
						// legacy code, falling back to INSTALL_FAILED_INTERNAL_ERROR when that
						// extra is absent; a STATUS_FAILURE with no legacy extra gives
						// INTERNAL_ERROR.
						boolean succeeded = result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_SUCCESS;
						notifyObserver(observer, result.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME),
								succeeded ? PackageManager.INSTALL_SUCCEEDED : result.getIntExtra(PackageInstaller.EXTRA_LEGACY_STATUS, PackageManager.INSTALL_FAILED_INTERNAL_ERROR),
								result.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
					}
				}, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
				// The receiver is registered before commit so the result cannot arrive unheard.
				// FLAG_MUTABLE lets the installer add its status extras, and setPackage keeps the
				// broadcast inside this app to match RECEIVER_NOT_EXPORTED.
				session.commit(PendingIntent.getBroadcast(AppInstallerService.this, sessionId,
						new Intent(action).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE).getIntentSender());
				// Commit has already handed the session to the installer; closing only releases
				// this process's handle.
				session.close();
			} catch (Exception e) {
				Log.e("PF_AppInstallerService", "Install failed: " + e);
				// Any failure while creating, writing or committing the session ends up here as
				// INTERNAL_ERROR with the exception text as the message.
				notifyObserver(observer, null, PackageManager.INSTALL_FAILED_INTERNAL_ERROR, e.toString());
			}
		}

		/**
		 * Shared by the lockout, exception and result paths. A null observer is ignored, and a
		 * dead observer is only logged so the service call itself never fails.
		 */
		private void notifyObserver(IPackageInstallObserver2 observer, String packageName, int returnCode, String msg) {
			if (observer != null) {
				try {
					observer.onPackageInstalled(packageName, returnCode, msg, null);
				} catch (RemoteException e) {
					Log.e("PF_AppInstallerService", "Install observer gone: " + e);
				}
			}
		}

		// Delete an existing application package
		public void deletePackage(String packageName, IPackageDeleteObserver observer, int flags) {
			Log.i("PF_AppInstallerService", "Attempt to delete package: " + packageName);
			// Let the package manager do the work
			getPackageManager().deletePackage(packageName, observer, flags);
		}

		// Obtain the application list manager handle
		private AppListManager getAppListManager() {
			// A new AppListManager wrapper is built around the "app_list" system service on every
			// install call.
			IBinder binder = ServiceManager.getService("app_list");
			IAppListManager mgr = IAppListManager.Stub.asInterface(binder);
			return new AppListManager(mgr);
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
		// Any non-null string from the native check counts as authenticated.
		if(Authenticate.symbolSecurityAuthenticate() != null)
		{
			bModuleAuthenticated = true;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		IBinder binderHandle;
		
		// Without authentication the bind yields null, so clients get no interface to call.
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
