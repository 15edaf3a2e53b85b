/*
 * Runs a bound service that hands out an IMxAddonServiceManager binder. Nearly every call first
 * checks that the IPC caller holds the control permission and then forwards to the
 * MxAddonServiceManager fetched from getSystemService("mxaddonservice"), returning its result
 * unchanged. A few calls do local work first: swapping the enabled browser package through
 * PackageManager and AppListManager, formatting both external volumes through the mount service
 * before a full wipe, writing the airplane setting to Settings.Global, and gating Ethernet calls
 * on system properties. onCreate must run before any binding because it fills the three manager
 * fields and the static authentication flag, and onBind gives the stub out only when that flag is
 * true.
 */
package com.symbol.osx.proxyframework;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.storage.IMountService;
import android.provider.Settings;
import android.util.Log;

import com.symbol.osx.applist.AppListManager;
import com.symbol.osx.applist.IAppListManager;
import com.symbol.osx.multiuser.MultiUserManager;
import com.symbol.osx.mxaddonservice.IMxAddonServiceManager;
import com.symbol.osx.mxaddonservice.MxAddonServiceManager;

/**
 * MX Add On Proxy Service.
 * 
 */
public class MxAddonProxyService extends Service 
{

	// The underlying MX addOn service implementation.
	private MxAddonServiceManager mMxAddOnServiceManager = null; 
	/**
	 * Wraps the binder registered as "app_list"; only the browser-swap helper uses it, calling
	 * blockPackage with false next to each disable and true next to each enable.
	 */
	private AppListManager mAppListManager = null; 
	/**
	 * Consulted only when the default browser package is about to be re-enabled, to decide whether
	 * that step is skipped.
	 */
	private MultiUserManager mMultiUserManager = null;

	// MX addOn service implementation.
	private final IMxAddonServiceManagerStub mBinder = new IMxAddonServiceManagerStub();

	/**
	 * Static, so it is shared by every instance in the process; onCreate can set it to true, and
	 * no code here ever sets it back to false.
	 */
	private static boolean bModuleAuthenticated = false; 

	/**
	 * The public methods either throw UnsupportedOperationException or call enforcePermission
	 * before doing anything else, so no forwarded call reaches the manager without the permission
	 * check.
	 */
	private class IMxAddonServiceManagerStub extends IMxAddonServiceManager.Stub
	{
		/**
		 * Permission check. Throws SecurityException, if not permitted.
		 */
		private void enforcePermission() 
		{
			// Context.enforceCallingPermission throws SecurityException unless the current
			// incoming IPC caller holds the permission, and it also throws when the thread is not
			// handling an IPC, so these methods can't be used as plain in-process calls.
			enforceCallingPermission("com.symbol.osx.proxyframework.permission.MXADDONSERVICE_CONTROL", "ProxyFramework MX Add-On");
		}		

		@Override
		public boolean blockFrontCamera(boolean blockNow) throws RemoteException 
		{
			enforcePermission();
			// Like the other pass-through methods, the boolean or int status is whatever the
			// manager returns; this class adds no interpretation.
			return mMxAddOnServiceManager.blockFrontCamera(blockNow);
		}

		@Override
		public int getFrontCameraStatus() throws RemoteException 
		{
			enforcePermission();
			return mMxAddOnServiceManager.getFrontCameraStatus();
		}

		@Override
		public boolean blockBackCamera(boolean blockNow) throws RemoteException
		{
			enforcePermission();
			return mMxAddOnServiceManager.blockBackCamera(blockNow);
		}

		@Override
		public int getBackCameraStatus() throws RemoteException 
		{
			enforcePermission();
			return mMxAddOnServiceManager.getBackCameraStatus();
		}

		@Override
		public boolean blockImager(boolean blockNow) throws RemoteException 
		{
			enforcePermission();
			return mMxAddOnServiceManager.blockImager(blockNow);
		}

