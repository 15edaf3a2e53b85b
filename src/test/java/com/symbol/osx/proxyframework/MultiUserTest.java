/*
 * Binds MultiUserService and MultiUserProxyManager under Robolectric and drives both through their
 * AIDL interfaces. State is often set through one and read through the other, so the two must
 * agree. The tests cover users and passwords, sign-in and remote authentication, multi-user mode
 * and data separation, lock and power calls, password policy, preferred activities, USB modes,
 * protected processes and emergency apps, and the ADB and browser modes. They also cover the gates
 * on USB functions, on the device model and on the complexmu property, plus refusal without
 * MULTIUSER_CHANGE. USB mode changes that run shell scripts are checked through
 * PrivilegedCommandRunner's log lines.
 */
package com.symbol.osx.proxyframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;

import com.symbol.osx.device.DeviceStandIn;
import com.symbol.osx.multiuser.IMultiUserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class MultiUserTest {

    /**
     * setUp grants this permission; callerWithoutPermissionIsRefused revokes it.
     */
    private static final String PERMISSION = "com.symbol.osx.proxyframework.permission.MULTIUSER_CHANGE";
    private IMultiUserManager svc;
    private IMultiUserProxyManager proxy;

    @Before
    public void setUp() {
        DeviceStandIn.register();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
        // asInterface on a binder from this same process returns the local stub, so the calls run
        // directly on the calling thread.
        svc = IMultiUserManager.Stub.asInterface(bind(MultiUserService.class, IMultiUserManager.class.getName()));
        proxy = IMultiUserProxyManager.Stub.asInterface(bind(MultiUserProxyManager.class, IMultiUserProxyManager.class.getName()));
    }

    private static IBinder bind(Class<? extends Service> service, String action) {
        // Each service gets an explicit intent whose action is its interface name, limited to the
        // framework's package.
        Intent intent = new Intent(action).setPackage("com.symbol.osx.proxyframework");
        return Robolectric.buildService(service, intent).create().get().onBind(intent);
    }

    /** Runs a client call on a binder thread while the main looper delivers what it waits for. */
    private static <T> T onBinderThread(Callable<T> call) throws Exception {
        // The call runs on its own thread while this loop drains the main looper every 10 ms.
        // Without the loop, a call that waits for work posted to the main looper would never
        // finish, because the test thread is the only one that idles it.
        FutureTask<T> task = new FutureTask<T>(call);
        Thread thread = new Thread(task);
        thread.start();
        while (thread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            // The cause is unwrapped so that callers see the call's own exception, such as
            // SecurityException, and not ExecutionException.
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void usersAddDeleteEnablePasswordAdmin() throws Exception {
        assertTrue(svc.addUser("ann"));
        assertTrue(svc.addUser("bob"));
        // Both the duplicate add and the repeated delete return false.
        assertFalse(svc.addUser("ann"));
        assertTrue(svc.deleteUser("bob"));
        assertFalse(svc.deleteUser("bob"));
        assertEquals(Arrays.asList("ann"), proxy.getUsers());
        assertTrue(svc.disableUser("ann"));
        assertFalse(proxy.getUserEnabled("ann"));
        assertTrue(svc.enableUser("ann"));
        assertTrue(svc.getUserEnabled("ann"));
        // The value 30 given here comes back from getPasswordDaysLeft below.
        assertTrue(svc.setUserPassword("ann", "pw1", 30));
        assertFalse(proxy.login("ann", "wrong"));
        assertTrue(proxy.login("ann", "pw1"));
        assertEquals(30, svc.getPasswordDaysLeft());
        assertTrue(svc.setEncryptedPassword("ann", "c1pher"));
        // cachedLogin accepts the string given to setEncryptedPassword.
        assertTrue(proxy.cachedLogin("ann", "c1pher"));
        assertTrue(svc.enableAdminPermission("ann"));
        assertTrue(proxy.userHasAdminPermission("ann"));
        // hasAdminPermission takes no name and reads true here, with ann logged in and granted
        // admin rights.
        assertTrue(proxy.hasAdminPermission());
        assertTrue(proxy.disableAdminPermission("ann"));
        assertFalse(svc.userHasAdminPermission("ann"));
    }

    @Test
    public void signInRemoteAuthAndServer() throws Exception {
        assertTrue(proxy.addUser("ann"));
        assertTrue(proxy.setUserPassword("ann", "pw1", 0));
        assertTrue(proxy.login("ann", "pw1"));
        assertEquals("ann", svc.getActiveUser());
        assertTrue(proxy.logout());
        // After logout the active user is the empty string, not null.
        assertEquals("", proxy.getActiveUser());
        assertTrue(proxy.cachedLogin("ann", "pw1"));
        assertTrue(proxy.logout());
        assertFalse(proxy.remoteLogin("carl", "pw", 0));
        assertTrue(proxy.enableRemoteAuth());
        assertTrue(svc.isRemoteAuthEnabled());
        // remoteLogin fails while remote auth is off. Once it is on, it signs in carl, who was
        // never added, and carl then appears in the user list.
        assertTrue(proxy.remoteLogin("carl", "pw", 0));
        assertEquals("carl", proxy.getActiveUser());
        assertTrue(proxy.getUsers().contains("carl"));
        assertTrue(proxy.disableRemoteAuth());
        assertFalse(proxy.isRemoteAuthEnabled());
        assertTrue(proxy.setServerCredentials("ldap.example.org", 636, 1, "dc=example"));
        // The four arguments come back joined into one string as host:port|1|dc=example.
        assertEquals("ldap.example.org:636|1|dc=example", svc.getServerCredentials());
    }

    @Test
    public void multiUserDataSeparationSwitchAndOsxProcesses() throws Exception {
        assertTrue(svc.enableMultiUser());
        assertTrue(proxy.isMultiUserEnabled());
        assertTrue(svc.enableDataSeparation());
        assertTrue(proxy.isDataSeparationEnabled());
        // isDsModeEnabled follows enableDataSeparation as well.
        assertTrue(proxy.isDsModeEnabled());
        assertTrue(svc.addUser("ann"));
        assertTrue(svc.deleteUserData("ann"));
        assertTrue(svc.isUserAddedByOSXAdmin("ann", 1));
        // The result is true for a user added through the service and false for a name that was
        // never added.
        assertFalse(svc.isUserAddedByOSXAdmin("nobody", 1));
        assertTrue(svc.setSwitchUser(true));
        assertTrue(proxy.getSwitchUserStatus());
        assertTrue(svc.addProtectedProcess("com.example.scan"));
        assertTrue(svc.addEmergencyApp("com.example.dialer"));
        // Protected processes and emergency apps come back together in one list, in the order they
        // were added.
        assertEquals(Arrays.asList("com.example.scan", "com.example.dialer"), svc.getOSXProtectedProcesses());
        assertTrue(proxy.disableDataSeparation());
        assertFalse(svc.isDataSeparationEnabled());
        assertTrue(proxy.disableMultiUser());
        assertFalse(svc.isMultiUserEnabled());
    }

    @Test
    public void lockPowerAndUnlockAttempts() throws Exception {
        assertTrue(svc.addUser("ann"));
        assertTrue(svc.setUserPassword("ann", "pw1", 0));
        assertTrue(svc.login("ann", "pw1"));
        // None of these calls returns a checked value; the only check is that afterwards the
        // active user is empty, so ann was signed out along the way.
        svc.lockNow();
        svc.gotoSleep(1000L);
        proxy.suspendDevice();
        proxy.resumeDevice();
        svc.closeActiveUserApplications();
        proxy.rebootDevice();
        assertEquals("", svc.getActiveUser());
        // Saving a lock password turns isLockPasswordEnabled on, and clearLock turns it off again.
        svc.saveLockPassword("1234");
        assertTrue(proxy.isLockPasswordEnabled());
        proxy.clearLock();
        assertFalse(svc.isLockPasswordEnabled());
        assertTrue(proxy.setScreenUnlockAttempts(5));
        // A negative attempt count is refused, and the stored value of 5 stays.
        assertFalse(proxy.setScreenUnlockAttempts(-1));
        assertEquals(5, svc.getScreenUnlockAttempts());
    }

    @Test
    public void passwordPolicyHistoryAndThresholds() throws Exception {
        assertTrue(proxy.addUser("ann"));
        assertTrue(proxy.enableComplexPasswdPolicy());
        assertTrue(svc.isComplexPasswdPolicyActive());
        assertFalse(proxy.validateComplexPassword("short"));
        assertTrue(proxy.validateComplexPassword("abcd1234"));
        // With the complex policy on, short and simple are refused and abcd1234 passes, and
        // setUserPassword applies the same check as validateComplexPassword.
        assertFalse(proxy.setUserPassword("ann", "simple", 0));
        assertTrue(proxy.setUserPassword("ann", "abcd1234", 0));
        assertTrue(proxy.login("ann", "abcd1234"));
        assertTrue(svc.enablePasswordHistory());
        assertTrue(proxy.isPasswordHistoryActive());
        assertTrue(svc.setPasswordHistorySize(3));
        assertEquals(3, proxy.getPasswordHistorySize());
        // With history on, checkPasswordHistory returns false for a password already in the
        // history and true for a new one.
        assertFalse(proxy.checkPasswordHistory("abcd1234"));
        assertTrue(proxy.checkPasswordHistory("wxyz9876"));
        // Reusing the current password is refused while history is on.
        assertFalse(svc.setPassword("abcd1234", "abcd1234"));
        // setPassword takes the old password and then the new one and applies them to the
        // signed-in ann, who then logs in with the new password.
        assertTrue(svc.setPassword("abcd1234", "wxyz9876"));
        assertTrue(proxy.login("ann", "wxyz9876"));
        assertTrue(svc.disablePasswordHistory());
        assertTrue(svc.disableComplexPasswdPolicy());
        assertFalse(proxy.isComplexPasswdPolicyActive());
        proxy.setPasswordWarnThreshold(5);
        proxy.setPasswordExpirationThreshold(45);
        assertEquals(5, svc.getPasswordWarnThreshold());
        assertEquals(45, svc.getPasswordExpirationThreshold());
        // With the expiration threshold at 45 and the password set with 0, getPasswordDaysLeft
        // reports 45.
        assertEquals(45, proxy.getPasswordDaysLeft());
    }

    @Test
    public void preferredActivitiesAddReplaceClear() throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName a = new ComponentName("com.example.a", "com.example.a.View");
        ComponentName b = new ComponentName("com.example.b", "com.example.b.View");
        ComponentName aSend = new ComponentName("com.example.a", "com.example.a.Send");
        ComponentName[] set = {a, b};
        svc.addPreferredAct(filter, IntentFilter.MATCH_CATEGORY_EMPTY, set, a);
        svc.addPreferredAct(new IntentFilter(Intent.ACTION_SEND), IntentFilter.MATCH_CATEGORY_EMPTY, new ComponentName[] {aSend}, aSend);
        // preferred() returns the entries in the package manager's order, here aSend before a.
        assertEquals(Arrays.asList(aSend, a), preferred());
        // Replacing on the same filter swaps a for b, and the SEND entry stays.
        proxy.replacePreferredAct(filter, IntentFilter.MATCH_CATEGORY_EMPTY, set, b);
        assertEquals(Arrays.asList(aSend, b), preferred());
        // Clearing by package removes only com.example.b's entry.
        svc.clearPackagePreferredAct("com.example.b");
        assertEquals(Arrays.asList(aSend), preferred());
    }

    private static List<ComponentName> preferred() {
        List<ComponentName> activities = new ArrayList<ComponentName>();
        RuntimeEnvironment.getApplication().getPackageManager().getPreferredActivities(new ArrayList<IntentFilter>(), activities, null);
        return activities;
    }

    @Test
    public void usbModesThroughTheCommandRunner() throws Exception {
        // The property lists the USB functions on offer; with it set the USB mode calls go
        // through, and without it they throw UnsupportedOperationException, as the gates test
        // shows.
        ShadowSystemProperties.override("ro.symbol.osx.usbfunctions", "mtp,ptp,ums");
        assertTrue(svc.setUsbMassStorageMode(true));
        assertTrue(proxy.getUsbMassStorageMode());
        assertTrue(proxy.setUsbMassStorageMode(false));
        assertFalse(svc.getUsbMassStorageMode());
        // Unlike the other setters, this one runs on a separate thread while the main looper is
        // idled.
        assertTrue(onBinderThread(() -> svc.setMtpPtpUmsMode(true)));
        assertTrue(proxy.getMtpPtpUmsMode());
        List<ShadowLog.LogItem> runs = ShadowLog.getLogsForTag("PF_PrivilegedCommandRunner");
        // There are exactly two runs, the unbind script and then the bind script. Under
        // Robolectric each exec logs failed, yet the setter still returned true.
        assertEquals(2, runs.size());
        assertTrue(runs.get(0).msg.startsWith("[/system/bin/sh /data/system/osx_unbind.sh] failed"));
        assertTrue(runs.get(1).msg.startsWith("[/system/bin/sh /data/system/osx_bind.sh] failed"));
        assertTrue(proxy.setMtpPtpUmsMode(false));
        assertFalse(svc.getMtpPtpUmsMode());
        assertTrue(svc.setPtpMode(true));
        assertTrue(proxy.getPtpMode());
        assertTrue(proxy.setMtpMode(true));
        assertTrue(svc.getMtpMode());
        assertTrue(svc.setExternalUSBStorageMode(true));
        assertTrue(proxy.getExternalUSBStorageMode());
    }

    @Test
    public void protectedProcessesAndEmergencyApps() throws Exception {
        assertTrue(proxy.addProtectedProcess("com.example.scan"));
        // Adding the same process a second time returns false.
        assertFalse(proxy.addProtectedProcess("com.example.scan"));
        assertEquals(Arrays.asList("com.example.scan"), svc.getProtectedProcesses(0));
        assertTrue(svc.removeProtectedProcess("com.example.scan"));
        assertEquals(Collections.emptyList(), proxy.getProtectedProcesses(0));
        assertTrue(proxy.addEmergencyApp("com.example.dialer"));
        assertEquals(Arrays.asList("com.example.dialer"), svc.getEmergencyApps());
        assertFalse(proxy.getEmergencyMode());
        assertTrue(svc.enableMultiUser());
        // Emergency mode reads false until multi-user is on, with an emergency app listed.
        assertTrue(proxy.getEmergencyMode());
        assertTrue(svc.removeEmergencyApp("com.example.dialer"));
        assertFalse(svc.removeEmergencyApp("com.example.dialer"));
        assertEquals(Collections.emptyList(), proxy.getEmergencyApps());
    }

    @Test
    public void adbDebugAndBrowserAppMode() throws Exception {
        assertTrue(proxy.setAdbDebugMode(true));
        assertTrue(svc.getAdbDebugMode());
        // setAdbDebugMode(false) returns false, yet the mode reads false afterwards.
        assertFalse(svc.setAdbDebugMode(false));
        assertFalse(proxy.getAdbDebugMode());
        assertTrue(svc.setBrowserAppMode(true));
        assertTrue(proxy.getBrowserAppMode());
    }

    @Test
    public void gatesRefuseWithoutTheFunctionOnTc70AndWithoutComplexMu() throws Exception {
        // Without ro.symbol.osx.usbfunctions, each of these calls throws
        // UnsupportedOperationException, getters included.
        for (Callable<Boolean> call : Arrays.<Callable<Boolean>>asList(() -> svc.setUsbMassStorageMode(true),
                () -> proxy.getUsbMassStorageMode(), () -> svc.setPtpMode(true), () -> proxy.getPtpMode(),
                () -> proxy.setMtpMode(true), () -> svc.getMtpMode())) {
            try {
                call.call();
                fail();
            } catch (UnsupportedOperationException expected) {
            }
        }
        ShadowBuild.setModel("TC70");
        // With the model set to TC70, external USB storage cannot be enabled through either
        // service; on another model it still reads false because nothing enabled it.
        assertFalse(svc.setExternalUSBStorageMode(true));
        assertFalse(proxy.setExternalUSBStorageMode(true));
        ShadowBuild.setModel("TC75");
        assertFalse(proxy.getExternalUSBStorageMode());
        assertTrue(svc.addUser("ann"));
        // Setting complexmu to false makes the data separation, user data deletion and user
        // switching calls return false, and their status reads false.
        ShadowSystemProperties.override("ro.symbol.osx.complexmu", "false");
        assertFalse(svc.enableDataSeparation());
        assertFalse(proxy.enableDataSeparation());
        assertFalse(proxy.deleteUserData("ann"));
        assertFalse(svc.setSwitchUser(true));
        assertFalse(proxy.isDataSeparationEnabled());
        assertFalse(svc.getSwitchUserStatus());
    }

    @Test
    public void callerWithoutPermissionIsRefused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSION);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        ComponentName a = new ComponentName("com.example.a", "com.example.a.View");
        ComponentName[] set = {a};
        // Each call must throw SecurityException, and the server credential getters are gated as
        // well. setMtpPtpUmsMode runs through onBinderThread, which rethrows the exception from
        // its own thread.
        for (Callable<?> call : Arrays.<Callable<?>>asList(() -> svc.addUser("ann"), () -> proxy.addUser("ann"),
                () -> onBinderThread(() -> svc.setMtpPtpUmsMode(true)),
                () -> svc.setAdbDebugMode(true), () -> proxy.setAdbDebugMode(true),
                () -> svc.setServerCredentials("ldap.example.org", 636, 1, "dc=example"),
                () -> proxy.setServerCredentials("ldap.example.org", 636, 1, "dc=example"),
                () -> svc.getServerCredentials(), () -> proxy.getServerCredentials(),
                () -> svc.enableRemoteAuth(), () -> svc.disableRemoteAuth(),
                () -> proxy.enableRemoteAuth(), () -> proxy.disableRemoteAuth(),
                () -> svc.disableComplexPasswdPolicy(), () -> proxy.disableComplexPasswdPolicy(),
                () -> svc.setScreenUnlockAttempts(100), () -> proxy.setScreenUnlockAttempts(100),
                () -> svc.disablePasswordHistory(), () -> proxy.disablePasswordHistory(),
                () -> svc.setPasswordHistorySize(1), () -> proxy.setPasswordHistorySize(1),
                () -> svc.setUsbMassStorageMode(true), () -> proxy.setUsbMassStorageMode(true),
                () -> svc.setBrowserAppMode(false), () -> proxy.setBrowserAppMode(false),
                () -> { svc.addPreferredAct(filter, IntentFilter.MATCH_CATEGORY_EMPTY, set, a); return null; },
                () -> { proxy.addPreferredAct(filter, IntentFilter.MATCH_CATEGORY_EMPTY, set, a); return null; },
                () -> { svc.replacePreferredAct(filter, IntentFilter.MATCH_CATEGORY_EMPTY, set, a); return null; },
                () -> { proxy.replacePreferredAct(filter, IntentFilter.MATCH_CATEGORY_EMPTY, set, a); return null; },
                () -> { svc.clearPackagePreferredAct("com.example.a"); return null; },
                () -> { proxy.clearPackagePreferredAct("com.example.a"); return null; })) {
            try {
                call.call();
                // fail throws AssertionError, which the catch does not take, so any call that
                // succeeds ends the test as a failure.
                fail();
            } catch (SecurityException expected) {
            }
        }
    }
}
