// Stand-in for the device's MX add-on service ("mxaddonservice"): feature blocks and toggles, hosts file, browser settings and resets kept in memory.
package com.symbol.osx.mxaddonservice;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.SystemProperties;
import android.util.Patterns;

import java.util.HashMap;
import java.util.Map;

public class MxAddonServiceManager {
    // Status ints: 1 = allowed / on, 0 = blocked / off (BluetoothModeChangeService reads 1 as allowed).
    public static final int STATUS_BLOCKED = 0;
    public static final int STATUS_ALLOWED = 1;
    // Hosts file results.
    public static final int HOSTS_OK = 0;
    public static final int HOSTS_INVALID = -1;
    public static final int HOSTS_NOT_FOUND = -2;
    // addToHostsFile maps the host here, which blocks it.
    public static final String BLOCKED_IP = "127.0.0.1";
    // The resets, as getLastReset() reports them.
    public static final String RESET_FACTORY = "factoryReset";
    public static final String RESET_ENTERPRISE = "enterpriseReset";
    public static final String RESET_FULL_WIPE = "fullDeviceWipe";

    private final Context mContext;
    private final Map<String, Boolean> mFlags = new HashMap<String, Boolean>();
    private final Map<String, String> mHosts = new HashMap<String, String>();
    private String mHomePage;
    private String mLastReset;

    public MxAddonServiceManager(Context context) {
        mContext = context;
    }

    private synchronized boolean set(String feature, boolean on) {
        mFlags.put(feature, on);
        return true;
    }

    // Features start allowed / on unless a default is given.
    private synchronized boolean get(String feature, boolean byDefault) {
        Boolean on = mFlags.get(feature);
        return on == null ? byDefault : on;
    }

    private boolean get(String feature) {
        return get(feature, true);
    }

    private int status(String feature) {
        return get(feature) ? STATUS_ALLOWED : STATUS_BLOCKED;
    }

    public boolean blockFrontCamera(boolean block) { return set("frontCamera", !block); }
    public int getFrontCameraStatus() { return status("frontCamera"); }
    public boolean blockBackCamera(boolean block) { return set("backCamera", !block); }
    public int getBackCameraStatus() { return status("backCamera"); }
    public boolean blockImager(boolean block) { return set("imager", !block); }
    public int getImagerStatus() { return status("imager"); }
    public boolean blockBluetooth(boolean block) { return set("bluetooth", !block); }
    public int getBluetoothStatus() { return status("bluetooth"); }

    // The flag is not used: a host added without an IP is blocked.
    public int addToHostsFile(String hostName, boolean urlFilter) {
        return addToHostsFileWithIP(hostName, BLOCKED_IP);
    }

    public synchronized int addToHostsFileWithIP(String hostName, String ip) {
        if (hostName == null || ip == null || !Patterns.DOMAIN_NAME.matcher(hostName).matches()
                || !Patterns.IP_ADDRESS.matcher(ip).matches()) {
            return HOSTS_INVALID;
        }
        mHosts.put(hostName, ip);
        return HOSTS_OK;
    }

    public synchronized int getIpFromHostsFile(String hostName, String[] ip) {
        if (ip == null || ip.length == 0) {
            return HOSTS_INVALID;
        }
        ip[0] = mHosts.get(hostName);
        return ip[0] == null ? HOSTS_NOT_FOUND : HOSTS_OK;
    }

    public synchronized int removeFromHostsFile(String hostName) {
        return mHosts.remove(hostName) == null ? HOSTS_NOT_FOUND : HOSTS_OK;
    }

    public synchronized String getHomePage() {
        return mHomePage;
    }

    public synchronized boolean setHomePage(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        mHomePage = url;
        return true;
    }

    public boolean getSaveFormData() { return get("saveFormData"); }
    public boolean setSaveFormData(boolean value) { return set("saveFormData", value); }
    public boolean getRememberPasswords() { return get("rememberPasswords"); }
    public boolean setRememberPasswords(boolean value) { return set("rememberPasswords", value); }
    public boolean enableBrowserAddressBar() { return set("addressBar", true); }
    public boolean disableBrowserAddressBar() { return set("addressBar", false); }
    public boolean isBrowserAddressBarEnabled() { return get("addressBar"); }

    public boolean enableClipboard() { return set("clipboard", true); }
    public boolean disableClipboard() { return set("clipboard", false); }
    public boolean getClipboardStatus() { return get("clipboard"); }

    public boolean clearClipboard() {
        ClipboardManager clipboard = mContext.getSystemService(ClipboardManager.class);
        if (clipboard == null) {
            return false;
        }
        clipboard.clearPrimaryClip();
        return !clipboard.hasPrimaryClip();
    }

    public synchronized void factoryReset() { mLastReset = RESET_FACTORY; }
    public synchronized void enterpriseReset() { mLastReset = RESET_ENTERPRISE; }
    public synchronized void fullDeviceWipe() { mLastReset = RESET_FULL_WIPE; }

    // The last reset performed, or null (read by tests; no caller in the program).
    public synchronized String getLastReset() {
        return mLastReset;
    }

