// Stand-in for the device's key store API: alias entries per uid, behind a password and a lock.
package com.symbol.osx.security;

import android.os.Process;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class KeyStoreApi {
    private static final int UID_SELF = -1;
    private static KeyStoreApi sInstance = null;

    private final Map<Integer, Map<String, byte[]>> mEntries = new HashMap<Integer, Map<String, byte[]>>();
    private String mPassword = null;
    private boolean mLocked = true;

    public static synchronized KeyStoreApi getInstance() {
        if (sInstance == null) {
            sInstance = new KeyStoreApi();
        }
        return sInstance;
    }

    private Map<String, byte[]> entries(int uid) {
        int owner = uid == UID_SELF ? Process.myUid() : uid;
        Map<String, byte[]> entries = mEntries.get(owner);
        if (entries == null) {
            entries = new TreeMap<String, byte[]>();
            mEntries.put(owner, entries);
        }
        return entries;
    }

    public synchronized boolean put(byte[] key, byte[] value, int uid, int flags) {
        if (mLocked || key == null || value == null) {
            return false;
        }
        entries(uid).put(new String(key, StandardCharsets.UTF_8), value.clone());
        return true;
    }

    public synchronized String get(String key) {
        byte[] value = mLocked ? null : entries(UID_SELF).get(key);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    public synchronized boolean importKey(String keyName, byte[] key) {
        if (mLocked || keyName == null || key == null) {
            return false;
        }
        entries(UID_SELF).put(keyName, key.clone());
        return true;
    }

    public synchronized boolean delete(String key) {
        return entries(UID_SELF).remove(key) != null;
    }

    public synchronized boolean delKey(String keyName) {
        return delete(keyName);
    }

    // The aliases that begin with prefix, the prefix removed.
    public synchronized String[] saw(String prefix) {
        List<String> aliases = new ArrayList<String>();
        for (String alias : entries(UID_SELF).keySet()) {
            if (alias.startsWith(prefix)) {
                aliases.add(alias.substring(prefix.length()));
            }
        }
        return aliases.toArray(new String[aliases.size()]);
    }

    // Sets the password of a new or unlocked store; a locked store unlocks only when it matches.
    public synchronized boolean password(String password) {
        if (password == null || password.isEmpty() || (mPassword != null && mLocked && !mPassword.equals(password))) {
            return false;
        }
        mPassword = password;
        mLocked = false;
        return true;
    }

    public synchronized boolean lock() {
        if (mPassword == null) {
            return false;
        }
        mLocked = true;
        return true;
    }

    public synchronized boolean resetFactoryDefault() {
        mEntries.clear();
        mPassword = null;
        mLocked = true;
        return true;
    }
}
