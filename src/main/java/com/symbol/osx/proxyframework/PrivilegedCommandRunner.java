/*
 * Runs each command string it receives over IPrivilegedCommandRunner as a child process inside
 * this service's own process, and blocks the calling binder thread until that process exits.
 */
package com.symbol.osx.proxyframework;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Serves IPrivilegedCommandRunner inside the framework's own process, which MultiUserService binds
 * to run the USB function scripts.
 */
public class PrivilegedCommandRunner extends Service {

    private final IPrivilegedCommandRunner.Stub mBinder = new IPrivilegedCommandRunner.Stub() {
        public void execute(String command) {
            try {
                // Whether exec or waitFor fails, the exception lands in the catch, so execute
                // returns normally and the outcome appears only as a log line under the
                // PF_PrivilegedCommandRunner tag.
                int status = Runtime.getRuntime().exec(command).waitFor();
                Log.i("PF_PrivilegedCommandRunner", "[" + command + "] exited with " + status);
            } catch (Exception e) {
                Log.e("PF_PrivilegedCommandRunner", "[" + command + "] failed: " + e);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
