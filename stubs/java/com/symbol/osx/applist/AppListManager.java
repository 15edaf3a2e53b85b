// Stand-in for the device's app list manager: a client of the "app_list" binder; a failed call gives false / null / -1.
package com.symbol.osx.applist;

import android.content.pm.Signature;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;
import java.util.Map;

public class AppListManager {
    private static final String TAG = "AppListManager";
    private final IAppListManager mService;

    public AppListManager(IAppListManager service) {
        mService = service;
    }

    private static void fail(RemoteException e) {
        Log.w(TAG, "app_list service call failed", e);
    }

    public boolean addGroup(String groupName) {
        try { return mService.addGroup(groupName); } catch (RemoteException e) { fail(e); return false; }
    }

    public boolean deleteGroup(String groupName) {
        try { return mService.deleteGroup(groupName); } catch (RemoteException e) { fail(e); return false; }
    }

    public boolean addUserToGroup(String groupName, String userName) {
        try { return mService.addUserToGroup(groupName, userName); } catch (RemoteException e) { fail(e); return false; }
    }

    public boolean deleteUserFromGroup(String groupName, String userName) {
        try { return mService.deleteUserFromGroup(groupName, userName); } catch (RemoteException e) { fail(e); return false; }
    }

    public boolean addApplicationToGroup(String groupName, String appName) {
        try { return mService.addApplicationToGroup(groupName, appName); } catch (RemoteException e) { fail(e); return false; }
    }

    public boolean deleteApplicationFromGroup(String groupName, String appName) {
        try { return mService.deleteApplicationFromGroup(groupName, appName); } catch (RemoteException e) { fail(e); return false; }
    }

    public boolean enableApplicationLock() {
        try { return mService.enableApplicationLock(); } catch (RemoteException e) { fail(e); return false; }
    }

    public boolean disableApplicationLock() {
        try { return mService.disableApplicationLock(); } catch (RemoteException e) { fail(e); return false; }
    }

    public boolean isAppLockEnabled() {
        try { return mService.isAppLockEnabled(); } catch (RemoteException e) { fail(e); return false; }
    }

    public boolean enableHomeKey() {
        try { return mService.enableHomeKey(); } catch (RemoteException e) { fail(e); return false; }
    }

    public boolean disableHomeKey() {
        try { return mService.disableHomeKey(); } catch (RemoteException e) { fail(e); return false; }
    }

    public boolean isHomeKeyDisabled() {
        try { return mService.isHomeKeyDisabled(); } catch (RemoteException e) { fail(e); return false; }
    }

    public List<String> getGroups() {
        try { return mService.getGroups(); } catch (RemoteException e) { fail(e); return null; }
    }

    public List<String> getApplicationsInGroup(String groupName) {
        try { return mService.getApplicationsInGroup(groupName); } catch (RemoteException e) { fail(e); return null; }
    }

    public List<String> getUsersInGroup(String groupName) {
        try { return mService.getUsersInGroup(groupName); } catch (RemoteException e) { fail(e); return null; }
    }

    public List<String> getGroupsForUser(String userName) {
        try { return mService.getGroupsForUser(userName); } catch (RemoteException e) { fail(e); return null; }
    }

    public List<String> getPermittedApplicationsForUser(String userName) {
        try { return mService.getPermittedApplicationsForUser(userName); } catch (RemoteException e) { fail(e); return null; }
    }

    public boolean isApplicationAllowed(String appName) {
        try { return mService.isApplicationAllowed(appName); } catch (RemoteException e) { fail(e); return false; }
    }

    public boolean allowPackageInstallation(String fileName) {
        try { return mService.allowPackageInstallation(fileName); } catch (RemoteException e) { fail(e); return false; }
    }

    public boolean isPackageInstallationAllowed(String pkgName, String fileName) {
        try { return mService.isPackageInstallationAllowed(pkgName, fileName); } catch (RemoteException e) { fail(e); return false; }
    }

    public boolean addAppKey(String pkgName, Signature signature) {
        try { return mService.addAppKey(pkgName, signature); } catch (RemoteException e) { fail(e); return false; }
    }

    public boolean deleteAppKeyByName(String pkgName) {
        try { return mService.deleteAppKeyByName(pkgName); } catch (RemoteException e) { fail(e); return false; }
    }

    public boolean deleteAppKeyByKey(Signature signature) {
        try { return mService.deleteAppKeyByKey(signature); } catch (RemoteException e) { fail(e); return false; }
    }

    public boolean setAppKeyMode(int mode) {
        try { return mService.setAppKeyMode(mode); } catch (RemoteException e) { fail(e); return false; }
    }

    public int getAppKeyMode() {
        try { return mService.getAppKeyMode(); } catch (RemoteException e) { fail(e); return -1; }
    }

    public Map getAppKeyData() {
        try { return mService.getAppKeyData(); } catch (RemoteException e) { fail(e); return null; }
    }

    public int hasValidSignature(String pkgName) {
        try { return mService.hasValidSignature(pkgName); } catch (RemoteException e) { fail(e); return -1; }
    }

    public void blockPackage(String pkgName, boolean block) {
        try { mService.blockPackage(pkgName, block); } catch (RemoteException e) { fail(e); }
    }

    public void stopPackage(String pkgName) {
        try { mService.stopPackage(pkgName); } catch (RemoteException e) { fail(e); }
    }

    public List<String> getAllAllowedAppsXml() {
        try { return mService.getAllAllowedAppsXml(); } catch (RemoteException e) { fail(e); return null; }
    }

    public boolean addAppToAllowedXml(String pkgName) {
        try { return mService.addAppToAllowedXml(pkgName); } catch (RemoteException e) { fail(e); return false; }
    }

    public boolean removeAddedAppFromAllowedXml(String pkgName) {
        try { return mService.removeAddedAppFromAllowedXml(pkgName); } catch (RemoteException e) { fail(e); return false; }
    }

    public boolean isAppAllowedToSubmitXml(String pkgName) {
        try { return mService.isAppAllowedToSubmitXml(pkgName); } catch (RemoteException e) { fail(e); return false; }
    }

    public boolean removeAllAddedAppFromAllowedXml() {
        try { return mService.removeAllAddedAppFromAllowedXml(); } catch (RemoteException e) { fail(e); return false; }
    }
}
