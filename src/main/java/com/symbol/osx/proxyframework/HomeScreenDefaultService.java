/*
 * Exposes a bound service through which a client that holds a custom permission makes a given
 * package the default HOME app. onCreate records whether the device authenticates and looks up the
 * multi-user manager, and onBind hands out the binder stub only when authentication succeeded. A
 * call on the stub checks the permission and then reads the current preferred HOME package from
 * the package manager. If that package is not already the requested one, the service collects
 * every HOME candidate, replaces the preferred HOME activity through the multi-user manager and
 * launches the new home. The result comes back as an int: -2 for a null package, -1 for failure, 0
 * if nothing changed, and 1 once the new home has started.
 */
package com.symbol.osx.proxyframework;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.symbol.osx.multiuser.MultiUserManager;

import java.util.ArrayList;

public class HomeScreenDefaultService extends Service
{
    /**
     * Package of the current preferred HOME activity as last found by findDefaultHomeScreen. It is
     * overwritten on each scan and left empty when no preferred HOME entry exists.
     */
    private String defaultHomeScreenPackageName = "";
    /**
     * Last non-null package name received through the binder. It lives on this service instance
     * only.
     */
    private String strPreferredActivity_PackageName = null;
    private int intPreferredActivity = -1;
    
    /**
     * Static, so every instance in the process shares it. It is set only in onCreate, and no shown
     * code sets it back to false.
     */
    private static boolean bModuleAuthenticated = false;
    /**
     * Static and fetched at most once per process while the lookup succeeds. If it stays null,
     * setDefaultHomeScreenAlternate returns -1 without changing anything.
     */
    private static MultiUserManager mMultiUserManager = null;
    
    /**
     * The one stub instance that onBind returns to every client on an authenticated device.
     */
    private final IHomeScreenDefaultServiceStub mBinder = new IHomeScreenDefaultServiceStub();
    /**
     * Filled lazily by bindActivityManager and then reused by every later start request.
     */
    private static IActivityManager sAm = null;
    
    private class IHomeScreenDefaultServiceStub extends IHomeScreenDefaultService.Stub
    {
        /**
         * Returns -2 for a null name; any other name gets the result of
         * setDefaultHomeScreenAlternate (-1, 0 or 1).
         */
        public int setDefaultHomeScreen(String pkgName)   
        {
            // Runs before the argument is even logged, so a caller without the permission gets a
            // SecurityException and nothing else happens.
            enforcePermission();
            
            int iEnumRet = -1;
            Log.d("PF_HomeScreenDefaultService","pkgName is: " + pkgName);
            
            if (pkgName == null) 
            {
                iEnumRet = -2;
                Log.e("PF_HomeScreenDefaultService", "Preferred package name is  Null.");
            }
            else 
            {
                // The field is written before the switch is attempted, so it keeps the requested
                // name even when the switch then fails.
                strPreferredActivity_PackageName = pkgName;
                
                iEnumRet = setDefaultHomeScreenAlternate(strPreferredActivity_PackageName);
        	}
        	
        	return iEnumRet;
        }
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();

    	// Only the non-null result counts, so a null return leaves the flag false and onBind will
    	// refuse clients.
    	if (Authenticate.symbolSecurityAuthenticate() != null) 
        {
    		bModuleAuthenticated = true;
    	}
    	
        // The manager is static, so a later instance skips the lookup once an earlier one has
        // obtained it.
        if (mMultiUserManager == null) 
        {
        	mMultiUserManager = (MultiUserManager)this.getSystemService("multiuser");
        	if (mMultiUserManager == null) 
        	{
        		Log.w("PF_HomeScreenDefaultService", "Failed to get MultiUserManager");
        	}
    	}
    	
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
    	IBinder ibinder_return = null;
    	
    	// A null binder means the bind delivers no interface to the client, so on an
    	// unauthenticated device no method can be reached.
    	if(true == bModuleAuthenticated)
    	{
    		Log.d("PF_HomeScreenDefaultService", "This is authenticated device!!! Hence returning the CertificateInstaller Handler to client");
    		ibinder_return = mBinder;
    	}
    	else
    	{
    		Log.d("PF_HomeScreenDefaultService", "This is un-authenticated device!!! Hence returning NULL to client");
    		ibinder_return = null;
    	}
    	
