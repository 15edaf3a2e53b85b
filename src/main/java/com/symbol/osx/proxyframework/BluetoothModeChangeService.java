/*
 * Lets permitted, bound clients block or unblock Bluetooth through the MX add-on service and query
 * its status. onCreate runs the native authentication, then looks up the Bluetooth adapter and the
 * add-on manager; either may be null, and the binder methods check for that. onBind returns the
 * stub only after authentication succeeded.
 */
package com.symbol.osx.proxyframework;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.symbol.osx.mxaddonservice.MxAddonServiceManager;

public class BluetoothModeChangeService extends Service {
    private final IBluetoothModeChangeServiceStub mBinder;
    private BluetoothAdapter mBluetoothAdapter = null;
    private MxAddonServiceManager mMxAddOnServiceManager = null;
    private static boolean bModuleAuthenticated = false; // Flag to avoid unauthorized use

    private class IBluetoothModeChangeServiceStub extends IBluetoothModeChangeService.Stub {

        /**
         * Both binder methods synchronize on the stub, so mode changes and status reads never
         * overlap. For enable=false with the block succeeding and the radio on, the result becomes
         * that of disable(). For enable=true only the unblock is done and the radio is not
         * switched on.
         */
        public synchronized boolean setBluetoothMode(boolean enable) {
            enforcePermission();
            boolean ret = false;

            if ( null != mMxAddOnServiceManager )
                ret = mMxAddOnServiceManager.blockBluetooth( !enable );

            if ( ret && false == enable && null != mBluetoothAdapter && true == mBluetoothAdapter.isEnabled() )
                ret = mBluetoothAdapter.disable();

            return ret;
        }

        public synchronized boolean getBluetoothStatus() {
            enforcePermission();
            if ( null == mMxAddOnServiceManager )
                return false;
            // Only a status of exactly 1 yields true; any other value, or a missing manager, gives
            // false.
            return ( mMxAddOnServiceManager.getBluetoothStatus() == 1 )?true:false;
        }
    }

    // Permission enforcement
    private void enforcePermission() {
        // Throws SecurityException when the binder caller lacks this permission, before any
        // Bluetooth state is touched.
        enforceCallingPermission(
                "com.symbol.osx.proxyframework.permission.BIND_BLUETOOTH_MODE_CHANGES",
                "ProxyFramework BT Mode Change Service");
    }

    public BluetoothModeChangeService() {
        // Create the remote service stub
        mBinder = new IBluetoothModeChangeServiceStub();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if(Authenticate.symbolSecurityAuthenticate() != null)
        {
            bModuleAuthenticated = true;
        }

        if ( null == mBluetoothAdapter ) {
            // Null on devices without Bluetooth; setBluetoothMode then skips the disable step.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if ( null == mBluetoothAdapter )
                Log.e("PF_BluetoothModeChangeService", "Device Doesnot Support Bluetooth");
        }
        if ( mMxAddOnServiceManager == null ) {
            mMxAddOnServiceManager = (MxAddonServiceManager) getSystemService("mxaddonservice");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder binderHandle;
        
        // The same authentication gate as the other proxy services: no authentication, no binder.
        if(true == bModuleAuthenticated)
        {
            Log.d("PF_BluetoothModeChangeService","This is authenticated device!!! Hence returning the CertificateInstaller Handler to client");
            binderHandle = mBinder;
        }
        else
        {
            Log.d("PF_BluetoothModeChangeService","This is un-authenticated device!!! Hence returning NULL to client");
            binderHandle = null;
        }
        
        return binderHandle;
    }
}
