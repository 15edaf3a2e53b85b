/*
 * Tests two binder services, MxAddonProxyService and MxAddonProxyManager, which expose much the
 * same calls over one shared device state. Each test writes through one binder and reads back
 * through the other, or through the device manager and system settings. That shows both binders
 * act on the same state rather than keeping copies. setUp grants the control permission before the
 * services are built, and the last test revokes it to check that both binders refuse calls.
 * Several checks depend on call order within a test, such as blocking before reading status, or
 * setting a property or model before the gated call.
 */
package com.symbol.osx.proxyframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.storage.IMountService;
import android.provider.Settings;

import com.symbol.osx.device.DeviceStandIn;
import com.symbol.osx.multiuser.MultiUserManager;
import com.symbol.osx.mxaddonservice.IMxAddonServiceManager;
import com.symbol.osx.mxaddonservice.MxAddonServiceManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class MxAddonTest {
    /**
     * Granted in setUp for every test; gatesEthernetPropertiesTc55AndPermission denies it, and
     * after that both binders throw SecurityException.
     */
    static final String PERMISSION = "com.symbol.osx.proxyframework.permission.MXADDONSERVICE_CONTROL";
    /**
     * The two browser packages that the address-bar calls swap between: while one is enabled, the
     * other is disabled for the user.
     */
    static final String STOCK = "com.android.browser", QUICK = "com.symbol.osx.quickbrowser";
    private Application app;
    /**
     * svc and mgr are the two binders under test, and assertions deliberately cross them, for
     * example a write through svc followed by a read through mgr.
     */
    private IMxAddonServiceManager svc;
    private IMxAddonProxyManager mgr;

    /** Creates the service as the host does; past the refused authentication, takes its stub itself. */
    static IBinder stub(Class<? extends Service> type, String action) throws Exception {
        // The same intent is used both to build the service and for onBind, so the action that
        // onBind sees is the interface name given by the caller.
        Intent intent = new Intent(action);
        Service service = Robolectric.buildService(type, intent).create().get();
        // Pins that binding through onBind is refused (null). Without the reflective read below,
        // the test would have no binder to call.
        assertNull(service.onBind(intent));
        // Reads the private field by name, so renaming mBinder in either service makes every test
        // fail here with NoSuchFieldException.
        Field binder = type.getDeclaredField("mBinder");
        binder.setAccessible(true);
        return (IBinder) binder.get(service);
    }

    @Before
    public void setUp() throws Exception {
        // Runs before either service is created in this method, so anything it registers exists
        // when their create() runs.
        DeviceStandIn.register();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSION);
        // For a binder in the same process, the generated asInterface returns the local stub, so
        // calls reach the service directly with no parcelling.
        svc = IMxAddonServiceManager.Stub.asInterface(stub(MxAddonProxyService.class, IMxAddonServiceManager.class.getName()));
        mgr = IMxAddonProxyManager.Stub.asInterface(stub(MxAddonProxyManager.class, IMxAddonProxyManager.class.getName()));
    }

    /**
     * The device-side manager behind both binders; tests read reset and imager state from it to
     * confirm a binder call reached the device.
     */
    private MxAddonServiceManager device() {
        return (MxAddonServiceManager) app.getSystemService("mxaddonservice");
    }

    /**
     * Returns a PackageManager COMPONENT_ENABLED_STATE_* constant for the package, which the
     * address-bar tests compare against.
     */
    private int enabled(String pkg) {
        return app.getPackageManager().getApplicationEnabledSetting(pkg);
    }

    @Test
    public void blockCamerasImagerBluetooth() throws Exception {
        // Status 0 means blocked, so a sum of 0 across four getters proves all four are blocked.
        // After mgr unblocks front and Bluetooth, those report 1 while back stays 0.
        assertTrue(svc.blockFrontCamera(true) && svc.blockBackCamera(true) && svc.blockImager(true) && svc.blockBluetooth(true));
        assertEquals(0, mgr.getFrontCameraStatus() + mgr.getBackCameraStatus() + mgr.getImagerStatus() + mgr.getBluetoothStatus());
        assertTrue(mgr.blockFrontCamera(false) && mgr.blockBluetooth(false));
        assertEquals(1, svc.getFrontCameraStatus());
        assertEquals(0, svc.getBackCameraStatus());
        assertEquals(1, svc.getBluetoothStatus());
    }

    @Test
    public void hostsFile() throws Exception {
        String[] ip = new String[1];
        assertEquals(0, svc.addToHostsFile("ads.example.com", true));
        assertEquals(0, mgr.addToHostsFileWithIP("intranet.example.com", "192.0.2.7"));
        assertEquals(0, mgr.getIpFromHostsFile("ads.example.com", ip));
        assertEquals("127.0.0.1", ip[0]);
        assertEquals(0, svc.getIpFromHostsFile("intranet.example.com", ip));
        assertEquals("192.0.2.7", ip[0]);
        assertEquals(0, svc.removeFromHostsFile("intranet.example.com"));
        // A host that was removed gives -2, and the out slot is reset to null rather than left
        // holding the earlier 192.0.2.7. Removing it a second time also gives -2.
        assertEquals(-2, mgr.getIpFromHostsFile("intranet.example.com", ip));
        assertNull(ip[0]);
        assertEquals(-2, mgr.removeFromHostsFile("intranet.example.com"));
    }

    @Test
    public void browserSettingsAndAddressBarSwap() throws Exception {
        // Both browsers must be installed, or the enabled-setting reads and writes below have no
        // package to act on.
        for (String pkg : new String[] {STOCK, QUICK}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        assertTrue(svc.setHomePage("https://intranet.example.com/"));
        assertEquals("https://intranet.example.com/", mgr.getHomePage());
        assertTrue(mgr.setSaveFormData(false) && mgr.setRememberPasswords(false));
        assertFalse(svc.getSaveFormData() || svc.getRememberPasswords());

        // Disabling the address bar disables the stock browser for the user and enables the quick
        // browser. Enabling reverses this.
        assertTrue(mgr.disableBrowserAddressBar());
        assertFalse(svc.isBrowserAddressBarEnabled());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, enabled(STOCK));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabled(QUICK));
        assertTrue(svc.enableBrowserAddressBar());
        assertTrue(mgr.isBrowserAddressBarEnabled());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabled(STOCK));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, enabled(QUICK));

        ((MultiUserManager) app.getSystemService("multiuser")).setBrowserAppMode(true);
        // With browser app mode on, the same disable/enable pair leaves both browsers disabled, so
        // the mode overrides the swap.
        assertTrue(svc.disableBrowserAddressBar());
        assertTrue(mgr.enableBrowserAddressBar());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, enabled(STOCK));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, enabled(QUICK));
    }

    @Test
    public void clipboard() throws Exception {
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // A clip is set first so that clearClipboard has something to remove; hasPrimaryClip then
        // proves it was cleared.
        clipboard.setPrimaryClip(ClipData.newPlainText("label", "secret"));
        assertTrue(svc.disableClipboard());
        assertFalse(mgr.getClipboardStatus());
        assertTrue(mgr.enableClipboard());
        assertTrue(svc.getClipboardStatus());
        assertTrue(mgr.clearClipboard());
        assertFalse(clipboard.hasPrimaryClip());
    }

    @Test
    public void resetsAndFullWipeFormatsBothCards() throws Exception {
        // Each reset kind is recorded on the device manager as its last reset, so the assertions
        // read it back from there rather than observing a real reset.
        mgr.factoryReset();
        assertEquals(MxAddonServiceManager.RESET_FACTORY, device().getLastReset());
        svc.enterpriseReset();
        assertEquals(MxAddonServiceManager.RESET_ENTERPRISE, device().getLastReset());
        assertTrue(svc.disableEnterpriseResetUI());
        assertFalse(mgr.getEnterpriseResetUIStatus());
        assertTrue(mgr.enableEnterpriseResetUI());
        assertTrue(svc.getEnterpriseResetUIStatus());

        IMountService mount = IMountService.Stub.asInterface(ServiceManager.getService("mount"));
        // sdcard1 is unmounted before the wipe, and both volumes read MEDIA_MOUNTED afterwards. So
        // the full wipe leaves both cards mounted, including one that started unmounted.
        mount.unmountVolume("/storage/sdcard1", false, false);
        svc.fullDeviceWipe();
        assertEquals(Environment.MEDIA_MOUNTED, mount.getVolumeState("/storage/sdcard0"));
        assertEquals(Environment.MEDIA_MOUNTED, mount.getVolumeState("/storage/sdcard1"));
        assertEquals(MxAddonServiceManager.RESET_FULL_WIPE, device().getLastReset());
    }

    @Test
    public void featureToggles() throws Exception {
        // Every setter returns true, and every matching getter below reads false, except reduced
        // system settings, which was set to true.
        assertTrue(svc.blockAppInfo(true) && svc.disableAutoCorrection() && svc.disableInstallApps()
                && svc.setWWANStatus(false) && svc.disablePowerButtonInstantlyLock() && svc.turnOffPwrBtnInstantLock()
                && svc.setDisplayPwrBtnMenu(false) && svc.setEnablePwrBtnMenu(false) && svc.disableBTPairingPopup()
                && svc.setReducedSysSettings(true) && svc.setAppSectionSettingUI(false) && svc.setNtpSyncUI(false)
                && svc.disableSDcardUsage() && svc.setSafeMode(false));
        assertFalse(mgr.getAppInfoStatus() || mgr.getAutoCorrectionStatus() || mgr.getInstallAppsStatus()
                || mgr.getWWANStatus() || mgr.getPowerButtonInstantlyLockStatus() || mgr.getTurnOnPwrBtnInstantLockStatus()
                || mgr.getDisplayPwrBtnMenuStatus() || mgr.getEnablePwrBtnMenuStatus() || mgr.getBTPairingPopupStatus()
                || mgr.getAppSectionSettingUIStatus() || mgr.getNtpSyncUIStatus() || mgr.getSDcardUsageStatus()
                || mgr.getSafeModeStatus());
        assertTrue(mgr.getReducedSysSettings());
        assertTrue(mgr.enableInstallApps() && mgr.turnOnPwrBtnInstantLock());
        assertTrue(svc.getInstallAppsStatus() && svc.getTurnOnPwrBtnInstantLockStatus());
        assertTrue(svc.initiateNtpSync());
        // The binders run in-process, so the calling uid is the test's own. Once that uid maps to
        // a different package, the same check returns false.
        assertTrue(mgr.isCallingPackageOSX());
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), "com.example.client");
        assertFalse(svc.isCallingPackageOSX());

        assertTrue(mgr.setNotificationPullDown(false) && mgr.setNotificationSettingsMenu(false) && mgr.setQuickSettingsMenu(false));
        assertFalse(mgr.getNotificationPullDown() || mgr.getNotificationSettingsMenu() || mgr.getQuickSettingsMenu());
    }

    @Test
    public void airplaneMode() throws Exception {
        assertTrue(svc.setAirplaneMode(false));
        assertFalse(mgr.getAirplaneModeStatus());
        // Turning airplane mode on writes AIRPLANE_MODE_ON = 1 and broadcasts
        // ACTION_AIRPLANE_MODE_CHANGED with state true. The first recorded broadcast is the one
        // checked.
        assertTrue(svc.turnOnAirplaneMode(true));
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON));
        Intent told = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, told.getAction());
        assertTrue(told.getBooleanExtra("state", false));
        assertTrue(mgr.turnOnAirplaneMode(false));
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON));
    }

    @Test
    public void ethernet() throws Exception {
        // The Ethernet calls require this property (or com.ti.omap_ethernet) to be set; without
        // either, they throw, as the gating test shows.
        ShadowSystemProperties.override("ro.ethernet.enable", "true");
        assertTrue(svc.setEthernetUIStatus(false) && svc.setEthernetState(true));
        assertFalse(mgr.getEthernetUIStatus());
        assertEquals(1, svc.getEthernetState());
        // Both binders work on one Ethernet state: 1 after svc enables it, 0 after mgr disables
        // it.
        assertTrue(mgr.setEthernetState(false) && mgr.setEthernetUIStatus(true));
        assertTrue(svc.getEthernetUIStatus());
        assertEquals(0, mgr.getEthernetState());
    }

    @Test
    public void systemProperty() throws Exception {
        // Each binder writes straight to system properties, so a later write through the other
        // binder replaces the value.
        svc.setSystemProperty("persist.sys.example", "on");
        assertEquals("on", SystemProperties.get("persist.sys.example"));
        mgr.setSystemProperty("persist.sys.example", "off");
        assertEquals("off", SystemProperties.get("persist.sys.example"));
    }

    @Test
    public void gatesEthernetPropertiesTc55AndPermission() throws Exception {
        // No Ethernet property is set in this test, so the getter throws
        // UnsupportedOperationException. Setting com.ti.omap_ethernet below lifts the gate.
        try {
            svc.getEthernetUIStatus();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        ShadowSystemProperties.override("com.ti.omap_ethernet", "true");
        assertTrue(svc.setEthernetUIStatus(false));
        assertFalse(svc.getEthernetUIStatus());

        // On model TC55, svc refuses both enterprise-reset-UI changes and reads false, while mgr
        // still reads and changes the state. The two binders treat this model differently.
        ShadowBuild.setModel("TC55");
        assertFalse(svc.disableEnterpriseResetUI());
        assertFalse(svc.getEnterpriseResetUIStatus());
        assertTrue(mgr.getEnterpriseResetUIStatus());
        assertTrue(mgr.disableEnterpriseResetUI());
        assertFalse(svc.enableEnterpriseResetUI());
        assertFalse(mgr.getEnterpriseResetUIStatus());

        shadowOf(app).denyPermissions(PERMISSION);
        // Both binders check the permission and throw SecurityException. The imager status of 1 at
        // the end shows the refused calls changed nothing.
        try {
            svc.blockImager(true);
            fail();
        } catch (SecurityException expected) {
        }
        try {
            mgr.blockImager(true);
            fail();
        } catch (SecurityException expected) {
        }
        assertEquals(1, device().getImagerStatus());
    }
}
