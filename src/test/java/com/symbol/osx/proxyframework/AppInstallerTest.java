/*
 * Drives AppInstallerService's binder directly under Robolectric. Install results reach an
 * IPackageInstallObserver2 stub, which appends them to a shared list once the main looper has been
 * drained. The package manager and its installer sessions are then checked. Covers a successful
 * install with its installer package name, refusal while the application lock is on, an invalid
 * APK, a missing file, and a delete that reaches the package manager.
 */
package com.symbol.osx.proxyframework;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver2;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ServiceManager;

import com.symbol.osx.applist.IAppListManager;
import com.symbol.osx.device.DeviceStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInstallerTest {
    private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    private final List<Object> heard = new ArrayList<>();
    private IAppInstallerService installer;
    private File apk;

    @Before
    public void setUp() throws Exception {
        DeviceStandIn.register();
        // Reading mBinder by reflection from the created service yields the stub itself, so each
        // call runs in-process on the test thread without any binding.
        Field binder = AppInstallerService.class.getDeclaredField("mBinder");
        binder.setAccessible(true);
        installer = (IAppInstallerService) binder.get(Robolectric.buildService(AppInstallerService.class).create().get());
        // A three-byte file that is not a valid APK; the refusal test uses it to get
        // INSTALL_FAILED_INVALID_APK once the lock is lifted.
        apk = File.createTempFile("app", ".apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
    }

    private void install(File file) throws Exception {
        installer.installPackage(Uri.fromFile(file), new IPackageInstallObserver2.Stub() {
            public void onUserActionRequired(Intent intent) {}
            // Each callback appends two entries, the package name and then the result code, so
            // heard reads as pairs in call order.
            public void onPackageInstalled(String pkg, int code, String msg, Bundle extras) { heard.add(pkg); heard.add(code); }
        }, 0, "com.example.store");
        // Results posted to the main looper reach the observer only after this drain, and install
        // runs it before any caller reads heard.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<PackageInstaller.SessionInfo> sessions() {
        return pm.getPackageInstaller().getAllSessions();
    }

    @Test
    public void installGoesThroughThePackageInstaller() throws Exception {
        File alpha = new File(getClass().getResource("/alpha.apk").toURI());
        install(alpha);
        // The session records the package name passed as the last argument of installPackage as
        // its installer.
        assertEquals("com.example.store", sessions().get(0).getInstallerPackageName());
        assertEquals(asList("org.example.alpha", PackageManager.INSTALL_SUCCEEDED), heard);
        // The versionCode of 3 comes from the alpha.apk test resource, which shows the package was
        // really installed.
        assertEquals(3, pm.getPackageInfo("org.example.alpha", 0).versionCode);
    }

    @Test
    public void refusedWhileDisallowedAndNoPackageOrUnreadableFileFails() throws Exception {
        IAppListManager.Stub.asInterface(ServiceManager.getService("app_list")).enableApplicationLock();
        install(apk);
        // With the lock on, the observer gets a null package and INSTALL_FAILED_USER_RESTRICTED,
        // and no installer session is opened.
        assertEquals(asList(null, PackageManager.INSTALL_FAILED_USER_RESTRICTED), heard);
        assertTrue(sessions().isEmpty());
        heard.clear();
        IAppListManager.Stub.asInterface(ServiceManager.getService("app_list")).disableApplicationLock();
        install(apk);
        install(new File(apk.getPath() + ".gone"));
        // The three-byte file gives INSTALL_FAILED_INVALID_APK and the path that does not exist
        // gives INSTALL_FAILED_INTERNAL_ERROR; both report a null package name.
        assertEquals(asList(null, PackageManager.INSTALL_FAILED_INVALID_APK, null, PackageManager.INSTALL_FAILED_INTERNAL_ERROR), heard);
    }

    @Test
    public void deleteReachesThePackageManager() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.app";
        shadowOf(pm).installPackage(info);
        installer.deletePackage("com.example.app", new IPackageDeleteObserver.Stub() {
            public void packageDeleted(String pkg, int code) { heard.add(pkg); heard.add(code); }
        }, 0);
        // Robolectric holds uninstall callbacks until this call, so the delete observer fires here
        // and not inside deletePackage.
        shadowOf(pm).doPendingUninstallCallbacks();
        assertEquals(asList("com.example.app", PackageManager.DELETE_SUCCEEDED), heard);
        assertThrows(PackageManager.NameNotFoundException.class, () -> pm.getPackageInfo("com.example.app", 0));
    }
}
