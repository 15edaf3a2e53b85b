/*
 * Exposes device-control operations over Binder (camera, imager and Bluetooth blocking, hosts-file
 * entries, browser settings, clipboard, resets, airplane mode, power-button lock and menu,
 * Ethernet, NTP and notification-panel controls). onCreate looks up three managers, and onBind
 * hands out the single stub only when the authentication check in onCreate returned non-null. Most
 * stub methods first check that the caller holds the control permission, then forward to the
 * add-on manager and return its result unchanged. The browser address-bar toggles also swap which
 * browser package is enabled, and turnOnAirplaneMode writes the global setting before telling the
 * manager. The Wi-Fi UI methods throw instead of forwarding.
 */
package com.symbol.osx.proxyframework;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.ServiceManager;
import android.os.storage.IMountService;
import android.provider.Settings;
import android.util.Log;

import com.symbol.osx.applist.AppListManager;
import com.symbol.osx.applist.IAppListManager;
import com.symbol.osx.multiuser.MultiUserManager;
import com.symbol.osx.mxaddonservice.MxAddonServiceManager;

public class MxAddonProxyManager extends Service {
    /**
     * Set to true in onCreate when the authentication call returns non-null, and read by onBind.
     * It is static, so it is shared by every instance of the service in the process, and the shown
     * code never sets it back to false.
     */
    private static boolean bModuleAuthenticated = false;
    /**
     * Only assigned here, so the DEBUG-guarded log lines in the reset methods are skipped unless
     * this initializer is changed.
     */
    private static boolean DEBUG = false;
    /**
     * Target of nearly every stub call, looked up by the custom system service name in onCreate.
     * If that lookup returns null, it stays null and only a warning is logged.
     */
    private MxAddonServiceManager  mMxAddonManager = null;
    /**
     * Built in onCreate around the "app_list" binder, and used only by
     * setApplicationEnabledSetting to update the block state of the browser packages it toggles.
     */
    private AppListManager    mAppListManager = null;
    /**
     * Read only for getBrowserAppMode, which decides whether the stock browser may be re-enabled.
     */
    private MultiUserManager  mMultiUserManager = null;
    private IMountService mMountService = null;
    /**
     * One stub is created with the service, and every successful bind returns this same instance,
     * so all clients share it and the service's managers.
     */
    private final IMxAddonProxyManagerStub mBinder = new IMxAddonProxyManagerStub();

    @Override
    public void onCreate() {
        super.onCreate();

		// The check runs on each create. Only whether the returned object is non-null is kept, not
		// the object itself.
		if(Authenticate.symbolSecurityAuthenticate() != null)
            bModuleAuthenticated = true;

        // First, Initialize Manager class if any
        if (null == mMxAddonManager) {
            // The result of getSystemService is cast directly, so a service registered under this
            // name with another type would raise ClassCastException here.
            mMxAddonManager = (MxAddonServiceManager) getSystemService("mxaddonservice");
            if (null == mMxAddonManager)
            {
                Log.w("PF_ MxAddonProxyManager", "Failed to get MxAddonManager");
            }
        }
        // The null checks keep existing managers if onCreate runs again on the same instance. This
        // one is wrapped from the raw binder found in ServiceManager, not from getSystemService.
        if (null == mAppListManager)
            mAppListManager = new AppListManager(IAppListManager.Stub.asInterface(ServiceManager.getService("app_list")));
        if (null == mMultiUserManager)
            mMultiUserManager = (MultiUserManager) getSystemService("multiuser");
    }

	@Override
    public IBinder onBind(Intent intent) {
		/* Check module is authenticated or not. If not authenticated, pass 'null' to the client */
        if(true == bModuleAuthenticated)
		{
			return mBinder;
		}
		// With a null binder, the client gets no interface to call, so none of the stub methods
		// below can be reached on such a device.
		Log.d("PF_ MxAddonProxyManager", "This is un-authenticated device!!! " +
                                                                "Hence returning NULL to client");
		return null;
    }