    	return ibinder_return;
    }
 
    /**
     * Called just before each start request so that sAm is never null when startActivity is
     * invoked.
     */
    private void bindActivityManager() 
    {
        if (sAm == null) 
        {
        	sAm = ActivityManagerNative.getDefault();
        }
    }
    
    /**
     * Does the actual switch: -2 for null, 0 when pkgName is already the default, 1 after the
     * preference is replaced and the activity starts, and -1 for every other case.
     */
    private int setDefaultHomeScreenAlternate(String pkgName)
    {
    	int iEnumRet = -1;
        
    	// The check is repeated here, and it still sees the binder caller, because the method runs
    	// inside the same incoming call.
    	enforcePermission();
    	
        Log.d("PF_HomeScreenDefaultService","pkgName is: " + pkgName);
        
        if (pkgName == null) 
        {
        	iEnumRet = -2;
            Log.e("PF_HomeScreenDefaultService", "Preferred package name is  Null.");
        }
        else 
        {
            // Rescans on each call, so the comparison uses the current preferred HOME package and
            // not a stale one.
            findDefaultHomeScreen();
            // Example: the preferred HOME entry belongs to "a.home" and pkgName is "a.home", so
            // the method returns 0 and touches no preference.
            if(defaultHomeScreenPackageName.equals(pkgName)){
                Log.w("PF_HomeScreenDefaultService", "Default is the perferred activity! " + defaultHomeScreenPackageName + " = " + pkgName);
                iEnumRet = 0;
            } else {
            
                PackageManager pm = getPackageManager();
                
                ComponentName newDefaultHome = null;
                // Set the intent filter for HOME screen
                IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
                homeFilter.addCategory(Intent.CATEGORY_HOME);
                homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
                //Generate activity list
                ArrayList<ResolveInfo> homeActivities = new ArrayList<ResolveInfo>();
                // Fills homeActivities with every activity that resolves the HOME intent. The
                // returned current default is only logged.
                ComponentName currentDefaultHome = pm.getHomeActivities(homeActivities);
                Log.e("PF_HomeScreenDefaultService","ComponentName currentDefaultHome: " + currentDefaultHome);
                // Sized from the list and filled at every index by the loop, so the candidate set
                // passed on has no null slots.
                ComponentName[] homeComponentSet = new ComponentName[homeActivities.size()];
                int size = homeActivities.size();

                for (int i = 0; i < size; ++i) {
                    // Set each home candidate information
                    ResolveInfo candidate = homeActivities.get(i);
                    ActivityInfo activityInfo = candidate.activityInfo;
                    ComponentName activityName = new ComponentName(activityInfo.packageName, activityInfo.name);
                    // Matches on package only. If a package has several HOME activities, the last
                    // one in the list becomes newDefaultHome.
                    if (activityInfo.packageName.equals(pkgName)) {
                        // We find the user desired HOME package
                        Log.w("PF_HomeScreenDefaultService", "New Home Found : " + activityInfo.packageName);
                        newDefaultHome = activityName;
                    }
                    
                    homeComponentSet[i] = activityName;
                }
                // Both error branches leave iEnumRet at -1: first when no HOME candidate belongs
                // to pkgName, second when the multi-user manager was never obtained.
                if(newDefaultHome == null){
                    Log.e("PF_HomeScreenDefaultService", "Error Package Name does not exist: " + pkgName);
                } else if(mMultiUserManager == null){
                    Log.e("PF_HomeScreenDefaultService", "No MultiUserManager to set Default Home Screen : " + pkgName);
                } else {
                    //Switch to the user desired HOME package
                    Log.w("PF_HomeScreenDefaultService", "Setting Default Home Screen as : " + pkgName);
                    // Passes the HOME filter, every HOME candidate and the chosen component, so
                    // the choice is recorded against the whole candidate set.
                    mMultiUserManager.replacePreferredAct(homeFilter, 
                                    IntentFilter.MATCH_CATEGORY_EMPTY, 
                                    homeComponentSet, 
                                    newDefaultHome);
                    // A failed launch still returns -1, even though the preferred activity was
                    // already replaced above.
                    if(startHomeScreenActivity(newDefaultHome) == false){
                        Log.e("PF_HomeScreenDefaultService", "Error starting Default Home Screen : " + pkgName);
                    } else {
                        iEnumRet = 1;
                    }
                }
                
            }
        }   	
        		
        return iEnumRet;
    }
    
