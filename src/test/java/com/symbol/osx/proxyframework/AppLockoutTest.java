/*
 * Exercises IAppLockoutService through its local binder interface under Robolectric, covering
 * groups, users and apps, the application lock, the home key, install checks, app signing keys,
 * the list of allowed XML submitters and package blocking. Several changes are expected to start
 * ProxyProgressDialog with a stay time in seconds and message index 0. The tests read those starts
 * in order from the application's started-activity queue. One test runs the dialog itself on a
 * stepped clock, and another revokes the APP_LOCKOUT permission to check that changes are refused.
 */
package com.symbol.osx.proxyframework;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.ServiceManager;
import android.widget.TextView;

import com.symbol.osx.applist.AppListService;
import com.symbol.osx.applist.IAppListManager;
import com.symbol.osx.device.DeviceStandIn;
import com.symbol.osx.multiuser.MultiUserManager;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLockoutTest {
    /**
     * The bind step grants this before creating the service so that changes pass its permission
     * check; withoutPermissionChangesAreRefused revokes it afterwards.
     */
    private static final String PERMISSION = "com.symbol.osx.proxyframework.permission.APP_LOCKOUT";
    private final Application app = RuntimeEnvironment.getApplication();
    private IAppLockoutService lockout;

    @Before
    public void bind() {
        DeviceStandIn.register();
        shadowOf(app).grantPermissions(PERMISSION);
        Intent intent = new Intent(IAppLockoutService.class.getName());
        // queryLocalInterface returns the stub object itself, so every call below runs
        // synchronously on the test thread with no parceling.
        lockout = (IAppLockoutService) Robolectric.buildService(AppLockoutService.class, intent).create().get()
                .onBind(intent).queryLocalInterface(IAppLockoutService.class.getName());
    }

    /**
     * Each check consumes the next started intent, so a start the test does not expect shifts
     * every later check; the -1 defaults make a missing extra fail.
     */
    private void assertProgressShown(int seconds) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ProxyProgressDialog.class.getName(), started.getComponent().getClassName());
        assertEquals(seconds, started.getShortExtra("time", (short) -1));
        assertEquals(0, started.getShortExtra("message", (short) -1));
    }

    private void multiUserOn() {
        ((MultiUserManager) app.getSystemService("multiuser")).enableMultiUser();
    }

    @Test
    public void groupsUsersAndApps() throws Exception {
        assertTrue(lockout.addGroup("staff"));
        assertProgressShown(1);
        // A duplicate group name returns false and starts no dialog, which the null from the queue
        // confirms.
        assertFalse(lockout.addGroup("staff"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(lockout.addUserToGroup("staff", "ann"));
        assertProgressShown(1);
        assertTrue(lockout.addApplicationToGroup("staff", "com.example.mail"));
        assertEquals(asList("staff"), lockout.getGroups());
        assertEquals(asList("ann"), lockout.getUsersInGroup("staff"));
        assertEquals(asList("com.example.mail"), lockout.getApplicationsInGroup("staff"));
        assertEquals(asList("staff"), lockout.getGroupsForUser("ann"));
        // ann's permitted applications come from the groups ann is in: taking the app out of staff
        // empties the list below.
        assertEquals(asList("com.example.mail"), lockout.getPermittedApplicationsForUser("ann"));
        assertTrue(lockout.deleteApplicationFromGroup("staff", "com.example.mail"));
        assertEquals(Collections.emptyList(), lockout.getPermittedApplicationsForUser("ann"));
        assertTrue(lockout.deleteUserFromGroup("staff", "ann"));
        assertProgressShown(1);
        assertEquals(Collections.emptyList(), lockout.getGroupsForUser("ann"));
        assertTrue(lockout.deleteGroup("staff"));
        assertProgressShown(1);
        assertEquals(Collections.emptyList(), lockout.getGroups());
    }

    @Test
    public void appLockOnOff() throws Exception {
        assertTrue(lockout.enableApplicationLock());
        // Enabling the lock expects a 10-second stay; disabling it after multiUserOn expects only
        // 2 seconds.
        assertProgressShown(10);
        assertTrue(lockout.isAppLockEnabled());
        assertTrue(lockout.addGroup("staff") && lockout.addApplicationToGroup("staff", "com.example.mail"));
        // With the lock on, an app listed in a group passes and an app listed in no group fails.
        assertTrue(lockout.isApplicationAllowed("com.example.mail"));
        assertFalse(lockout.isApplicationAllowed("com.example.game"));
        multiUserOn();
        assertTrue(lockout.disableApplicationLock());
        assertProgressShown(2);
        assertFalse(lockout.isAppLockEnabled());
        // Once the lock is off, even an app outside every group is allowed again.
        assertTrue(lockout.isApplicationAllowed("com.example.game"));
    }

    @Test
    public void homeKey() throws Exception {
        assertTrue(lockout.disableHomeKey());
        assertTrue(lockout.isHomeKeyDisabled());
        assertTrue(lockout.enableHomeKey());
        assertFalse(lockout.isHomeKeyDisabled());
    }

    @Test
    public void packageInstallation() throws Exception {
        // The path is allowed while the lock is off. After the lock is on, a package outside every
        // group is refused whether it is checked by package and path or by path alone.
        assertTrue(lockout.allowPackageInstallation("/sdcard/game.apk"));
        lockout.addGroup("staff");
        lockout.addApplicationToGroup("staff", "com.example.mail");
        lockout.enableApplicationLock();
        assertTrue(lockout.isPackageInstallationAllowed("com.example.mail", "/sdcard/mail.apk"));
        assertFalse(lockout.isPackageInstallationAllowed("com.example.game", "/sdcard/game.apk"));
        assertFalse(lockout.allowPackageInstallation("/sdcard/game.apk"));
    }

    @Test
    public void appKeys() throws Exception {
        // Signature's string constructor takes hex, so these are two distinct keys.
        Signature key = new Signature("0102"), other = new Signature("0304");
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        mail.signatures = new Signature[] {key};
        // The installed mail package carries key as its signature, which is what lets
        // hasValidSignature report SIGNATURE_VALID further down.
        shadowOf(app.getPackageManager()).installPackage(mail);
        assertTrue(lockout.addAppKey("com.example.mail", key));
        assertProgressShown(10);
        multiUserOn();
        assertTrue(lockout.addAppKey("com.example.game", other));
        // The expected stay drops from 10 seconds before multiUserOn to 5 seconds after it.
        assertProgressShown(5);
        assertEquals(2, lockout.getAppKeyData().size());
        assertEquals(key, lockout.getAppKeyData().get("com.example.mail"));
        assertEquals(AppListService.SIGNATURE_VALID, lockout.hasValidSignature("com.example.mail"));
        // Deleting by key removes the game entry, whose stored value is other, and keeps the mail
        // entry.
        assertTrue(lockout.deleteAppKeyByKey(other));
        assertProgressShown(1);
        assertEquals(asList("com.example.mail"), asList(lockout.getAppKeyData().keySet().toArray()));
        assertTrue(lockout.deleteAppKeyByName("com.example.mail"));
        assertProgressShown(1);
        assertTrue(lockout.getAppKeyData().isEmpty());
        // With no stored key, hasValidSignature reports SIGNATURE_NO_KEY rather than a valid or
        // invalid verdict.
        assertEquals(AppListService.SIGNATURE_NO_KEY, lockout.hasValidSignature("com.example.mail"));
        assertTrue(lockout.setAppKeyMode(AppListService.APP_KEY_MODE_ON));
        assertProgressShown(10);
        assertEquals(AppListService.APP_KEY_MODE_ON, lockout.getAppKeyMode());
    }

    @Test
    public void allowedXmlSubmitters() throws Exception {
        assertTrue(lockout.addAppToAllowedXml("com.example.mdm"));
        assertTrue(lockout.addAppToAllowedXml("com.example.agent"));
        // The list keeps the order in which the apps were added.
        assertEquals(asList("com.example.mdm", "com.example.agent"), lockout.getAllAllowedAppsXml());
        assertTrue(lockout.isAppAllowedToSubmitXml("com.example.mdm"));
        assertTrue(lockout.removeAddedAppFromAllowedXml("com.example.mdm"));
        assertFalse(lockout.isAppAllowedToSubmitXml("com.example.mdm"));
        assertTrue(lockout.removeAllAddedAppFromAllowedXml());
        assertEquals(Collections.emptyList(), lockout.getAllAllowedAppsXml());
    }

    @Test
    public void blockPackage() throws Exception {
        lockout.blockPackage("com.example.game", true);
        // The block state is read back from the app_list service in ServiceManager, cast to
        // AppListService to reach getBlockState.
        assertEquals(true, ((AppListService) IAppListManager.Stub.asInterface(ServiceManager.getService("app_list"))).getBlockState("com.example.game"));
    }

    @Test
    public void progressDialogShowsMessageThenCloses() {
        // A time of 2 means the dialog finishes after 2 × 1000 = 2000 ms; message 0 selects the
        // first entry of progress_messages.
        Intent intent = new Intent(app, ProxyProgressDialog.class).putExtra("time", (short) 2).putExtra("message", (short) 0);
        ProxyProgressDialog dialog = Robolectric.buildActivity(ProxyProgressDialog.class, intent).setup().get();
        assertEquals(app.getResources().getStringArray(R.array.progress_messages)[0],
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // At 1900 ms the delayed finish has not run yet; the extra 100 ms brings the clock to
        // exactly 2000 ms, and the finish runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(dialog.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void withoutPermissionChangesAreRefused() throws Exception {
        // Revoking the permission that bind granted makes each change below throw
        // SecurityException from the service's check.
        shadowOf(app).denyPermissions(PERMISSION);
        assertThrows(SecurityException.class, () -> lockout.addGroup("staff"));
        assertThrows(SecurityException.class, () -> lockout.enableApplicationLock());
        assertThrows(SecurityException.class, () -> lockout.addAppToAllowedXml("com.example.mdm"));
        assertThrows(SecurityException.class, () -> lockout.blockPackage("com.example.game", true));
        // The refused calls started no dialog and left no group behind, and getGroups still
        // answers without the permission.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Collections.emptyList(), lockout.getGroups());
    }
}
