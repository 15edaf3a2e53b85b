package com.symbol.osx.applist;

import android.content.pm.Signature;

interface IAppListManager {
    boolean addGroup(String groupName);
    boolean deleteGroup(String groupName);
    boolean addUserToGroup(String groupName, String userName);
    boolean deleteUserFromGroup(String groupName, String userName);
    boolean addApplicationToGroup(String groupName, String appName);
    boolean deleteApplicationFromGroup(String groupName, String appName);
    boolean enableApplicationLock();
    boolean disableApplicationLock();
    boolean isAppLockEnabled();
    boolean enableHomeKey();
    boolean disableHomeKey();
    boolean isHomeKeyDisabled();
    List<String> getGroups();
    List<String> getApplicationsInGroup(String groupName);
    List<String> getUsersInGroup(String groupName);
    List<String> getGroupsForUser(String userName);
    List<String> getPermittedApplicationsForUser(String userName);
    boolean isApplicationAllowed(String appName);
    boolean allowPackageInstallation(String fileName);
    boolean isPackageInstallationAllowed(String pkgName, String fileName);
    boolean addAppKey(String pkgName, in Signature signature);
    boolean deleteAppKeyByName(String pkgName);
    boolean deleteAppKeyByKey(in Signature signature);
    boolean setAppKeyMode(int mode);
    int getAppKeyMode();
    Map getAppKeyData();
    int hasValidSignature(String pkgName);
    void blockPackage(String pkgName, boolean block);
    void stopPackage(String pkgName);
    List<String> getAllAllowedAppsXml();
    boolean addAppToAllowedXml(String pkgName);
    boolean removeAddedAppFromAllowedXml(String pkgName);
    boolean isAppAllowedToSubmitXml(String pkgName);
    boolean removeAllAddedAppFromAllowedXml();
}