	/**
	 * Scans all preferred activities and keeps the package of the last one whose filter has
	 * ACTION_MAIN with CATEGORY_HOME. It returns how many such action and category pairs it saw.
	 * Example: entries [A with MAIN and HOME, B with VIEW] give "A" and a count of 1.
	 */
	private int findDefaultHomeScreen()
	{
		PackageManager pm = getPackageManager();

		ArrayList<IntentFilter> outIntentFilterArray = new ArrayList<IntentFilter>();
		ArrayList<ComponentName> outActivitiesArray = new ArrayList<ComponentName>();
		// A null package name asks for the preferred activities of all packages. The two lists
		// come back in parallel, so index i of one pairs with index i of the other.
		pm.getPreferredActivities(outIntentFilterArray, outActivitiesArray, null);

		int intDefaultCounter = 0;
		// Reset before the scan, so a package found on an earlier call cannot survive a scan that
		// finds none.
		defaultHomeScreenPackageName = "";

		if (outActivitiesArray.size() == 0) 
		{
			Log.d("PF_HomeScreenDefaultService","findDefaultHomeScreen: find [" + 
					outActivitiesArray.size() + "] activitie(s) in prefered list");
		} 
		else 
		{
			Log.d("PF_HomeScreenDefaultService","Have [" + outActivitiesArray.size() + "] activitie(s) in prefered list");

			for (int i = 0; i < outActivitiesArray.size(); i++) 
			{
				ComponentName componentName = outActivitiesArray.get(i);
				Log.d("PF_HomeScreenDefaultService","No." + Integer.toString(i) + ": " + componentName.getPackageName());
				IntentFilter intentFilter = outIntentFilterArray.get(i);
				
				for (int j = 0; j < intentFilter.countActions(); j++) 
				{
					Log.d("PF_HomeScreenDefaultService","No." + Integer.toString(i) + ": Action " + 
							Integer.toString(j) + ": " + intentFilter.getAction(j) + ":");
					
					if (intentFilter.getAction(j).equals(Intent.ACTION_MAIN)) 
					{
						for (int k = 0; k < intentFilter.countCategories(); k++) 
						{
							Log.d("PF_HomeScreenDefaultService","No." + Integer.toString(i) + ": Category " + 
									Integer.toString(k) + ": " + intentFilter.getCategory(k));
							if (intentFilter.getCategory(k).equals(Intent.CATEGORY_HOME)) 
							{
								Log.d("PF_HomeScreenDefaultService", "Found current default HOME app: " + componentName.getPackageName());
								// Later matches overwrite earlier ones, so the last preferred HOME
								// entry in list order wins.
								defaultHomeScreenPackageName = componentName.getPackageName();

								intDefaultCounter++;
							}
						}
					}
				}
			}
		} 

		return intDefaultCounter;
	}
	
    /**
     * Launches the given component as a new task through the activity manager. It returns false
     * when the start result is not a success or when the call throws.
     */
    private boolean startHomeScreenActivity(ComponentName app) {
        boolean bStarted = false;

        bindActivityManager();
        Intent intent = new Intent();

        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(app);
        // The start is issued with no calling activity, so the intent needs the new-task flag to
        // open its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // A RemoteException or SecurityException is logged and leaves bStarted false, so the
        // caller reports -1.
        try 
        {
        	// bStarted records that the activity manager reported a successful start.
        	bStarted = ActivityManager.isStartResultSuccessful(
        			sAm.startActivity(null, null, intent, null, null, null, 0, 0, null, null));
        } 
        catch (RemoteException e) 
        {
            Log.e("PF_HomeScreenDefaultService", "startHomeScreenActivity: " + e.toString());
        } 
        catch (SecurityException e) 
        {
            Log.e("PF_HomeScreenDefaultService", "startHomeScreenActivity: " + e.toString());
        }

        return bStarted;
    }
	
	/**
	 * Throws SecurityException unless the process making the current binder call holds the named
	 * permission.
	 */
	private void enforcePermission(){
        this.enforceCallingPermission(
                "com.symbol.osx.proxyframework.permission.BIND_HOMESCREEN_DEFAULT",
                "ProxyFramework Default Home Screen Service");
    }
}
