// Stand-in for the device's part of the start: registers the platform stand-ins with the host (Robolectric)
// before it creates and binds the framework's services, and serves with state the platform services Robolectric
// answers only with defaults (window, location, alarm, device policy and package binders, activity manager,
// package manager and installer, the settings provider's bookmarks). Its shadows are named in src/test/resources/robolectric.properties.
package com.symbol.osx.device;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.Application;
import android.app.ApplicationPackageManager;
import android.app.IActivityManager;
import android.app.IAlarmManager;
import android.app.IApplicationThread;
import android.app.ProfilerInfo;
import android.app.admin.DevicePolicyManager;
import android.app.admin.IDevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.ILocationManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.storage.IMountService;
import android.os.storage.MountService;
import android.os.storage.VolumeInfo;
import android.provider.Settings;
import android.view.IWindowManager;

import com.android.internal.content.InstallLocationUtils;
import com.android.inputmethod.latin.IRemoteSettingsService;
import com.android.inputmethod.latin.RemoteSettingsService;
import com.symbol.osx.applist.AppListService;
import com.symbol.osx.applist.IAppListManager;
import com.symbol.osx.lockservice.LockPatternManager;
import com.symbol.osx.multiuser.MultiUserManager;
import com.symbol.osx.mxaddonservice.MxAddonServiceManager;
import com.symbol.osx.proxyframework.IPrivilegedCommandRunner;
import com.symbol.osx.proxyframework.PrivilegedCommandRunner;
import com.symbol.osx.proxyframework.settingshelper.ISettingsServiceHelper;
import com.symbol.osx.proxyframework.settingshelper.SettingsServiceHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class DeviceStandIn {

    /** Registers every device stand-in with the host; call once per Robolectric environment. */
    public static void register() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService("multiuser", new MultiUserManager(app));
        context.setSystemService("mxaddonservice", new MxAddonServiceManager(app));
        context.setSystemService("lock_pattern", new LockPatternManager());

        ShadowServiceManager.addBinderService("app_list", IAppListManager.class, new AppListService());
        ShadowServiceManager.addBinderService("mount", IMountService.class, new MountService("/storage/sdcard0", "/storage/sdcard1"));
        // Platform binders Robolectric answers only with defaults: served with state, called members only
        ShadowServiceManager.addBinderService(Context.WINDOW_SERVICE, IWindowManager.class,
                ReflectionHelpers.createDelegatingProxy(IWindowManager.class, new WindowManagerStandIn()));
        ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class,
                ReflectionHelpers.createDelegatingProxy(ILocationManager.class, new LocationStandIn(app)));
        ShadowServiceManager.addBinderService(Context.ALARM_SERVICE, IAlarmManager.class,
                ReflectionHelpers.createDelegatingProxy(IAlarmManager.class, new AlarmStandIn()));
        ShadowServiceManager.addBinderService(Context.DEVICE_POLICY_SERVICE, IDevicePolicyManager.class,
                ReflectionHelpers.createDelegatingProxy(IDevicePolicyManager.class, new DevicePolicyStandIn(app)));
        ShadowServiceManager.addBinderService("package", IPackageManager.class,
                ReflectionHelpers.createDelegatingProxy(IPackageManager.class, new PackageServiceStandIn(app)));
        ActivityManagerNativeStandIn.sDefault = ReflectionHelpers.createDelegatingProxy(IActivityManager.class,
                new ActivityManagerStandIn(app.getResources().getConfiguration()));
        Robolectric.setupContentProvider(BookmarksStandIn.class, Settings.AUTHORITY);

        ShadowApplication shadowApp = shadowOf(app);
        answerBind(shadowApp, ISettingsServiceHelper.class.getName(), "com.symbol.osx.proxyframework.settingshelper",
                new SettingsServiceHelper(app).asBinder());
        answerBind(shadowApp, IRemoteSettingsService.class.getName(), "com.android.inputmethod.latin",
                new RemoteSettingsService().asBinder());
        Intent runner = new Intent(IPrivilegedCommandRunner.class.getName()).setPackage(app.getPackageName());
        answerBind(shadowApp, runner.getAction(), app.getPackageName(),
                Robolectric.buildService(PrivilegedCommandRunner.class, runner).create().get().onBind(runner));
    }

    private static void answerBind(ShadowApplication shadowApp, String action, String pkg, IBinder binder) {
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setPackage(pkg),
                new ComponentName(pkg, action), binder);
    }

    // The window manager's animation scales (window, transition, animator).
    private static final class WindowManagerStandIn {
        private final float[] mScales = {1f, 1f, 1f};

        public synchronized float[] getAnimationScales() {
            return mScales.clone();
        }

        public synchronized void setAnimationScales(float[] scales) {
            System.arraycopy(scales, 0, mScales, 0, Math.min(scales.length, mScales.length));
        }
    }

    // Location providers follow each user's Settings.Secure.LOCATION_MODE: 1 sensors (gps), 2 network, 3 both.
    private static final class LocationStandIn {
        private final Context mContext;

        LocationStandIn(Context context) {
            mContext = context;
        }

        public boolean isProviderEnabledForUser(String provider, int userId) {
            int mode = Settings.Secure.getIntForUser(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE, 0, userId);
            int bit = LocationManager.GPS_PROVIDER.equals(provider) ? 1 : LocationManager.NETWORK_PROVIDER.equals(provider) ? 2 : 0;
            return (mode & bit) != 0;
        }
    }

    // The alarm manager service sets the wall clock.
    private static final class AlarmStandIn {
        public boolean setTime(long millis) {
            return SystemClock.setCurrentTimeMillis(millis);
        }
    }

    // The device policy service activates an admin in the host's DevicePolicyManager.
    private static final class DevicePolicyStandIn {
        private final Context mContext;

        DevicePolicyStandIn(Context context) {
            mContext = context;
        }

        public void setActiveAdmin(ComponentName admin, boolean refreshing, int userHandle) {
            // The refreshing flag and userHandle are ignored here, so the admin becomes active
            // only in the host's DevicePolicyManager. The platform's device policy service records
            // the admin for the given user.
            shadowOf(mContext.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        }
    }

    // The package service's default install location, kept in Settings.Global.DEFAULT_INSTALL_LOCATION.
    private static final class PackageServiceStandIn {
        private final Context mContext;

        PackageServiceStandIn(Context context) {
            mContext = context;
        }

        public int getInstallLocation() {
            return Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.DEFAULT_INSTALL_LOCATION,
                    InstallLocationUtils.APP_INSTALL_AUTO);
        }
    }

    // The activity manager's global configuration; it starts activities through the application, where the host records them.
    private static final class ActivityManagerStandIn {
        private Configuration mConfiguration;

        ActivityManagerStandIn(Configuration configuration) {
            mConfiguration = new Configuration(configuration);
        }

        public synchronized Configuration getConfiguration() {
            return new Configuration(mConfiguration);
        }

        /**
         * Here the given configuration replaces the stored one whole and true comes back with no
         * permission check. The platform activity manager merges in only the fields that differ
         * and requires permission to change the configuration.
         */
        public synchronized boolean updateConfiguration(Configuration values) {
            mConfiguration = new Configuration(values);
            return true;
        }

        public int startActivity(IApplicationThread caller, String callingPackage, Intent intent, String resolvedType,
                IBinder resultTo, String resultWho, int requestCode, int flags, ProfilerInfo profilerInfo, Bundle options) {
            // Only the intent and options are used here, and START_SUCCESS is returned whatever
            // the intent. The platform resolves the intent first and can answer an error code such
            // as START_INTENT_NOT_RESOLVED.
            RuntimeEnvironment.getApplication().startActivity(intent, options);
            return ActivityManager.START_SUCCESS;
        }
    }

    /** ActivityManagerNative.getDefault() answers the activity manager stand-in (Robolectric's is a null proxy). */
    @Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
    public static class ActivityManagerNativeStandIn {
        static IActivityManager sDefault;

        @Implementation
        protected static IActivityManager getDefault() {
            return sDefault;
        }
    }

    /**
     * The package manager's HOME candidates, package moves between internal storage and the SD card, and the size
     * query for a package that is not installed (Robolectric lists no HOME candidates, offers no volumes, never calls
     * back and answers an unknown package with no stats).
     */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class PackageManagerStandIn extends ShadowApplicationPackageManager {
        private final List<PackageManager.MoveCallback> mCallbacks = new ArrayList<PackageManager.MoveCallback>();
        private final List<Handler> mHandlers = new ArrayList<Handler>();
        private int mMoveId;

        // The installed activities that resolve HOME; no current default is named.
        @Implementation
        protected ComponentName getHomeActivities(List<ResolveInfo> outActivities) {
            outActivities.addAll(queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0));
            return null;
        }

        @Implementation
        protected List<VolumeInfo> getPackageCandidateVolumes(ApplicationInfo app) {
            // The same two volumes come back for any app: internal storage, whose fsUuid stays
            // null, and one private volume with fsUuid "sdcard1". The platform lists only the
            // mounted volumes the app may move to.
            VolumeInfo sdcard = new VolumeInfo("private:179,1", VolumeInfo.TYPE_PRIVATE, null, null);
            sdcard.fsUuid = "sdcard1";
            return Arrays.asList(new VolumeInfo(VolumeInfo.ID_PRIVATE_INTERNAL, VolumeInfo.TYPE_PRIVATE, null, null), sdcard);
        }

        @Implementation
        protected synchronized void registerMoveCallback(PackageManager.MoveCallback callback, Handler handler) {
            mCallbacks.add(callback);
            mHandlers.add(handler);
        }

        @Implementation
        protected synchronized void unregisterMoveCallback(Object callback) {
            int i = mCallbacks.indexOf(callback);
            if (i >= 0) {
                mCallbacks.remove(i);
                mHandlers.remove(i);
            }
        }

        // An unknown package's stats are named for it and did not succeed, as the device answers.
        @Implementation
        protected void getPackageSizeInfoAsUser(String packageName, int userId, Object observer) {
            if (getInternalMutablePackageInfo(packageName) != null) {
                super.getPackageSizeInfoAsUser(packageName, userId, observer);
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    ((IPackageStatsObserver) observer).onGetStatsCompleted(new PackageStats(packageName), false);
                } catch (RemoteException e) {
                    throw e.rethrowFromSystemServer();
                }
            });
        }

        @Implementation
        protected synchronized int movePackage(String packageName, VolumeInfo vol) {
            // The move takes effect at once here: a known package only has its volumeUuid and
            // external-storage flag changed, and each callback is posted just the final status
            // with -1 as the time estimate. The platform copies the data and reports progress
            // before the end.
            final int moveId = ++mMoveId;
            PackageInfo info = getInternalMutablePackageInfo(packageName);
            final int status = info == null ? PackageManager.MOVE_FAILED_DOESNT_EXIST : PackageManager.MOVE_SUCCEEDED;
            if (status == PackageManager.MOVE_SUCCEEDED) {
                info.applicationInfo.volumeUuid = vol.fsUuid;
                if (vol.fsUuid == null) {
                    info.applicationInfo.flags &= ~ApplicationInfo.FLAG_EXTERNAL_STORAGE;
                } else {
                    info.applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
                }
            }
            for (int i = 0; i < mCallbacks.size(); i++) {
                final PackageManager.MoveCallback callback = mCallbacks.get(i);
                mHandlers.get(i).post(() -> callback.onStatusChanged(moveId, status, -1));
            }
            return moveId;
        }
    }

    /**
     * An installer session installs what was written to it, as the device's installer does (Robolectric's drops it):
     * commit parses the package file, installs it in the host's package manager and sends the status receiver the outcome.
     */
    @Implements(value = PackageInstaller.Session.class)
    public static class PackageInstallerSessionStandIn extends ShadowPackageInstaller.ShadowSession {
        private File mFile;

        @Implementation
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
            // Name, offset and length are ignored here, and every call starts a new temporary
            // file, so commit installs only the last file written. A platform session keeps each
            // named file and installs them together.
            mFile = File.createTempFile("session", ".apk");
            mFile.deleteOnExit();
            return new FileOutputStream(mFile);
        }

        @Implementation
        protected void commit(IntentSender statusReceiver) {
            Application app = RuntimeEnvironment.getApplication();
            PackageInfo info = app.getPackageManager().getPackageArchiveInfo(mFile.getPath(), 0);
            Intent result = new Intent();
            if (info == null) {
                result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID)
                        .putExtra(PackageInstaller.EXTRA_LEGACY_STATUS, PackageManager.INSTALL_FAILED_INVALID_APK);
            } else {
                shadowOf(app.getPackageManager()).installPackage(info);
                result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                        .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, info.packageName);
            }
            try {
                statusReceiver.sendIntent(app, 0, result, null, null);
            } catch (IntentSender.SendIntentException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // The bookmarks of the settings provider (content://settings/bookmarks), as Settings.Bookmarks uses them.
    public static final class BookmarksStandIn extends ContentProvider {
        private final List<ContentValues> mRows = new ArrayList<ContentValues>();
        private long mNextId = 1;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The sort order is ignored here and rows come back in insertion order, while the
            // platform settings provider sorts them as asked.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : mRows) {
                if (matches(row, selection, args)) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        values[i] = row.get(projection[i]);
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            row.put(Settings.Bookmarks.ID, mNextId);
            mRows.add(row);
            return ContentUris.withAppendedId(uri, mNextId++);
        }

        @Override
        public synchronized int delete(Uri uri, String selection, String[] args) {
            int count = 0;
            for (Iterator<ContentValues> it = mRows.iterator(); it.hasNext();) {
                if (matches(it.next(), selection, args)) {
                    it.remove();
                    count++;
                }
            }
            return count;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change no row here and report 0, whereas the platform settings provider
            // updates the bookmarks that match.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        // Selections are "column=?" with one argument, as Settings.Bookmarks passes them.
        private static boolean matches(ContentValues row, String selection, String[] args) {
            return selection == null
                    || String.valueOf(row.get(selection.substring(0, selection.indexOf("=?")))).equals(args[0]);
        }
    }
}