		@Override
		public int getImagerStatus() throws RemoteException 
		{
			enforcePermission();
			return mMxAddOnServiceManager.getImagerStatus();
		}

		@Override
		public int addToHostsFile(String hostName, boolean urlFilter) throws RemoteException 
		{
			enforcePermission();
			return mMxAddOnServiceManager.addToHostsFile(hostName, urlFilter);
		}

		@Override
		public int getIpFromHostsFile(String hostName, String ip[] ) throws RemoteException 
		{
			enforcePermission();
			// The ip array is an out-parameter for the manager to fill in; the int return is the
			// manager's status code.
			return mMxAddOnServiceManager.getIpFromHostsFile(hostName, ip);			
		}

		@Override
		public int removeFromHostsFile(String hostName) throws RemoteException 
		{
			enforcePermission();
			return mMxAddOnServiceManager.removeFromHostsFile(hostName);
		}

		@Override
		public int addToHostsFileWithIP(String hostName, String hostNameIp) throws RemoteException 
		{
			enforcePermission();
			return mMxAddOnServiceManager.addToHostsFileWithIP(hostName, hostNameIp);
		}

		@Override
		public boolean blockBluetooth(boolean blockNow) throws RemoteException 
		{
			enforcePermission();
			
			return mMxAddOnServiceManager.blockBluetooth(blockNow);
		}

		@Override
		public int getBluetoothStatus() throws RemoteException 
		{
			enforcePermission();
			return mMxAddOnServiceManager.getBluetoothStatus();
		}

		@Override
		public String getHomePage() throws RemoteException 
		{
			enforcePermission();
			return mMxAddOnServiceManager.getHomePage();
		}

		@Override
		public boolean setHomePage(String newHomePage) throws RemoteException 
		{
			enforcePermission();
			return mMxAddOnServiceManager.setHomePage(newHomePage);
		}

		@Override
		public boolean getSaveFormData() throws RemoteException 
		{
			enforcePermission();
			return mMxAddOnServiceManager.getSaveFormData();
		}

		@Override
		public boolean setSaveFormData(boolean value) throws RemoteException 
		{
			enforcePermission();
			return mMxAddOnServiceManager.setSaveFormData(value);
		}

		@Override
		public boolean getRememberPasswords() throws RemoteException 
		{
			enforcePermission();
			return mMxAddOnServiceManager.getRememberPasswords();
		}

		@Override
		public boolean setRememberPasswords(boolean value) throws RemoteException 
		{
			enforcePermission();
			return mMxAddOnServiceManager.setRememberPasswords(value);
		}


		/**
		 * @deprecated Please use Fusion API.
		 */
		@Deprecated
		public boolean setWiFiUIStatus(boolean value) throws RemoteException
		{
			// Throws before any permission check, so a caller gets the same exception whether or
			// not it holds the permission.
			throw new UnsupportedOperationException("Please use Fusion API");
		}

		/**
		 * @deprecated Please use Fusion API.
		 */
		@Deprecated
		public boolean getWiFiUIStatus() throws RemoteException 
		{
			throw new UnsupportedOperationException("Please use Fusion API");
		}

		@Override
		public boolean enableBrowserAddressBar() throws RemoteException {
			enforcePermission();
			// The manager is updated first and its result is discarded; the value returned to the
			// caller comes only from the package swap that follows.
			mMxAddOnServiceManager.enableBrowserAddressBar();
			// Enabling the address bar disables the alternative browser package and enables
			// com.android.browser.
			return setApplicationEnabledSetting("com.symbol.osx.quickbrowser", "com.android.browser");
		}

		@Override
		public boolean disableBrowserAddressBar() throws RemoteException {
			enforcePermission();
			// Mirror of enableBrowserAddressBar: the manager is updated first, then
			// com.android.browser is disabled and the alternative browser is enabled.
			mMxAddOnServiceManager.disableBrowserAddressBar();
			return setApplicationEnabledSetting("com.android.browser", "com.symbol.osx.quickbrowser");
		}

