package com.symbol.osx.proxyframework;

import android.app.Service;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.ServiceManager;

import com.symbol.osx.applist.AppListManager;
import com.symbol.osx.applist.IAppListManager;
import com.symbol.osx.multiuser.MultiUserManager;

import java.util.List;
import java.util.Map;

public class AppLockoutService extends Service {
    private final IAppLockoutServiceStub mBinder;
    private AppListManager mAppListManager = null;
    private MultiUserManager mMultiUserManager = null;
    private ProxyProgressDialog mProxyProgressDialog = null;

    private class IAppLockoutServiceStub extends IAppLockoutService.Stub {
        // Create an allowable application group
        public boolean addGroup(String groupName) {
            enforcePermission();
            boolean retval = mAppListManager.addGroup(groupName);
            if (retval)
            {
                showProgressDialog( (short) 1, (short) 0 );
            }
            return retval;
        }

        // Delete an allowable application group
        public boolean deleteGroup(String groupName) {
            enforcePermission();
            boolean retval = mAppListManager.deleteGroup(groupName);
            if (retval)
            {
                showProgressDialog( (short) 1, (short) 0 );
            }
            return retval;
        }

        // Add a user to an allowable application list
        public boolean addUserToGroup(String groupName, String userName) {
            enforcePermission();
            boolean retval = mAppListManager.addUserToGroup(groupName, userName);
            if (retval)
            {
                showProgressDialog( (short) 1, (short) 0 );
            }
            return retval;
        }

        // Delete a user from an allowable application list
        public boolean deleteUserFromGroup(String groupName, String userName) {
            enforcePermission();
            boolean retval = mAppListManager.deleteUserFromGroup(groupName, userName);
            if (retval)
            {
                showProgressDialog( (short) 1, (short) 0 );
            }
            return retval;
        }

        // Add an application to an allowable application list
        public boolean addApplicationToGroup(String groupName, String appName) {
            enforcePermission();
            return mAppListManager.addApplicationToGroup(groupName, appName);
        }

        // Delete an application from an allowable application list
        public boolean deleteApplicationFromGroup(String groupName, String appName) {
            enforcePermission();
            return mAppListManager.deleteApplicationFromGroup(groupName, appName);
        }

        // Enable the application lockout feature
        public boolean enableApplicationLock() {
            enforcePermission();
            if( mMultiUserManager.isMultiUserEnabled() )
                showProgressDialog( (short) 2, (short) 0 );
            else
                showProgressDialog( (short) 10, (short) 0 );
            return mAppListManager.enableApplicationLock();
        }

        // Disable the application lockout feature
        public boolean disableApplicationLock() {
            enforcePermission();
            if( mMultiUserManager.isMultiUserEnabled() )
                showProgressDialog( (short) 2, (short) 0 );
            else
                showProgressDialog( (short) 10, (short) 0 );
            return mAppListManager.disableApplicationLock();
        }

        // Enable Home key
        public boolean enableHomeKey() {
            enforcePermission();
            return mAppListManager.enableHomeKey();
        }

        // Disable Home key
        public boolean disableHomeKey() {
            enforcePermission();
            return mAppListManager.disableHomeKey();
        }

        // Is Home key disabled
        public boolean isHomeKeyDisabled() {
            enforcePermission();
            return mAppListManager.isHomeKeyDisabled();
        }

        // Get the list of allowable application groups
        public List<String> getGroups() {
            return mAppListManager.getGroups();
        }

        // Get the list of allowable applications in a group
        public List<String> getApplicationsInGroup(String groupName) {
            return mAppListManager.getApplicationsInGroup(groupName);
        }

        // Get the list of users in an allowable application group
        public List<String> getUsersInGroup(String groupName) {
            return mAppListManager.getUsersInGroup(groupName);
        }

        // Get the list of allowable application groups for a given user
        public List<String> getGroupsForUser(String userName) {
            return mAppListManager.getGroupsForUser(userName);
        }

        // Get the list of allowable applications for a given user
        public List<String> getPermittedApplicationsForUser(String userName) {
            return mAppListManager.getPermittedApplicationsForUser(userName);
        }

        // Can the application run
        public boolean isApplicationAllowed(String appName) {
            return mAppListManager.isApplicationAllowed(appName);
        }

        // Returns true if App Lockout is ON
        public boolean isAppLockEnabled() {
            enforcePermission();
            return mAppListManager.isAppLockEnabled();
        }

