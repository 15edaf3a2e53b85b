// Stand-in for the device's settings helper app: the service SettingsService binds by action.
package com.symbol.osx.proxyframework.settingshelper;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

public class SettingsServiceHelper extends ISettingsServiceHelper.Stub {
    private final Context mContext;
    private boolean mBackgroundDataUI = true;
    private boolean mDataRoamingUI = true;

    public SettingsServiceHelper(Context context) {
        mContext = context;
    }

    public void setBacklightBrightness(int brightness) {
        Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    public void setActiveAdmin(ComponentName adminReceiver) {
        mContext.getSystemService(DevicePolicyManager.class).setActiveAdmin(adminReceiver, false);
    }

    public void removeActiveAdmin(ComponentName adminReceiver) {
        mContext.getSystemService(DevicePolicyManager.class).removeActiveAdmin(adminReceiver);
    }

    public void forceAppStop(String name) {
        mContext.getSystemService(ActivityManager.class).forceStopPackage(name);
    }

    public boolean clearAppData(String name) {
        return isInstalled(name) && mContext.getSystemService(ActivityManager.class).clearApplicationUserData(name, null);
    }

    public void setBackgroundDataSetting(boolean enable) {
        Settings.Secure.putInt(mContext.getContentResolver(), Settings.Secure.BACKGROUND_DATA, enable ? 1 : 0);
    }

    public boolean getBackgroundDataStatus() {
        return Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.BACKGROUND_DATA, 1) != 0;
    }

    public synchronized boolean setBackgroundDataUI(boolean enable) {
        mBackgroundDataUI = enable;
        return true;
    }

    public synchronized boolean getBackgroundDataUIStatus() {
        return mBackgroundDataUI;
    }

    public synchronized boolean setDataRoamingUI(boolean status) {
        mDataRoamingUI = status;
        return true;
    }

    public synchronized boolean getDataRoamingUIStatus() {
        return mDataRoamingUI;
    }

    public boolean setDataRoaming(boolean status) {
        return Settings.Global.putInt(mContext.getContentResolver(), Settings.Global.DATA_ROAMING, status ? 1 : 0);
    }

    public boolean getDataRoamingStatus() {
        return Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.DATA_ROAMING, 0) != 0;
    }

    // Only an installed package has recent tasks to clear.
    public boolean clearRecentApp(String packageName) {
        return isInstalled(packageName);
    }

    private boolean isInstalled(String packageName) {
        try {
            mContext.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