    /**
     * A non-static inner class, so each method can reach the service's managers and Context
     * methods such as enforceCallingPermission, getPackageManager and getContentResolver.
     */
    private class IMxAddonProxyManagerStub extends IMxAddonProxyManager.Stub
    {
        /**
         * enforceCallingPermission throws SecurityException when the IPC caller lacks this
         * permission. Calling it first in a method means nothing is forwarded for such callers.
         * The second argument is only the message used in that exception.
         */
        private void enforcePermission() {
            enforceCallingPermission("com.symbol.osx.proxyframework.permission.MXADDONSERVICE_CONTROL", "ProxyFramework MX Add-On");
        }

        /**
         * Template for the simple forwarding methods. The boolean answer comes straight from the
         * add-on manager, with no checking or translation here.
         */
        public boolean blockFrontCamera(boolean set)
        {
            enforcePermission();
            return mMxAddonManager.blockFrontCamera(set);
        }

        /**
         * The status is an int code from the manager, passed on as is.
         */
        public int getFrontCameraStatus()
        {
            enforcePermission();
            return mMxAddonManager.getFrontCameraStatus();
        }

        public boolean blockBackCamera(boolean set)
        {
            enforcePermission();
            return mMxAddonManager.blockBackCamera(set);
        }

        public int getBackCameraStatus()
        {
            enforcePermission();
            return mMxAddonManager.getBackCameraStatus();
        }

        public boolean blockImager(boolean set)
        {
            enforcePermission();
            return mMxAddonManager.blockImager(set);
        }

        public int getImagerStatus()
        {
            enforcePermission();
            return mMxAddonManager.getImagerStatus();
        }

        /**
         * The hosts-file methods return the manager's int result codes unchanged. flagIpAddress is
         * passed through without being interpreted here.
         */
        public int addToHostsFile(String hostName, boolean flagIpAddress)
        {
            enforcePermission();
            return mMxAddonManager.addToHostsFile(hostName, flagIpAddress);
        }

        /**
         * Both the host name and the caller's array go to the manager unchanged, along with its
         * return code.
         */
        public int getIpFromHostsFile(String hostName, String[] hostNameIp)
        {
            enforcePermission();
            return mMxAddonManager.getIpFromHostsFile(hostName, hostNameIp);
        }

        public int removeFromHostsFile(String hostName)
        {
            enforcePermission();
            return mMxAddonManager.removeFromHostsFile(hostName);
        }

        public int addToHostsFileWithIP(String hostName, String hostNameIp)
        {
            enforcePermission();
            return mMxAddonManager.addToHostsFileWithIP( hostName, hostNameIp);
        }

        public boolean blockBluetooth(boolean set)
        {
            enforcePermission();
            return mMxAddonManager.blockBluetooth(set);
        }

        public int getBluetoothStatus()
        {
            enforcePermission();
            return mMxAddonManager.getBluetoothStatus();
        }

        public String getHomePage()
        {
            enforcePermission();
            return mMxAddonManager.getHomePage();
        }

        public boolean setHomePage(String url)
        {
            enforcePermission();
            return mMxAddonManager.setHomePage(url);
        }

        public boolean getSaveFormData()
        {
            enforcePermission();
            return mMxAddonManager.getSaveFormData();
        }

        public boolean setSaveFormData(boolean value)
        {
            enforcePermission();
            return mMxAddonManager.setSaveFormData(value);
        }

        public boolean getRememberPasswords()
        {
            enforcePermission();
            return mMxAddonManager.getRememberPasswords();
        }

        public boolean setRememberPasswords(boolean value)
        {
            enforcePermission();
            return mMxAddonManager.setRememberPasswords(value);
        }

        /**
         * Throws before any permission check, so every caller gets the exception whether or not it
         * holds the permission.
         */
        public boolean setWiFiUIStatus(boolean set)
        {
            throw new UnsupportedOperationException("Please use Fusion API");
        }

