/*
 * Loads the native security library when the class loads, logging a load failure, and exposes its
 * authentication call.
 */
package com.symbol.osx.proxyframework;

import android.util.Log;

public class Authenticate {
   static{
       try{
    	   System.loadLibrary("GenSymbolSecurity");
       }catch(UnsatisfiedLinkError e){
           Log.e("Authenticate","Secure library loading failed !!");
       }
     }
      static native String symbolSecurityAuthenticate();
}
