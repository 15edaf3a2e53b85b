// Stand-in for the device's multi-user manager (system service "multiuser"): users, sign-in and policies kept in memory.
package com.symbol.osx.multiuser;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiUserManager {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static class User {
        boolean enabled = true;
        boolean admin;
        boolean addedByAdmin;
        String password;
        String cached;              // credential cachedLogin accepts (last sign-in or setEncryptedPassword)
        int expDays;                // days the password is valid; <= 0: the expiration threshold applies
        long setAt;
        final List<String> history = new ArrayList<String>();
    }

    private final Context mContext;
    private final Map<String, User> mUsers = new LinkedHashMap<String, User>();
    private final List<String> mProtected = new ArrayList<String>();
    private final List<String> mEmergency = new ArrayList<String>();
    private String mActiveUser = "";
    private String mServerCredentials;
    private String mLockPassword;
    private boolean mRemoteAuth, mMultiUser, mDataSeparation, mSwitchUser, mComplexPolicy, mHistory;
    private boolean mUms, mMtpPtpUms, mPtp, mMtp, mExternalUsb, mAdb, mBrowserAppMode;
    private int mHistorySize = 5, mUnlockAttempts, mWarnDays, mExpirationDays;
    // Device power/lock state: recorded only, nothing is done to the host.
    boolean mLocked, mAsleep, mSuspended;
    long mSleepDuration;
    int mReboots, mAppCloses;

    public MultiUserManager(Context context) {
        mContext = context;
    }

    private User user(String name) {
        return name == null ? null : mUsers.get(name);
    }

    // Complex password rule: at least 8 characters with at least one letter and one digit.
    public synchronized boolean validateComplexPassword(String password) {
        return password != null && password.length() >= 8
                && password.matches(".*[A-Za-z].*") && password.matches(".*[0-9].*");
    }

    // The last N passwords of the active user (N = history size); true when password is not among them.
    public synchronized boolean checkPasswordHistory(String password) {
        User u = user(mActiveUser);
        return u != null && password != null && !inHistory(u, password);
    }

    private boolean inHistory(User u, String password) {
        int from = Math.max(0, u.history.size() - mHistorySize);
        return u.history.subList(from, u.history.size()).contains(password);
    }

    private boolean storePassword(User u, String password, int expDays) {
        if (password == null || password.length() == 0
                || (mComplexPolicy && !validateComplexPassword(password))
                || (mHistory && inHistory(u, password))) {
            return false;
        }
        u.password = password;
        u.expDays = expDays;
        u.setAt = System.currentTimeMillis();
        u.history.add(password);
        return true;
    }

    private boolean signIn(String name, String credential, boolean cached) {
        User u = user(name);
        if (u == null || !u.enabled || credential == null
                || !credential.equals(cached ? u.cached : u.password)) {
            return false;
        }
        u.cached = credential;
        mActiveUser = name;
        mLocked = false;
        return true;
    }

    public synchronized boolean addUser(String user) {
        if (user == null || user.length() == 0 || mUsers.containsKey(user)) {
            return false;
        }
        User u = new User();
        u.addedByAdmin = true;
        mUsers.put(user, u);
        return true;
    }

    public synchronized boolean deleteUser(String user) {
        if (mUsers.remove(user) == null) {
            return false;
        }
        if (user.equals(mActiveUser)) {
            mActiveUser = "";
        }
        return true;
    }

    public synchronized List<String> getUsers() {
        return new ArrayList<String>(mUsers.keySet());
    }

    public synchronized boolean getUserEnabled(String user) {
        User u = user(user);
        return u != null && u.enabled;
    }

    public synchronized boolean enableUser(String user) {
        User u = user(user);
        if (u == null) {
            return false;
        }
        u.enabled = true;
        return true;
    }

    public synchronized boolean disableUser(String user) {
        User u = user(user);
        if (u == null) {
            return false;
        }
        u.enabled = false;
        return true;
    }

    // expDate: number of days the password stays valid (<= 0: the expiration threshold applies).
    public synchronized boolean setUserPassword(String user, String password, int expDate) {
        User u = user(user);
        return u != null && storePassword(u, password, expDate);
    }

    public synchronized boolean setEncryptedPassword(String user, String password) {
        User u = user(user);
        if (u == null || password == null || password.length() == 0) {
            return false;
        }
        u.cached = password;
        return true;
    }

    public synchronized boolean setPassword(String currentPassword, String newPassword) {
        User u = user(mActiveUser);
        if (u == null || u.password == null || !u.password.equals(currentPassword)) {
            return false;
        }
        return storePassword(u, newPassword, u.expDays);
    }

    public synchronized boolean login(String user, String password) {
        return signIn(user, password, false);
    }

    public synchronized boolean cachedLogin(String user, String password) {
        return signIn(user, password, true);
    }

    // remoteResult is the server's verdict (0 = accepted); an accepted unknown user gets a local profile.
    public synchronized boolean remoteLogin(String user, String password, int remoteResult) {
        if (!mRemoteAuth || remoteResult != 0 || user == null || user.length() == 0 || password == null) {
            return false;
        }
        User u = user(user);
        if (u == null) {
            u = new User();
            mUsers.put(user, u);
        }
        if (!u.enabled) {
            return false;
        }
        u.cached = password;
        mActiveUser = user;
        mLocked = false;
        return true;
    }

    public synchronized boolean logout() {
        if (mActiveUser.length() == 0) {
            return false;
        }
        mActiveUser = "";
        return true;
    }

    public synchronized String getActiveUser() {
        return mActiveUser;
    }

    public synchronized boolean enableRemoteAuth() {
        mRemoteAuth = true;
        return true;
    }

    public synchronized boolean disableRemoteAuth() {
        mRemoteAuth = false;
        return true;
    }

    public synchronized boolean isRemoteAuthEnabled() {
        return mRemoteAuth;
    }

    public synchronized boolean setServerCredentials(String serverIP, int port, int encryptionType, String base) {
        if (serverIP == null || serverIP.length() == 0 || port <= 0 || port > 65535) {
            return false;
        }
        mServerCredentials = serverIP + ":" + port + "|" + encryptionType + "|" + base;
        return true;
    }

    public synchronized String getServerCredentials() {
        return mServerCredentials;
    }

    public synchronized boolean enableAdminPermission(String user) {
        User u = user(user);
        if (u == null) {
            return false;
        }
        u.admin = true;
        return true;
    }

    public synchronized boolean disableAdminPermission(String user) {
        User u = user(user);
        if (u == null) {
            return false;
        }
        u.admin = false;
        return true;
    }

    public synchronized boolean hasAdminPermission() {
        return userHasAdminPermission(mActiveUser);
    }

    public synchronized boolean userHasAdminPermission(String user) {
        User u = user(user);
        return u != null && u.admin;
    }

    public synchronized boolean isUserAddedByOSXAdmin(String activeuser, int pid) {
        User u = user(activeuser);
        return u != null && u.addedByAdmin;
    }

    public synchronized boolean enableMultiUser() {
        mMultiUser = true;
        return true;
    }

    public synchronized boolean disableMultiUser() {
        mMultiUser = false;
        return true;
    }

    public synchronized boolean isMultiUserEnabled() {
        return mMultiUser;
    }

    public synchronized boolean enableDataSeparation() {
        mDataSeparation = true;
        return true;
    }

    public synchronized boolean disableDataSeparation() {
        mDataSeparation = false;
        return true;
    }

    public synchronized boolean isDataSeparationEnabled() {
        return mDataSeparation;
    }

    // Data separation is in effect only while multi-user is on.
    public synchronized boolean isDsModeEnabled() {
        return mMultiUser && mDataSeparation;
    }

    // The signed-in user's data cannot be deleted.
    public synchronized boolean deleteUserData(String user) {
        return user(user) != null && !user.equals(mActiveUser);
    }

    public synchronized boolean setSwitchUser(boolean enable) {
        mSwitchUser = enable;
        return true;
    }

    public synchronized boolean getSwitchUserStatus() {
        return mSwitchUser;
    }

    public synchronized void clearLock() {
        mLockPassword = null;
    }

    public synchronized void saveLockPassword(String password) {
        mLockPassword = password;
    }

    public synchronized boolean isLockPasswordEnabled() {
        return mLockPassword != null && mLockPassword.length() > 0;
    }

    public synchronized boolean setScreenUnlockAttempts(int val) {
        if (val < 0) {
            return false;
        }
        mUnlockAttempts = val;
        return true;
    }

    public synchronized int getScreenUnlockAttempts() {
        return mUnlockAttempts;
    }

    public synchronized boolean enableComplexPasswdPolicy() {
        mComplexPolicy = true;
        return true;
    }

    public synchronized boolean disableComplexPasswdPolicy() {
        mComplexPolicy = false;
        return true;
    }

    public synchronized boolean isComplexPasswdPolicyActive() {
        return mComplexPolicy;
    }

    public synchronized boolean enablePasswordHistory() {
        mHistory = true;
        return true;
    }

    public synchronized boolean disablePasswordHistory() {
        mHistory = false;
        return true;
    }

    public synchronized boolean isPasswordHistoryActive() {
        return mHistory;
    }

    public synchronized boolean setPasswordHistorySize(int size) {
        if (size <= 0) {
            return false;
        }
        mHistorySize = size;
        return true;
    }

    public synchronized int getPasswordHistorySize() {
        return mHistorySize;
    }

    public synchronized void setPasswordWarnThreshold(int status) {
        if (status >= 0) {
            mWarnDays = status;
        }
    }

    public synchronized int getPasswordWarnThreshold() {
        return mWarnDays;
    }

    public synchronized void setPasswordExpirationThreshold(int status) {
        if (status >= 0) {
            mExpirationDays = status;
        }
    }

    public synchronized int getPasswordExpirationThreshold() {
        return mExpirationDays;
    }

    // Days until the active user's password expires (0 once expired); -1 without a password that expires.
    public synchronized int getPasswordDaysLeft() {
        User u = user(mActiveUser);
        int days = u == null ? 0 : (u.expDays > 0 ? u.expDays : mExpirationDays);
        if (u == null || u.password == null || days <= 0) {
            return -1;
        }
        long left = days - (System.currentTimeMillis() - u.setAt) / DAY_MS;
        return (int) Math.max(0, left);
    }

    public synchronized boolean addProtectedProcess(String packageName) {
        return add(mProtected, packageName);
    }

    public synchronized boolean removeProtectedProcess(String packageName) {
        return mProtected.remove(packageName);
    }

    // The device keeps one list for every profile mode.
    public synchronized List<String> getProtectedProcesses(int profileMode) {
        return new ArrayList<String>(mProtected);
    }

    // Everything closeActiveUserApplications spares: protected processes and emergency apps.
    public synchronized List<String> getOSXProtectedProcesses() {
        List<String> all = new ArrayList<String>(mProtected);
        for (String app : mEmergency) {
            if (!all.contains(app)) {
                all.add(app);
            }
        }
        return all;
    }

    public synchronized boolean addEmergencyApp(String packageName) {
        return add(mEmergency, packageName);
    }

    public synchronized boolean removeEmergencyApp(String packageName) {
        return mEmergency.remove(packageName);
    }

    public synchronized List<String> getEmergencyApps() {
        return new ArrayList<String>(mEmergency);
    }

    // Emergency mode: multi-user on and nobody signed in, so only the emergency apps may run.
    public synchronized boolean getEmergencyMode() {
        return mMultiUser && mActiveUser.length() == 0;
    }

    private static boolean add(List<String> list, String name) {
        if (name == null || name.length() == 0 || list.contains(name)) {
            return false;
        }
        return list.add(name);
    }

    public synchronized boolean setUsbMassStorageMode(boolean enable) {
        mUms = enable;
        return true;
    }

    public synchronized boolean getUsbMassStorageMode() {
        return mUms;
    }

    public synchronized boolean setMtpPtpUmsMode(boolean enable) {
        mMtpPtpUms = enable;
        return true;
    }

    public synchronized boolean getMtpPtpUmsMode() {
        return mMtpPtpUms;
    }

    public synchronized boolean setPtpMode(boolean enable) {
        mPtp = enable;
        return true;
    }

    public synchronized boolean getPtpMode() {
        return mPtp;
    }

    public synchronized boolean setMtpMode(boolean enable) {
        mMtp = enable;
        return true;
    }

    public synchronized boolean getMtpMode() {
        return mMtp;
    }

    public synchronized boolean setExternalUSBStorageMode(boolean enable) {
        mExternalUsb = enable;
        return true;
    }

    public synchronized boolean getExternalUSBStorageMode() {
        return mExternalUsb;
    }

    // Returns the debug mode now in force.
    public synchronized boolean setAdbDebugMode(boolean enable) {
        mAdb = enable;
        return mAdb;
    }

    public synchronized boolean getAdbDebugMode() {
        return mAdb;
    }

    public synchronized boolean setBrowserAppMode(boolean enable) {
        mBrowserAppMode = enable;
        return true;
    }

    public synchronized boolean getBrowserAppMode() {
        return mBrowserAppMode;
    }

    public synchronized void lockNow() {
        mLocked = true;
    }

    public synchronized void gotoSleep(long duration) {
        mAsleep = true;
        mSleepDuration = duration;
    }

    public synchronized void suspendDevice() {
        mSuspended = true;
    }

    public synchronized void resumeDevice() {
        mSuspended = false;
        mAsleep = false;
    }

    // A reboot ends the session.
    public synchronized void rebootDevice() {
        mReboots++;
        mActiveUser = "";
        mSuspended = false;
        mAsleep = false;
    }

    public synchronized void closeActiveUserApplications() {
        mAppCloses++;
    }

    public void addPreferredAct(IntentFilter intentFilter, int match, ComponentName[] comSet, ComponentName activity) {
        mContext.getPackageManager().addPreferredActivity(intentFilter, match, comSet, activity);
    }

    // The candidates' older preferences for the same filter go first (the host's replace may only add); their others stay.
    public void replacePreferredAct(IntentFilter intentFilter, int match, ComponentName[] comSet, ComponentName activity) {
        PackageManager pm = mContext.getPackageManager();
        for (ComponentName candidate : comSet) {
            List<IntentFilter> filters = new ArrayList<IntentFilter>();
            List<ComponentName> activities = new ArrayList<ComponentName>();
            pm.getPreferredActivities(filters, activities, candidate.getPackageName());
            pm.clearPackagePreferredActivities(candidate.getPackageName());
            for (int i = 0; i < filters.size(); i++) {
                if (!IntentFilter.filterEquals(filters.get(i), intentFilter)) {
                    pm.addPreferredActivity(filters.get(i), match, comSet, activities.get(i));
                }
            }
        }
        pm.replacePreferredActivity(intentFilter, match, comSet, activity);
    }

    public void clearPackagePreferredAct(String packageName) {
        mContext.getPackageManager().clearPackagePreferredActivities(packageName);
    }
}
