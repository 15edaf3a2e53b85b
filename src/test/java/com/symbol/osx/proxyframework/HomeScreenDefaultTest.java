/*
 * Registers two launcher activities with MAIN, HOME and DEFAULT filters plus one ordinary
 * activity, then calls HomeScreenDefaultService's setDefaultHomeScreen as a raw binder
 * transaction. The tests check the result codes, the preferred activities left in the package
 * manager and the activities started. onBind returns null, so the binder is taken from the
 * service's mBinder field.
 */
package com.symbol.osx.proxyframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Parcel;

import com.symbol.osx.device.DeviceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenDefaultTest {

    private static final String PERMISSION = "com.symbol.osx.proxyframework.permission.BIND_HOMESCREEN_DEFAULT";
    /**
     * Two home launchers, so the tests can switch the default from one to the other.
     */
    private static final ComponentName HOME_A = new ComponentName("org.example.home.a", "org.example.home.a.Launcher");
    private static final ComponentName HOME_B = new ComponentName("org.example.home.b", "org.example.home.b.Launcher");
    private IBinder home;

    @Before
    public void setUp() {
        DeviceStandIn.register();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSION);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        for (ComponentName launcher : Arrays.asList(HOME_A, HOME_B)) {
            packages.addActivityIfNotPresent(launcher);
            packages.addIntentFilterForActivity(launcher, homeFilter);
        }
        // This activity has no home filter, so choosing its package gives -1, the same as a
        // package that is not installed.
        packages.addActivityIfNotPresent(new ComponentName("org.example.notes", "org.example.notes.Main"));
        Intent intent = new Intent(IHomeScreenDefaultService.class.getName());
        HomeScreenDefaultService service = Robolectric.buildService(HomeScreenDefaultService.class, intent).create().get();
        // onBind gives no binder for this intent, so the tests reach mBinder by reflection.
        assertNull(service.onBind(intent));
        home = ReflectionHelpers.getField(service, "mBinder");
    }

    /** Calls setDefaultHomeScreen as a client in another process does: transaction 1 on the binder. */
    private int setDefaultHomeScreen(String pkgName) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(IHomeScreenDefaultService.class.getName());
        data.writeString(pkgName);
        // The boolean from transact is ignored, so any failure shows up through readException or a
        // wrong int.
        home.transact(1, data, reply, 0);
        reply.readException();
        return reply.readInt();
    }

    /** The activities the host recorded as started, the latest first. */
    private static List<Intent> started() {
        List<Intent> started = new ArrayList<Intent>();
        // The loop empties the started-activity queue, so a later call returns only the activities
        // started since.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
            started.add(intent);
        }
        return started;
    }

    private static List<ComponentName> preferred() {
        List<ComponentName> activities = new ArrayList<ComponentName>();
        // A null package name asks for every preferred activity, not only those of one package.
        RuntimeEnvironment.getApplication().getPackageManager().getPreferredActivities(new ArrayList<IntentFilter>(), activities, null);
        return activities;
    }

    @Test
    public void anotherLauncherBecomesPreferredHomeAndStarts() throws Exception {
        assertEquals(1, setDefaultHomeScreen("org.example.home.b"));
        assertEquals(1, setDefaultHomeScreen("org.example.home.a"));
        // Choosing b and then a leaves only A preferred, so each new default replaces the previous
        // preference.
        assertEquals(Arrays.asList(HOME_A), preferred());
        List<Intent> started = started();
        assertEquals(2, started.size());
        assertEquals(HOME_A, started.get(0).getComponent());
        // The start uses FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity
        // from a service context, and carries the LAUNCHER category.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.get(0).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertTrue(started.get(0).hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void nullUnknownNoHomeAlreadyDefaultAndNoPermission() throws Exception {
        // Result codes: -2 for a null package, -1 for a package with no home activity or one that
        // is not installed, 1 when the default changes, and 0 when the package already is the
        // default.
        assertEquals(-2, setDefaultHomeScreen(null));
        assertEquals(-1, setDefaultHomeScreen("org.example.notes"));
        assertEquals(-1, setDefaultHomeScreen("org.example.missing"));
        assertEquals(0, preferred().size());
        assertEquals(1, setDefaultHomeScreen("org.example.home.a"));
        assertEquals(0, setDefaultHomeScreen("org.example.home.a"));
        // Only the first successful call started the launcher; the failures and the repeat started
        // nothing.
        assertEquals(1, started().size());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSION);
        try {
            setDefaultHomeScreen("org.example.home.b");
            fail();
        } catch (SecurityException expected) {
        }
        // The refused call left A as the preferred home.
        assertEquals(Arrays.asList(HOME_A), preferred());
    }
}
