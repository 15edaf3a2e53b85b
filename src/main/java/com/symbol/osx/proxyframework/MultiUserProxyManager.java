/*
 * An Android bound service that exposes user accounts, passwords, locking, USB modes, protected
 * processes and emergency apps to other apps over Binder. Most calls are forwarded to a
 * MultiUserManager that onCreate fetches with getSystemService. onBind returns one shared stub.
 * Each stub method may first check the caller's MULTIUSER_CHANGE permission and may test system
 * properties. It then calls the manager if it exists, or else returns a fixed fallback such as
 * false, -1, null, an empty string or an empty list. Both manager handles are static, so every
 * instance of the service in the process shares them.
 */
package com.symbol.osx.proxyframework;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.util.Log;

import com.symbol.osx.multiuser.MultiUserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Clients reach this service only through the Binder returned by onBind. Apart from the two
 * manager handles and the log flags, its fields hold no state per client.
 */
public class MultiUserProxyManager extends Service {

    
    /**
     * Set again on every onCreate, so the last service instance created in the process decides its
     * value. It may be null when the "multiuser" system service is absent. Every stub method that
     * uses it tests it for null first.
     */
    private static MultiUserManager mMultiUserManager = null;
    /**
     * Looked up only on the first onCreate that finds it null, and then kept for the life of the
     * process. In this class only setUsbMassStorageMode uses it.
     */
    private static StorageManager mStorageManager = null;
    /**
     * Switches DEBUG_LOG output on or off. Nothing in this class assigns it, so it stays false
     * unless the initializer is changed. Callers still build their message strings either way.
     */
    private static boolean DEBUG = false;
    /**
     * Copied from DEBUG once, when the class is initialized. A later change to DEBUG does not
     * reach this field.
     */
    private static boolean localLOGV = DEBUG;
    /**
     * Read once, when the class loads, from the platform low-RAM property, with false as the
     * default. When it is true, enableDataSeparation, disableDataSeparation and deleteUserData
     * return false right after the permission check, without calling the manager.
     */
    private static final boolean DS_NOT_SUPPORTED = SystemProperties
            .getBoolean("ro.config.low_ram", false);
    /**
     * One stub per service instance, created along with the service. Every client that binds gets
     * this same object, so any state in the stub would be shared by all callers.
     */
    private final IMultiUserProxyManagerStub mBinder = new IMultiUserProxyManagerStub();

    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // This lookup runs on every creation with no null guard, unlike the StorageManager lookup
        // below. A null result is stored as it is and makes every stub method take its fallback
        // path.
        mMultiUserManager = (MultiUserManager) getSystemService("multiuser");
        // The guard means a StorageManager already stored by an earlier instance is reused and not
        // fetched again.
        if (mStorageManager == null) {
            mStorageManager = (StorageManager) getSystemService("storage");
            if (mStorageManager == null) {
                // A lookup failure is only logged. Creation still completes, and the stub is still
                // returned from onBind.
                Log.e("MultiUserService", "Failed to get StorageManager");
            }
        }

    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // The Intent is ignored. Every bind request, whatever its action or extras, gets the same
        // stub.
        return mBinder;
    }

    /**
     * Binder stub whose methods run on the service's Binder threads. There,
     * enforceCallingPermission sees the identity of the remote process that made the call. It is
     * an inner class so that it can reach the outer Service's permission check and DEBUG_LOG.
     */
    private class IMultiUserProxyManagerStub extends
            IMultiUserProxyManager.Stub {

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#addUser(java
         * .lang.String)
         */
        @Override
        public boolean addUser(String user) {
            // The permission check comes first. A caller without the permission gets a
            // SecurityException and the manager is never reached, even when the manager is null.
            enforceChangePermission();
            // A null manager yields false, so callers cannot tell "no manager" apart from a
            // refused add.
            return (mMultiUserManager != null) ? mMultiUserManager
                    .addUser(user) : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#deleteUser(
         * java.lang.String)
         */
        @Override
        public boolean deleteUser(String user) {
            // Same order as addUser: check the permission, then delegate, with false as the
            // fallback.
            enforceChangePermission();
            return (mMultiUserManager != null) ? mMultiUserManager
                    .deleteUser(user) : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#getUsers()
         */
        @Override
        public List<String> getUsers() {
            // Listing users also requires the change permission, not only the methods that modify
            // them.
            enforceChangePermission();
            // On a null manager, callers get an empty read-only list, so they can iterate without
            // a null check. Calling add on it would throw UnsupportedOperationException.
            return (mMultiUserManager != null) ? mMultiUserManager.getUsers()
                    : Collections.unmodifiableList(new ArrayList<String>());
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#getUserEnabled
         * (java.lang.String)
         */
        @Override
        public boolean getUserEnabled(String user) {
            // Reading one user's enabled state also requires the change permission. False covers
            // both "disabled" and "no manager".
            enforceChangePermission();
            return (mMultiUserManager != null) ? mMultiUserManager
                    .getUserEnabled(user) : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#enableUser(
         * java.lang.String)
         */
        @Override
        public boolean enableUser(String user) {
            // The boolean from the manager is passed through unchanged.
            enforceChangePermission();
            return (mMultiUserManager != null) ? mMultiUserManager
                    .enableUser(user) : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#disableUser
         * (java.lang.String)
         */
        @Override
        public boolean disableUser(String user) {
            // Mirrors enableUser, with the same permission gate and the same false fallback.
            enforceChangePermission();
            return (mMultiUserManager != null) ? mMultiUserManager
                    .disableUser(user) : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#setUserPassword
         * (java.lang.String, java.lang.String, int)
         */
        @Override
        public boolean setUserPassword(String user, String pass, int flags) {
            // The user, password and flags go to the manager unchanged. This class neither reads
            // nor validates flags.
            enforceChangePermission();
            return (mMultiUserManager != null) ? mMultiUserManager
                    .setUserPassword(user, pass, flags) : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#remoteLogin(
         * java.lang.String, java.lang.String, int)
         */
        @Override
        public boolean remoteLogin(String username, String password,
                int remoteResult) {
            // Only the user name goes into the debug message; the password is not logged. There is
            // no enforceChangePermission call on this path, so any bound client can reach the
            // manager's remoteLogin.
            DEBUG_LOG("remote login user=[" + username + "]");
            // remoteResult is forwarded unchanged, and its meaning is decided by the manager.
            return (mMultiUserManager != null) ? mMultiUserManager.remoteLogin(
                    username, password, remoteResult) : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#enableRemoteAuth
         * ()
         */
        @Override
        public boolean enableRemoteAuth() {
            // Permission-gated toggle. isRemoteAuthEnabled, further down, reads the same setting
            // without a permission check.
            enforceChangePermission();
            return (mMultiUserManager != null) ? mMultiUserManager
                    .enableRemoteAuth() : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#disableRemoteAuth
         * ()
         */
        @Override
        public boolean disableRemoteAuth() {
            // Same pattern as enableRemoteAuth: check the permission, then delegate, with false as
            // the fallback.
            enforceChangePermission();
            return (mMultiUserManager != null) ? mMultiUserManager
                    .disableRemoteAuth() : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#setServerCredentials
         * (java.lang.String, int, int, java.lang.String)
         */
        @Override
        public boolean setServerCredentials(String serverIP, int port,
                int encryptionType, String base) {
            // Address, port, encryption type and base string are forwarded unchanged. No range or
            // format check happens here; for example, a negative port reaches the manager as it
            // is.
            enforceChangePermission();
            return (mMultiUserManager != null) ? mMultiUserManager
                    .setServerCredentials(serverIP, port, encryptionType,
                            base) : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#getServerCredentials
         * ()
         */
        @Override
        public String getServerCredentials() {
            // The fallback here is null, unlike the empty string of getActiveUser. Callers have to
            // handle a null result from this method.
            enforceChangePermission();
            return (mMultiUserManager != null) ? mMultiUserManager
                    .getServerCredentials() : null;
        }

        /*
         * (non-Javadoc)
         * @see com.symbol.osx.proxyframework.IMultiUserProxyManager#lockNow()
         */
        @Override
        public void lockNow() {
            // No permission check here. A null manager makes this a silent no-op, and nothing
            // tells the caller the lock did not happen.
            if (mMultiUserManager != null) {
                mMultiUserManager.lockNow();
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#gotoSleep(long)
         */
        @Override
        public void gotoSleep(long locktimeout) {
            // locktimeout is passed as it is; this class neither checks nor converts it. Like
            // lockNow, it runs without a permission check.
            if (mMultiUserManager != null) {
                mMultiUserManager.gotoSleep(locktimeout);
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#suspendDevice
         * ()
         */
        @Override
        public void suspendDevice() {
            // Unguarded by permission. enableMultiUser also calls this method, directly on the
            // manager, as part of its suspend and resume cycle.
            if (mMultiUserManager != null) {
                mMultiUserManager.suspendDevice();
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#resumeDevice
         * ()
         */
        @Override
        public void resumeDevice() {
            // Resume is also issued internally after enableMultiUser, enableDataSeparation and
            // logout, so the manager may receive it without any client asking for it.
            if (mMultiUserManager != null) {
                mMultiUserManager.resumeDevice();
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#rebootDevice
         * ()
         */
        @Override
        public void rebootDevice() {
            // Unlike the other power calls above, reboot requires the permission. The check runs
            // even when the manager is null, in which case the call does nothing.
            enforceChangePermission();
            if (mMultiUserManager != null) {
                mMultiUserManager.rebootDevice();
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#addPreferredAct
         * (android.content.IntentFilter, int,
         * android.content.ComponentName[],
         * android.content.ComponentName)
         */
        @Override
        public void addPreferredAct(IntentFilter filter, int match,
                ComponentName[] set, ComponentName activity) {
            // Filter, match value, component array and chosen activity are forwarded unchanged.
            // This class does not check that activity is in set.
            enforceChangePermission();
            if (mMultiUserManager != null) {
                mMultiUserManager.addPreferredAct(filter, match, set, activity);
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#replacePreferredAct
         * (android.content.IntentFilter, int,
         * android.content.ComponentName[],
         * android.content.ComponentName)
         */
        @Override
        public void replacePreferredAct(IntentFilter filter, int match,
                ComponentName[] set, ComponentName activity) {
            // Same arguments and permission gate as addPreferredAct. Whether this replaces or adds
            // is decided by the manager.
            enforceChangePermission();
            if (mMultiUserManager != null) {
                mMultiUserManager.replacePreferredAct(filter, match, set,
                        activity);
            }
        }

        /*
         * (non-Javadoc)
         * @see com.symbol.osx.proxyframework.IMultiUserProxyManager#
         * clearPackagePreferredAct(java.lang.String)
         */
        @Override
        public void clearPackagePreferredAct(String packageName) {
            enforceChangePermission();
            // This if has no braces, so it governs only the next statement. Adding a second
            // statement here would make that one run unconditionally.
            if (mMultiUserManager != null)
                mMultiUserManager.clearPackagePreferredAct(packageName);
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#isRemoteAuthEnabled
         * ()
         */
        @Override
        public boolean isRemoteAuthEnabled() {
            // Readable without permission, unlike the two methods that change this setting.
            return (mMultiUserManager != null) ? mMultiUserManager
                    .isRemoteAuthEnabled() : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#setScreenUnlockAttempts
         * (int)
         */
        @Override
        public boolean setScreenUnlockAttempts(int data) {
            // The value is forwarded without a range check. Zero and negative numbers reach the
            // manager as they are.
            enforceChangePermission();
            return (mMultiUserManager != null) ? mMultiUserManager
                    .setScreenUnlockAttempts(data) : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#getScreenUnlockAttempts
         * ()
         */
        @Override
        public int getScreenUnlockAttempts() {
            // A -1 result from a null manager marks "no manager". It can be told apart only from
            // real counts, which are presumably zero or more.
            return (mMultiUserManager != null) ? mMultiUserManager
                    .getScreenUnlockAttempts() : -1;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#setCameraStatus
         * (boolean)
         */
        @Override
        public boolean setCameraStatus(boolean disable) {
            // Always throws, whatever the argument, before any permission check or call to the
            // manager.
            throw new UnsupportedOperationException();
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#getCameraStatus
         * ()
         */
        @Override
        public boolean getCameraStatus() {
            // Always throws, like setCameraStatus.
            throw new UnsupportedOperationException();
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#closeActiveUserApplications
         * ()
         */
        @Override
        public void closeActiveUserApplications() {
            // No permission check, and nothing is returned, so a null manager goes unnoticed by
            // the caller.
            if (mMultiUserManager != null) {
                mMultiUserManager.closeActiveUserApplications();
            }

        }

        /*
         * (non-Javadoc)
         * @see com.symbol.osx.proxyframework.IMultiUserProxyManager#
         * setEncryptedPassword(java.lang.String, java.lang.String)
         */
        @Override
        public boolean setEncryptedPassword(String user, String encCreds) {
            // encCreds is forwarded as an opaque string; this class does not decrypt or inspect
            // it.
            enforceChangePermission();
            return (mMultiUserManager != null) ? mMultiUserManager
                    .setEncryptedPassword(user, encCreds) : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#enableAdminPermission
         * (java.lang.String)
         */
        @Override
        public boolean enableAdminPermission(String user) {
            // Granting admin rights to another user requires the change permission.
            // userHasAdminPermission, further down, reads them without one.
            enforceChangePermission();
            return (mMultiUserManager != null) ? mMultiUserManager
                    .enableAdminPermission(user) : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#disableAdminPermission
         * (java.lang.String)
         */
        @Override
        public boolean disableAdminPermission(String user) {
            // Mirrors enableAdminPermission, with the same gate and the same false fallback.
            enforceChangePermission();
            return (mMultiUserManager != null) ? mMultiUserManager
                    .disableAdminPermission(user) : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#enableMultiUser
         * ()
         */
        @Override
        public boolean enableMultiUser() {
            // ret starts as false, so a null manager returns false without running the suspend and
            // resume steps.
            boolean ret = false;
            enforceChangePermission();
            if (mMultiUserManager != null) {
                // After the manager's result is stored, the device is suspended and then resumed.
                // This happens even when the manager returned false, so the caller's result and
                // the power cycle are independent.
                ret = mMultiUserManager.enableMultiUser();
                // Suspend has to come before resume. Swapping these two calls would leave the
                // device suspended at the end.
                mMultiUserManager.suspendDevice();
                mMultiUserManager.resumeDevice();
            }
            return ret;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#disableMultiUser
         * ()
         */
        @Override
        public boolean disableMultiUser() {
            // Unlike enableMultiUser, disabling does not cycle suspend and resume here.
            enforceChangePermission();
            return (mMultiUserManager != null) ? mMultiUserManager
                    .disableMultiUser() : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#enableDataSeparation
         * ()
         */
        @Override
        public boolean enableDataSeparation() {
            boolean ret = false;
            // The permission check runs before the platform gates. An unauthorized caller gets a
            // SecurityException even on a device where data separation is off.
            enforceChangePermission();
            // Two gates. A low-RAM device blocks the call, and so does an explicit false in the
            // complexmu property. An unset complexmu reads as true, so it allows the call. For
            // example, low_ram=false with complexmu unset goes on to the manager.
            if (DS_NOT_SUPPORTED
                    || (!SystemProperties.getBoolean(
                            "ro.symbol.osx.complexmu", true))) {
                return ret;
            }
            if (mMultiUserManager != null) {
                ret = mMultiUserManager.enableDataSeparation();
                // Resume follows whatever enableDataSeparation returned. It is skipped only when
                // the manager is null.
                mMultiUserManager.resumeDevice();
            }
            return ret;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#disableDataSeparation
         * ()
         */
        @Override
        public boolean disableDataSeparation() {
            boolean ret = false;
            enforceChangePermission();
            // Same two property gates as enableDataSeparation, checked after the permission.
            if (DS_NOT_SUPPORTED
                    || (!SystemProperties.getBoolean(
                            "ro.symbol.osx.complexmu", true))) {
                return ret;
            }
            if (mMultiUserManager != null) {
                ret = mMultiUserManager.disableDataSeparation();
                // The reboot is requested right after the manager call, whatever its result. The
                // caller receives ret only if rebootDevice returns to this method.
                mMultiUserManager.rebootDevice();
            }
            return ret;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#deleteUserData
         * (java.lang.String)
         */
        @Override
        public boolean deleteUserData(String user) {
            enforceChangePermission();
            // Same property gates as the data-separation toggles. Here they run after the
            // permission check and return false directly.
            if (DS_NOT_SUPPORTED
                    || (!SystemProperties.getBoolean(
                            "ro.symbol.osx.complexmu", true))) {
                return false;
            }
            return (mMultiUserManager != null) ? mMultiUserManager
                    .deleteUserData(user) : false;
        }

        /*
         * (non-Javadoc)
         * @see com.symbol.osx.proxyframework.IMultiUserProxyManager#
         * clearLock()
         */
        @Override
        public void clearLock() {
            // Clearing the lock requires the permission. A null manager makes this a no-op with no
            // signal to the caller.
            enforceChangePermission();
            if (mMultiUserManager != null) {
                mMultiUserManager.clearLock();
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#saveLockPassword
         * (java.lang.String)
         */
        @Override
        public void saveLockPassword(String password) {
            enforceChangePermission();
            if (mMultiUserManager != null) {
                // The password is passed as it is, with no complexity or history check here.
                // validateComplexPassword and checkPasswordHistory are separate calls that a
                // client would have to make itself.
                mMultiUserManager.saveLockPassword(password);
            }
        }

        /*
         * (non-Javadoc)
         * @see com.symbol.osx.proxyframework.IMultiUserProxyManager#
         * isLockPasswordEnabled()
         */
        @Override
        public boolean isLockPasswordEnabled() {
            // Even this read requires the change permission, unlike isMultiUserEnabled and similar
            // getters.
            enforceChangePermission();
            return (mMultiUserManager != null) ? mMultiUserManager
                    .isLockPasswordEnabled() : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#getActiveUser()
         */
        @Override
        public String getActiveUser() {
            // The fallback is an empty string, not null. With no manager, callers see "" as if no
            // user were active.
            return (mMultiUserManager != null) ? mMultiUserManager
                    .getActiveUser() : "";
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#getPasswordDaysLeft
         * ()
         */
        @Override
        public int getPasswordDaysLeft() {
            // -1 is the fallback. Whether the manager itself can also return -1 is not decided
            // here.
            return (mMultiUserManager != null) ? mMultiUserManager
                    .getPasswordDaysLeft() : -1;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#setPasswordWarnThreshold
         * (int)
         */
        @Override
        public void setPasswordWarnThreshold(int warnDays) {
            // No permission check. warnDays reaches the manager unvalidated, and a null manager
            // drops the call silently.
            if (mMultiUserManager != null) {
                mMultiUserManager.setPasswordWarnThreshold(warnDays);
            }
        }

        /* (non-Javadoc)
         * @see com.symbol.osx.proxyframework.IMultiUserProxyManager#setPasswordExpirationThreshold(int)
         */
        @Override
        public void setPasswordExpirationThreshold(int expirationDays) {
            // Same shape as setPasswordWarnThreshold: no permission check, and the value is
            // forwarded without a range check.
            if (mMultiUserManager != null) {
                mMultiUserManager.setPasswordExpirationThreshold(expirationDays);
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#getPasswordWarnThreshold
         * ()
         */
        @Override
        public int getPasswordWarnThreshold() {
            // A -1 result from a null manager marks the same "no manager" case as the other int
            // getters.
            return (mMultiUserManager != null) ? mMultiUserManager
                    .getPasswordWarnThreshold() : -1;
        }

        /* (non-Javadoc)
         * @see com.symbol.osx.proxyframework.IMultiUserProxyManager#getPasswordExpirationThreshold()
         */
        @Override
        public int getPasswordExpirationThreshold() {
            // Pairs with setPasswordExpirationThreshold, with the same -1 fallback.
            return (mMultiUserManager != null) ? mMultiUserManager
                    .getPasswordExpirationThreshold() : -1;
        }
        
        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#isMultiUserEnabled
         * ()
         */
        @Override
        public boolean isMultiUserEnabled() {
            // Readable by any bound client. False covers both "disabled" and "no manager".
            return (mMultiUserManager != null) ? mMultiUserManager
                    .isMultiUserEnabled() : false;

        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#isDataSeparationEnabled
         * ()
         */
        @Override
        public boolean isDataSeparationEnabled() {
            // Reports the manager's state directly. It does not test the low-RAM or complexmu
            // gates that the data-separation toggles check.
            return (mMultiUserManager != null) ? mMultiUserManager
                    .isDataSeparationEnabled() : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#isDsModeEnabled()
         */
        @Override
        public boolean isDsModeEnabled() {
            // A plain delegation with a false fallback. Its relation to isDataSeparationEnabled is
            // decided by the manager.
            return (mMultiUserManager != null) ? mMultiUserManager
                    .isDsModeEnabled() : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#setUsbMassStorageMode
         * (boolean)
         */
        @Override
        public boolean setUsbMassStorageMode(boolean enable) {
            enforceChangePermission();
            // The property is tested as a substring. A value such as "mtp,ums" passes, while an
            // unset property reads as "" and fails. The permission check runs first, so an
            // unauthorized caller gets a SecurityException and not this exception.
            if (!SystemProperties.get("ro.symbol.osx.usbfunctions", "")
                    .contains("ums")) {
                throw new UnsupportedOperationException(
                        "UMS not Supported on Device");
            }
            boolean enableUsb = false;
            if (mMultiUserManager != null) {
                // Only the disable path touches StorageManager. An active mass-storage share is
                // switched off before the manager is told the new mode, so the share is not left
                // running. The enable path skips this block.
                if ( enable == false ) {
                    if (mStorageManager.isUsbMassStorageEnabled()) {
                        mStorageManager.disableUsbMassStorage();
                    }
                }
                // The result comes only from the manager, not from the StorageManager calls above.
                enableUsb = mMultiUserManager.setUsbMassStorageMode(enable);
            }
            return enableUsb;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#getUsbMassStorageMode()
         */
        @Override
        public boolean getUsbMassStorageMode() {
            // Same "ums" gate as the setter. This getter has no permission check, though.
            if (!SystemProperties.get("ro.symbol.osx.usbfunctions", "")
                    .contains("ums")) {
                throw new UnsupportedOperationException(
                        "UMS not Supported on Device");
            }
            // False is returned both for a disabled mode and for a null manager.
            return (mMultiUserManager != null) ? mMultiUserManager
                    .getUsbMassStorageMode() : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#enableComplexPasswdPolicy()
         */
        @Override
        public boolean enableComplexPasswdPolicy() {
            // Any bound client may call this method; the matching disable method, below, requires
            // the permission.
            return (mMultiUserManager != null) ? mMultiUserManager
                    .enableComplexPasswdPolicy() : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#disableComplexPasswdPolicy()
         */
        @Override
        public boolean disableComplexPasswdPolicy() {
            // Requires the change permission before delegating, with a false fallback.
            enforceChangePermission();
            return (mMultiUserManager != null) ? mMultiUserManager
                    .disableComplexPasswdPolicy() : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#isComplexPasswdPolicyActive()
         */
        @Override
        public boolean isComplexPasswdPolicyActive() {
            // A state query without permission, with false as the fallback.
            return (mMultiUserManager != null) ? mMultiUserManager
                    .isComplexPasswdPolicyActive() : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#validateComplexPassword(java.lang.String)
         */
        @Override
        public boolean validateComplexPassword(String password){
            // The password is checked by the manager. A null manager makes every password fail
            // validation.
            return (mMultiUserManager != null) ? mMultiUserManager
                    .validateComplexPassword(password) : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#enablePasswordHistory()
         */
        @Override
        public boolean enablePasswordHistory() {
            // Callable without permission; disablePasswordHistory, below, requires it.
            return (mMultiUserManager != null) ? mMultiUserManager
                    .enablePasswordHistory() : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#disablePasswordHistory()
         */
        @Override
        public boolean disablePasswordHistory() {
            // Same gate and fallback as the other permission-checked toggles.
            enforceChangePermission();
            return (mMultiUserManager != null) ? mMultiUserManager
                    .disablePasswordHistory() : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#isPasswordHistoryActive()
         */
        @Override
        public boolean isPasswordHistoryActive() {
            return (mMultiUserManager != null) ? mMultiUserManager
                    .isPasswordHistoryActive() : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#setPasswordHistorySize(int)
         */
        @Override
        public boolean setPasswordHistorySize(int size){
            // The size is forwarded unchanged. Zero or a negative size reaches the manager as it
            // is.
            enforceChangePermission();
            return (mMultiUserManager != null) ? mMultiUserManager
                    .setPasswordHistorySize(size) : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#getPasswordHistorySize()
         */
        @Override
        public int getPasswordHistorySize() {
            // -1 stands for "no manager", in the same way as the other int getters.
            return (mMultiUserManager != null) ? mMultiUserManager
                    .getPasswordHistorySize() : -1;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#checkPasswordHistory(java.lang.String)
         */
        @Override
        public boolean checkPasswordHistory(String password) {
            // A null manager returns false, so every password looks as if it failed the history
            // check.
            return (mMultiUserManager != null) ? mMultiUserManager
                    .checkPasswordHistory(password) : false;
        }

        /*
         * (non-Javadoc)
         * @see 
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#setAdbDebugMode(boolean)
         */
        @Override
        public boolean setAdbDebugMode(boolean enable){
            enforceChangePermission();
            // Starts as false, so the null-manager branch returns false.
            boolean adbDebugMode = false;
            if( mMultiUserManager != null) {
                adbDebugMode = mMultiUserManager.setAdbDebugMode( enable );
            } else {
                // The null manager is reported only through DEBUG_LOG, which prints only while
                // DEBUG is true.
                DEBUG_LOG("mMultiUserManager is null");
            }
            return adbDebugMode;
        }

        /*
         * (non-Javadoc)
         * @see 
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#getAdbDebugMode()
         */
        @Override
        public boolean getAdbDebugMode(){
            // No permission is needed to read the mode, only to change it.
            return (mMultiUserManager != null) ? mMultiUserManager
                    .getAdbDebugMode() : false;
        }

        /*
         * (non-Javadoc)
         * @see 
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#getBrowserAppMode()
         */
        @Override
        public boolean getBrowserAppMode(){
            return (mMultiUserManager != null) ? mMultiUserManager
                    .getBrowserAppMode() : false;
        }

        /*
         * (non-Javadoc)
         * @see 
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#setBrowserAppMode(boolean)
         */
        @Override
        public boolean setBrowserAppMode(boolean enable) {
            // Permission-gated setter with a false fallback.
            enforceChangePermission();
            return (mMultiUserManager != null) ? mMultiUserManager
                    .setBrowserAppMode(enable) : false;
        }

        /*
         * (non-Javadoc)
         * @see 
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#setPassword(java.lang.String, java.lang.String)
         */
        @Override
        public boolean setPassword(String currPassword, String newPassword) {
            // Both passwords are forwarded without a permission check. The manager decides whether
            // currPassword matches.
            return (mMultiUserManager != null) ? mMultiUserManager
                    .setPassword(currPassword, newPassword) : false;
        }
              

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#login(java.lang.String, java.lang.String)
         */
        @Override
        public boolean login(String user, String pass) {
            // Only the user name is logged. Neither this method nor cachedLogin checks the
            // permission.
            DEBUG_LOG("login user=[" + user + "]");
            return (mMultiUserManager != null) ? mMultiUserManager.login(user, pass) : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#cachedLogin(java.lang.String, java.lang.String)
         */
        @Override
        public boolean cachedLogin(String username, String password) {
            // Same logging and fallback as login. The difference between the two paths lies in the
            // manager.
            DEBUG_LOG("cachedLogin user=[" + username + "]");
            return (mMultiUserManager != null) ? mMultiUserManager.cachedLogin(username, password) : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#logout()
         */
        @Override
        public boolean logout() {
            boolean ret = false;
            // ret stays false when the manager is null, and then no resume is issued.
            if (mMultiUserManager != null) {
                ret = mMultiUserManager.logout();
                // The device is resumed after the manager's logout, even if logout returned false.
                mMultiUserManager.resumeDevice();
            }
            return ret;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#hasAdminPermission()
         */
        @Override
        public boolean hasAdminPermission() {
            // Checks the calling context through the manager. This class passes no caller
            // identity.
            return (mMultiUserManager != null) ? mMultiUserManager
                    .hasAdminPermission() : false;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.symbol.osx.proxyframework.IMultiUserProxyManager#userHasAdminPermission(java.lang.String)
         */
        @Override
        public boolean userHasAdminPermission(String user) {
            // No permission check, so any bound client can ask about any user's admin rights.
            return (mMultiUserManager != null) ? mMultiUserManager
                    .userHasAdminPermission(user) : false;
        }

        /*
        * (non-Javadoc)
        * @see
        * com.symbol.osx.proxyframework.IMultiUserProxyManager#addProtectedProcess(java.lang.String)
        */
        @Override
        public boolean addProtectedProcess(String procName) {
            // The process name is forwarded unchanged; duplicate handling is left to the manager.
            enforceChangePermission();
            return (mMultiUserManager != null) ? mMultiUserManager
                .addProtectedProcess(procName) : false;
        }

        /*
        * (non-Javadoc)
        * @see
        * com.symbol.osx.proxyframework.IMultiUserProxyManager#removeProtectedProcess(java.lang.String)
        */
        @Override
        public boolean removeProtectedProcess(String procName) {
            // Mirrors addProtectedProcess, with the same permission gate.
            enforceChangePermission();
            return (mMultiUserManager != null) ? mMultiUserManager
                .removeProtectedProcess(procName) : false;
        }

        /*
        * (non-Javadoc)
        * @see
        * com.symbol.osx.proxyframework.IMultiUserProxyManager#getProtectedProcesses(int)
        */
        @Override
        public List<String> getProtectedProcesses(int flags) {
            // flags is passed through. With no manager, the result is an empty read-only list, as
            // in getUsers.
            return (mMultiUserManager != null) ? mMultiUserManager
                .getProtectedProcesses(flags) : Collections.unmodifiableList(
                    new ArrayList<String>());
        }

        /*
        * (non-Javadoc)
        * @see
        * com.symbol.osx.proxyframework.IMultiUserProxyManager#getEmergencyApps()
        */
        @Override
        public List<String> getEmergencyApps() {
            // Same empty read-only fallback as the other list getters, with no permission needed.
            return (mMultiUserManager != null) ? mMultiUserManager
                    .getEmergencyApps() : Collections.unmodifiableList(
                    new ArrayList<String>());
        }


        /*
        * (non-Javadoc)
        * @see
        * com.symbol.osx.proxyframework.IMultiUserProxyManager#addEmergencyApp(java.lang.String)
        */

        @Override
        public boolean addEmergencyApp(String procName) {
            // Adding an emergency app requires the permission. The name goes to the manager
            // unchanged.
            enforceChangePermission();
            return (mMultiUserManager != null) ? mMultiUserManager
                    .addEmergencyApp(procName) : false;
        }

        /*
        * (non-Javadoc)
        * @see
        * com.symbol.osx.proxyframework.IMultiUserProxyManager#removeEmergencyApp(java.lang.String)
        */
        @Override
        public boolean removeEmergencyApp(String procName) {
            // Same gate and fallback as addEmergencyApp.
            enforceChangePermission();
            return (mMultiUserManager != null) ? mMultiUserManager
                    .removeEmergencyApp(procName) : false;
        }
        /*
        * (non-Javadoc)
        * @see
        * com.symbol.osx.proxyframework.IMultiUserProxyManager#getEmergencyMode()
        */
        @Override
        public boolean getEmergencyMode() {
            // Readable without permission. False also covers a null manager.
            return (mMultiUserManager != null) ? mMultiUserManager
                    .getEmergencyMode() : false;
        }

        /*
        * (non-Javadoc)
        * @see
        * com.symbol.osx.proxyframework.IMultiUserProxyManager#setEmergencyMode(int)
        */
        @Override
        public boolean setEmergencyMode(int mode) {
            // Returns false for any mode, without a permission check and without calling the
            // manager.
            return false;
        }

        /*
        * (non-Javadoc)
        * @see
        * com.symbol.osx.proxyframework.IMultiUserProxyManager#forceStopPkg(java.lang.String)
        */
        @Override
        public void forceStopPkg(String pkgName) {
            // Always throws, before any permission check, whatever the package name.
            throw new UnsupportedOperationException();
        }


        /*
        * (non-Javadoc)
        * @see
        * com.symbol.osx.proxyframework.IMultiUserProxyManager#setMtpPtpUmsMode(boolean)
        */
        @Override
        public boolean setMtpPtpUmsMode(boolean enable) {
            enforceChangePermission();
            // Unlike setPtpMode and setMtpMode, this setter has no usbfunctions property gate.
            return (mMultiUserManager != null) ? mMultiUserManager
                    .setMtpPtpUmsMode(enable) : false;
        }

        /*
        * (non-Javadoc)
        * @see
        * com.symbol.osx.proxyframework.IMultiUserProxyManager#getMtpPtpUmsMode()
        */
        @Override
        public boolean getMtpPtpUmsMode() {
            // The getter also requires the change permission.
            enforceChangePermission();
            return (mMultiUserManager != null) ? mMultiUserManager
                    .getMtpPtpUmsMode() : false;
        }


        /*
        * (non-Javadoc)
        * @see
        * com.symbol.osx.proxyframework.IMultiUserProxyManager#setPtpMode(boolean)
        */
        @Override
        public boolean setPtpMode(boolean enable){
            enforceChangePermission();
            // The "ptp" substring gate runs after the permission check. An unset property reads as
            // "" and always throws.
            if (!SystemProperties.get("ro.symbol.osx.usbfunctions", "")
                    .contains("ptp")) {
                throw new UnsupportedOperationException(
                        "PTP not Supported on Device");
            }
            // The manager is reached only on devices whose usbfunctions value lists "ptp".
            return (mMultiUserManager != null) ? mMultiUserManager
                    .setPtpMode(enable) : false;
        }

        /*
        * (non-Javadoc)
        * @see
        * com.symbol.osx.proxyframework.IMultiUserProxyManager#getPtpMode()
        */
        @Override
        public boolean getPtpMode(){
            enforceChangePermission();
            // Same order as the setter: permission first, then the "ptp" gate.
            if (!SystemProperties.get("ro.symbol.osx.usbfunctions", "")
                    .contains("ptp")) {
                throw new UnsupportedOperationException(
                        "PTP not Supported on Device");
            }
            return (mMultiUserManager != null) ? mMultiUserManager
                    .getPtpMode() : false;
        }

        /*
        * (non-Javadoc)
        * @see
        * com.symbol.osx.proxyframework.IMultiUserProxyManager#setMtpMode(boolean)
        */
        @Override
        public boolean setMtpMode(boolean enable){
            enforceChangePermission();
            // The "mtp" substring gate, the same as the PTP gate but for a different token.
            if (!SystemProperties.get("ro.symbol.osx.usbfunctions", "")
                    .contains("mtp")) {
                throw new UnsupportedOperationException(
                        "MTP not Supported on Device");
            }
            return (mMultiUserManager != null) ? mMultiUserManager
                    .setMtpMode(enable) : false;
        }

        /*
        * (non-Javadoc)
        * @see
        * com.symbol.osx.proxyframework.IMultiUserProxyManager#getMtpMode()
        */
        @Override
        public boolean getMtpMode(){
            enforceChangePermission();
            // Even reading the MTP mode requires the permission and the "mtp" gate.
            if (!SystemProperties.get("ro.symbol.osx.usbfunctions", "")
                    .contains("mtp")) {
                throw new UnsupportedOperationException(
                        "MTP not Supported on Device");
            }
            return (mMultiUserManager != null) ? mMultiUserManager
                    .getMtpMode() : false;
        }
        /*
         *  (non-Javadoc)
         *  com.symbol.osx.proxyframework.IMultiUserProxyManager#setExternalUSBStorageMode(boolean)
         */
        @Override
        public boolean setExternalUSBStorageMode(boolean enable) {
            enforceChangePermission();
            // On devices that this SystemInformationReportingService check matches, the call
            // returns false after the permission check and never reaches the manager.
            if (SystemInformationReportingService.isDeviceTC70()) {
                return false;
            }
            return (mMultiUserManager != null) ? mMultiUserManager
                    .setExternalUSBStorageMode(enable) : false;
        }

        /*
         *  (non-Javadoc)
         *  com.symbol.osx.proxyframework.IMultiUserProxyManager#getExternalUSBStorageMode()
         */
        @Override
        public boolean getExternalUSBStorageMode() {
            enforceChangePermission();
            // Same device check as the setter, so these devices always report false.
            if (SystemInformationReportingService.isDeviceTC70()) {
                return false;
            }
            return (mMultiUserManager != null) ? mMultiUserManager
                    .getExternalUSBStorageMode() : false;
        }
        
        /*
         * (non-Javadoc)
         * @see com.symbol.osx.proxyframework.IMultiUserProxyManager#setSwitchUser(boolean)
         */
        @Override
        public boolean setSwitchUser(boolean enable) {
            enforceChangePermission();
            // Only the complexmu property is tested here, with an unset value counting as true.
            // The low-RAM flag does not block switching users.
            if (!SystemProperties.getBoolean("ro.symbol.osx.complexmu", true)) {
                return false;
            }
            return (mMultiUserManager != null) ? mMultiUserManager
                    .setSwitchUser(enable) : false;
        }
        
        /*
         * (non-Javadoc)
         * @see com.symbol.osx.proxyframework.IMultiUserProxyManager#getSwitchUserStatus()
         */
        @Override
        public boolean getSwitchUserStatus() {
            enforceChangePermission();
            // No property gate on the read, only the permission check.
            return (mMultiUserManager != null) ? mMultiUserManager
                    .getSwitchUserStatus() : false;
        }


        /**
         * Calls the outer Service's enforceCallingPermission. It checks the Binder caller, not
         * this process, and throws SecurityException when the permission is missing, with the
         * given label in the message. Every permission-gated stub method routes through here.
         */
        private void enforceChangePermission() {
            MultiUserProxyManager.this
                    .enforceCallingPermission(
                            "com.symbol.osx.proxyframework.permission.MULTIUSER_CHANGE",
                            "Proxy MultiUser Client");
        }

    }
    
    /**
     * Lives on the outer class so that stub methods can call it directly. It writes at verbose
     * level under the "MultiUserService" tag, the same tag that onCreate's error uses.
     */
    private void DEBUG_LOG(String msg){
        // This test comes after the caller has built its message, so the string concatenation
        // happens even when nothing is printed.
        if (DEBUG) {
            Log.v("MultiUserService", msg);
        } 
    } 

}
