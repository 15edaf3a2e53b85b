/*
 * Runs an Android bound service that hands clients an IMultiUserManager binder, and most of its
 * calls forward to a MultiUserManager system service looked up in onCreate. Most state-changing
 * calls first check a custom permission against the IPC caller. When the manager is missing, a
 * call returns false, -1, an empty string, an empty list or null instead. Some calls are gated on
 * read-only system properties, or throw UnsupportedOperationException when a USB function is
 * absent. The USB mode switch runs shell scripts through a separate privileged command runner,
 * which is bound lazily and waited for on a shared static monitor that the connection callback
 * notifies.
 */
package com.symbol.osx.proxyframework;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.util.Log;

import com.symbol.osx.multiuser.IMultiUserManager;
import com.symbol.osx.multiuser.MultiUserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiUserService extends Service
{
    /**
     * Gates DEBUG_LOG, so the user names in login traces are written only when this is true;
     * localLOGV copies its value once at class initialisation and does not follow later changes.
     */
    private static boolean DEBUG = false;
    private static boolean localLOGV = DEBUG;
    /**
     * Static and set by onCreate from the "multiuser" system service; when that lookup yields
     * null, every wrapper method takes its fallback branch rather than throwing.
     */
    private static MultiUserManager mMultiUserManager = null;
    /**
     * Looked up only while null, so one StorageManager is kept for the whole process;
     * setUsbMassStorageMode uses it to switch mass storage off before the manager changes mode.
     */
    private static StorageManager mStorageManager = null;
    /**
     * Proxy to the privileged command runner; written by the connection callbacks and onDestroy,
     * and awaited under sPrivRunnerMutex by getPrivilegedCmdRunner.
     */
    private static IPrivilegedCommandRunner sPrivRunner = null;
    /**
     * Monitor shared by the waiters in getPrivilegedCmdRunner and the notifyAll in
     * onServiceConnected; both must synchronize on this same object for the wake-up to reach them.
     */
    private static Object sPrivRunnerMutex = new Object();
    /**
     * Read once at class load from the platform low-RAM flag; when true, the data-separation calls
     * and deleteUserData return false without reaching the manager.
     */
    private static final boolean DS_NOT_SUPPORTED = SystemProperties.getBoolean("ro.config.low_ram", false);

    /**
     * The same connection object is passed to bindService and unbindService, because unbinding
     * only releases a binding made with that exact connection.
     */
    private static ServiceConnection sPrivilegedCommandRunner = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Assigned before notifying, so a thread woken by notifyAll sees a non-null proxy when
            // it re-checks its wait loop.
            sPrivRunner = IPrivilegedCommandRunner.Stub.asInterface(service);
            synchronized(sPrivRunnerMutex)
            {
                // notifyAll needs the monitor held, hence the synchronized block; it wakes every
                // thread blocked in getPrivilegedCmdRunner, not just one.
                sPrivRunnerMutex.notifyAll();
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Clearing the proxy makes the next getPrivilegedCmdRunner call bind again and block
            // until onServiceConnected runs once more.
            sPrivRunner = null;
        }
    };
    /**
     * One stub per service instance, handed to every client by onBind.
     */
    private final MultiUserManagerWrapper mBinder = new MultiUserManagerWrapper();

    public void onCreate()
    {
        super.onCreate();
        // The cast result may be null; it is not checked here, because each wrapper method checks
        // it at call time.
        mMultiUserManager = (MultiUserManager)getSystemService("multiuser");
        if(mStorageManager == null)
        {
            // Logged only, not thrown, so the service still starts without storage access.
            mStorageManager = (StorageManager)getSystemService("storage");
            if(mStorageManager == null)
            Log.e("MultiUserService", "Failed to get StorageManager");
        }
    }

    public IBinder onBind(Intent intent)
    {
        // Every bind, whatever its intent, receives the same wrapper instance.
        return mBinder;
    }

    public void onDestroy()
    {
        // A non-null proxy means onServiceConnected has run, so only then is there a live binding
        // to release; the reference is then cleared so a later instance binds anew.
        if(sPrivRunner != null)
        {
            unbindService(sPrivilegedCommandRunner);
            sPrivRunner = null;
        }
        super.onDestroy();
    }

    /**
     * Verbose logging switched by the DEBUG field alone, not by the log tag's loggable level.
     */
    private void DEBUG_LOG(String msg)
    {
        if(DEBUG)
        Log.v("MultiUserService", msg);
    }

    /**
     * Blocks the caller until the runner is connected. For example, on a first call with
     * sPrivRunner null, it requests a bind, then wait() releases the monitor; when
     * onServiceConnected sets the proxy and calls notifyAll, the loop re-checks and returns.
     * Connection callbacks arrive on the main thread, so this must be called from another thread,
     * such as a binder thread, or the wait never ends.
     */
    IPrivilegedCommandRunner getPrivilegedCmdRunner()
    {
        synchronized(sPrivRunnerMutex)
        {
            // bindService is asynchronous and returns at once, so the proxy is still null right
            // after this call and the loop below does the waiting.
            if(sPrivRunner == null)
            bindPrivilegedCmdRunner();
            // A loop rather than a single wait, so spurious wake-ups and wake-ups that leave the
            // proxy null go back to waiting.
            while(sPrivRunner == null) 
            {
                if(Log.isLoggable("MultiUserService", Log.VERBOSE))
                Log.v("MultiUserService", "waiting for priv cmd runner to bind.");
                // InterruptedException is swallowed, so an interrupted caller keeps waiting until
                // the runner connects.
                try
                {
                    // wait() releases sPrivRunnerMutex, which lets onServiceConnected enter its
                    // synchronized block to notify.
                    sPrivRunnerMutex.wait();
                }
                catch(InterruptedException e) { }
            }
        }
        return sPrivRunner;
    }

    private void bindPrivilegedCmdRunner()
    {
        if(sPrivRunner == null)
        {
            // The action names the runner interface, and setPackage makes the intent explicit by
            // limiting it to this package.
            Intent intent = new Intent("com.symbol.osx.proxyframework.IPrivilegedCommandRunner");
            intent.setPackage("com.symbol.osx.proxyframework");
            // BIND_AUTO_CREATE starts the runner service if it is not already running; the
            // connection callback then supplies the proxy.
            bindService(intent, sPrivilegedCommandRunner, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Each method follows one shape: an optional enforceChangePermission call, then a null check
     * on mMultiUserManager, then a forward with the arguments unchanged. The permission check runs
     * before the null check, so an unpermitted caller gets a SecurityException even when the
     * manager is missing.
     */
    private class MultiUserManagerWrapper extends IMultiUserManager.Stub
    {

        public boolean addUser(String user)
        {
            // Throws SecurityException before any work when the IPC caller lacks the change
            // permission.
            enforceChangePermission();
            return mMultiUserManager == null ? false : mMultiUserManager.addUser(user);
        }

        public boolean deleteUser(String user)
        {
            enforceChangePermission();
            return mMultiUserManager == null ? false : mMultiUserManager.deleteUser(user);
        }

        public List<String> getUsers()
        {
            enforceChangePermission();
            // The fallback is an empty, unmodifiable list, so callers can iterate without a null
            // check; on success the manager's list is returned as it is.
            return mMultiUserManager == null ? Collections.unmodifiableList(new ArrayList<String>()) : mMultiUserManager.getUsers();
        }

        public boolean getUserEnabled(String user)
        {
            enforceChangePermission();
            return mMultiUserManager == null ? false : mMultiUserManager.getUserEnabled(user);
        }

        public boolean enableUser(String user)
        {
            enforceChangePermission();
            return mMultiUserManager == null ? false : mMultiUserManager.enableUser(user);
        }

        public boolean disableUser(String user)
        {
            enforceChangePermission();
            return mMultiUserManager == null ? false : mMultiUserManager.disableUser(user);
        }

        public boolean setUserPassword(String user, String password, int expDate)
        {
            enforceChangePermission();
            // expDate is passed through untouched; its unit and range are the manager's to
            // interpret.
            return mMultiUserManager == null ? false : mMultiUserManager.setUserPassword(user, password, expDate);
        }

        public boolean remoteLogin(String user, String password, int encryption)
        {
            // Only the user name is traced, and only when DEBUG is true; the password is never
            // logged.
            DEBUG_LOG("remote login user=[" + user + "]");
            return mMultiUserManager == null ? false : mMultiUserManager.remoteLogin(user, password, encryption);
        }

        public boolean enableRemoteAuth()
        {
            enforceChangePermission();
            return mMultiUserManager == null ? false : mMultiUserManager.enableRemoteAuth();
        }

        public boolean disableRemoteAuth()
        {
            enforceChangePermission();
            return mMultiUserManager == null ? false : mMultiUserManager.disableRemoteAuth();
        }

        public boolean setServerCredentials(String serverIP, int port, int encryptionType, String base)
        {
            enforceChangePermission();
            return mMultiUserManager == null ? false : mMultiUserManager.setServerCredentials(serverIP, port, encryptionType, base);
        }

        public String getServerCredentials()
        {
            enforceChangePermission();
            // Unlike most getters here, the fallback is null rather than an empty value.
            return mMultiUserManager == null ? null : mMultiUserManager.getServerCredentials();
        }

        public void lockNow()
        {
            // Void forwards like this one do nothing, and report nothing, when the manager is
            // missing.
            if(mMultiUserManager != null)
            mMultiUserManager.lockNow();
        }

        public void gotoSleep(long duration)
        {
            if(mMultiUserManager != null)
            mMultiUserManager.gotoSleep(duration);
        }

        public void suspendDevice()
        {
            if(mMultiUserManager != null)
            mMultiUserManager.suspendDevice();
        }

        public void resumeDevice()
        {
            if(mMultiUserManager != null)
            mMultiUserManager.resumeDevice();
        }

        public void rebootDevice()
        {
            enforceChangePermission();
            if(mMultiUserManager != null)
            mMultiUserManager.rebootDevice();
        }

        public void addPreferredAct(IntentFilter intentFilter, int match, ComponentName[] comSet, ComponentName activity)
        {
            enforceChangePermission();
            // match and comSet reach the manager unchanged; the wrapper does not check them
            // against intentFilter.
            if(mMultiUserManager != null)
            mMultiUserManager.addPreferredAct(intentFilter, match, comSet, activity);
        }

        public void replacePreferredAct(IntentFilter intentFilter, int match, ComponentName[] comSet, ComponentName activity)
        {
            enforceChangePermission();
            if(mMultiUserManager != null)
            mMultiUserManager.replacePreferredAct(intentFilter, match, comSet, activity);
        }

        public void clearPackagePreferredAct(String packageName)
        {
            enforceChangePermission();
            if(mMultiUserManager != null)
            mMultiUserManager.clearPackagePreferredAct(packageName);
        }

        public boolean isRemoteAuthEnabled()
        {
            return mMultiUserManager == null ? false : mMultiUserManager.isRemoteAuthEnabled();
        }

        public boolean setScreenUnlockAttempts(int val)
        {
            enforceChangePermission();
            return mMultiUserManager == null ? false : mMultiUserManager.setScreenUnlockAttempts(val);
        }

        public int getScreenUnlockAttempts()
        {
            // -1 is the fallback shared by every int getter in this class and marks "manager
            // unavailable".
            return mMultiUserManager == null ? -1 : mMultiUserManager.getScreenUnlockAttempts();
        }

        public void closeActiveUserApplications()
        {
            if(mMultiUserManager != null)
            mMultiUserManager.closeActiveUserApplications();
        }

        public boolean setEncryptedPassword(String user, String password)
        {
            enforceChangePermission();
            return mMultiUserManager == null ? false : mMultiUserManager.setEncryptedPassword(user, password);
        }

        public boolean enableAdminPermission(String user)
        {
            enforceChangePermission();
            return mMultiUserManager == null ? false : mMultiUserManager.enableAdminPermission(user);
        }

        public boolean disableAdminPermission(String user)
        {
            enforceChangePermission();
            return mMultiUserManager == null ? false : mMultiUserManager.disableAdminPermission(user);
        }

        public boolean enableMultiUser()
        {
            boolean ret = false;
            enforceChangePermission();
            // ret reflects only enableMultiUser; the suspend and then resume calls run in that
            // order even when enabling returned false.
            if(mMultiUserManager != null)
            {
                ret = mMultiUserManager.enableMultiUser();
                mMultiUserManager.suspendDevice();
                mMultiUserManager.resumeDevice();
            }
            return ret;
        }

        public boolean disableMultiUser()
        {
            enforceChangePermission();
            return mMultiUserManager == null ? false : mMultiUserManager.disableMultiUser();
        }

        public boolean enableDataSeparation()
        {
            boolean ret = false;
            enforceChangePermission();
            // All three conditions must hold. For example, with the low-RAM flag true, the method
            // returns false without calling the manager, and neither resume runs.
            if(!DS_NOT_SUPPORTED && SystemProperties.getBoolean("ro.symbol.osx.complexmu", true) && mMultiUserManager != null)
            {
                ret = mMultiUserManager.enableDataSeparation();
                // resumeDevice runs whatever enableDataSeparation returned.
                mMultiUserManager.resumeDevice();
            }
            return ret;
        }

        public boolean disableDataSeparation()
        {
            boolean ret = false;
            enforceChangePermission();
            if(!DS_NOT_SUPPORTED && SystemProperties.getBoolean("ro.symbol.osx.complexmu", true) && mMultiUserManager != null)
            {
                ret = mMultiUserManager.disableDataSeparation();
                // The reboot is requested even when disabling returned false.
                mMultiUserManager.rebootDevice();
            }
            return ret;
        }

        public boolean deleteUserData(String user)
        {
            enforceChangePermission();
            // Property gates are tested before the null check. For example, with the multiuser
            // property false, the result is false whether or not the manager exists.
            return DS_NOT_SUPPORTED || !SystemProperties.getBoolean("ro.symbol.osx.complexmu", true) ? false : mMultiUserManager == null ? false : mMultiUserManager.deleteUserData(user);
        }

        public void clearLock()
        {
            enforceChangePermission();
            if(mMultiUserManager != null)
            mMultiUserManager.clearLock();
        }

        public void saveLockPassword(String password)
        {
            enforceChangePermission();
            if(mMultiUserManager != null)
            mMultiUserManager.saveLockPassword(password);
        }

        public boolean isLockPasswordEnabled()
        {
            enforceChangePermission();
            return mMultiUserManager == null ? false : mMultiUserManager.isLockPasswordEnabled();
        }

        public String getActiveUser()
        {
            // Falls back to an empty string rather than null.
            return mMultiUserManager == null ? "" : mMultiUserManager.getActiveUser();
        }

        public int getPasswordDaysLeft()
        {
            return mMultiUserManager == null ? -1 : mMultiUserManager.getPasswordDaysLeft();
        }

        public void setPasswordWarnThreshold(int status)
        {
            if(mMultiUserManager != null)
            mMultiUserManager.setPasswordWarnThreshold(status);
        }

        public void setPasswordExpirationThreshold(int status)
        {
            if(mMultiUserManager != null)
            mMultiUserManager.setPasswordExpirationThreshold(status);
        }

        public int getPasswordWarnThreshold()
        {
            return mMultiUserManager == null ? -1 : mMultiUserManager.getPasswordWarnThreshold();
        }

        public int getPasswordExpirationThreshold()
        {
            return mMultiUserManager == null ? -1 : mMultiUserManager.getPasswordExpirationThreshold();
        }

        public boolean isMultiUserEnabled()
        {
            return mMultiUserManager == null ? false : mMultiUserManager.isMultiUserEnabled();
        }

        public boolean isDataSeparationEnabled()
        {
            return mMultiUserManager == null ? false : mMultiUserManager.isDataSeparationEnabled();
        }

        public boolean isDsModeEnabled()
        {
            return mMultiUserManager == null ? false : mMultiUserManager.isDsModeEnabled();
        }

        public boolean setUsbMassStorageMode(boolean enable)
        {
            enforceChangePermission();
            // contains is a substring test on the property. A value listing "ums" among other
            // functions passes, while a value without it throws before the manager is touched.
            if(!SystemProperties.get("ro.symbol.osx.usbfunctions", "").contains("ums"))
            throw new UnsupportedOperationException("UMS not Supported on Device");
            boolean val = false;
            if(mMultiUserManager != null)
            {
                // Only when disabling, and only if mass storage is currently on, is it switched
                // off through StorageManager before the manager changes mode; this needs onCreate
                // to have obtained StorageManager.
                if(!enable)
                if(mStorageManager.isUsbMassStorageEnabled())
                mStorageManager.disableUsbMassStorage();
                val = mMultiUserManager.setUsbMassStorageMode(enable);
            }
            return val;
        }

        public boolean getUsbMassStorageMode()
        {
            if(!SystemProperties.get("ro.symbol.osx.usbfunctions", "").contains("ums"))
            throw new UnsupportedOperationException("UMS not Supported on Device");
            return mMultiUserManager == null ? false : mMultiUserManager.getUsbMassStorageMode();
        }

        public boolean enableComplexPasswdPolicy()
        {
            return mMultiUserManager == null ? false : mMultiUserManager.enableComplexPasswdPolicy();
        }

        public boolean disableComplexPasswdPolicy()
        {
            enforceChangePermission();
            return mMultiUserManager == null ? false : mMultiUserManager.disableComplexPasswdPolicy();
        }

        public boolean isComplexPasswdPolicyActive()
        {
            return mMultiUserManager == null ? false : mMultiUserManager.isComplexPasswdPolicyActive();
        }

        public boolean validateComplexPassword(String password)
        {
            return mMultiUserManager == null ? false : mMultiUserManager.validateComplexPassword(password);
        }

        public boolean enablePasswordHistory()
        {
            return mMultiUserManager == null ? false : mMultiUserManager.enablePasswordHistory();
        }

        public boolean disablePasswordHistory()
        {
            enforceChangePermission();
            return mMultiUserManager == null ? false : mMultiUserManager.disablePasswordHistory();
        }

        public boolean isPasswordHistoryActive()
        {
            return mMultiUserManager == null ? false : mMultiUserManager.isPasswordHistoryActive();
        }

        public boolean setPasswordHistorySize(int size)
        {
            enforceChangePermission();
            return mMultiUserManager == null ? false : mMultiUserManager.setPasswordHistorySize(size);
        }

        public int getPasswordHistorySize()
        {
            return mMultiUserManager == null ? -1 : mMultiUserManager.getPasswordHistorySize();
        }

        public boolean checkPasswordHistory(String password)
        {
            return mMultiUserManager == null ? false : mMultiUserManager.checkPasswordHistory(password);
        }

        public boolean setAdbDebugMode(boolean enable)
        {
            enforceChangePermission();
            boolean isDebugModeEnabled = false;
            // A missing manager is traced through DEBUG_LOG and yields false.
            if(mMultiUserManager != null)
            isDebugModeEnabled = mMultiUserManager.setAdbDebugMode(enable);
            else
            DEBUG_LOG("mMultiUserManager is null");
            return isDebugModeEnabled;
        }

        public boolean getAdbDebugMode()
        {
            return mMultiUserManager == null ? false : mMultiUserManager.getAdbDebugMode();
        }

        public boolean getBrowserAppMode()
        {
            return mMultiUserManager == null ? false : mMultiUserManager.getBrowserAppMode();
        }

        public boolean setBrowserAppMode(boolean enable)
        {
            enforceChangePermission();
            return mMultiUserManager == null ? false : mMultiUserManager.setBrowserAppMode(enable);
        }

        public boolean setPassword(String currentPassword, String newPassword)
        {
            return mMultiUserManager == null ? false : mMultiUserManager.setPassword(currentPassword, newPassword);
        }

        public boolean login(String user, String password)
        {
            DEBUG_LOG("login user=[" + user + "]");
            return mMultiUserManager == null ? false : mMultiUserManager.login(user, password);
        }

        public boolean cachedLogin(String user, String password)
        {
            DEBUG_LOG("cachedLogin user=[" + user + "]");
            return mMultiUserManager == null ? false : mMultiUserManager.cachedLogin(user, password);
        }

        public boolean logout()
        {
            boolean ret = false;
            if(mMultiUserManager != null)
            {
                // resumeDevice runs after logout whatever logout returned.
                ret = mMultiUserManager.logout();
                mMultiUserManager.resumeDevice();
            }
            return ret;
        }

        public boolean hasAdminPermission()
        {
            return mMultiUserManager == null ? false : mMultiUserManager.hasAdminPermission();
        }

        public boolean userHasAdminPermission(String user)
        {
            return mMultiUserManager == null ? false : mMultiUserManager.userHasAdminPermission(user);
        }

        public boolean addProtectedProcess(String packageName)
        {
            enforceChangePermission();
            return mMultiUserManager == null ? false : mMultiUserManager.addProtectedProcess(packageName);
        }

        public boolean removeProtectedProcess(String packageName)
        {
            enforceChangePermission();
            return mMultiUserManager == null ? false : mMultiUserManager.removeProtectedProcess(packageName);
        }

        public List<String> getProtectedProcesses(int profileMode)
        {
            // profileMode is forwarded as is; this wrapper sets no values or range for it.
            return mMultiUserManager == null ? Collections.unmodifiableList(new ArrayList<String>()) : mMultiUserManager.getProtectedProcesses(profileMode);
        }

        public List<String> getEmergencyApps()
        {
            return mMultiUserManager == null ? Collections.unmodifiableList(new ArrayList<String>()) : mMultiUserManager.getEmergencyApps();
        }

        public boolean addEmergencyApp(String packageName)
        {
            enforceChangePermission();
            return mMultiUserManager == null ? false : mMultiUserManager.addEmergencyApp(packageName);
        }

        public boolean removeEmergencyApp(String packageName)
        {
            enforceChangePermission();
            return mMultiUserManager == null ? false : mMultiUserManager.removeEmergencyApp(packageName);
        }

        public boolean getEmergencyMode()
        {
            return mMultiUserManager == null ? false : mMultiUserManager.getEmergencyMode();
        }

        public void forceStopPkg(String packageName)
        {
            throw new UnsupportedOperationException();
        }

        public boolean setEmergencyMode(int mode)
        {
            return false;
        }

        public boolean wipeUserData(String userName)
        {
            enforceChangePermission();
            return false;
        }

        public boolean setMtpPtpUmsMode(boolean enable)
        {
            enforceChangePermission();
            // Changing the mode runs shell scripts through the privileged runner, so this call can
            // block in getPrivilegedCmdRunner until that runner connects.
            if(mMultiUserManager != null)
            {
                if(!enable)
                {
                    try
                    {
                        // Disabling runs only the unbind script, and the manager is told only
                        // after the script call returns.
                        getPrivilegedCmdRunner().execute("/system/bin/sh /data/system/osx_unbind.sh");
                        return mMultiUserManager.setMtpPtpUmsMode(enable);
                    }
                    catch(Exception e)
                    {
                        // Any exception, from the runner call or from the manager, is logged and
                        // turned into false; if the script call failed, the manager was never
                        // updated.
                        Log.w("MultiUserService", "Exception Caught while running shell command" + e);
                        return false;
                    }
                } else
                {
                    try
                    {
                        // Enabling always unbinds first, so the bind script starts from the
                        // unbound state.
                        getPrivilegedCmdRunner().execute("/system/bin/sh /data/system/osx_unbind.sh");
                        // 500 ms pause between the unbind and bind scripts; an interrupt here is
                        // caught below and returns false.
                        Thread.sleep(500L);
                        getPrivilegedCmdRunner().execute("/system/bin/sh /data/system/osx_bind.sh");
                        return mMultiUserManager.setMtpPtpUmsMode(enable);
                    }
                    catch(Exception e)
                    {
                        Log.w("MultiUserService", "Exception Caught while running shell command" + e);
                        return false;
                    }
                }
            } else
            {
                return false;
            }
        }

        public boolean getMtpPtpUmsMode()
        {
            enforceChangePermission();
            return mMultiUserManager == null ? false : mMultiUserManager.getMtpPtpUmsMode();
        }

        public boolean setPtpMode(boolean enable)
        {
            enforceChangePermission();
            // Same substring test as the mass-storage calls, here for "ptp"; the permission check
            // still runs first.
            if(!SystemProperties.get("ro.symbol.osx.usbfunctions", "").contains("ptp"))
            throw new UnsupportedOperationException("PTP not Supported on Device");
            return mMultiUserManager == null ? false : mMultiUserManager.setPtpMode(enable);
        }

        public boolean getPtpMode()
        {
            enforceChangePermission();
            if(!SystemProperties.get("ro.symbol.osx.usbfunctions", "").contains("ptp"))
            throw new UnsupportedOperationException("PTP not Supported on Device");
            return mMultiUserManager == null ? false : mMultiUserManager.getPtpMode();
        }

        public boolean setMtpMode(boolean enable)
        {
            enforceChangePermission();
            // Throws when "mtp" is absent from the USB functions property; otherwise it forwards
            // with the usual null fallback.
            if(!SystemProperties.get("ro.symbol.osx.usbfunctions", "").contains("mtp"))
            throw new UnsupportedOperationException("MTP not Supported on Device");
            else
            return mMultiUserManager == null ? false : mMultiUserManager.setMtpMode(enable);
        }

        public boolean getMtpMode()
        {
            enforceChangePermission();
            if(!SystemProperties.get("ro.symbol.osx.usbfunctions", "").contains("mtp"))
            throw new UnsupportedOperationException("MTP not Supported on Device");
            else
            return mMultiUserManager == null ? false : mMultiUserManager.getMtpMode();
        }

        public boolean setExternalUSBStorageMode(boolean enable)
        {
            enforceChangePermission();
            // The device-model check in SystemInformationReportingService comes first; when it
            // reports true, the result is false without a manager call.
            return SystemInformationReportingService.isDeviceTC70() ? false : mMultiUserManager == null ? false : mMultiUserManager.setExternalUSBStorageMode(enable);
        }

        public boolean getExternalUSBStorageMode()
        {
            enforceChangePermission();
            return SystemInformationReportingService.isDeviceTC70() ? false : mMultiUserManager == null ? false : mMultiUserManager.getExternalUSBStorageMode();
        }

        public boolean setSwitchUser(boolean enable)
        {
            enforceChangePermission();
            // Gated only on the multiuser property, not on the low-RAM flag that the
            // data-separation calls also check.
            return !SystemProperties.getBoolean("ro.symbol.osx.complexmu", true) ? false : mMultiUserManager == null ? false : mMultiUserManager.setSwitchUser(enable);
        }

        public boolean getSwitchUserStatus()
        {
            enforceChangePermission();
            return mMultiUserManager == null ? false : mMultiUserManager.getSwitchUserStatus();
        }

        public boolean isUserAddedByOSXAdmin(String activeuser, int pid)
        {
            enforceChangePermission();
            // pid is forwarded unchanged alongside the user name.
            return mMultiUserManager == null ? false : mMultiUserManager.isUserAddedByOSXAdmin(activeuser, pid);
        }

        public List<String> getOSXProtectedProcesses()
        {
            enforceChangePermission();
            // Falls back to null, unlike getProtectedProcesses, which returns an empty list.
            return mMultiUserManager == null ? null : mMultiUserManager.getOSXProtectedProcesses();
        }

        private void enforceChangePermission()
        {
            // enforceCallingPermission checks the identity of the IPC call being handled and
            // throws SecurityException carrying this message when the permission is not granted;
            // outside an incoming binder call, the check fails.
            enforceCallingPermission("com.symbol.osx.proxyframework.permission.MULTIUSER_CHANGE", "Proxy MultiUser Client");
        }

    }

}