    public boolean disableEnterpriseResetUI() { return set("enterpriseResetUI", false); }
    public boolean enableEnterpriseResetUI() { return set("enterpriseResetUI", true); }
    public boolean getEnterpriseResetUIStatus() { return get("enterpriseResetUI"); }
    public boolean blockAppInfo(boolean block) { return set("appInfo", !block); }
    public boolean getAppInfoStatus() { return get("appInfo"); }
    public boolean enableAutoCorrection() { return set("autoCorrection", true); }
    public boolean disableAutoCorrection() { return set("autoCorrection", false); }
    public boolean getAutoCorrectionStatus() { return get("autoCorrection"); }
    public boolean enableInstallApps() { return set("installApps", true); }
    public boolean disableInstallApps() { return set("installApps", false); }
    public boolean getInstallAppsStatus() { return get("installApps"); }
    public boolean setWWANStatus(boolean state) { return set("wwan", state); }
    public boolean getWWANStatus() { return get("wwan"); }
    // The option in the settings UI; turnOn/turnOffPwrBtnInstantLock below switch the lock itself.
    public boolean enablePowerButtonInstantlyLock() { return set("pwrBtnInstantLockOption", true); }
    public boolean disablePowerButtonInstantlyLock() { return set("pwrBtnInstantLockOption", false); }
    public boolean getPowerButtonInstantlyLockStatus() { return get("pwrBtnInstantLockOption"); }
    public boolean turnOnPwrBtnInstantLock() { return set("pwrBtnInstantLock", true); }
    public boolean turnOffPwrBtnInstantLock() { return set("pwrBtnInstantLock", false); }
    public boolean getTurnOnPwrBtnInstantLockStatus() { return get("pwrBtnInstantLock"); }

    // True when the binder caller belongs to a com.symbol.osx package.
    public boolean isCallingPackageOSX() {
        String[] packages = mContext.getPackageManager().getPackagesForUid(Binder.getCallingUid());
        if (packages != null) {
            for (String pkg : packages) {
                if (pkg.startsWith("com.symbol.osx.")) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean enableSDcardUsage() { return set("sdcard", true); }
    public boolean disableSDcardUsage() { return set("sdcard", false); }
    public boolean getSDcardUsageStatus() { return get("sdcard"); }
    // Whether airplane mode may be used; turnOnAirplaneMode announces the switch itself.
    public boolean setAirplaneMode(boolean enable) { return set("airplaneMode", enable); }
    public boolean getAirplaneModeStatus() { return get("airplaneMode"); }

    // Settings.Global.AIRPLANE_MODE_ON is written by the caller; the change is broadcast as the platform does.
    public boolean turnOnAirplaneMode(boolean turnOn) {
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.putExtra("state", turnOn);
        mContext.sendBroadcast(intent);
        return true;
    }

    public boolean setSafeMode(boolean enable) { return set("safeMode", enable); }
    public boolean getSafeModeStatus() { return get("safeMode"); }
    public boolean setDisplayPwrBtnMenu(boolean display) { return set("displayPwrBtnMenu", display); }
    public boolean getDisplayPwrBtnMenuStatus() { return get("displayPwrBtnMenu"); }
    public boolean setEnablePwrBtnMenu(boolean enable) { return set("enablePwrBtnMenu", enable); }
    public boolean getEnablePwrBtnMenuStatus() { return get("enablePwrBtnMenu"); }
    public boolean enableBTPairingPopup() { return set("btPairingPopup", true); }
    public boolean disableBTPairingPopup() { return set("btPairingPopup", false); }
    public boolean getBTPairingPopupStatus() { return get("btPairingPopup"); }
    public boolean setReducedSysSettings(boolean reduced) { return set("reducedSysSettings", reduced); }
    public boolean getReducedSysSettings() { return get("reducedSysSettings", false); }

    public void setSystemProperty(String name, String value) {
        SystemProperties.set(name, value);
    }

    public boolean setEthernetUIStatus(boolean status) { return set("ethernetUI", status); }
    public boolean getEthernetUIStatus() { return get("ethernetUI"); }
    public boolean setEthernetState(boolean enable) { return set("ethernet", enable); }
    public int getEthernetState() { return get("ethernet", false) ? STATUS_ALLOWED : STATUS_BLOCKED; }
    public boolean setAppSectionSettingUI(boolean status) { return set("appSectionSettingUI", status); }
    public boolean getAppSectionSettingUIStatus() { return get("appSectionSettingUI"); }
    public boolean setNtpSyncUI(boolean status) { return set("ntpSyncUI", status); }
    public boolean getNtpSyncUIStatus() { return get("ntpSyncUI"); }

    // A sync can start only over a connected network.
    public boolean initiateNtpSync() {
        ConnectivityManager connectivity = mContext.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public boolean setNotificationPullDown(boolean enable) { return set("notificationPullDown", enable); }
    public boolean getNotificationPullDown() { return get("notificationPullDown"); }
    public boolean setNotificationSettingsMenu(boolean enable) { return set("notificationSettingsMenu", enable); }
    public boolean getNotificationSettingsMenu() { return get("notificationSettingsMenu"); }
    public boolean setQuickSettingsMenu(boolean enable) { return set("quickSettingsMenu", enable); }
    public boolean getQuickSettingsMenu() { return get("quickSettingsMenu"); }
}
