/*
 * Runs as a bound Android service whose binder stub lets callers change device settings. Each call
 * is carried out in one of three ways: by writing the settings provider directly, by calling
 * platform services such as the window, mount, alarm, activity, Wi-Fi and package managers, or by
 * forwarding to a separately bound helper service or the keyboard's settings service. onCreate
 * must run before the stub is used, because it fills the manager fields that many stub methods
 * dereference. The helper and IME bindings are made lazily on first use, and callers block until
 * the connection arrives. Package moves and package size queries are asynchronous callbacks, which
 * the stub turns into blocking calls by waiting on an observer object.
 */
package com.symbol.osx.proxyframework;

import android.app.ActivityManagerNative;
import android.app.AlarmManager;
import android.app.IActivityManager;
import android.app.Service;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.content.pm.UserInfo;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.IpConfiguration;
import android.net.ProxyInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserManager;
import android.os.storage.IMountService;
import android.os.storage.VolumeInfo;
import android.provider.Settings;
import android.util.Log;
import android.view.IWindowManager;

import com.android.internal.content.InstallLocationUtils;
import com.android.inputmethod.latin.IRemoteSettingsService;
import com.symbol.osx.applist.AppListManager;
import com.symbol.osx.applist.IAppListManager;
import com.symbol.osx.lockservice.LockPatternManager;
import com.symbol.osx.multiuser.MultiUserManager;
import com.symbol.osx.mxaddonservice.MxAddonServiceManager;
import com.symbol.osx.proxyframework.settingshelper.ISettingsServiceHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

public class SettingsService extends Service {


    /**
     * Connection to the settings helper service, this lets us call the helper
     * directly
     */

    private static ISettingsServiceHelper sHelper = null;
    /**
     * Lock used for wait/notify between getSettingsHelper, which waits for the binding, and the
     * connection callback, which wakes it once sHelper is set.
     */
    private static Object sHelperMutex = new Object();
    private static boolean DEBUG = false;
    private static boolean localLOGV = DEBUG;

    /**
     * Static, so every instance shares the one fetched in the latest onCreate; the lock methods on
     * the stub dereference it without a null check.
     */
    private static LockPatternManager mLockPatternManager = null;

