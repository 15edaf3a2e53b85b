// Stand-in for the device's trusted CA certificate store API: certificate data by alias.
package com.symbol.osx.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TrustedStoreApi {
    private static TrustedStoreApi sInstance = null;

    private final Map<String, byte[]> mCertificates = new TreeMap<String, byte[]>();

    public static synchronized TrustedStoreApi getInstance() {
        if (sInstance == null) {
            sInstance = new TrustedStoreApi();
        }
        return sInstance;
    }

    public synchronized boolean installCertificateFromData(String alias, byte[] data) {
        if (alias == null || data == null) {
            return false;
        }
        mCertificates.put(alias, data.clone());
        return true;
    }

    public synchronized List<String> getCertificateList() {
        return new ArrayList<String>(mCertificates.keySet());
    }

    public synchronized byte[] getCertificate(String alias) {
        byte[] data = mCertificates.get(alias);
        return data == null ? null : data.clone();
    }

    public synchronized boolean removeCertificate(String alias) {
        return mCertificates.remove(alias) != null;
    }

    public synchronized boolean resetFactoryDefault() {
        mCertificates.clear();
        return true;
    }
}
