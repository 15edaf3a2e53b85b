/*
 * Declares a binder interface for app lockout control: groups of users and applications, an on/off
 * application lock, the home key, package installation checks, app signature keys and an
 * allowed-app XML list. Its Stub decodes each transaction code into one interface call; codes 1 to
 * 33 follow the order in which the methods are declared. Every case checks the interface
 * descriptor and reads its arguments in a fixed order. It then calls the implementation and writes
 * a no-exception marker, followed by the result. Booleans travel as ints 1 or 0, and lists as
 * string lists.
 */
package com.symbol.osx.proxyframework;

import android.content.pm.Signature;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

public interface IAppLockoutService extends IInterface 
{
	/**
	 * Transaction code 1. The reply carries 1 when the implementation returns true.
	 */
	public boolean addGroup(String groupName) throws RemoteException;

	public boolean deleteGroup(String groupName) throws RemoteException;

	/**
	 * Transaction code 3. It takes two strings, the group first and the user second.
	 */
	public boolean addUserToGroup(String groupName, String userName)
			throws RemoteException;

	public boolean deleteUserFromGroup(String groupName, String userName)
			throws RemoteException;

	/**
	 * Transaction code 5. The group name precedes the package name in the parcel.
	 */
	public boolean addApplicationToGroup(String groupName, String packageName)
			throws RemoteException;

	public boolean deleteApplicationFromGroup(String groupName,
			String packageName) throws RemoteException;

	/**
	 * Codes 7 and 8 carry no arguments; only the descriptor is checked.
	 */
	public boolean enableApplicationLock() throws RemoteException;

	public boolean disableApplicationLock() throws RemoteException;

	/**
	 * Transaction code 9, answered with a string list.
	 */
	public List<String> getGroups() throws RemoteException;

	public List<String> getApplicationsInGroup(String groupName)
			throws RemoteException;

	public List<String> getUsersInGroup(String groupName)
			throws RemoteException;

	public List<String> getGroupsForUser(String userName)
			throws RemoteException;

	public List<String> getPermittedApplicationsForUser(String userName)
			throws RemoteException;

	/**
	 * Transaction code 14, the single-package permission check.
	 */
	public boolean isApplicationAllowed(String packageName)
			throws RemoteException;
	
	public boolean enableHomeKey() throws RemoteException;
	
	public boolean disableHomeKey() throws RemoteException;
	
	public boolean isAppLockEnabled() throws RemoteException;
	
	/**
	 * Codes 18 and 19. The second reads the package name before the installer name.
	 */
	public boolean allowPackageInstallation(String packageName)
			throws RemoteException;
	
	public boolean isPackageInstallationAllowed(String packageName,
            String installerPackageName) throws RemoteException;
	
	/**
	 * Transaction code 20. The signature is optional on the wire and arrives as null when its
	 * presence flag is zero.
	 */
	public boolean addAppKey(String packageName, Signature signature)
            throws RemoteException;
	
	public boolean deleteAppKeyByName(String packageName) throws RemoteException;
	
	public boolean deleteAppKeyByKey(Signature signature) throws RemoteException;
	
	/**
	 * Codes 23 and 24 exchange the mode as a plain int with no translation.
	 */
	public boolean setAppKeyMode(int mode) throws RemoteException;
	
	public int getAppKeyMode() throws RemoteException;
	
	/**
	 * Transaction code 25. It is sent with writeMap, so its keys and values must be types a Parcel
	 * can write.
	 */
	public Map getAppKeyData() throws RemoteException;
	
	/**
	 * Transaction code 26. It has no result, and the reply holds only the no-exception marker.
	 */
	public void blockPackage(String packageName, boolean blocking) throws RemoteException;
	
	/**
	 * Codes 27 to 31 manage the allowed-app XML list.
	 */
	public List<String> getAllAllowedAppsXml() throws RemoteException;
	
	public boolean addAppToAllowedXml(String packageName) throws RemoteException;
	