        public boolean getWiFiUIStatus()
        {
            throw new UnsupportedOperationException("Please use Fusion API");
        }

        /**
         * The manager's own handling comes first, and its return value is ignored. The result
         * reported to the caller comes only from the package swap, which disables the quick
         * browser and enables the stock browser.
         */
        public boolean enableBrowserAddressBar()
        {
            enforcePermission();
            mMxAddonManager.enableBrowserAddressBar();
            return setApplicationEnabledSetting("com.symbol.osx.quickbrowser","com.android.browser");
        }

        /**
         * This is the mirror of enableBrowserAddressBar: after the manager call, the stock browser
         * is disabled and the quick browser is enabled. Only the swap's result is returned.
         */
        public boolean disableBrowserAddressBar()
        {
            enforcePermission();
            mMxAddonManager.disableBrowserAddressBar();
            return setApplicationEnabledSetting("com.android.browser","com.symbol.osx.quickbrowser");
        }

        public boolean isBrowserAddressBarEnabled()
        {
            enforcePermission();
            return mMxAddonManager.isBrowserAddressBarEnabled();
        }

        /**
         * The disable step runs before the enable step, and each has its own try, so a failure in
         * one does not stop the other. The enable step changes the result only when it fails, so
         * a failed disable step is still reported. For example, if the disable step succeeds but
         * the browser app mode holds the stock browser back, true is still returned.
         */
        private boolean setApplicationEnabledSetting(String disableApkToDisable, String enableApkToEnable) {
            // Starts false and is set true only once the disable step finishes without an
            // exception.
            boolean ret = false;
            PackageManager pm = null;
            // If getPackageManager throws, pm stays null and only an error is logged before the
            // steps below.
            try {
                pm = getPackageManager();
            }
            catch(Exception e) {
                Log.e("PF_ MxAddonProxyManager","ERROR: Package Manager is NULL");
            }

            try{
                // Packages already disabled, either by the user or outright, are skipped. For
                // example, if the quick browser is already DISABLED_USER, neither the package
                // state nor its block state is touched, and the step still counts as success.
                if ((pm.getApplicationEnabledSetting(disableApkToDisable) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) &&
                        (pm.getApplicationEnabledSetting(disableApkToDisable) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED)) {

                    // A flags value of 0 omits DONT_KILL_APP, so the package manager may stop the
                    // app's running processes as it is disabled.
                    pm.setApplicationEnabledSetting(disableApkToDisable,PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
                    // The disable path passes false to blockPackage, while the enable path below
                    // passes true for the package it turns on.
                    mAppListManager.blockPackage(disableApkToDisable,false);
                  }
                // Reached whether or not the package needed disabling, so "already disabled"
                // counts as success.
                ret = true;
            }
            catch(Exception e) {
                e.printStackTrace();
                Log.e("PF_ MxAddonProxyManager","ERROR: Unable to get/set Application to disabled state"
                        + e.getMessage());
                ret = false;
            }

            try{
                // Only these two package names are handled. Any other name makes the enable step
                // do nothing and leaves ret as the disable step set it.
                if (enableApkToEnable.equals("com.symbol.osx.quickbrowser")) {
                    pm.setApplicationEnabledSetting(enableApkToEnable,
                                      PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
                    mAppListManager.blockPackage(enableApkToEnable,true);
                } else if (enableApkToEnable.equals("com.android.browser")) {

                    // When browser app mode is on, the stock browser is neither enabled nor
                    // unblocked. Only an info line is logged, and ret keeps the disable step's
                    // value.
                    if (mMultiUserManager.getBrowserAppMode() == false) {
                        pm.setApplicationEnabledSetting(enableApkToEnable,
                                          PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
                        mAppListManager.blockPackage(enableApkToEnable,true);
                    } else {
                        Log.i("PF_ MxAddonProxyManager","defualt browser blocked, not enabling default browser.........");
                    }
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                Log.e("PF_ MxAddonProxyManager","ERROR: Unable to get/set Application to enabled state");
                // Any exception in the enable step forces false, even when the disable step
                // succeeded.
                ret = false;
            }
            return ret;
        }

        public boolean enableClipboard()
        {
            enforcePermission();
            return mMxAddonManager.enableClipboard();
        }

        public boolean disableClipboard()
        {
            enforcePermission();
            return mMxAddonManager.disableClipboard();
        }

        public boolean clearClipboard()
        {
            enforcePermission();
            return mMxAddonManager.clearClipboard();
        }

        public boolean getClipboardStatus()
        {
            enforcePermission();
            return mMxAddonManager.getClipboardStatus();
        }

        /**
         * The debug log is skipped while DEBUG is false. Otherwise the call goes straight to the
         * manager, and nothing is returned to the caller.
         */
        public void factoryReset()
        {
            enforcePermission();
            if(DEBUG) Log.d("PF_ MxAddonProxyManager", "Calling Full device wipe");
            mMxAddonManager.factoryReset();
        }

        /**
         * Like factoryReset, this is a void forward after the permission check, with the log gated
         * by DEBUG.
         */
        public void enterpriseReset()
        {
            enforcePermission();
            if(DEBUG) Log.w("PF_ MxAddonProxyManager", " calling Enterprise reset");
            mMxAddonManager.enterpriseReset();
        }

        /**
         * Unlike the other two reset calls, this one has no debug log.
         */
        public void fullDeviceWipe()
        {
            enforcePermission();
            mMxAddonManager.fullDeviceWipe();
        }

        /**
         * The three enterprise-reset UI methods share the same DEBUG-gated log text, so the log
         * line does not tell which of them ran.
         */
        public boolean disableEnterpriseResetUI()
        {
            enforcePermission();
            if(DEBUG) Log.d("PF_ MxAddonProxyManager", "calling disableInvokeFactoryResetSettingUI function");
            return mMxAddonManager.disableEnterpriseResetUI();
        }

        public boolean enableEnterpriseResetUI()
        {
            enforcePermission();
            if(DEBUG) Log.d("PF_ MxAddonProxyManager", "calling disableInvokeFactoryResetSettingUI function");
            return mMxAddonManager.enableEnterpriseResetUI();
        }

        public boolean getEnterpriseResetUIStatus()
        {
            enforcePermission();
            if(DEBUG) Log.d("PF_ MxAddonProxyManager", "calling disableInvokeFactoryResetSettingUI function");
            return mMxAddonManager.getEnterpriseResetUIStatus();
        }

        public boolean blockAppInfo(boolean set)
        {
            enforcePermission();
            return mMxAddonManager.blockAppInfo(set);
        }

        public boolean getAppInfoStatus()
        {
            enforcePermission();
            return mMxAddonManager.getAppInfoStatus();
        }

        public boolean enableAutoCorrection()
        {
            enforcePermission();
            return mMxAddonManager.enableAutoCorrection();
        }

        public boolean disableAutoCorrection()
        {
            enforcePermission();
            return mMxAddonManager.disableAutoCorrection();
        }

        public boolean getAutoCorrectionStatus()
        {
            enforcePermission();
            return mMxAddonManager.getAutoCorrectionStatus();
        }

        public boolean  enableInstallApps()
        {
            enforcePermission();
            return mMxAddonManager.enableInstallApps();
        }

        public boolean disableInstallApps()
        {
            enforcePermission();
            return mMxAddonManager.disableInstallApps();
        }

        public boolean getInstallAppsStatus()
        {
            enforcePermission();
            return mMxAddonManager.getInstallAppsStatus();
        }

        /**
         * The requested WWAN state goes to the manager, and its boolean result is returned
         * directly.
         */
        public boolean setWWANStatus(boolean state) {
            enforcePermission();
            return mMxAddonManager.setWWANStatus(state);
        }

        public boolean getWWANStatus() {
            enforcePermission();
            return mMxAddonManager.getWWANStatus();
        }

        public boolean enablePowerButtonInstantlyLock() {
            enforcePermission();
            return mMxAddonManager.enablePowerButtonInstantlyLock();
        }

        public boolean disablePowerButtonInstantlyLock() {
            enforcePermission();
            return mMxAddonManager.disablePowerButtonInstantlyLock();
        }

        public boolean getPowerButtonInstantlyLockStatus() {
            enforcePermission();
            return mMxAddonManager.getPowerButtonInstantlyLockStatus();
        }

        /**
         * The answer is computed entirely by the add-on manager. This method adds only the
         * permission check.
         */
        public boolean isCallingPackageOSX() {
            enforcePermission();
            return mMxAddonManager.isCallingPackageOSX();
        }

        public boolean enableSDcardUsage() {
            enforcePermission();
            return mMxAddonManager.enableSDcardUsage();
        }

        public boolean disableSDcardUsage() {
            enforcePermission();
            return mMxAddonManager.disableSDcardUsage();
        }

        public boolean getSDcardUsageStatus() {
            enforcePermission();
            return mMxAddonManager.getSDcardUsageStatus();
        }

        /**
         * Forwards only. turnOnAirplaneMode below is the variant that also writes the global
         * setting itself.
         */
        public boolean setAirplaneMode(boolean enable) {
            enforcePermission();
            return mMxAddonManager.setAirplaneMode(enable);
        }

        public boolean getAirplaneModeStatus() {
            enforcePermission();
            return mMxAddonManager.getAirplaneModeStatus();
        }

        /**
         * Writes "1" or "0" to the global airplane-mode setting and returns putString's result.
         * The manager is told only after a successful write, and its own return value is ignored.
         * For example, turnOn = false writes "0", and if that write fails, false is returned and
         * the manager is never called.
         */
        public boolean turnOnAirplaneMode(boolean turnOn) {
            enforcePermission();
            boolean result = false;
            final String appendStr = turnOn ? "1" : "0";
            result = Settings.Global.putString(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, appendStr);
            if (true == result) {
                mMxAddonManager.turnOnAirplaneMode(turnOn);
            }
            return result;
        }

        public boolean setSafeMode(boolean enable) {
            enforcePermission();
            return mMxAddonManager.setSafeMode(enable);
        }

        public boolean getSafeModeStatus() {
            enforcePermission();
            return mMxAddonManager.getSafeModeStatus();
        }

        /**
         * The instant-lock on/off calls here forward with no arguments. The enable/disable/get
         * trio above uses separate manager methods.
         */
        public boolean turnOnPwrBtnInstantLock() {
            enforcePermission();
            return mMxAddonManager.turnOnPwrBtnInstantLock();
        }

        public boolean turnOffPwrBtnInstantLock() {
            enforcePermission();
            return mMxAddonManager.turnOffPwrBtnInstantLock();
        }

        public boolean getTurnOnPwrBtnInstantLockStatus() {
            enforcePermission();
            return mMxAddonManager.getTurnOnPwrBtnInstantLockStatus();
        }
	
        /**
         * The show flag is passed unchanged, and the manager alone decides what it means for the
         * power-button menu.
         */
        public boolean setDisplayPwrBtnMenu(boolean show) {
            enforcePermission();
            return mMxAddonManager.setDisplayPwrBtnMenu(show);
        }
			
        public boolean getDisplayPwrBtnMenuStatus() {
            enforcePermission();
            return mMxAddonManager.getDisplayPwrBtnMenuStatus();
        }

        public boolean setEnablePwrBtnMenu(boolean show) {
            enforcePermission();
            return mMxAddonManager.setEnablePwrBtnMenu(show);
        }

        public boolean getEnablePwrBtnMenuStatus() {
            enforcePermission();
            return mMxAddonManager.getEnablePwrBtnMenuStatus();
        }

        public boolean enableBTPairingPopup() {
            enforcePermission();
            return mMxAddonManager.enableBTPairingPopup();
        }

        public boolean disableBTPairingPopup() {
            enforcePermission();
            return mMxAddonManager.disableBTPairingPopup();
        }

        public boolean getBTPairingPopupStatus() {
            enforcePermission();
            return mMxAddonManager.getBTPairingPopupStatus();
        }

        /**
         * The flag passed on is named disable, so true is handed to the manager as is.
         */
        public boolean setReducedSysSettings(boolean disable) {
            enforcePermission();
            return mMxAddonManager.setReducedSysSettings(disable);
        }

        public boolean getReducedSysSettings() {
            enforcePermission();
            return mMxAddonManager.getReducedSysSettings();
        }

        /**
         * Void, and key and value reach the manager unchecked. Any validation or failure reporting
         * depends on the manager.
         */
        public void setSystemProperty(String key, String value) {
            enforcePermission();
            mMxAddonManager.setSystemProperty(key, value);
        }
		
		/**
		 * The Ethernet UI pair forwards a boolean, while the Ethernet state getter below returns
		 * an int code.
		 */
		public boolean setEthernetUIStatus(boolean status) {
            enforcePermission();
            return mMxAddonManager.setEthernetUIStatus(status);
        }

        public boolean getEthernetUIStatus() {
            enforcePermission();
            return mMxAddonManager.getEthernetUIStatus();
        }

        public boolean setEthernetState(boolean enable) {
            enforcePermission();
            return mMxAddonManager.setEthernetState(enable);
        }

        /**
         * Returns the manager's int state code unchanged, unlike the boolean status getters
         * elsewhere.
         */
        public int getEthernetState() {
            enforcePermission();
            return mMxAddonManager.getEthernetState();
        }

        public boolean setAppSectionSettingUI(boolean status) {
            enforcePermission();
            return mMxAddonManager.setAppSectionSettingUI(status);
        }

        public boolean getAppSectionSettingUIStatus() {
            enforcePermission();
            return mMxAddonManager.getAppSectionSettingUIStatus();
        }

        public boolean setNtpSyncUI(boolean status) {
            enforcePermission();
            return mMxAddonManager.setNtpSyncUI(status);
        }

        public boolean getNtpSyncUIStatus() {
            enforcePermission();
            return mMxAddonManager.getNtpSyncUIStatus();
        }

        /**
         * Starts a sync through the manager and returns its boolean result. No time source is
         * chosen here.
         */
        public boolean initiateNtpSync() {
            enforcePermission();
            return mMxAddonManager.initiateNtpSync();
        }
		
		/**
		 * The notification pull-down, notification settings menu and quick settings menu each use
		 * a set/get pair that forwards the enable flag and returns the manager's boolean.
		 */
		public boolean setNotificationPullDown(boolean enable){
            enforcePermission();
            return mMxAddonManager.setNotificationPullDown(enable);
        }
		
		public boolean getNotificationPullDown(){
            enforcePermission();
            return mMxAddonManager.getNotificationPullDown();
        }

        public boolean setNotificationSettingsMenu(boolean enable){
            enforcePermission();
            return mMxAddonManager.setNotificationSettingsMenu(enable);
        }
		
		public boolean getNotificationSettingsMenu(){
            enforcePermission();
            return mMxAddonManager.getNotificationSettingsMenu();
        }

        /**
         * This is the last forwarding pair. Like the others, it does nothing until
         * enforcePermission has passed.
         */
        public boolean setQuickSettingsMenu(boolean enable) {
            enforcePermission();
            return mMxAddonManager.setQuickSettingsMenu(enable);
        }
		
		public boolean getQuickSettingsMenu() {
            enforcePermission();
            return mMxAddonManager.getQuickSettingsMenu();
        }
    }
}
