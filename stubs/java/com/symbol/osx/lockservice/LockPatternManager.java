// Stand-in for the device's lock pattern manager (getSystemService("lock_pattern")): the lock password.
package com.symbol.osx.lockservice;

public class LockPatternManager {
    private String mPassword = null;

    public LockPatternManager() {
    }

    public synchronized void clearLock() {
        mPassword = null;
    }

    public synchronized void saveLockPassword(String password) {
        mPassword = password;
    }

    public synchronized boolean isLockPasswordEnabled() {
        return mPassword != null && !mPassword.isEmpty();
    }
}
