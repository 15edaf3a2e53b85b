package com.symbol.osx.proxyframework.settingshelper;

import android.content.ComponentName;

// Stand-in for the device's settings helper app interface: the members SettingsService calls.
interface ISettingsServiceHelper {
    void setBacklightBrightness(int brightness);
    void setActiveAdmin(in ComponentName adminReceiver);
    void removeActiveAdmin(in ComponentName adminReceiver);
    void forceAppStop(String name);
    boolean clearAppData(String name);
    void setBackgroundDataSetting(boolean enable);
    boolean getBackgroundDataStatus();
    boolean setBackgroundDataUI(boolean enable);
    boolean getBackgroundDataUIStatus();
    boolean setDataRoamingUI(boolean status);
    boolean getDataRoamingUIStatus();
    boolean setDataRoaming(boolean status);
    boolean getDataRoamingStatus();
    boolean clearRecentApp(String packageName);
}