		@Override
		public boolean isBrowserAddressBarEnabled() throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.isBrowserAddressBarEnabled();
		}
		
		/**
		 * Works in two steps: the disable step's outcome is returned unless the enable step then
		 * fails. If the enable step is skipped, either because the name matches neither browser or
		 * because the browser is blocked, the first step's outcome is returned.
		 */
		private boolean setApplicationEnabledSetting(String disabledPackageName, String enabledPackageName) {
			boolean result = false;
			PackageManager pkgMgr = null;
			try {
				pkgMgr = getPackageManager();
			} catch (Exception e1) {
				Log.e("PF_MxAddonService", "ERROR: Package Manager is NULL");
			}

			try {
				// A package already disabled, whether by the user or otherwise, is left alone, so
				// blockPackage is not called for it again.
				if (!((pkgMgr.getApplicationEnabledSetting(disabledPackageName) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) || (pkgMgr
						.getApplicationEnabledSetting(disabledPackageName) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)))
				{
					// Passing 0 as the flags omits PackageManager.DONT_KILL_APP, so the package
					// manager may stop the app's running process when it is disabled.
					pkgMgr.setApplicationEnabledSetting(disabledPackageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
					mAppListManager.blockPackage(disabledPackageName, false);
				}

				// Reports success even when the package was already disabled and nothing changed.
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("PF_MxAddonService", "ERROR: Unable to get/set Application to disabled state"
						+ e.getMessage());
				result = false;
			}

			try {
				if (enabledPackageName.equals("com.symbol.osx.quickbrowser")) {
					pkgMgr.setApplicationEnabledSetting(enabledPackageName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
					mAppListManager.blockPackage(enabledPackageName, true);
				}
				else if (enabledPackageName.equals("com.android.browser")) {
					// When getBrowserAppMode reports true, the default browser stays disabled and
					// result keeps the value from the disable step.
					if( false == mMultiUserManager.getBrowserAppMode() ) //Enable browser only if Browser is not blocked.
					{
						pkgMgr.setApplicationEnabledSetting(enabledPackageName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
						mAppListManager.blockPackage(enabledPackageName, true);
					}
					else
					{
						Log.i("PF_MxAddonService", "defualt browser blocked, not enabling default browser.........");
					}
				} 
				
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("PF_MxAddonService", "ERROR: Unable to get/set Application to enabled state");
				result = false;
			}

			return result;
		}

		@Override
		public boolean enableClipboard() throws RemoteException 
		{
			enforcePermission();
			return mMxAddOnServiceManager.enableClipboard();
		}

		@Override
		public boolean disableClipboard() throws RemoteException 
		{
			enforcePermission();
			return mMxAddOnServiceManager.disableClipboard();
		}

		@Override
		public boolean clearClipboard() throws RemoteException 
		{
			enforcePermission();
			return mMxAddOnServiceManager.clearClipboard();
		}

		@Override
		public boolean getClipboardStatus() throws RemoteException 
		{
			enforcePermission();
			return mMxAddOnServiceManager.getClipboardStatus();
		}

		@Override
		public void factoryReset() throws RemoteException 
		{
			enforcePermission();
			mMxAddOnServiceManager.factoryReset();
		}

		@Override
		public void enterpriseReset() throws RemoteException 
		{
			enforcePermission();
			mMxAddOnServiceManager.enterpriseReset();
		}

		/**
		 * Asks the mount service to unmount the volume at path, polls its state, formats it once
		 * it is unmounted, then mounts it again. Returns true only when the volume was formatted;
		 * a non-zero formatVolume code returns false at once without remounting.
		 */
		private boolean formatExternalMedia(String path) {
			Log.i("PF_MxAddonService", "formatSdcard: ");

			IMountService service;
			IBinder ser = ServiceManager.getService("mount");

			service = IMountService.Stub.asInterface(ser);
			try {
				// Both boolean flags are passed as true; formatting is attempted only after a
				// later poll reports an unmounted state.
				service.unmountVolume(path, true, true);

				int j = 0;
				boolean formatted = false;
				// Polls the volume state up to 100 times, 2 seconds apart,
				// until the unmount operation has completed.
				for (j = 0; j < 100; j++) {
					String check = service.getVolumeState(path);
					if ("nofs".equals(check) || "unmounted".equals(check)
							|| "unmountable".equals(check)) {
						if (service.formatVolume(path) != 0) {
							return false;
						}
						formatted = true;
						break;
					}

					// These states abandon the format; control falls through to mountVolume and
					// the method returns false.
					if ("bad_removal".equals(check) || "checking".equals(check)
							|| "removed".equals(check) || "shared".equals(check)) {
						Log.w("PF_MxAddonService", "Unknown storage state: " + check);
						break;
					}
					Thread.sleep(2000);
				}

				service.mountVolume(path);
				return formatted;
			} catch (Exception e) {
				Log.w("PF_MxAddonService", "Failed talking with mount service",
						e);
			}
			return false;
		}

		@Override
		public void fullDeviceWipe() throws RemoteException {
			enforcePermission();
			formatExternalMedia("/storage/sdcard0");
			try{
				/* Adding a delay before unmounting and formatting sdcard1*/
				Thread.sleep(5000);
			}catch(InterruptedException e){
				
			}
			formatExternalMedia("/storage/sdcard1");
			try{
				/* Adding a delay before the full device wipe*/
				Thread.sleep(5000);
			}catch(InterruptedException e){
				
			} 
			mMxAddOnServiceManager.fullDeviceWipe();
		}

		@Override
		public boolean disableEnterpriseResetUI() throws RemoteException {
			boolean result = false;
			enforcePermission();
			// When this device check reports true, the call is only logged and false is returned
			// without reaching the manager; the same check guards the other two reset-UI methods.
			if( SystemInformationReportingService.isDeviceTC55() == true )
			{
				Log.w("PF_MxAddonService", "Not supported on TC55");
			}
			else
			{
				result = mMxAddOnServiceManager.disableEnterpriseResetUI();
			}
			return result;
		}

		@Override
		public boolean enableEnterpriseResetUI() throws RemoteException {
			boolean result = false;
			enforcePermission();
			if( SystemInformationReportingService.isDeviceTC55() == true )
			{
				Log.w("PF_MxAddonService", "Not supported on TC55");
			}
			else
			{
				result = mMxAddOnServiceManager.enableEnterpriseResetUI();
			}
			return result;			
		}

		@Override
		public boolean getEnterpriseResetUIStatus() throws RemoteException {
			boolean result = false;
			enforcePermission();
			if( SystemInformationReportingService.isDeviceTC55() == true )
			{
				Log.w("PF_MxAddonService", "Not supported on TC55");
			}
			else
			{
				result = mMxAddOnServiceManager.getEnterpriseResetUIStatus();
			}
			return result;
		}

		@Override
		public boolean blockAppInfo(boolean blockNow) throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.blockAppInfo(blockNow);
		}

		@Override
		public boolean getAppInfoStatus() throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.getAppInfoStatus();
		}

		@Override
		public boolean enableAutoCorrection() throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.enableAutoCorrection();
		}

