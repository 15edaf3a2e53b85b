/*
 * Tests SettingsService by building it with Robolectric, binding it through onBind, and calling
 * its ISettingsService stub directly. A second user (id 10) is added first, so per-user writes
 * such as brightness and location mode can be read back for that user. Calls that wait on bindings
 * or callbacks delivered by the main looper go through call(), which runs them on another thread
 * while the test thread keeps idling the looper. Other calls are made directly. The service is
 * destroyed after each test so its static helper connection is released. SD card checks read
 * volume state from the mount service, and package checks use packages added with set flags and
 * sizes.
 */
package com.symbol.osx.proxyframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.content.pm.UserInfo;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.ServiceManager;
import android.os.UserManager;
import android.os.storage.IMountService;
import android.provider.Settings;

import com.symbol.osx.device.DeviceStandIn;
import com.symbol.osx.multiuser.MultiUserManager;
import com.symbol.osx.mxaddonservice.MxAddonServiceManager;

import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class SettingsServiceTest {
    /**
     * The only volume these tests unmount, erase and mount; volumeState reads its state.
     */
    private static final String SDCARD = "/storage/sdcard1";
    private Application mApp;
    private ContentResolver mResolver;
    private PackageManager mPm;
    private ISettingsService mService;
    /**
     * Kept so that destroy() can run the service's onDestroy after each test.
     */
    private ServiceController<SettingsService> mController;

    @Before
    public void bind() {
        DeviceStandIn.register();
        mApp = RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
        mPm = mApp.getPackageManager();
        // Adds user 10 so that writes meant for every user can be checked against a user other
        // than the default one.
        shadowOf(mApp.getSystemService(UserManager.class)).addUser(10, "second", 0);
        // setPackage targets this app's own service. Unlike the MxAddon services, onBind here
        // returns the binder.
        Intent intent = new Intent(ISettingsService.class.getName()).setPackage(mApp.getPackageName());
        mController = Robolectric.buildService(SettingsService.class, intent).create();
        mService = ISettingsService.Stub.asInterface(mController.get().onBind(intent));
    }

    // The helper connection is static: the service lets it go when it is destroyed, so the next test's binds anew
    @After
    public void destroy() {
        mController.destroy();
    }

    // A binder thread makes the call while the main looper delivers the bindings and callbacks it waits for.
    private static <T> T call(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        // The test thread is the main looper's thread, so queued messages only run when this loop
        // idles it. Without the loop, a call waiting on the main looper would never finish.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // get() rethrows any failure from the call wrapped in ExecutionException, so assertion
        // errors inside the service show up here.
        return task.get();
    }

    private void install(String name, int flags, int installLocation) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        // FLAG_INSTALLED is always added to the given flags, so tests pass only the flags that
        // matter to them, such as system or external storage.
        info.applicationInfo.flags = flags | ApplicationInfo.FLAG_INSTALLED;
        info.applicationInfo.installLocation = installLocation;
        PackageStats stats = new PackageStats(name);
        // getPackageSize reports this 4096 for installed packages, which
        // appsStopClearSizeMoveAndEnable checks.
        stats.codeSize = 4096;
        shadowOf(mPm).addPackage(info, stats);
    }

    private String volumeState() throws Exception {
        return IMountService.Stub.asInterface(ServiceManager.getService("mount")).getVolumeState(SDCARD);
    }

    @Test
    public void securePutsAreReadBackForEveryUser() throws Exception {
        // A single secure put is written for every user, and this loop reads it back for each one,
        // including user 10.
        assertTrue(mService.securePutString("proxy_note", "on"));
        for (UserInfo user : mApp.getSystemService(UserManager.class).getUsers()) {
            assertEquals("on", Settings.Secure.getStringForUser(mResolver, "proxy_note", user.id));
        }
        assertTrue(mService.securePutInt("proxy_int", 7));
        // 1L << 40 (1099511627776) is outside int range, so reading it back proves the value was
        // stored as a long and not truncated.
        assertTrue(mService.securePutLong("proxy_long", 1L << 40));
        assertTrue(mService.securePutFloat("proxy_float", 0.5f));
        assertEquals(7, Settings.Secure.getInt(mResolver, "proxy_int"));
        assertEquals(1L << 40, Settings.Secure.getLong(mResolver, "proxy_long"));
        assertEquals(0.5f, Settings.Secure.getFloat(mResolver, "proxy_float"), 0f);
    }

    @Test
    public void backlightBrightness() throws Exception {
        // Goes through call() because the setter waits on the main looper. The value is then read
        // both from the service and from user 10's system setting.
        call(() -> { mService.setBacklightBrightness(42); return null; });
        assertEquals(42, mService.getBacklightBrightness());
        assertEquals(42, Settings.System.getIntForUser(mResolver, Settings.System.SCREEN_BRIGHTNESS, 10));
    }

    @Test
    public void animationScales() throws Exception {
        // The order of the three scales is kept, and a 0 scale is stored as 0 rather than dropped.
        mService.setAnimationScales(new float[] {0.5f, 2f, 0f});
        assertArrayEquals(new float[] {0.5f, 2f, 0f}, mService.getAnimationScales(), 0f);
    }

    @Test
    public void locationProviderIsEachUsersLocationMode() throws Exception {
        // Enabling GPS alone sets LOCATION_MODE to 1 (LOCATION_MODE_SENSORS_ONLY) for user 10, and
        // network reads as disabled. Each provider is then switched on and off by itself.
        mService.setLocationProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(mService.isLocationProviderEnabled(LocationManager.GPS_PROVIDER));
        assertFalse(mService.isLocationProviderEnabled(LocationManager.NETWORK_PROVIDER));
        assertEquals(1, Settings.Secure.getIntForUser(mResolver, Settings.Secure.LOCATION_MODE, 10));
        mService.setLocationProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(mService.isLocationProviderEnabled(LocationManager.NETWORK_PROVIDER));
        mService.setLocationProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(mService.isLocationProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    @Test
    public void deviceAdmins() throws Exception {
        ComponentName admin = new ComponentName("com.example.mdm", "com.example.mdm.Admin");
        ResolveInfo receiver = new ResolveInfo();
        receiver.activityInfo = new ActivityInfo();
        receiver.activityInfo.packageName = admin.getPackageName();
        receiver.activityInfo.name = admin.getClassName();
        receiver.activityInfo.applicationInfo = new ApplicationInfo();
        // The receiver is added with no device-admin meta-data, so it resolves but is not listed
        // as an admin.
        shadowOf(mPm).addResolveInfoForIntent(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED), receiver);
        // A receiver without its device-admin meta-data is skipped
        assertTrue(mService.getAllDeviceAdmins().isEmpty());
        DevicePolicyManager dpm = mApp.getSystemService(DevicePolicyManager.class);
        // Activation and removal go through call() because they wait on the main looper;
        // DevicePolicyManager confirms each change.
        call(() -> { mService.setActiveAdmin(admin); return null; });
        assertTrue(dpm.isAdminActive(admin));
        call(() -> { mService.removeActiveAdmin(admin); return null; });
        assertFalse(dpm.isAdminActive(admin));
    }

    @Test
    public void keyboardShortcuts() throws Exception {
        Intent browser = new Intent(Intent.ACTION_VIEW).setPackage("com.example.browser");
        Intent mail = new Intent(Intent.ACTION_SENDTO).setPackage("com.example.mail");
        // A second update for the same key replaces the first. The intents are compared with
        // toUri(0) because Intent does not override equals.
        mService.updateShortcut('b', browser);
        mService.updateShortcut('b', mail);
        assertEquals(mail.toUri(0), mService.getIntentForShortcut('b').toUri(0));
        mService.clearShortcut('b');
        assertNull(mService.getIntentForShortcut('b'));
    }

    @Test
    public void appsStopClearSizeMoveAndEnable() throws Exception {
        install("com.example.app", 0, PackageInfo.INSTALL_LOCATION_AUTO);
        ActivityManager am = mApp.getSystemService(ActivityManager.class);
        mService.forceStopPackage("com.example.app");
        assertTrue(shadowOf(am).isPackageForceStopped("com.example.app"));
        // Closing the settings activities shows up as a force-stop of com.android.settings.
        call(() -> { mService.closeSettingsActivities(); return null; });
        assertTrue(shadowOf(am).isPackageForceStopped("com.android.settings"));
        assertTrue(call(() -> mService.clearAppData("com.example.app")));
        assertTrue(call(() -> mService.clearRecentApp("com.example.app")));
        assertEquals(4096, call(() -> mService.getPackageSize("com.example.app")).codeSize);
        // An unknown package gives a stats object with codeSize 0 rather than null or an
        // exception.
        assertEquals(0, call(() -> mService.getPackageSize("org.example.missing")).codeSize);

        // Moving to the SD card sets FLAG_EXTERNAL_STORAGE in the app's info, and moving back
        // clears it.
        assertTrue(call(() -> mService.changeAppSDCardState("com.example.app", true)));
        assertTrue((mPm.getApplicationInfo("com.example.app", 0).flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0);
        assertTrue(call(() -> mService.changeAppSDCardState("com.example.app", false)));
        assertEquals(0, mPm.getApplicationInfo("com.example.app", 0).flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE);

        MultiUserManager multiUser = (MultiUserManager) mApp.getSystemService("multiuser");
        // Disabling an app also turns browser app mode on in the multi-user manager, and
        // re-enabling it turns the mode off.
        assertTrue(mService.setApplicationEnabledSetting("com.example.app", false));
        assertFalse(mService.getApplicationEnabledSetting("com.example.app"));
        assertTrue(multiUser.getBrowserAppMode());
        assertTrue(mService.setApplicationEnabledSetting("com.example.app", true));
        assertTrue(mService.getApplicationEnabledSetting("com.example.app"));
        assertFalse(multiUser.getBrowserAppMode());
    }

    @Test
    public void sdCardMoveRefusals() throws Exception {
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM, PackageInfo.INSTALL_LOCATION_AUTO);
        install("com.example.internal", 0, PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY);
        install("com.example.onsd", ApplicationInfo.FLAG_EXTERNAL_STORAGE, PackageInfo.INSTALL_LOCATION_AUTO);
        // Refused cases: a system app, an internal-only app and an unknown package. An app already
        // on the card returns true, but once the card is unmounted the same request is refused.
        assertFalse(call(() -> mService.changeAppSDCardState("com.example.system", true)));
        assertFalse(call(() -> mService.changeAppSDCardState("com.example.internal", true)));
        assertFalse(call(() -> mService.changeAppSDCardState("com.example.unknown", true)));
        assertTrue(call(() -> mService.changeAppSDCardState("com.example.onsd", true)));
        assertTrue(mService.unMountSDCard());
        assertFalse(call(() -> mService.changeAppSDCardState("com.example.onsd", true)));
    }

    @Test
    public void backgroundDataAndRoamingThroughHelper() throws Exception {
        // Each background-data and roaming call goes through call() because it waits on a helper
        // connection answered on the main looper.
        call(() -> { mService.setBackgroundDataSetting(false); return null; });
        assertFalse(call(() -> mService.getBackgroundDataStatus()));
        assertTrue(call(() -> mService.setBackgroundDataUI(false)));
        assertFalse(call(() -> mService.getBackgroundDataUIStatus()));
        assertTrue(call(() -> mService.setDataRoaming(true)));
        assertTrue(call(() -> mService.getDataRoamingStatus()));
        assertTrue(call(() -> mService.setDataRoamingUI(false)));
        assertFalse(call(() -> mService.getDataRoamingUIStatus()));
    }

    @Test
    public void timeAndTimeZone() throws Exception {
        long time = 1_700_000_000_000L;
        // setTime moves the clock the app sees, which ShadowSystem reports here.
        mService.setTime(time);
        assertEquals(time, ShadowSystem.currentTimeMillis()); // the app's System.currentTimeMillis() here
        // Changing the time zone changes the process default TimeZone, which the assertion reads.
        mService.setTimeZone("Asia/Tokyo");
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
    }

    @Test
    public void sdCardUnmountEraseMount() throws Exception {
        // The card must be unmounted before it can be erased. It is mounted again afterwards, and
        // volumeState confirms each step.
        assertTrue(mService.unMountSDCard());
        assertEquals(Environment.MEDIA_UNMOUNTED, volumeState());
        assertTrue(mService.eraseSDCard());
        assertTrue(mService.mountSDCard());
        assertEquals(Environment.MEDIA_MOUNTED, volumeState());
    }

    @Test
    public void sdCardEraseRefusedWhileMountedMountAndEraseWhileBlocked() throws Exception {
        // Erasing is refused while the card is mounted. Once SD usage is disabled on the MxAddon
        // device manager, both mounting and erasing are refused and the card stays unmounted.
        assertFalse(mService.eraseSDCard());
        MxAddonServiceManager mx = (MxAddonServiceManager) mApp.getSystemService("mxaddonservice");
        mService.unMountSDCard();
        mx.disableSDcardUsage();
        assertFalse(mService.mountSDCard());
        assertFalse(mService.eraseSDCard());
        assertEquals(Environment.MEDIA_UNMOUNTED, volumeState());
    }

    @Test
    public void locales() throws Exception {
        assertTrue(mService.getAllLocales().contains("fr_FR"));
        assertTrue(mService.setCurrentLocale("fr_FR"));
        assertEquals("fr_FR", mService.getCurrentLocale());
        // An unknown locale is refused, and the current locale is left unchanged.
        assertFalse(mService.setCurrentLocale("xx_YY"));
        assertEquals("fr_FR", mService.getCurrentLocale());
    }

    @Test
    public void latinImeSettings() throws Exception {
        call(() -> { mService.latinIMEPutBoolean("auto_cap", false); return null; });
        assertFalse(call(() -> mService.latinIMEGetBoolean("auto_cap", true)));
        call(() -> { mService.latinIMEPutString("voice_mode", "off"); return null; });
        assertEquals("off", call(() -> mService.latinIMEGetString("voice_mode", "on")));
        // A key that was never written returns the default passed by the caller.
        assertEquals("dflt", call(() -> mService.latinIMEGetString("unset", "dflt")));
    }

    @Test
    public void lockPassword() throws Exception {
        // Saving a password turns the lock password on, and clearLock turns it off again.
        mService.saveLockPassword("1234");
        assertTrue(mService.isLockPasswordEnabled());
        mService.clearLock();
        assertFalse(mService.isLockPasswordEnabled());
    }

    @Test
    public void wifiProxyOnConfiguredNetwork() throws Exception {
        WifiManager wifi = mApp.getSystemService(WifiManager.class);
        WifiConfiguration corp = new WifiConfiguration();
        corp.SSID = "\"corp\"";
        int id = wifi.addNetwork(corp);
        // The argument is quoted SSID, host, port and exclusion list, separated by '|'. The proxy
        // is set on the existing network, and its network id is unchanged.
        assertTrue(mService.setWifiProxySettings("\"corp\"|proxy.example.com|8080|localhost"));
        WifiConfiguration updated = wifi.getConfiguredNetworks().get(0);
        assertEquals(id, updated.networkId);
        assertEquals("proxy.example.com", updated.getHttpProxy().getHost());
        assertEquals(8080, updated.getHttpProxy().getPort());
    }

    @Test
    public void malformedProxyRefused() throws Exception {
        WifiConfiguration corp = new WifiConfiguration();
        corp.SSID = "\"corp\"";
        mApp.getSystemService(WifiManager.class).addNetwork(corp);
        // The refused forms are: three fields, an empty host, an unquoted SSID, a non-numeric port
        // and an SSID with no configured network. After all of them, the network still has no
        // proxy host.
        assertFalse(mService.setWifiProxySettings("\"corp\"|proxy.example.com|8080"));
        assertFalse(mService.setWifiProxySettings("\"corp\"||8080|localhost"));
        assertFalse(mService.setWifiProxySettings("corp|proxy.example.com|8080|localhost"));
        assertFalse(mService.setWifiProxySettings("\"corp\"|proxy.example.com|80a|localhost"));
        assertFalse(mService.setWifiProxySettings("\"guest\"|proxy.example.com|8080|localhost"));
        assertNull(mApp.getSystemService(WifiManager.class).getConfiguredNetworks().get(0).getHttpProxy().getHost());
    }
}