    /**
     * Shared by all instances together with sHelper. The connect callback publishes the interface
     * before taking the mutex; waiters re-check sHelper in a loop, so a notify that arrives before
     * they wait is not lost.
     */
    private static ServiceConnection sSettingsServiceHelper = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            sHelper = ISettingsServiceHelper.Stub.asInterface(service);
            synchronized (sHelperMutex) {
                sHelperMutex.notifyAll();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only clears the reference. The next getSettingsHelper call sees null, calls
            // bindService again, and blocks until a new connection arrives.
            sHelper = null;
        }
    };

    /**
     * Volatile because the connection callback writes it on the main thread while
     * getIMESettingsService polls it from the calling thread.
     */
    private volatile IRemoteSettingsService mIMEService = null;
    private AppListManager mAppListManager = null;
    private MultiUserManager mMultiUserManager = null;
    private MxAddonServiceManager mMxAddonManager = null;
    UserManager mUserManager = null;
    /**
     * One stub instance serves every client; onBind hands back this same object for each intent.
     */
    private final ISettingsServiceStub mBinder = new ISettingsServiceStub();


    @Override
    public void onCreate() {
        super.onCreate();
        // The app list manager is built from a raw binder taken from ServiceManager, and only when
        // no instance exists yet. The other managers come from getSystemService under the names
        // shown.
        mLockPatternManager = (LockPatternManager) getSystemService("lock_pattern");
        if (mAppListManager == null) {
            IBinder b = ServiceManager.getService("app_list");
            IAppListManager service = IAppListManager.Stub.asInterface(b);
            mAppListManager = new AppListManager(service);
        }
        if (mMultiUserManager == null) {
            mMultiUserManager = (MultiUserManager) getSystemService("multiuser");
        }
        if (mUserManager == null) {
            mUserManager = (UserManager) getApplicationContext().getSystemService(Context.USER_SERVICE);
        }
        mMxAddonManager = (MxAddonServiceManager) getApplicationContext().getSystemService("mxaddonservice");
    }

    @Override
    public void onDestroy() {
        DEBUG_LOG("Shutting down Settings Service.");
        // Releases both lazy bindings so the service does not keep the helper or the IME service
        // connected after it is destroyed.
        unbindHelper();
        if (mIMEService != null) unbindService(mIMEServiceConnection);
        mIMEService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Binds on first use, then polls every 20 ms for at most 250 rounds, about 5 seconds, until
     * onServiceConnected fills mIMEService. It returns null if the bind is refused or times out.
     * It is synchronized on the service, so concurrent callers bind only once.
     */
    private synchronized IRemoteSettingsService getIMESettingsService() {
        if (mIMEService == null) {
            DEBUG_LOG("Binding LatinIMESettings service");
            Intent intent = new Intent("com.android.inputmethod.latin.IRemoteSettingsService");
            intent.setPackage("com.android.inputmethod.latin");
            // The service is started as well as bound, so it is not tied only to this binding.
            startService(intent);
            if (bindService(intent, mIMEServiceConnection, Context.BIND_AUTO_CREATE)) {
                for (int i = 0; i < 250 && mIMEService == null; i++) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) { } /* Ignore */
                }
            }
            if (mIMEService == null) {
                Log.e("SettingsService","ERROR: Can not bind to IME settings service");
            }
        }
        return mIMEService;
    }

    /**
     * Blocks with no timeout until the helper connection is delivered; interrupts are swallowed
     * and the loop simply waits again. Every helper-backed stub method goes through this, so a
     * helper that never connects stalls those calls.
     */
    ISettingsServiceHelper getSettingsHelper() {
        synchronized (sHelperMutex) {
            if (sHelper == null) {
                bindSettingsHelper();
            }
            while (sHelper == null) {
                if (Log.isLoggable("SettingsService",Log.VERBOSE)) {
                    Log.v("SettingsService", "waiting for Helper to bind.");
                }
                try {
                    sHelperMutex.wait();
                } catch (InterruptedException e) {

                }
            }
        }
        return sHelper;
    }

    /**
     * The intent names its package explicitly, because the platform rejects implicit intents in
     * bindService calls. The null check avoids a second bind when a connection already exists.
     */
    private void bindSettingsHelper() {
        if (sHelper == null) {
            Intent intent = new Intent("com.symbol.osx.proxyframework.settingshelper.ISettingsServiceHelper");
            intent.setPackage("com.symbol.osx.proxyframework.settingshelper");
            bindService(intent, sSettingsServiceHelper, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Only unbinds when a connection was delivered, then clears the static reference shared with
     * other instances.
     */
    private void unbindHelper() {
        if (sHelper != null) {
            unbindService(sSettingsServiceHelper);
            sHelper = null;
        }
    }

    /**
     * Receives the package-stats callback from the package manager. finished is set under the
     * object lock before notifyAll, so getPackageSize can loop on it and ignore spurious wakeups.
     */
    final class SizeObserver extends IPackageStatsObserver.Stub {
        boolean finished = false;
        PackageStats stats = null;
        boolean result = false;

        public void onGetStatsCompleted(PackageStats ps, boolean res) {
            synchronized (this) {
                DEBUG_LOG("onGetStatsCompleted callback for " +ps.packageName );
                finished = true;
                stats = ps;
                result = res;
                this.notifyAll();
            }
        }
    };

    private ServiceConnection mIMEServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mIMEService = IRemoteSettingsService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            mIMEService = null;
        }
    };

    /**
     * Turns the package manager's move callback into a blocking result. Intermediate progress
     * codes return early, so only a finished status sets finished and stores moveResult for
     * changeAppSDCardState.
     */
    class PackageMoveObserver extends PackageManager.MoveCallback {
        boolean finished = false;
        int moveResult;

        public void onStatusChanged(int moveId, int returnCode, long estMillis) {
            if (!PackageManager.isMoveStatusFinished(returnCode)) return;
            synchronized (this) {
                finished = true;
                DEBUG_LOG("packageMoved callback "+moveId + " rc = "+ returnCode);
                moveResult = returnCode;
                this.notifyAll();
            }
        }
    }

    /**
     * Decides whether an app may be moved to external storage, using the device default install
     * location read once when the checker is constructed.
     */
    final class CanBeOnSdCardChecker {
        final IPackageManager mPm;
        int mInstallLocation;

        CanBeOnSdCardChecker() {
            mPm = IPackageManager.Stub.asInterface(
                    ServiceManager.getService("package"));
            try {
                // If this call fails, mInstallLocation keeps its default int value, and the
                // unspecified-location branch of check is then decided by that value.
                mInstallLocation = mPm.getInstallLocation();
            } catch (RemoteException e) {
                Log.e("SettingsService", "ERROR: Unable to get the default install location");
            }
        }

        /**
         * Returns true when the app is already on external storage, or when it is not a system app
         * and its manifest asks for an external or automatic location. An app with an unspecified
         * location qualifies only if the device default is external. System apps not already on
         * external storage always give false.
         */
        boolean check(ApplicationInfo info) {
            boolean canBe = false;
            if ((info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                canBe = true;
            } else {
                if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    // Apps on /system can't be moved.
                } else {
                    if (info.installLocation == InstallLocationUtils.APP_INSTALL_EXTERNAL
                            || info.installLocation == InstallLocationUtils.APP_INSTALL_AUTO) {
                        canBe = true;
                    } else if (info.installLocation == PackageInfo.INSTALL_LOCATION_UNSPECIFIED
                                && mInstallLocation == InstallLocationUtils.APP_INSTALL_EXTERNAL) {
                        canBe = true;
                    }
                }
            }
            return canBe;
        }
    }


    /**
     * Binder stub; its methods run on binder threads, which is why they may block while waiting
     * for bindings and callbacks.
     */
    private class ISettingsServiceStub extends ISettingsService.Stub {

        public void forceStopPackage(String pkgName) {
            // Stops the package through the app list manager, unlike forceAppStop, which goes
            // through the helper service.
            mAppListManager.stopPackage(pkgName);
        }


        /**
         * Writes the value once for every user and returns true only if the user list is non-empty
         * and every per-user write succeeded. An empty or null user list, or a missing
         * UserManager, gives false.
         */
        public boolean securePutString(String key, String value) {
            DEBUG_LOG("SecurePutString(" + key +", "+value+")");
            boolean result = false;
            if (mUserManager != null) {
                mUserManager.getUserCount();
                List<UserInfo> users = mUserManager.getUsers();
                if (users != null) {
                    result = !users.isEmpty();
                    for (UserInfo userinfo : users) {
                        result &= Settings.Secure.putStringForUser(getContentResolver(), key, value, userinfo.id);
                    }
                }
            } else {
                Log.w("SettingsService","User Service is not running");
            }
            return result;
        }

        public boolean securePutInt(String key, int value) {
            DEBUG_LOG("SecurePutInt(" + key +", "+value+")");
            // Unlike securePutString, this writes only through this service's own content
            // resolver, so only the user this service runs as is changed; the same holds for the
            // long and float variants.
            return Settings.Secure.putInt(getContentResolver(), key, value);
        }

        public boolean securePutLong(String key, long value) {
            DEBUG_LOG("SecurePutLong(" + key +", "+value+")");
            return Settings.Secure.putLong(getContentResolver(), key, value);
        }

        public boolean securePutFloat(String key, float value) {
            DEBUG_LOG("SecurePutLong(" + key +", "+value+")");
            return Settings.Secure.putFloat(getContentResolver(), key, value);
        }

        public void setBacklightBrightness(int brightness) {
            DEBUG_LOG("setBacklightBrightness(" + brightness + ")");
            try {
                // The helper applies the brightness first. If it throws RemoteException, the catch
                // skips the per-user SCREEN_BRIGHTNESS writes, so the stored setting stays
                // unchanged.
                getSettingsHelper().setBacklightBrightness(brightness);
                if (mUserManager != null) {
                    mUserManager.getUserCount();
                    List<UserInfo> users = mUserManager.getUsers();
                    if (users != null) {
                        for (UserInfo userinfo : users) {
                            Settings.System.putIntForUser(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness, userinfo.id);
                        }
                    }
                } else {
                    Log.w("SettingsService","User Service is not running");
                }
            } catch (RemoteException e) {
                Log.e("SettingsService","ERROR: Unable to communicate with powermanager for setBacklightBrightness()");
            }

        }

        public int getBacklightBrightness() {
            // 255 is returned when the setting row is missing. Otherwise the stored value is
            // passed through unchanged.
            int brightness = 255;
            try {
                brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException e) {
                Log.e("SettingsService","WARNING: Screen brightness not found in settings db, returning default");
            }
            DEBUG_LOG("getBacklightBrightness() "+ brightness);
            return brightness;
        }

        public float[] getAnimationScales() {
            // Returns null when the window manager binder cannot be found or the call fails, so
            // callers must handle a null array.
            float[] anim = null;
            DEBUG_LOG("getAnimationScales()");
            IWindowManager wm = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
            if (wm != null) {
                try {
                    anim = wm.getAnimationScales();
                } catch (RemoteException e) {
                    Log.e("SettingsService","ERROR: Unable to communicate with window manager for getAnimationScales()");
                }
            }
            return anim;
        }

        /**
         * The array is passed straight to the window manager; its length is only logged.
         */
        public void setAnimationScales(float[] scales) {
            DEBUG_LOG("setAnimationScales() length" + scales.length);
            IWindowManager wm = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
            if (wm != null) {
                try {
                    wm.setAnimationScales(scales);
                } catch (RemoteException e) {
                    Log.e("SettingsService","ERROR: Unable to communicate with window managaer for getAnimationScales()");
                }
            }
        }

        public boolean isLocationProviderEnabled(String provider) {
            DEBUG_LOG("isLocationProviderEnabled(" + provider + ")");
            return Settings.Secure.isLocationProviderEnabled(getContentResolver(), provider);
        }

        public void setLocationProviderEnabled(String provider, boolean enabled) {
            DEBUG_LOG("setLocationProviderEnabled(" + provider +", "+ enabled+")");
            // Maps the request onto a single location mode: enabling gps gives sensors-only,
            // enabling network gives battery-saving, and disabling, or any other provider name,
            // gives off. For example, setLocationProviderEnabled("network", true) stores
            // battery-saving mode for every user.
            int providerValue = Settings.Secure.LOCATION_MODE_OFF;

            if (enabled){
                if (provider.equals(LocationManager.GPS_PROVIDER)){
                    providerValue = Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
                } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                    providerValue = Settings.Secure.LOCATION_MODE_BATTERY_SAVING;
                }
            }


            if (mUserManager != null) {
                mUserManager.getUserCount();
                List<UserInfo> users = mUserManager.getUsers();
                if (users != null) {
                    for (UserInfo userinfo : users) {
                        Settings.Secure.putIntForUser(getContentResolver(), Settings.Secure.LOCATION_MODE, providerValue, userinfo.id);
                    }
                }
            } else {
                Log.w("SettingsService","User Service is not running");
            }
        }

        /**
         * Lists the receivers that handle the device-admin-enabled broadcast and keeps the
         * components whose metadata parses and that are visible. An entry that fails to parse is
         * logged and skipped. The result is read-only and is empty if the policy manager is
         * unavailable.
         */
        public List<ComponentName> getAllDeviceAdmins() {
            DevicePolicyManager dpm = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
            List<ComponentName> list = new ArrayList<ComponentName>();
            DEBUG_LOG("getAllDeviceAdmins()");
            if (dpm != null) {
                List<ResolveInfo> avail = getPackageManager().queryBroadcastReceivers(
                        new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED),
                        PackageManager.GET_META_DATA);

                final int count = (avail == null) ? 0 : avail.size();
                for (int i = 0; i < count; i++) {
                    ResolveInfo ri = avail.get(i);
                    try {
                        DeviceAdminInfo dpi = new DeviceAdminInfo(getApplicationContext(), ri);
                        if (dpi.isVisible()) {
                            list.add(dpi.getComponent());
                        }
                    } catch (XmlPullParserException e) {
                        Log.w("SettingsService", "Skipping " + ri.activityInfo, e);
                    } catch (IOException e) {
                        Log.w("SettingsService", "Skipping " + ri.activityInfo, e);
                    }
                }
            }
            return Collections.unmodifiableList(list);
        }

        /**
         * Activation and removal go through the helper service; a RemoteException is only logged,
         * so callers get no failure signal.
         */
        public void setActiveAdmin(ComponentName adminReceiver) {
            DEBUG_LOG("setActiveAdmin(" + adminReceiver.getPackageName() + ")");
            try {
                getSettingsHelper().setActiveAdmin(adminReceiver);
            } catch (RemoteException e) {
                Log.w("SettingsService", "Exception trying to activate admin " + adminReceiver, e);
            }
        }

        public void removeActiveAdmin(ComponentName adminReceiver) {
            DEBUG_LOG("removeActiveAdmin(" + adminReceiver.getPackageName() + ")");
            try {
                getSettingsHelper().removeActiveAdmin(adminReceiver);
            } catch (RemoteException e) {
                Log.w("SettingsService", "Exception trying to remove active admin " + adminReceiver, e);
            }
        }

        public Intent getIntentForShortcut(char shortcut) {
            DEBUG_LOG("getIntentForShortcut(" + shortcut + ")");
            return Settings.Bookmarks.getIntentForShortcut(getContentResolver(), shortcut);
        }

        public void clearShortcut(char shortcut) {
            DEBUG_LOG("clearShortcut(" + shortcut + ")");
            // Bookmarks store the shortcut as its character code, so 'a' is matched with the
            // argument "97".
            String sShortcutSelection = Settings.Bookmarks.SHORTCUT + "=?";
            getContentResolver().delete(Settings.Bookmarks.CONTENT_URI, sShortcutSelection,
                    new String[] { String.valueOf((int) shortcut) });
        }

        public void updateShortcut(char shortcut, Intent intent) {
            DEBUG_LOG("updateShortcut(" + shortcut +", "+intent.toString()+")");
            String DEFAULT_BOOKMARK_FOLDER = "@quicklaunch";
            // Adds a bookmark in the quick-launch folder with an empty title, bound to the given
            // shortcut character with ordering 0.
            Settings.Bookmarks.add(getContentResolver(), intent, "", DEFAULT_BOOKMARK_FOLDER, shortcut, 0);
        }

        public void forceAppStop(String name) {
            DEBUG_LOG("forceAppStop(" + name +")");
            try {
                getSettingsHelper().forceAppStop(name);
            } catch (RemoteException e) {
                Log.e("SettingsService","ERROR: Unable to communicate with activity manager for forceAppStop() " + e.toString());
            }
        }

        /**
         * Returns whatever the helper reports, or false if the helper cannot be reached.
         */
        public boolean clearAppData(String name) {
            DEBUG_LOG("clearAppData(" + name +")");
            boolean result = false;
            try {
                result = getSettingsHelper().clearAppData(name);
            } catch (RemoteException e) {
                Log.e("SettingsService","ERROR: Unable to communicate with activity manager for clearAppData() " + e.toString());
                result = false;
            }
            return result;
        }

        /**
         * Moves an app between internal storage and the SD card. It returns false if the card is
         * not mounted, the package is unknown, or the app is not movable. It returns true at once
         * when the app is already where it was asked to be. Otherwise it starts the move and
         * blocks until the move callback reports a finished status. If the mount query throws, the
         * method goes on as if the card were mounted.
         */
        public boolean changeAppSDCardState( String name, boolean onSDCard) {

            boolean result = false;
            // The card's mount point comes from the SECURE_STORAGE_SDCARD environment variable;
            // mountSDCard, unMountSDCard, eraseSDCard and waitForExternalStorageState use the same
            // lookup.
            IMountService ms = IMountService.Stub.asInterface(ServiceManager.getService("mount"));
            String extStoragePath = System.getenv("SECURE_STORAGE_SDCARD");
            try {
                if (!Environment.MEDIA_MOUNTED.equals(ms.getVolumeState(extStoragePath))) {
                    Log.w("SettingsService","ERROR: Cannot move App as External SD Card is not Mounted ");
                    return result;
                }
            } catch (Exception e) {
                Log.w("SettingsService", "Failed talking with mount service", e);
            }

            PackageMoveObserver obs = new PackageMoveObserver();
            CanBeOnSdCardChecker checker = new CanBeOnSdCardChecker();
            int moveFlags = 0;
            if (onSDCard) {
                moveFlags = PackageManager.MOVE_EXTERNAL_MEDIA;
            } else {
                moveFlags = PackageManager.MOVE_INTERNAL;
            }
            boolean currentlyOnSD = false;
            ApplicationInfo appInfo = null;
            try {
                appInfo = getPackageManager().getApplicationInfo(name,0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            if( appInfo == null){
                Log.e("SettingsService", "ERROR: Package Manager does not know about package : "+name);
            } else {

                // The current location is read from the external-storage flag and compared with
                // onSDCard to detect a request that needs no move.
                if ( (appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0 ) {
                    currentlyOnSD = true;
                }
                DEBUG_LOG("moveAppToSDCard(" + name +", onSDCard= "+onSDCard+" currently on sd = "+currentlyOnSD+")");
                if (!checker.check(appInfo)) {
                    Log.w("SettingsService","ERROR: Refusing to manipulate storage state of non-movable application "+ name);
                } else if( currentlyOnSD == onSDCard ) {
                    result = true;
                } else {
                    VolumeInfo volume = null;
                    // Picks a target volume by comparing whether each candidate is the private
                    // internal volume with whether an internal move was requested. For an SD move
                    // the test keeps non-internal candidates. If several match, the last one wins.
                    for (VolumeInfo vol : getPackageManager().getPackageCandidateVolumes(appInfo)) {
                        if (VolumeInfo.ID_PRIVATE_INTERNAL.equals(vol.getId()) == (moveFlags == PackageManager.MOVE_INTERNAL)) volume = vol;
                    }
                    // The callback is posted to the main looper, so it can arrive while this
                    // binder thread is blocked in obs.wait below.
                    getPackageManager().registerMoveCallback(obs, new Handler(Looper.getMainLooper()));
                    getPackageManager().movePackage(name, volume);
                    // Wait for the callback to happen
                    synchronized (obs) {
                        // Waits with no timeout; finished guards against spurious wakeups and
                        // against a callback that arrives before the wait starts.
                        while (!obs.finished) {
                            try {
                                obs.wait();
                            } catch (InterruptedException e) {}
                        }
                    }
                    // Unregistered after completion so the observer does not keep receiving move
                    // events for later moves.
                    getPackageManager().unregisterMoveCallback(obs);
                    if (PackageManager.MOVE_SUCCEEDED == obs.moveResult) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            }
            return result;
        }


        /**
         * Blocks with no timeout until the size callback arrives and returns its stats object. The
         * callback's success flag is stored but not returned.
         */
        public PackageStats getPackageSize(String name) {
            DEBUG_LOG("getPackageSize(" + name + ")");
            final SizeObserver statsObserver = new SizeObserver();
            getPackageManager().getPackageSizeInfo(name, statsObserver);
            // Wait for the callback to happen
            synchronized (statsObserver) {
                while (!statsObserver.finished) {
                    try {
                        DEBUG_LOG("INFO: Waiting for SizeObserver...");
                        statsObserver.wait();
                    } catch (InterruptedException e) { }
                }
                DEBUG_LOG("INFO: Done waiting for SizeObserver");
            }
            return statsObserver.stats;
        }

        /**
         * The background-data and roaming methods all forward to the helper. A RemoteException is
         * logged and the method returns false, so false can mean either the helper's answer or a
         * failed call.
         */
        public void setBackgroundDataSetting(boolean enable){
            try {
                getSettingsHelper().setBackgroundDataSetting(enable);
            } catch (RemoteException e) {
                Log.e("SettingsService", "ERROR: Unable to communicate with settingshelper setBackgroundDataSetting()");
            }
        }

        public boolean getBackgroundDataStatus(){
            boolean backgroundDataStatus = false;
            try {
                backgroundDataStatus = getSettingsHelper().getBackgroundDataStatus();
            } catch (RemoteException e) {
                Log.e("SettingsService", "ERROR: Unable to communicate with settingshelper getBackgroundDataSettingState()");
            }
            return backgroundDataStatus;
        }

        @Override
        public boolean setBackgroundDataUI(boolean enable) {
            boolean setBackgroundDataUI = false;
            try {
                setBackgroundDataUI = getSettingsHelper().setBackgroundDataUI(enable);
            } catch (RemoteException e) {
                Log.w("SettingsService", "ERROR: Unable to communicate with settingshelper setBackgroundDataUIStatus()");
            }
            return setBackgroundDataUI;
        }

        public boolean getBackgroundDataUIStatus(){
            boolean backgroundDataUIStatus = false;
            try {
                backgroundDataUIStatus = getSettingsHelper().getBackgroundDataUIStatus();
            } catch (RemoteException e) {
                Log.w("SettingsService", "ERROR: Unable to communicate with settingshelper getBackgroundDataUIStatus()");
            }
            return backgroundDataUIStatus;
        }

        @Override
        public synchronized boolean setDataRoamingUI(boolean status) {
            boolean setDataRoamingUI = false;
            try {
                setDataRoamingUI = getSettingsHelper().setDataRoamingUI(status);
            } catch (RemoteException e) {
                Log.e("SettingsService", "ERROR: Unable to communicate with settingshelper setDataRoamingUI()");
                e.printStackTrace();
            }
            return setDataRoamingUI;
        }

        @Override
        public boolean getDataRoamingUIStatus() {
            boolean dataRoamingUIStatus = false;
            try {
                dataRoamingUIStatus = getSettingsHelper().getDataRoamingUIStatus();
            } catch (RemoteException e) {
                Log.e("SettingsService", "ERROR: Unable to communicate with settingshelper getDataRoamingUI()");
                e.printStackTrace();
            }
            return dataRoamingUIStatus;
        }

        @Override
        public synchronized boolean setDataRoaming(boolean status) {
            boolean setDataRoaming = false;
            try {
                setDataRoaming = getSettingsHelper().setDataRoaming(status);
            } catch (RemoteException e) {
                Log.e("SettingsService", "ERROR: Unable to communicate with settingshelper setDataRoamingUI()");
                e.printStackTrace();
            }
            return setDataRoaming;
        }

        @Override
        public boolean getDataRoamingStatus() {
            boolean dataRoamingStatus = false;
            try {
                dataRoamingStatus = getSettingsHelper().getDataRoamingStatus();
            } catch (RemoteException e) {
                Log.e("SettingsService", "ERROR: Unable to communicate with settingshelper getDataRoamingUI()");
                e.printStackTrace();
            }
            return dataRoamingStatus;
        }

        public void setTime( long ms) {

            // Both setTime and setTimeZone do nothing when the alarm manager is unavailable.
            AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            DEBUG_LOG("setTime("+ ms +")");
            if( am != null) {
                am.setTime(ms);
            }
        }

        public void setTimeZone(String tz) {
            AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            DEBUG_LOG("setTimeZone("+ tz +")");
            if( am != null) {
                am.setTimeZone(tz);
            }
        }



        /**
         * Returns false without touching the card when the add-on manager reports SD card use as
         * blocked. It returns true at once if the card is already mounted. Otherwise it asks the
         * mount service to mount and polls for up to 5 seconds. Any exception from the mount call
         * also gives false.
         */
        public boolean mountSDCard() {
            boolean result = false;

            IMountService ms = IMountService.Stub.asInterface(ServiceManager.getService("mount"));
            if (mMxAddonManager != null && !mMxAddonManager.getSDcardUsageStatus()) {
                Log.e("SettingsService", "SDCard usage is blocked by MX");
            } else {
                DEBUG_LOG("mountSDCard()");
                String extStoragePath = System.getenv("SECURE_STORAGE_SDCARD");
                try {
                    if (Environment.MEDIA_MOUNTED.equals(ms.getVolumeState(extStoragePath))) {
                        return true;
                    }
                } catch (Exception e) {
                    Log.w("SettingsService", "Failed talking with mount service", e);
                }


                try {
                    ms.mountVolume(extStoragePath);
                    // mountVolume only requests the mount, so success is judged by polling the
                    // volume state rather than by the call itself.
                    result = waitForExternalStorageState(Environment.MEDIA_MOUNTED, 5);

                } catch (RemoteException e) {
                    Log.e("SettingsService", "ERROR: Unable to communicate with mountService for mountSDCard()");
                } catch (NullPointerException es) {
                    // drop through
                } catch (Exception e) {
                }
            }
            return result;
        }

        /**
         * Any state other than mounted counts as already unmounted and returns true. Otherwise it
         * requests an unmount with the flags shown and waits up to 5 seconds for the unmounted
         * state. Unlike mountSDCard and eraseSDCard, it does not check the add-on block.
         */
        public boolean unMountSDCard() {
            boolean result = false;
            IMountService ms = IMountService.Stub.asInterface(ServiceManager.getService("mount"));
            String extStoragePath = System.getenv("SECURE_STORAGE_SDCARD");
            DEBUG_LOG("unMountSDCard()");

            try {
                if (!Environment.MEDIA_MOUNTED.equals(ms.getVolumeState(extStoragePath))) {
                    return true;
                }
            } catch (Exception e) {
                Log.w("SettingsService", "Failed talking with mount service", e);
            }

            try {
                ms.unmountVolume(extStoragePath, true, false);
                result = waitForExternalStorageState(Environment.MEDIA_UNMOUNTED, 5);

            } catch (RemoteException e) {
                Log.e("SettingsService", "ERROR: Unable to communicate with mountService for unMountSDCard()");
            } catch (NullPointerException es) {
                // drop through
            } catch (Exception e) {
            }
            return result;
        }

        /**
         * Formats the card only when it is not mounted and SD card use is not blocked. A
         * formatVolume return code of 0 is treated as success; any other code or any exception
         * gives false.
         */
        public boolean eraseSDCard() {
            boolean result = false;

            IMountService ms = IMountService.Stub.asInterface(ServiceManager.getService("mount"));
            if (mMxAddonManager != null && !mMxAddonManager.getSDcardUsageStatus()) {
                Log.e("SettingsService", "SDCard usage is blocked by MX");
            } else {
                String extStoragePath = System.getenv("SECURE_STORAGE_SDCARD");
                DEBUG_LOG("eraseSDCard()");
                try {
                    if (Environment.MEDIA_MOUNTED.equals(ms.getVolumeState(extStoragePath))) {
                        Log.i("SettingsService", "WARNING: refusing to erase mounted SDCard.");
                        return result;
                    }
                } catch (Exception e) {
                    Log.w("SettingsService", "Failed talking with mount service", e);
                }

                try {
                    result = ms.formatVolume(extStoragePath) == 0;
                } catch (RemoteException e) {
                    Log.e("SettingsService", "ERROR: Unable to communicate with mountService for eraseSDCard()");
                } catch (NullPointerException es) {
                    // drop through
                } catch (Exception e) {
                }
            }
            return result;
        }

        /**
         * Turns the asset locale tags into underscore form, for example "en-US" becomes "en_US".
         * Empty entries are dropped, and the list is read-only. setCurrentLocale does the reverse
         * conversion.
         */
        public List<String> getAllLocales() {
            DEBUG_LOG("getAllLocales()");
            List<String> localeList = new ArrayList<String>();
            String locales[] = getAssets().getLocales();
            for(String local : locales) {
                if (local.isEmpty()) {
                    continue;
                } else {
                    if (local.contains("-")) {
                        local = local.replace("-", "_");
                    }
                    localeList.add(local);
               }
            }
            return Collections.unmodifiableList(localeList);
        }

        public String getCurrentLocale() {
            DEBUG_LOG("getCurrentLocale()");
            // Returns an empty string when the activity manager is unavailable or the call fails;
            // otherwise Locale.toString of the current configuration, such as "en_US".
            IActivityManager am = ActivityManagerNative.getDefault();
            Locale loc = null;
            Configuration config;
            String locale = "";
            if (am != null) {
                try {
                    config = am.getConfiguration();
                    loc = config.locale;
                    locale = loc.toString();
                } catch (RemoteException e) {
                    Log.e("SettingsService","ERROR: Unable to communicate with activityManager for setCurrentLocale");
                }
            }
            return locale;
        }

        /**
         * Accepts names in underscore or hyphen form, converts them to hyphen form, and applies
         * the locale only if that exact string is among the asset locales. The configuration
         * update is marked as user-set, and the settings provider's backup is notified. Strings
         * shorter than two characters and names that are not in the list return false.
         */
        public boolean setCurrentLocale(String locale) {
            boolean result = false;

            if (locale == null || locale.length() < 2) {
                return result;
            }

            if (locale!= null && locale.contains("_")) {
                locale = locale.replace("_", "-");
            }
            IActivityManager am = ActivityManagerNative.getDefault();
            Locale loc = null;
            Configuration config;
            byte [] data = locale.getBytes();
            String availableLocales[] = getApplicationContext().getAssets().getLocales();
            // Language and country are cut at fixed byte offsets. For "en_US", converted to
            // "en-US", bytes 0–1 give "en". Because the length 5 is greater than 4, bytes 3–4 give
            // "US". A two-letter name such as "fr" gets an empty country.
            String language = new String(data, 0, 2);
            String country;
            if (data.length > 4)
                country = new String(data, 3, 2);
            else
                country = "";

            DEBUG_LOG("setCurrentLocale("+locale+")");
            for (int i=0; i < availableLocales.length;i++) {
                if (availableLocales[i].equals(locale)) {
                    loc = new Locale(language, country);
                    break;
                }
            }
            if (loc == null) {
                result = false;
            }else if (am != null) {
                    try {
                        config = am.getConfiguration();
                        config.locale = loc;
                        config.userSetLocale = true;
                        am.updateConfiguration(config);
                        BackupManager.dataChanged("com.android.providers.settings");
                        result = true;
                    } catch (RemoteException e) {
                        Log.e("SettingsService","ERROR: Unable to communicate with activityManager for setCurrentLocale");
                    }
            }
            return result;
        }

        /**
         * Force-stops the settings package through the helper, then asks the helper to drop the
         * recent-apps entry of the package named here.
         */
        public void closeSettingsActivities(){
            DEBUG_LOG("closeSettingsActivities()");
            String pkgName = "com.android.settings";
            forceAppStop(pkgName);

            try {
                getSettingsHelper().clearRecentApp("com.symbol.fusionsettings");
            } catch (RemoteException e) {
                Log.e("SettingsService", "ERROR: Unable to communicate with settingshelper clearRecentApp");
                e.printStackTrace();
            }
        }

        /**
         * These four calls bind the IME settings service on first use and can block up to about 5
         * seconds; RemoteExceptions are passed on to the caller.
         */
        public boolean latinIMEGetBoolean(String key, boolean defValue) throws RemoteException {
            DEBUG_LOG("latinIMEGetBoolean(" + key + ", "+ defValue+")");
            return getIMESettingsService().getBoolean(key, defValue);
        }

        public void latinIMEPutBoolean(String key, boolean value) throws RemoteException {
            DEBUG_LOG("latinIMEPutBoolean(" + key + ", "+ value+")");
            getIMESettingsService().putBoolean(key, value);
        }

        public String latinIMEGetString(String key, String defValue) throws RemoteException {
            DEBUG_LOG("latinIMEGetString(" + key + ", "+ defValue+")");
            return getIMESettingsService().getString(key, defValue);
        }

        public void latinIMEPutString(String key, String value) throws RemoteException {
            DEBUG_LOG("latinIMEPutString(" + key + ", "+ value+")");
            getIMESettingsService().putString(key, value);
        }

        /**
         * The three lock methods pass straight through to the lock pattern manager set in
         * onCreate.
         */
        @Override
        public void clearLock() {
            mLockPatternManager.clearLock();
        }

        @Override
        public void saveLockPassword(String password) {
            mLockPatternManager.saveLockPassword(password);
        }

        @Override
        public boolean isLockPasswordEnabled() {
            return mLockPatternManager.isLockPasswordEnabled();
        }

        /**
         * Sets browser app mode to the inverse of the request before anything else, so it changes
         * even if the package update fails. Disabling applies the user-disabled state only when
         * the app is not already disabled in either form. Enabling always applies the enabled
         * state. Each path then updates the app list's block setting with the flag shown. The
         * result is false only when an exception is caught, which includes a null package manager.
         */
        @Override
        public boolean setApplicationEnabledSetting(String packageName, boolean enableDisable) {
            PackageManager pkgMgr=null;
            boolean result = true;
            try {
                pkgMgr = getPackageManager();
            } catch (Exception e) {
                Log.e("SettingsService","ERROR: Package Manager is NULL");
            }

            // Browser app mode follows the inverse of the requested enabled state.
            mMultiUserManager.setBrowserAppMode(!enableDisable);

            if( enableDisable == false){
                try {
                    if(pkgMgr.getApplicationEnabledSetting(packageName) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                         && pkgMgr.getApplicationEnabledSetting(packageName) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED ) {

                        pkgMgr.setApplicationEnabledSetting(packageName,PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
                        mAppListManager.blockPackage(packageName, false);
                    }
                } catch (Exception e) {
                    Log.e("SettingsService", "ERROR: Unable to get/set Application to disabled state");
                    result  = false;
                }
            } else {
                try {
                    pkgMgr.setApplicationEnabledSetting(packageName,PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
                    mAppListManager.blockPackage(packageName, true);
                } catch (Exception e) {
                    Log.e("SettingsService", "ERROR: Unable to get/set Application to enabled state");
                    result = false;
                }
            }
            return result;
        }

        @Override
        public boolean getApplicationEnabledSetting(String packageName) {
            PackageManager pkgMgr=null;
            boolean result = true;
            try {
                pkgMgr = getPackageManager();
            } catch (Exception e) {
                Log.e("SettingsService","ERROR: Package Manager is NULL");
            }

            if(pkgMgr != null) {
                if(pkgMgr.getApplicationEnabledSetting(packageName) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                        || pkgMgr.getApplicationEnabledSetting(packageName) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ) {
                    result = false;
                }
            } else {
                result = true;
            }
            return result;
        }

    @Override
    public boolean setWifiProxySettings(String wifiProxySettings) {
        final String TAG = "SettingsService";
        final String SPLITTER = "\\|";
        // The separator is escaped because String.split takes a regex, where a bare | means
        // alternation. Trailing empty fields are dropped by split, so "\"Lab\"|h|80|" has only
        // three parts and fails the length check below.
        String[] splitProxyProperties = wifiProxySettings.split(SPLITTER);
            /*0: ssid
            1: server
            2: port
            3: exceptionList*/
        // Set Proxy settings. ALL 4 items must be provided or it will fail.
        if (splitProxyProperties.length < 4) {
            Log.e("SettingsService", "ProcessXMLSettings: SSID|Proxy server|Port|ExclusionList: at least 1 parameter is missing.");
            return false;
        }

        if (splitProxyProperties[0].isEmpty() || splitProxyProperties[1].isEmpty() || splitProxyProperties[2].isEmpty() || splitProxyProperties[3].isEmpty()) {
            Log.e("SettingsService", "ProcessXMLSettings: SSID|Proxy server|Port|ExclusionList: at least one those value is empty.");
            return false;
        }

        // Configured SSIDs are stored with their quotes, so the match against
        // WifiConfiguration.SSID below needs the quoted form.
        if (!(splitProxyProperties[0].startsWith("\"") && splitProxyProperties[0].endsWith("\""))){
            Log.e("SettingsService", "ProcessXMLSettings: SSID must be enclosed in double quotation marks.");
            return false;
        }

        //check to prevent crash
        if (!splitProxyProperties[2].matches("[0-9]+")) {
            Log.e("SettingsService", "ProcessXMLSettings: Port number does NOT match [0-9].");
            return false;
        }
        //check if Wifi is enabled, if so, try to find SSID.
        //if SSID found, we modify existing network
        //if SSID not found, we return failure
        WifiManager deviceWiFiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        if (!deviceWiFiManager.isWifiEnabled()) {
            if (!deviceWiFiManager.setWifiEnabled(true)) {
                Log.e(TAG, "ProcessXMLSettings: Enable WIFI failed!  Proxy Settings can not be configured.");
                return false;
            }
            Log.i(TAG, "ProcessXMLSettings: Enable WIFI");
        }

        List<WifiConfiguration> configurationList = deviceWiFiManager.getConfiguredNetworks();
        if (configurationList == null) {
            Log.e(TAG, "ProcessXMLSettings: failure to fetch configured SSID! configurationList:" + configurationList);
            return false;
        }

        WifiConfiguration existingWifiConfig = null;

        for (int i = 0; i < configurationList.size(); i++) {
            WifiConfiguration wifiConfiguration = configurationList.get(i);
            if (wifiConfiguration.SSID.equals(splitProxyProperties[0])) {
                existingWifiConfig = wifiConfiguration;
                break;
            }
        }

        if (existingWifiConfig == null) {
            Log.e(TAG, "ProcessXMLSettings: This SSID is not configured yet: " + splitProxyProperties[0]);
            return false;
        }

        // The copy carries over the existing network's fields and id, so updateNetwork changes
        // that network instead of adding a new one.
        WifiConfiguration config = new WifiConfiguration(existingWifiConfig);
        config.setProxySettings(IpConfiguration.ProxySettings.STATIC);
        ProxyInfo httpProxy = new ProxyInfo(splitProxyProperties[1],
                Integer.parseInt(splitProxyProperties[2]),
                splitProxyProperties[3]);

        config.setProxy(IpConfiguration.ProxySettings.STATIC, httpProxy);

        int networkIdAfterUpdate = deviceWiFiManager.updateNetwork(config);
        Log.d(TAG, "ProcessXMLSettings: Update existing SSID: networkId: " + networkIdAfterUpdate);
        // updateNetwork returns -1 when the change is rejected; the saved configuration is left
        // untouched in that case.
        if (-1 == networkIdAfterUpdate) {
            Log.e(TAG, "ProcessXMLSettings: Existing networkIdAfterUpdate: " + networkIdAfterUpdate);
            return false;
        }


        // The save result is only logged; the method still enables the network and returns true
        // even if saving failed.
        final boolean bConfigurationSaved = deviceWiFiManager.saveConfiguration();
        Log.i(TAG, "ProcessXMLSettings: Persist the current list of configured networks: " + bConfigurationSaved);

        // The second argument asks Wi-Fi to disable the other networks, so the device tries this
        // network.
        deviceWiFiManager.enableNetwork(networkIdAfterUpdate, true);

        return true;
    }

        /**
         * Returns the helper's result, or false when the helper call throws.
         */
        public boolean clearRecentApp(String packageName) {
            boolean clearRecentApp = false;
            try {
                clearRecentApp = getSettingsHelper().clearRecentApp(packageName);
            } catch (RemoteException e) {
                Log.e("SettingsService", "ERROR: Unable to communicate with settingshelper clearRecentApp");
                e.printStackTrace();
            }
            return clearRecentApp;
        }

        /**
         * Checks the SD volume state once per second, at most secondsToWait times. With 5, it
         * checks up to 5 times and sleeps up to about 5 seconds. It returns true as soon as the
         * state matches. A null status, a timeout or any exception gives false, and the final
         * state is logged.
         */
        private boolean waitForExternalStorageState( String status, int secondsToWait) {
            String extStoragePath = System.getenv("SECURE_STORAGE_SDCARD");
            IMountService ms = IMountService.Stub.asInterface(ServiceManager.getService("mount"));
            int sleepTotal = 0;
            try {
                while( status != null && sleepTotal < secondsToWait) {
                    if (status.equals(ms.getVolumeState(extStoragePath))) {
                        return true;
                    }
                    Thread.sleep(1000);
                    sleepTotal++;
                }
            } catch (Exception e) {
                // drop through and return false
            }
            try {
                Log.d("SettingsService","waitForExternaStorageState(): SDCard state = "+ms.getVolumeState(extStoragePath));
            } catch (Exception e) {
                Log.w("SettingsService", "Failed talking with mount service", e);
            }
            return false;
        }
    }

    /**
     * DEBUG is declared false and never changed in this class, so these messages are skipped.
     */
    private void DEBUG_LOG(String debugString){
        if(DEBUG) {
            Log.v("SettingsService",debugString);
        }
    }

}
