package com.android.inputmethod.latin;

// Stand-in for the device's LatinIME remote settings interface: the members SettingsService calls.
interface IRemoteSettingsService {
    boolean getBoolean(String key, boolean defValue);
    void putBoolean(String key, boolean value);
    String getString(String key, String defValue);
    void putString(String key, String value);
}
