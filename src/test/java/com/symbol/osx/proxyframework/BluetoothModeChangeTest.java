/*
 * Checks IBluetoothModeChangeService, obtained through MxAddonTest.stub, against a Robolectric
 * Bluetooth adapter that starts enabled. Disallowing records status 0 in the mxaddonservice
 * manager and turns the adapter off. Allowing again restores the reported status but leaves the
 * adapter off. A caller without the permission gets a SecurityException and the adapter stays on.
 */
package com.symbol.osx.proxyframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.symbol.osx.device.DeviceStandIn;
import com.symbol.osx.mxaddonservice.MxAddonServiceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothModeChangeTest {
    static final String PERMISSION = "com.symbol.osx.proxyframework.permission.BIND_BLUETOOTH_MODE_CHANGES";
    private Application app;
    private BluetoothAdapter adapter;
    private IBluetoothModeChangeService bt;

    @Before
    public void setUp() throws Exception {
        DeviceStandIn.register();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter starts on so that turning it off is observable.
        shadowOf(adapter).setEnabled(true);
        String action = IBluetoothModeChangeService.class.getName();
        bt = (IBluetoothModeChangeService) MxAddonTest.stub(BluetoothModeChangeService.class, action).queryLocalInterface(action);
    }

    @Test
    public void disallowBlocksAndTurnsAdapterOff() throws Exception {
        MxAddonServiceManager device = (MxAddonServiceManager) app.getSystemService("mxaddonservice");
        assertTrue(bt.getBluetoothStatus());
        assertTrue(bt.setBluetoothMode(false));
        assertEquals(0, device.getBluetoothStatus());
        assertFalse(adapter.isEnabled());
        assertFalse(bt.getBluetoothStatus());
        // Disallowing a second time still returns true.
        assertTrue(bt.setBluetoothMode(false));
        assertTrue(bt.setBluetoothMode(true));
        assertTrue(bt.getBluetoothStatus());
        // Allowing lifts only the reported block; the adapter itself stays off.
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void callerWithoutPermissionRefused() throws Exception {
        shadowOf(app).denyPermissions(PERMISSION);
        try {
            bt.setBluetoothMode(false);
            fail();
        } catch (SecurityException expected) {
        }
        // The refused call left the adapter on.
        assertTrue(adapter.isEnabled());
    }
}
