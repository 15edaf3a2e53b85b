/*
 * Checks under Robolectric that each framework service can be created and bound through the intent
 * action named after its interface, once DeviceStandIn.register() has run. The bind helper takes a
 * service through create and bind, prints which binder came back and, when one did, requires it to
 * resolve a local interface under that same action string. Five services must hand out a binder
 * and five must hand out null, and the authentication call must itself answer null.
 */
package com.symbol.osx.proxyframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.symbol.osx.device.DeviceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the host creates each service and binds it by its interface's action. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void registerDevice() {
        // Runs before each test, so the system services and bind answers that the framework
        // services look up are already registered when bind() builds them.
        DeviceStandIn.register();
    }

    private static IBinder bind(Class<? extends Service> service, String action) {
        Intent intent = new Intent(action).setPackage("com.symbol.osx.proxyframework");
        // ServiceController runs onCreate and onBind. onBind is then called once more on the built
        // instance so that the helper holds the binder it returns.
        IBinder binder = Robolectric.buildService(service, intent).create().bind().get().onBind(intent);
        System.out.println(service.getSimpleName() + " bound by " + action + ": "
                + (binder == null ? "null" : binder.getClass().getName()));
        if (binder != null) {
            // A returned binder must resolve a local interface under the action string, so each
            // action has to equal that interface's descriptor.
            assertNotNull(binder.queryLocalInterface(action));
        }
        return binder;
    }

    @Test
    public void everyServiceStartsAndOnlyUnauthenticatedOnesHandOutNull() {
        String own = "com.symbol.osx.proxyframework.";
        assertNotNull(bind(AppLockoutService.class, own + "IAppLockoutService"));
        assertNotNull(bind(CertInstallerService.class, own + "ICertInstallerService"));
        assertNotNull(bind(MultiUserService.class, "com.symbol.osx.multiuser.IMultiUserManager"));
        assertNotNull(bind(MultiUserProxyManager.class, own + "IMultiUserProxyManager"));
        assertNotNull(bind(SettingsService.class, own + "ISettingsService"));
        // The device authentication stand-in refuses, so these hand out nothing
        assertNull(bind(AppInstallerService.class, own + "IAppInstallerService"));
        assertNull(bind(BluetoothModeChangeService.class, own + "IBluetoothModeChangeService"));
        assertNull(bind(HomeScreenDefaultService.class, own + "IHomeScreenDefaultService"));
        assertNull(bind(MxAddonProxyManager.class, own + "IMxAddonProxyManager"));
        assertNull(bind(MxAddonProxyService.class, "com.symbol.osx.mxaddonservice.IMxAddonServiceManager"));
        assertEquals(null, Authenticate.symbolSecurityAuthenticate());
    }
}