	public boolean removeAddedAppFromAllowedXml(String packageName) throws RemoteException;
	
	public boolean isAppAllowedToSubmitXml(String packageName) throws RemoteException;
	
	public boolean removeAllAddedAppFromAllowedXml() throws RemoteException;
	
	/**
	 * Transaction code 32. The int result is passed to the client unchanged.
	 */
	public int hasValidSignature(String packageName) throws RemoteException;
	
	/**
	 * Transaction code 33, the last one the Stub dispatches.
	 */
	public boolean isHomeKeyDisabled() throws RemoteException;
	
	/**
	 * Implementations subclass this and supply every declared method. The constructor attaches the
	 * descriptor so local callers get the object itself and enforceInterface can verify remote
	 * ones.
	 */
	abstract class Stub extends Binder implements IAppLockoutService 
	{
		public Stub() {
		    attachInterface(this, "com.symbol.osx.proxyframework.IAppLockoutService");
		  }
		  public IBinder asBinder() {
		    return this;
		  }
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException 
		{
			switch (code) 
			{
				// Lets the binder framework query the descriptor this object serves.
				case INTERFACE_TRANSACTION: 
				{
				    reply.writeString("com.symbol.osx.proxyframework.IAppLockoutService");
				    return true;
				}
			
				case 1: 
				{
				    // Rejects a parcel written for a different interface before any argument is
				    // read.
				    data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
		
				    String groupName = data.readString();
		
				    boolean bRet = addGroup(groupName);
		
				    reply.writeNoException();
				    // Encodes the boolean as 1 or 0, and the proxy is expected to read it back as
				    // nonzero for true.
				    reply.writeInt(bRet ? 1 : 0);
		
				    return true;
				}
			
				case 2: 
				{
				    data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
		
				    // Each case declares its own locals inside a block, so names such as groupName
				    // can repeat from case to case.
				    String groupName = data.readString();
				    boolean tmp = deleteGroup(groupName);
				    reply.writeNoException();
				    reply.writeInt(tmp ? 1 : 0);
				    return true;
				}
				
				case 3: 
				{
				    data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
				    
				    String groupName = data.readString();
				    // The read order must mirror the write order on the client: group first, then
				    // user.
				    String userName = data.readString();
				    
				    boolean tmp = addUserToGroup(groupName, userName);
				    
				    reply.writeNoException();
			    	reply.writeInt(tmp ? 1 : 0);
		    	    return true;
				}
				
				case 4: 
				{
				    data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
				    
				    // Same layout as code 3, group then user, but it removes the user.
				    String groupName = data.readString();
				    String userName = data.readString();
				    
				    boolean tmp = deleteUserFromGroup(groupName, userName);
				    
				    reply.writeNoException();
			    	reply.writeInt(tmp ? 1 : 0);
			    	return true;
				}
				
				case 5: 
				{
					data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");

				    String groupName = data.readString();
				    // Group first, then package; swapping them would silently bind the wrong
				    // values.
				    String packageName = data.readString();
				    
				    boolean tmp = addApplicationToGroup(groupName, packageName);
				    
				    reply.writeNoException();
				    reply.writeInt(tmp ? 1 : 0);
				    return true;
				}
				
				case 6:
				{
					data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");

					String groupName = data.readString();
					String packageName = data.readString();

					// Removes a package from a group using the same two-string layout as code 5.
					boolean tmp = deleteApplicationFromGroup(groupName, packageName);

					reply.writeNoException();
					reply.writeInt(tmp ? 1 : 0);
					return true;
				}
				case 7: 
				{
				    data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
		
				    // No argument is read; the call toggles state and reports success as an int.
				    boolean tmp = enableApplicationLock();
		
				    reply.writeNoException();
				    reply.writeInt(tmp ? 1 : 0);
				    return true;
				}
				case 8: 
				{
				    data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
		
				    // Counterpart of code 7 with the same empty argument layout.
				    boolean tmp = disableApplicationLock();
		
				    reply.writeNoException();
				    reply.writeInt(tmp ? 1 : 0);
				    return true;
				}

				case 9:
				{
					data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");

					// The list is written with writeStringList right after the no-exception
					// marker.
					List<String> list = getGroups();

					reply.writeNoException();
					reply.writeStringList(list);
					return true;
				}
				
				case 10:
				{
					data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
					
					String groupName = data.readString();

					// One group name goes in and the group's applications come out as a string
					// list.
					List<String> list = getApplicationsInGroup(groupName);

					reply.writeNoException();
					reply.writeStringList(list);
					return true;
				}
				
				case 11:
				{					
					data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
						
					String groupName = data.readString();

					// Same shape as code 10 but returns the group's users.
					List<String> list = getUsersInGroup(groupName);

					reply.writeNoException();
					reply.writeStringList(list);
					return true;
				}
				
				case 12:
				{					
					data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
						
					String userName = data.readString();

					// Keyed by user name and returns the groups that contain that user.
					List<String> list = getGroupsForUser(userName);

					reply.writeNoException();
					reply.writeStringList(list);
					return true;
				}
				
				case 13:
				{					
					data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
						
					String userName = data.readString();

					// Returns the applications the given user may run, as a string list.
					List<String> list = getPermittedApplicationsForUser(userName);

					reply.writeNoException();
					reply.writeStringList(list);
					return true;
				}
				
				case 14: 
				{
				    data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
		
				    String packageName = data.readString();
				    // A single package check, answered with 1 or 0.
				    boolean tmp = isApplicationAllowed(packageName);
				    reply.writeNoException();
				    reply.writeInt(tmp ? 1 : 0);
				    return true;
				}
				
				case 15: 
				{
				    data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
		
				    // Codes 15 and 16 read no arguments and answer with the boolean as an int.
				    boolean tmp = enableHomeKey();
		
				    reply.writeNoException();
				    reply.writeInt(tmp ? 1 : 0);
				    return true;
				}
				
				case 16: 
				{
				    data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
		
				    boolean tmp = disableHomeKey();
		
				    reply.writeNoException();
				    reply.writeInt(tmp ? 1 : 0);
				    return true;
				}
				
				case 17: 
				{
				    data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
		
				    // Reports the lock state set through codes 7 and 8.
				    boolean tmp = isAppLockEnabled();
		
				    reply.writeNoException();
				    reply.writeInt(tmp ? 1 : 0);
				    return true;
				}
				
				case 18: 
				{
				    data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
				    String packageName = data.readString();
				    // Reads one package name and returns the implementation's boolean.
				    boolean bRet = allowPackageInstallation(packageName);
				    reply.writeNoException();
				    reply.writeInt(bRet ? 1 : 0);
				    return true;
				}
				
				case 19: 
				{
				    data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
				    String packageName = data.readString();
				    String installerPackageName = data.readString();
				    // The package name is read before the installer package name, so the sender
				    // must write them in that order.
				    boolean bRet = isPackageInstallationAllowed(packageName, installerPackageName);
				    reply.writeNoException();
				    reply.writeInt(bRet ? 1 : 0);
				    return true;
				}
				
				case 20: 
				{
				    data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
				    String packageName = data.readString();
				    
				    Signature signature;
					
					// A zero flag means no Signature was written, so the implementation may
					// receive null here.
					if (0 != data.readInt()) {
						signature = Signature.CREATOR.createFromParcel(data);
					} 
					else {
						signature = null;
					}  
				    
				    boolean bRet = addAppKey(packageName, signature);
				    reply.writeNoException();
				    reply.writeInt(bRet ? 1 : 0);
				    return true;
				}
				
				case 21: 
				{
				    data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
				    String packageName = data.readString();
				    // Removes a key by package name alone, so no signature is read.
				    boolean bRet = deleteAppKeyByName(packageName);
				    reply.writeNoException();
				    reply.writeInt(bRet ? 1 : 0);
				    return true;
				}
				
				case 22: 
				{
				    data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
				    
				    Signature signature;
					
					if (0 != data.readInt()) {
						// Same optional-signature layout as code 20, but with no package name in
						// front.
						signature = Signature.CREATOR.createFromParcel(data);
					} 
					else {
						signature = null;
					}  
				    
				    boolean bRet = deleteAppKeyByKey(signature);
				    reply.writeNoException();
				    reply.writeInt(bRet ? 1 : 0);
				    return true;
				}
				
				case 23: 
				{
				    data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
				    // The raw int mode is handed to the implementation without any range check in
				    // the Stub.
				    int mode = data.readInt();
				    boolean bRet = setAppKeyMode(mode);
				    reply.writeNoException();
				    reply.writeInt(bRet ? 1 : 0);
				    return true;
				}
				
				case 24: 
				{
				    data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
				    // The mode is written back as a bare int, not as a 1 or 0 boolean.
				    int mode = getAppKeyMode();
				    reply.writeNoException();
				    reply.writeInt(mode);
				    return true;
				}
				
				case 25: 
				{
				    data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
				    
				    Map appKeys = getAppKeyData();
				    
				    reply.writeNoException();
				    // writeMap sends the whole map after the no-exception marker.
				    reply.writeMap(appKeys);
				    return true;
				}
				
				case 26: 
				{
				    data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
				    
				    String packageName = data.readString();
				    
				    // Any nonzero int counts as true.
				    boolean blocking = data.readInt() != 0;
				    
				    blockPackage(packageName, blocking);
				    
				    reply.writeNoException();
				    return true;
				}
				case 27: 
				{
				    data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
		
				    // Returns the allowed-app XML list as strings.
				    List<String> list = getAllAllowedAppsXml();
		
				    reply.writeNoException();
				    reply.writeStringList(list);
				    return true;
				}
				
				case 28: 
				{
					boolean bRet = false;
						
				    data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
				    
				    String packageName = data.readString();
				    
				    // The initial false in bRet is always replaced by this call's result before it
				    // is written.
				    bRet = addAppToAllowedXml(packageName);
				    
				    reply.writeNoException();
				    reply.writeInt(bRet ? 1 : 0);
				    return true;
				}
				
				case 29: 
				{
					boolean bRet = false;
						
				    data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
				    
				    String packageName = data.readString();
				    
				    // Removes one package that was added to the allowed XML list.
				    bRet = removeAddedAppFromAllowedXml(packageName);
				    
				    reply.writeNoException();
				    reply.writeInt(bRet ? 1 : 0);
				    return true;
				}
				
				case 30: 
				{
					boolean bRet = false;
						
				    data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
				    
				    String packageName = data.readString();
				    
				    // Queries one package against the allowed XML list.
				    bRet = isAppAllowedToSubmitXml(packageName);
				    
				    reply.writeNoException();
				    reply.writeInt(bRet ? 1 : 0);
				    return true;
				}
				case 31:
				{
					boolean bRet = false;
							
				    data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
				    
				    // Takes no argument and clears every added entry in a single call.
				    bRet = removeAllAddedAppFromAllowedXml();
				    
				    reply.writeNoException();
				    reply.writeInt(bRet ? 1 : 0);
				    return true;
				}
				
				case 32: 
				{
					int iRetVal = -1;
					String packageName = "";
					
				    data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
				    
				    packageName = data.readString();
				    
				    // The int is written as-is, so its meaning is set by the implementation.
				    iRetVal = hasValidSignature(packageName);
				    
				    reply.writeNoException();
				    reply.writeInt(iRetVal);
				    return true;
				}
				
				case 33: 
				{
				    boolean bRet = false;
				    
				    data.enforceInterface("com.symbol.osx.proxyframework.IAppLockoutService");
				    
				    // Reads no argument and reports the home-key state as 1 or 0.
				    bRet = isHomeKeyDisabled();
				    
				    reply.writeNoException();
				    reply.writeInt(bRet ? 1 : 0);
				    return true;
				}
			}		    

			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

	}    

}