		@Override
		public boolean disableAutoCorrection() throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.disableAutoCorrection();
		}

		@Override
		public boolean getAutoCorrectionStatus() throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.getAutoCorrectionStatus();
		}
		
		@Override
		public boolean enableInstallApps() throws RemoteException {
			enforcePermission();
			return 	mMxAddOnServiceManager.enableInstallApps();
		}

		@Override
		public boolean disableInstallApps() throws RemoteException {
			enforcePermission();
			return 	mMxAddOnServiceManager.disableInstallApps();
		}

		@Override
		public boolean getInstallAppsStatus() throws RemoteException {
			enforcePermission();
			return 	mMxAddOnServiceManager.getInstallAppsStatus();
		}

		@Override
		public boolean setWWANStatus(boolean state) throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.setWWANStatus(state);
		}

		@Override
		public boolean getWWANStatus() throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.getWWANStatus();
		}

		@Override
		public boolean enablePowerButtonInstantlyLock() throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.enablePowerButtonInstantlyLock();
		}
		
		@Override
		public boolean disablePowerButtonInstantlyLock() throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.disablePowerButtonInstantlyLock();
		}
		
		@Override
		public boolean getPowerButtonInstantlyLockStatus() throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.getPowerButtonInstantlyLockStatus();
		}

		@Override
		public boolean isCallingPackageOSX() throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.isCallingPackageOSX();
		}

		@Override
		public boolean enableSDcardUsage() throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.enableSDcardUsage();
		}
		
		@Override
		public boolean disableSDcardUsage() throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.disableSDcardUsage();
		}
		
		@Override
		public boolean getSDcardUsageStatus() throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.getSDcardUsageStatus();
		}

		@Override
		public boolean setAirplaneMode(boolean enable) throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.setAirplaneMode(enable);
		}

		@Override
		public boolean getAirplaneModeStatus() throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.getAirplaneModeStatus();
		}
		
		public boolean turnOnAirplaneMode(boolean turnOn)throws RemoteException{
			// The Settings.Global write happens here, and the manager is told only if that write
			// reports success.
			enforcePermission();
			String turnOnString;
			if (turnOn){
				turnOnString="1";
			}else{
				turnOnString="0";
			}
			// AIRPLANE_MODE_ON stores "1" for on and "0" for off as a string; putString returns
			// whether the setting was stored, and that value is returned.
			boolean airplaneSet = Settings.Global.putString(getContentResolver(),Settings.Global.AIRPLANE_MODE_ON, turnOnString);
			if (airplaneSet){
				mMxAddOnServiceManager.turnOnAirplaneMode(turnOn);
			}
			return airplaneSet;
		}

		@Override
		public boolean setSafeMode(boolean enable) throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.setSafeMode(enable);
		}

		@Override
		public boolean getSafeModeStatus() throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.getSafeModeStatus();
		}
		
	    @Override
		public boolean turnOnPwrBtnInstantLock() throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.turnOnPwrBtnInstantLock();
		}

		@Override
		public boolean turnOffPwrBtnInstantLock() throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.turnOffPwrBtnInstantLock();
		}

		@Override
		public boolean getTurnOnPwrBtnInstantLockStatus() throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.getTurnOnPwrBtnInstantLockStatus();
		}
		
		@Override
		public boolean setDisplayPwrBtnMenu(boolean display)throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.setDisplayPwrBtnMenu(display);
		}
		
		@Override
		public boolean getDisplayPwrBtnMenuStatus()throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.getDisplayPwrBtnMenuStatus();
		}
		
		@Override
		public boolean setEnablePwrBtnMenu(boolean enable)throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.setEnablePwrBtnMenu(enable);
		}
		
		@Override
		public boolean getEnablePwrBtnMenuStatus()throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.getEnablePwrBtnMenuStatus();
		}
		
		


		@Override
		public boolean enableBTPairingPopup() throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.enableBTPairingPopup();
		}
	
		@Override
		public boolean disableBTPairingPopup() throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.disableBTPairingPopup();
		}
		
		@Override
		public boolean getBTPairingPopupStatus() throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.getBTPairingPopupStatus();
		}

		@Override
		public boolean setReducedSysSettings(boolean set)
				throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.setReducedSysSettings(set);
		}

		@Override
		public boolean getReducedSysSettings() throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.getReducedSysSettings();
		}
		
		@Override
		public void setSystemProperty(String name, String value)
				throws RemoteException {
			enforcePermission();
			mMxAddOnServiceManager.setSystemProperty(name, value);
		}

		
		public boolean setEthernetUIStatus(boolean state) throws RemoteException {
			enforcePermission();
			// Ethernet calls go through only if either system property reads true (both default to
			// false); otherwise they throw UnsupportedOperationException after the permission
			// check.
			if(SystemProperties.getBoolean("ro.ethernet.enable", false) || SystemProperties.getBoolean("com.ti.omap_ethernet", false)) 
				return mMxAddOnServiceManager.setEthernetUIStatus(state);
			else 
				throw new UnsupportedOperationException("Ethernet feature not supported");
		}
		
		public boolean getEthernetUIStatus() throws RemoteException {
			enforcePermission();
			if(SystemProperties.getBoolean("ro.ethernet.enable", false) || SystemProperties.getBoolean("com.ti.omap_ethernet", false))
				return mMxAddOnServiceManager.getEthernetUIStatus();
			else
				throw new UnsupportedOperationException("Ethernet feature not supported");
		}
		
		public boolean setEthernetState(boolean state) throws RemoteException {
			enforcePermission();
			if(SystemProperties.getBoolean("ro.ethernet.enable", false) || SystemProperties.getBoolean("com.ti.omap_ethernet", false)) 
				return mMxAddOnServiceManager.setEthernetState(state);
			else 
				throw new UnsupportedOperationException("Ethernet feature not supported");
		}
		
		/**
		 * Unlike the other Ethernet methods, this getter has no system-property check and always
		 * forwards to the manager.
		 */
		public int getEthernetState() throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.getEthernetState();
		}
		
		@Override
		public boolean setAppSectionSettingUI(boolean status)
				throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.setAppSectionSettingUI(status);
		}

		@Override
		public boolean getAppSectionSettingUIStatus() throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.getAppSectionSettingUIStatus();
		}

		@Override
		public boolean setNtpSyncUI(boolean status) throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.setNtpSyncUI(status);
		}

		@Override
		public boolean getNtpSyncUIStatus() throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.getNtpSyncUIStatus();
		}

		@Override
		public boolean initiateNtpSync() throws RemoteException {
			enforcePermission();
			return mMxAddOnServiceManager.initiateNtpSync();
		}
	}

	@Override
	public void onCreate() {		
		super.onCreate();			
		// Any non-null result from Authenticate.symbolSecurityAuthenticate() counts as
		// authenticated; a null result leaves the flag as it was.
		if(Authenticate.symbolSecurityAuthenticate() != null)
		{	
			bModuleAuthenticated = true; 
		}
		// Each manager is fetched only while its field is null, so a field that is already set
		// keeps its object.
		if(mMxAddOnServiceManager == null)
		{
			// The system service object is cast directly to MxAddonServiceManager; every
			// forwarding call in the stub depends on this field.
			mMxAddOnServiceManager = (MxAddonServiceManager) getSystemService("mxaddonservice");		
		}
		
		if(mAppListManager == null)
		{
			// Looks up the raw binder registered as "app_list" and wraps it with the AIDL proxy
			// before building the AppListManager.
			IBinder b = ServiceManager.getService("app_list");
	    	IAppListManager service = IAppListManager.Stub.asInterface(b);
	    	mAppListManager = new AppListManager(service);
		}
		if(mMultiUserManager == null)
		{
			// The cast result is used only by the browser-swap helper's getBrowserAppMode check.
			mMultiUserManager = (MultiUserManager) getSystemService("multiuser");
		}			
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		// Binding comes after onCreate, so the flag already reflects the authentication result.
		// When it is false, null is returned and the client receives no binder, which shuts out
		// every method on the stub.
		if(true == bModuleAuthenticated)
		{
			return mBinder;
		}
		else 
		{
			Log.d("PF_MxAddonService", "This is un-authenticated device!!! Hence returning NULL to client");
			return null;
		}
	}
}
