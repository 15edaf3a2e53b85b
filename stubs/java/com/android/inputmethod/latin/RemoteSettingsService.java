// Stand-in for the device's LatinIME remote settings service: boolean and string settings by key.
package com.android.inputmethod.latin;

import java.util.HashMap;
import java.util.Map;

public class RemoteSettingsService extends IRemoteSettingsService.Stub {
    private final Map<String, Boolean> mBooleans = new HashMap<String, Boolean>();
    private final Map<String, String> mStrings = new HashMap<String, String>();

    public synchronized boolean getBoolean(String key, boolean defValue) {
        Boolean value = mBooleans.get(key);
        return value == null ? defValue : value;
    }

    public synchronized void putBoolean(String key, boolean value) {
        mBooleans.put(key, value);
    }

    public synchronized String getString(String key, String defValue) {
        return mStrings.containsKey(key) ? mStrings.get(key) : defValue;
    }

    public synchronized void putString(String key, String value) {
        mStrings.put(key, value);
    }
}