        // Returns true if Application Installation is allowed
        public boolean allowPackageInstallation(String fileName) {
            enforcePermission();
            return mAppListManager.allowPackageInstallation( fileName );
        }

        // Returns true if installation of the given package is allowed
        public boolean isPackageInstallationAllowed(String pkgName, String fileName) {
            enforcePermission();
            return mAppListManager.isPackageInstallationAllowed(pkgName, fileName);
        }

        // Add to the App Key Database
        public boolean addAppKey(String pkgName, Signature pkgSignature) {
            enforcePermission();
            if( mMultiUserManager.isMultiUserEnabled() )
                showProgressDialog( (short) 5, (short) 0 );
            else
                showProgressDialog( (short) 10, (short) 0 );
            return mAppListManager.addAppKey(pkgName, pkgSignature);
        }

        // Delete an App Key file by package name from the database
        public boolean deleteAppKeyByName(String pkgName) {
            enforcePermission();
            if( mMultiUserManager.isMultiUserEnabled() )
                showProgressDialog( (short) 1, (short) 0 );
            else
                showProgressDialog( (short) 10, (short) 0 );
            return mAppListManager.deleteAppKeyByName(pkgName);
        }

        // Delete an App Key file by package signature from the database
        public boolean deleteAppKeyByKey(Signature signature) {
            enforcePermission();
            if( mMultiUserManager.isMultiUserEnabled() )
                showProgressDialog( (short) 1, (short) 0 );
            else
                showProgressDialog( (short) 10, (short) 0 );
            return mAppListManager.deleteAppKeyByKey(signature);
        }

        // Set App key Mode
        public boolean setAppKeyMode(int appKeyMode) {
            enforcePermission();
            if( mMultiUserManager.isMultiUserEnabled() )
                showProgressDialog( (short) 10, (short) 0 );
            else
                showProgressDialog( (short) 10, (short) 0 );
            return mAppListManager.setAppKeyMode(appKeyMode);
        }

        // Get the app key mode
        public int getAppKeyMode() {
            return mAppListManager.getAppKeyMode();
        }

        // Get the app key data
        public Map getAppKeyData() {
            return mAppListManager.getAppKeyData();
        }

        // Block an application package
        public void blockPackage(String packageName, boolean block) {
            enforcePermission();
            mAppListManager.blockPackage(packageName, block);
        }

        // Get list of apps added to allowed.xml file till now
        public List<String> getAllAllowedAppsXml() {
            enforcePermission();
            return mAppListManager.getAllAllowedAppsXml();
        }

        // Add application to allowed.xml file
        public boolean addAppToAllowedXml(String packageName) {
            enforcePermission();
            return mAppListManager.addAppToAllowedXml(packageName);
        }

        // Remove an added app from allowed.xml file
        public boolean removeAddedAppFromAllowedXml(String packageName) {
            enforcePermission();
            return mAppListManager.removeAddedAppFromAllowedXml(packageName);
        }

        // Check whether an application is allowed to submit XML
        public boolean isAppAllowedToSubmitXml(String packageName) {
            enforcePermission();
            return mAppListManager.isAppAllowedToSubmitXml(packageName);
        }

        // Remove all "new" apps from allowed.xml file
        public boolean removeAllAddedAppFromAllowedXml() {
            enforcePermission();
            return mAppListManager.removeAllAddedAppFromAllowedXml();
        }

        // Get application signature match status
        public int hasValidSignature(String packageName) {
            enforcePermission();
            return mAppListManager.hasValidSignature(packageName);
        }

        private void enforcePermission() {
            enforceCallingPermission(
                    "com.symbol.osx.proxyframework.permission.APP_LOCKOUT",
                    "ProxyFramework App Lockout");
        }

        // Show the progress dialog activity for the given time and message id
        private void showProgressDialog(short time, short message)
        {
            Intent popUpProgressIntent = new Intent(getApplicationContext(), ProxyProgressDialog.class);
            popUpProgressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            popUpProgressIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            popUpProgressIntent.putExtra("time", time);
            popUpProgressIntent.putExtra("message", message);
            startActivity(popUpProgressIntent);
        }
    }

    public AppLockoutService() {
        mBinder = new IAppLockoutServiceStub();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if ( mAppListManager == null )
        {
            IBinder binder = ServiceManager.getService("app_list");
            IAppListManager mgr = IAppListManager.Stub.asInterface(binder);
            mAppListManager = new AppListManager(mgr);
        }
        if ( mMultiUserManager == null ) {
            mMultiUserManager = (MultiUserManager) getSystemService("multiuser");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
