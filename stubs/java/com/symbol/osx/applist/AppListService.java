// Stand-in for the device's app list service ("app_list"): allowed-app groups, app lock, home key, app keys and allowed.xml submitters kept in memory.
package com.symbol.osx.applist;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppListService extends IAppListManager.Stub {
    // hasValidSignature results
    public static final int SIGNATURE_VALID = 1;
    public static final int SIGNATURE_MISMATCH = 0;
    public static final int SIGNATURE_NO_KEY = -1;
    public static final int SIGNATURE_NOT_INSTALLED = -2;
    // app key modes
    public static final int APP_KEY_MODE_OFF = 0;
    public static final int APP_KEY_MODE_ON = 1;

    private final Map<String, Set<String>> mGroupApps = new LinkedHashMap<String, Set<String>>();
    private final Map<String, Set<String>> mGroupUsers = new LinkedHashMap<String, Set<String>>();
    private final Map<String, Signature> mAppKeys = new LinkedHashMap<String, Signature>();
    private final List<String> mXmlSubmitters = new ArrayList<String>();
    private final Map<String, Boolean> mBlockStates = new HashMap<String, Boolean>();
    private boolean mAppLock;
    private boolean mHomeKeyDisabled;
    private int mAppKeyMode = APP_KEY_MODE_OFF;

    public AppListService() {
    }

    private static boolean isName(String name) {
        return name != null && !name.isEmpty();
    }

    private static List<String> copy(Set<String> set) {
        return set == null ? null : new ArrayList<String>(set);
    }

    public synchronized boolean addGroup(String groupName) {
        if (!isName(groupName) || mGroupApps.containsKey(groupName)) {
            return false;
        }
        mGroupApps.put(groupName, new LinkedHashSet<String>());
        mGroupUsers.put(groupName, new LinkedHashSet<String>());
        return true;
    }

    public synchronized boolean deleteGroup(String groupName) {
        mGroupUsers.remove(groupName);
        return mGroupApps.remove(groupName) != null;
    }

    public synchronized boolean addUserToGroup(String groupName, String userName) {
        Set<String> users = mGroupUsers.get(groupName);
        return users != null && isName(userName) && users.add(userName);
    }

    public synchronized boolean deleteUserFromGroup(String groupName, String userName) {
        Set<String> users = mGroupUsers.get(groupName);
        return users != null && users.remove(userName);
    }

    public synchronized boolean addApplicationToGroup(String groupName, String appName) {
        Set<String> apps = mGroupApps.get(groupName);
        return apps != null && isName(appName) && apps.add(appName);
    }

    public synchronized boolean deleteApplicationFromGroup(String groupName, String appName) {
        Set<String> apps = mGroupApps.get(groupName);
        return apps != null && apps.remove(appName);
    }

    public synchronized boolean enableApplicationLock() {
        mAppLock = true;
        return true;
    }

    public synchronized boolean disableApplicationLock() {
        mAppLock = false;
        return true;
    }

    public synchronized boolean isAppLockEnabled() {
        return mAppLock;
    }

    public synchronized boolean enableHomeKey() {
        mHomeKeyDisabled = false;
        return true;
    }

    public synchronized boolean disableHomeKey() {
        mHomeKeyDisabled = true;
        return true;
    }

    public synchronized boolean isHomeKeyDisabled() {
        return mHomeKeyDisabled;
    }

    public synchronized List<String> getGroups() {
        return new ArrayList<String>(mGroupApps.keySet());
    }

    public synchronized List<String> getApplicationsInGroup(String groupName) {
        return copy(mGroupApps.get(groupName));
    }

    public synchronized List<String> getUsersInGroup(String groupName) {
        return copy(mGroupUsers.get(groupName));
    }

    public synchronized List<String> getGroupsForUser(String userName) {
        List<String> groups = new ArrayList<String>();
        for (Map.Entry<String, Set<String>> e : mGroupUsers.entrySet()) {
            if (e.getValue().contains(userName)) {
                groups.add(e.getKey());
            }
        }
        return groups;
    }

    // The apps of every group the user is in.
    public synchronized List<String> getPermittedApplicationsForUser(String userName) {
        Set<String> apps = new LinkedHashSet<String>();
        for (String groupName : getGroupsForUser(userName)) {
            apps.addAll(mGroupApps.get(groupName));
        }
        return new ArrayList<String>(apps);
    }

    private boolean inSomeGroup(String appName) {
        for (Set<String> apps : mGroupApps.values()) {
            if (apps.contains(appName)) {
                return true;
            }
        }
        return false;
    }

    // With the app lock off every app is allowed; with it on, only the apps of some group.
    public synchronized boolean isApplicationAllowed(String appName) {
        return !mAppLock || inSomeGroup(appName);
    }

    public synchronized boolean allowPackageInstallation(String fileName) {
        return isPackageInstallationAllowed(null, fileName);
    }

    // The rule of isApplicationAllowed, for the named package or else the package the file holds.
    public synchronized boolean isPackageInstallationAllowed(String pkgName, String fileName) {
        if (!mAppLock) {
            return true;
        }
        String name = pkgName != null ? pkgName : packageOfFile(fileName);
        return name != null && inSomeGroup(name);
    }

    private static String packageOfFile(String fileName) {
        Context context = ActivityThread.currentApplication();
        if (context == null || fileName == null) {
            return null;
        }
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(fileName, 0);
        return info == null ? null : info.packageName;
    }

    public synchronized boolean addAppKey(String pkgName, Signature signature) {
        if (!isName(pkgName) || signature == null) {
            return false;
        }
        mAppKeys.put(pkgName, signature);
        return true;
    }

    public synchronized boolean deleteAppKeyByName(String pkgName) {
        return mAppKeys.remove(pkgName) != null;
    }

    public synchronized boolean deleteAppKeyByKey(Signature signature) {
        return signature != null && mAppKeys.values().removeIf(signature::equals);
    }

    public synchronized boolean setAppKeyMode(int mode) {
        if (mode != APP_KEY_MODE_OFF && mode != APP_KEY_MODE_ON) {
            return false;
        }
        mAppKeyMode = mode;
        return true;
    }

    public synchronized int getAppKeyMode() {
        return mAppKeyMode;
    }

    public synchronized Map getAppKeyData() {
        return new HashMap<String, Signature>(mAppKeys);
    }

    // The stored key against the signatures of the installed package.
    public synchronized int hasValidSignature(String pkgName) {
        Signature key = mAppKeys.get(pkgName);
        if (key == null) {
            return SIGNATURE_NO_KEY;
        }
        Context context = ActivityThread.currentApplication();
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return SIGNATURE_NOT_INSTALLED;
        }
        if (info.signatures != null) {
            for (Signature signature : info.signatures) {
                if (key.equals(signature)) {
                    return SIGNATURE_VALID;
                }
            }
        }
        return SIGNATURE_MISMATCH;
    }

    public synchronized void blockPackage(String pkgName, boolean block) {
        if (isName(pkgName)) {
            mBlockStates.put(pkgName, block);
        }
    }

    // The last block value recorded for the package, or null (read by tests; no caller in the program).
    public synchronized Boolean getBlockState(String pkgName) {
        return mBlockStates.get(pkgName);
    }

    public void stopPackage(String pkgName) {
        Context context = ActivityThread.currentApplication();
        context.getSystemService(ActivityManager.class).forceStopPackage(pkgName);
    }

    public synchronized List<String> getAllAllowedAppsXml() {
        return new ArrayList<String>(mXmlSubmitters);
    }

    public synchronized boolean addAppToAllowedXml(String pkgName) {
        return isName(pkgName) && !mXmlSubmitters.contains(pkgName) && mXmlSubmitters.add(pkgName);
    }

    public synchronized boolean removeAddedAppFromAllowedXml(String pkgName) {
        return mXmlSubmitters.remove(pkgName);
    }

    public synchronized boolean isAppAllowedToSubmitXml(String pkgName) {
        return mXmlSubmitters.contains(pkgName);
    }

    public synchronized boolean removeAllAddedAppFromAllowedXml() {
        mXmlSubmitters.clear();
        return true;
    }
}
