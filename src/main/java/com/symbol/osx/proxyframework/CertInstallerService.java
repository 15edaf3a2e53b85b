/*
 * Bound Android service that installs, lists, reads and removes CA certificates, client
 * certificates and private keys, routing each to a trusted store or a keystore through two
 * singleton store wrappers fetched in onCreate. Install calls parse caller bytes as X.509, use the
 * Basic Constraints extension to decide whether a certificate is a CA, re-encode it as PEM and
 * hand it to the chosen store. The bulk calls first unpack a whole Java KeyStore blob into
 * CertKeyStoreEntry records. Keystore aliases get a type prefix so CA certs, user certs and keys
 * can share one alias space, and listings search by that bare prefix. Every stub method that
 * changes a store checks a calling permission first, and successful trusted-store changes and
 * factory resets send a storage-changed broadcast.
 */
package com.symbol.osx.proxyframework;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.os.UserHandle;
import android.util.Log;

import com.android.internal.org.bouncycastle.asn1.ASN1InputStream;
import com.android.internal.org.bouncycastle.asn1.ASN1Sequence;
import com.android.internal.org.bouncycastle.asn1.DEROctetString;
import com.android.internal.org.bouncycastle.asn1.x509.BasicConstraints;
import com.android.internal.org.bouncycastle.util.io.pem.PemObject;
import com.android.internal.org.bouncycastle.util.io.pem.PemWriter;
import com.symbol.osx.security.KeyStoreApi;
import com.symbol.osx.security.TrustedStoreApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

 /**
 * Service call for ICertInstallerService. Dispatch to KeyStore(stock Android API)
 */

public class CertInstallerService extends Service {

    private final boolean DBG = false;
    /**
     * Static store handles filled in onCreate; the stub methods use them without null checks, so
     * they depend on onCreate having run before any binder call.
     */
    private static KeyStoreApi mKeyStoreApi = null;
    private static TrustedStoreApi mTrustedStoreApi = null;
    /**
     * Only ever set, to true, in onCreate; onBind hands out null while it is false.
     */
    private static boolean bModuleAuthenticated = false;

    // The binder(client proxy) that we just hand out to those who want it
    private final ICertInstallerServiceStub mBinder = new ICertInstallerServiceStub();

    /**
     * Remote interface implementation
     */
    private class ICertInstallerServiceStub extends ICertInstallerService.Stub {

    	/* Install CA certificate to Trusted Store or KeyStore */
        public synchronized boolean installCACertificate(String alias, byte[] certData, String storeType) {
            boolean result = false;

            // Runs before argument checks, so a caller without the permission gets a
            // SecurityException even when it passes nulls.
            enforcePermission();

            if (null != alias && null != certData && null != storeType) {
                X509Certificate cert = null;
                // Returns null on any parse failure, which leaves the result false.
                cert = parseX509Certificate(certData);
                if (null != cert){
                    // A certificate without a Basic Constraints extension counts as non-CA and is
                    // refused here; installClientCertificate accepts exactly those.
                    if (true == isCACertificate(cert)) {
                        // Re-encoding means the store always receives PEM, whatever encoding the
                        // certificate factory accepted from the caller.
                        result = installCACertificateNoCheck(alias, convertToPem(cert), storeType);
                    }
                }
            }

            return result;
        }

        /* Extract CA's certs from key store, then install to Trusted Store or KeyStore */
        public synchronized int installCACertificatesFromKeyStore(byte[] keyStoreContent, String sKeyStorePassword, String storeType, String keyStoreType) {
            int certsInstalled = 0;
            X509Certificate[] certChainArray = null;

            enforcePermission();

            if (null != keyStoreContent && null != storeType && null != keyStoreType) {
                try {
                    List<CertKeyStoreEntry> certKeyStoreInfo = null;

                    // Throws when the blob cannot be loaded (bad type, wrong store password); the
                    // catch below then returns 0, while bad individual entries are skipped inside.
                    certKeyStoreInfo = extractKeyStore(keyStoreContent, sKeyStorePassword, keyStoreType);

                    for (int i = 0; i < certKeyStoreInfo.size(); ++i) {
                        CertKeyStoreEntry certKeyStoreEntry =  certKeyStoreInfo.get(i);
                        if (null != certKeyStoreEntry.mCACertChain) {
                            certChainArray = certKeyStoreEntry.mCACertChain.toArray(new X509Certificate[certKeyStoreEntry.mCACertChain.size()]);
                        }
                        // Only private-key entries carry a chain, already filtered to CA
                        // certificates; the whole chain goes in as one multi-certificate PEM under
                        // the entry alias. Example: chain [leaf, intermediate CA, root CA] becomes
                        // a two-block PEM under "srv" and adds 1 to the count.
                        if (null != certKeyStoreEntry.mCACertChain && certKeyStoreEntry.mCACertChain.size() > 0 && null != certChainArray) {
                            if (true == installCACertificateNoCheck(certKeyStoreEntry.mAlias, convertToPem(certChainArray), storeType)) {
                                certsInstalled++;
                            }
                        }

                        if (null != certKeyStoreEntry.mCert) {
                            // Goes through the public installCACertificate, which re-parses the
                            // PEM and re-checks the CA flag, so a non-CA leaf adds nothing; one
                            // alias can add up to 2 to the count.
                            if (true == installCACertificate(certKeyStoreEntry.mAlias, convertToPem(certKeyStoreEntry.mCert), storeType)) {
                                certsInstalled++;
                            }
                        }
                    }
                } catch (Exception e){
                     // An exception stops the loop; entries installed before it stay installed and
                     // are counted in the returned value.
                     Log.w("PF_CertInstallerService", "installCACertificateFromKeyStore(): Fails (" + e.getMessage() + ")");
                     e.printStackTrace();
                 }
             }

             return certsInstalled;
        }

        public synchronized boolean removeCACertificate(String alias, String storeType) {
            boolean result = false;

            enforcePermission();

            if (null != alias && null != storeType) {
                try {
                    // Store type must match the constant exactly; any other value leaves the
                    // result false.
                    if (storeType.compareTo(SupportedStoreTypes.TRUSTED_STORE) == 0) {
                        result = mTrustedStoreApi.removeCertificate(alias);
                        /* Broadcast Storage Device Changed */
                        if(result) {
                            // Only trusted-store removal broadcasts; the keystore path below does
                            // not.
                            broadcastStorageChange();
                        }
                    } else if (storeType.compareTo(SupportedStoreTypes.KEY_STORE) == 0) {
                        // Applies the same prefix as installation, so alias "foo" deletes
                        // "CACERT_foo".
                        result = mKeyStoreApi.delete(getAliasWithPrefix(alias, PrefixAliasTypes.AKS_CA_CERT));
                    }
                } catch (Exception e) {
                    Log.w("PF_CertInstallerService", "removeCACertificate(): Fails (" + e.getMessage() + ")");
                    e.printStackTrace();
                }
            }

            return result;
        }

        public synchronized boolean installClientCertificate(String alias, byte[] certData) {
            boolean result = false;

            enforcePermission();

            if (null != alias && null != certData) {
                X509Certificate cert = null;
                cert = parseX509Certificate(certData);
                if (null != cert){
                    // The complement of installCACertificate: only certificates not flagged as CA
                    // are accepted, and they always go to the keystore.
                    if (false == isCACertificate(cert)) {
                        result = installIntoKeyStore(getAliasWithPrefix(alias, PrefixAliasTypes.AKS_USER_CERT), convertToPem(cert));
                    }
                }
            }

            return result;
        }

        public synchronized int installClientCertificatesFromKeyStore(byte[] keyStoreContent, String sKeyStorePassword, String keyStoreType) {
            int certsInstalled = 0;

            enforcePermission();

            if (null != keyStoreContent && null != keyStoreType) {
                try {
                    List<CertKeyStoreEntry> certKeyStoreInfo = null;
                    Certificate cert =null;

                    certKeyStoreInfo = extractKeyStore(keyStoreContent, sKeyStorePassword, keyStoreType);

                    for (int i = 0; i < certKeyStoreInfo.size(); ++i) {
                        CertKeyStoreEntry certKeyStoreEntry =  certKeyStoreInfo.get(i);
                        if (null != certKeyStoreEntry.mCert) {
                             cert = certKeyStoreEntry.mCert;
                            // The type check comes before the cast, so non-X.509 entries are
                            // skipped rather than throwing; certificates from trusted-cert entries
                            // that are not CAs are installed too.
                            if((null != cert) && (cert.getType().compareTo(SupportedCertTypes.X509) == 0) && (false == isCACertificate((X509Certificate)cert))) {
                                if (true == installIntoKeyStore(getAliasWithPrefix(certKeyStoreEntry.mAlias, PrefixAliasTypes.AKS_USER_CERT), convertToPem(cert))) {
                                    certsInstalled++;
                                }
                            }
                        }
                    }
                } catch (Exception e){
                     Log.w("PF_CertInstallerService", "installClientCertificatesFromKeyStore(): Fails (" + e.getMessage() + ")");
                     e.printStackTrace();
                 }
             }

             return certsInstalled;
        }

        public synchronized boolean removeClientCertificate(String alias) {
            boolean result = false;

            enforcePermission();

            if (null != alias) {
                try {
                    result = mKeyStoreApi.delete(getAliasWithPrefix(alias, PrefixAliasTypes.AKS_USER_CERT));
                } catch (Exception e) {
                    Log.w("PF_CertInstallerService", "removeClientCertificate(): Fails (" + e.getMessage() + ")");
                    e.printStackTrace();
                }
            }

            return result;
        }

        public synchronized int installPrivateKeysFromKeyStore(byte[] keyStoreContent, String sKeyStorePassword, String keyStoreType) {
            int privateKeysInstalled = 0;

            enforcePermission();

            if (null != keyStoreContent && null != keyStoreType) {
                try {
                    List<CertKeyStoreEntry> certKeyStoreInfo = null;

                    certKeyStoreInfo = extractKeyStore(keyStoreContent, sKeyStorePassword, keyStoreType);

                    for (int i = 0; i < certKeyStoreInfo.size(); ++i) {
                        CertKeyStoreEntry certKeyStoreEntry =  certKeyStoreInfo.get(i);
                        // Only private-key entries set mClientKey, so trusted-certificate entries
                        // add nothing here.
                        if (null != certKeyStoreEntry.mClientKey) {
                            // The key is stored under the entry's own alias with the key prefix,
                            // next to any client certificate saved under the same alias with the
                            // user-cert prefix.
                            if (true == installPrivateKeyIntoKeyStore(getAliasWithPrefix(certKeyStoreEntry.mAlias, PrefixAliasTypes.AKS_PRIVATE_KEY), certKeyStoreEntry.mClientKey)) {
                                privateKeysInstalled++;
                            }
                        }
                    }
                } catch (Exception e){
                     Log.w("PF_CertInstallerService", "installPrivateKeysFromKeyStore(): Fails (" + e.getMessage() + ")");
                     e.printStackTrace();
                 }
             }

            return privateKeysInstalled;
        }

        public boolean removePrivateKey(String alias) {
            boolean result = false;

            enforcePermission();

            if (null != alias) {
                try {
                    // Keys are removed with delKey, not delete as used for certificates.
                    result = mKeyStoreApi.delKey(getAliasWithPrefix(alias, PrefixAliasTypes.AKS_PRIVATE_KEY));
                } catch (Exception e) {
                    Log.w("PF_CertInstallerService", "removePrivateKey(): Fails (" + e.getMessage() + ")");
                    e.printStackTrace();
                }
            }

            return result;
        }

        /**
         * Read-only calls such as this one skip enforcePermission; a null or unknown store type
         * gives an empty list.
         */
        public synchronized List<String> getCACertificateList(String storeType) {
            List<String> certList = new ArrayList<String>();

            if (null != storeType && storeType.compareTo(SupportedStoreTypes.TRUSTED_STORE) == 0) {
                // The trusted store's list replaces the local one and is wrapped unmodifiable on
                // return.
                certList = mTrustedStoreApi.getCertificateList();
            } else if (null != storeType && storeType.compareTo(SupportedStoreTypes.KEY_STORE) == 0) {
                // An empty alias yields just the prefix "CACERT_", which is passed to saw as the
                // search key.
                String aliases[] = mKeyStoreApi.saw(getAliasWithPrefix("", PrefixAliasTypes.AKS_CA_CERT));
                certList.addAll(Arrays.asList(aliases));
            }

            return Collections.unmodifiableList(certList);
        }

        public synchronized List<String> getClientCertificateList() {
            List<String> certList = new ArrayList<String>();

            // Searches with the bare "USRCERT_" prefix, matching what installClientCertificate
            // stores.
            String aliases[] = mKeyStoreApi.saw(getAliasWithPrefix("", PrefixAliasTypes.AKS_USER_CERT));
            certList.addAll(Arrays.asList(aliases));

            return Collections.unmodifiableList(certList);
        }

        public synchronized byte[] getCACertificateInfo(String alias, String storeType) {
            byte[] certBytes = null;

            if (null != alias && null != storeType) {
                try {
                    if (storeType.compareTo(SupportedStoreTypes.TRUSTED_STORE) == 0) {
                        // A failed parse passes a null certificate to convertToPem, which then
                        // returns null, so the caller gets null.
                        certBytes = convertToPem(parseX509Certificate(mTrustedStoreApi.getCertificate(alias)));
                    } else if (storeType.compareTo(SupportedStoreTypes.KEY_STORE) == 0) {
                        // The stored value is the PEM written at install time; any exception here,
                        // including a missing entry, leaves null.
                        certBytes = mKeyStoreApi.get(getAliasWithPrefix(alias, PrefixAliasTypes.AKS_CA_CERT)).getBytes();
                    }
                } catch (Exception e) {
                }
            }

            return certBytes;
        }

        public synchronized byte[] getClientCertificateInfo(String alias) {
            byte[] certBytes = null;

            if (null != alias) {
                try{
                    // Returns the PEM stored by installClientCertificate, or null when lookup
                    // throws.
                    certBytes = mKeyStoreApi.get(getAliasWithPrefix(alias, PrefixAliasTypes.AKS_USER_CERT)).getBytes();
                } catch(Exception e) {
                }
            }

            return certBytes;
        }

        public synchronized boolean unlockAndroidKeyStore(String password) {
            boolean result = false;

            enforcePermission();

            try {
                // Any exception from the store call is swallowed and reported as false.
                result = mKeyStoreApi.password(password);
            } catch(Exception e) {
            }

            return result;
        }
        
        public synchronized boolean setAndroidKeyStorePassword(String password) {
            boolean result = false;

            enforcePermission();

            try {
                // Submits the password and then locks the store; true only when both steps return
                // true.
                if(mKeyStoreApi.password(password)) {
                    if(mKeyStoreApi.lock()) {
                        result = true;
                    }
                }
            } catch(Exception e) {
            }

            return result;
        }
        
        public synchronized boolean resetFactoryDefault(String storeType) {
            boolean ret = false;

            enforcePermission();
            
            try {
            	// A null storeType throws inside the try, is logged and returns false.
            	if (storeType.compareTo(SupportedStoreTypes.TRUSTED_STORE) == 0) {
                    ret = mTrustedStoreApi.resetFactoryDefault();
                } 
                else if (storeType.compareTo(SupportedStoreTypes.KEY_STORE) == 0) {
                	ret = mKeyStoreApi.resetFactoryDefault();
                }
            } catch (Exception e){
                Log.w("PF_CertInstallerService", "resetFactoryDefault(): Exception (" + e.getMessage() + ")");
                e.printStackTrace();
            }
            
            // Unlike install and remove, a successful reset broadcasts for either store type.
            if (ret) {
                broadcastStorageChange();
            }
            return ret;
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set unconditionally, before the store handles are fetched, so onBind always returns the
        // binder after creation.
        bModuleAuthenticated = true;
        mKeyStoreApi = KeyStoreApi.getInstance();
        mTrustedStoreApi = TrustedStoreApi.getInstance();
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder binderHandle;

        if(true == bModuleAuthenticated)
        {
            binderHandle = mBinder;
        }
        else
        {
        	Log.d("PF_CertInstallerService", "This is un-authenticated device!!! Hence returning NULL to client");
        	binderHandle = null;
        }

        return binderHandle;
    }

    /**
     * Maps internal type tokens to stored prefixes, which are spelled differently: e.g. alias
     * "wifi" with AKS_USER_CERT becomes "USRCERT_wifi". An unknown type returns null, which
     * installIntoKeyStore rejects by returning false.
     */
    private String getAliasWithPrefix(String alias, String aliasType) {
        if (aliasType.compareTo(PrefixAliasTypes.AKS_CA_CERT) == 0) {
            return "CACERT_" + alias;
        } else if (aliasType.compareTo(PrefixAliasTypes.AKS_USER_CERT) == 0) {
            return "USRCERT_" + alias;
        } else if (aliasType.compareTo(PrefixAliasTypes.AKS_PRIVATE_KEY) == 0) {
            return "USRPKEY_" + alias;
        }

        return null;
    }

    /**
     * Writes only the message header, and only when the tag is loggable at DEBUG; exceptions are
     * swallowed so logging cannot break extraction.
     */
    private void displayPem(String message, Object... objects) {
        try{
            if(Log.isLoggable("PF_CertInstallerService", Log.DEBUG)){
                Log.d("PF_CertInstallerService", "\n" + message +": \n");
            }
        }catch(Exception e){
        }
    }

    private void enforcePermission() {
        // Throws SecurityException when the binder caller lacks the permission; callers invoke it
        // outside their try blocks, so it reaches the client.
        enforceCallingPermission("com.symbol.osx.proxyframework.permission.BIND_CERT_INSTALL_UNINSTALL", "ProxyFramework Certificate Installer");
    }

    /**
     * True only when both puts succeed; if the second put fails, nothing undoes the first.
     */
    private boolean installIntoKeyStore(String alias, byte[] content) {
        boolean result = false;

        if (null != alias && null != content) {
            boolean resultWifi = false;
            boolean resultSelf = false;

            try {
                // Stored once for the Wi-Fi UID and once for the caller's own UID (-1)
                resultWifi = mKeyStoreApi.put(alias.getBytes("UTF-8"), content, Process.WIFI_UID, 0);
                resultSelf = mKeyStoreApi.put(alias.getBytes("UTF-8"), content, -1, 0);

                if (resultWifi && resultSelf) {
                    result = true;
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected to run.
                Log.w("PF_CertInstallerService", "installIntoKeyStore(): Fails (" + e.getMessage() + ")");
            }
        }

        return result;
    }

    private boolean installPrivateKeyIntoKeyStore(String alias, PrivateKey clientKey) {
        boolean result = false;

        if (null != alias && null != clientKey) {
            // Imports the key's encoded form under the prefixed alias; a null alias or key returns
            // false without a store call.
            result = mKeyStoreApi.importKey(alias, clientKey.getEncoded());
        }

        return result;
    }

    /**
     * Does no CA check and no permission check; the public callers handle both. The trusted store
     * gets the bare alias, the keystore the CACERT_ prefix.
     */
    private boolean installCACertificateNoCheck(String alias, byte[] content, String storeType) {
        boolean result = false;

        if (null != alias && null != content && null != storeType) {
            if (storeType.compareTo(SupportedStoreTypes.TRUSTED_STORE) == 0) {
                result = mTrustedStoreApi.installCertificateFromData(alias, content);
                /* Broadcast Storage Device Changed */
                if(result) {
                    broadcastStorageChange();
                }
            } else if (storeType.compareTo(SupportedStoreTypes.KEY_STORE) == 0) {
                result = installIntoKeyStore(getAliasWithPrefix(alias, PrefixAliasTypes.AKS_CA_CERT), content);
            }
        }

        return result;
    }

    private void broadcastStorageChange() {
        String ACTION_STORAGE_CHANGED = "android.security.STORAGE_CHANGED";
        Intent intent = new Intent(ACTION_STORAGE_CHANGED);
        // Sent to the user this service runs as.
        sendBroadcastAsUser(intent, new UserHandle(UserHandle.myUserId()));
    }

    private X509Certificate parseX509Certificate(byte[] certData) {
        X509Certificate certificate = null;
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance(SupportedCertTypes.X509);
            // Reads only the first certificate in the data; null input or any failure leaves the
            // result null.
            certificate = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certData));
        } catch (Exception e) {
        }
        return certificate;
    }

    private boolean isCACertificate(X509Certificate certificate) {
        boolean result = false;

        try {
            // OID of the Basic Constraints extension
            byte[] asn1EncodedBytes = certificate.getExtensionValue("2.5.29.19");
            if (null != asn1EncodedBytes) {
                // getExtensionValue returns the extension wrapped in an OCTET STRING, so it is
                // unwrapped first and its contents are decoded again as the Basic Constraints
                // SEQUENCE.
                DEROctetString derOctetString = (DEROctetString) new ASN1InputStream(asn1EncodedBytes).readObject();
                byte[] octets = derOctetString.getOctets();
                ASN1Sequence sequence = (ASN1Sequence) new ASN1InputStream(octets).readObject();
                BasicConstraints basicConstraints = BasicConstraints.getInstance(sequence);
                // Any malformed extension is caught below and treated as not-CA.
                result = basicConstraints.isCA();
            }
        } catch (Exception e) {
        }

        return result;
    }

    private final static class SupportedCertTypes {
        public final static String X509 = "X.509";
    }

    /**
     * Values callers pass as storeType; all comparisons are exact and case-sensitive.
     */
    private final static class SupportedStoreTypes {
        public final static String TRUSTED_STORE = "TrustedStore";
        public final static String KEY_STORE = "KeyStore";
    }

    /**
     * Internal tokens for getAliasWithPrefix only; they are never stored themselves.
     */
    private final static class PrefixAliasTypes {
        public final static String AKS_CA_CERT = "CA_CERT";
        public final static String AKS_USER_CERT = "USER_CERT";
        public final static String AKS_PRIVATE_KEY = "PRIVATE_KEY";
    }

    /**
     * For private-key entries all four fields are set and the chain holds only CA certificates;
     * for trusted-certificate entries only mAlias and mCert are set.
     */
    private class CertKeyStoreEntry {
        public String mAlias;
        public PrivateKey mClientKey;
        public List<Certificate> mCACertChain; // if any
        public Certificate mCert;
    }

    private List<CertKeyStoreEntry> extractKeyStore(byte[] keyStoreContent, String sKeyStorePassword, String keyStoreType) throws Exception {
        List<CertKeyStoreEntry> certKeyStoreInfo = new ArrayList<CertKeyStoreEntry>();
        KeyStore.Entry newEntry = null;
        KeyStore hKeyStore = null;
        KeyStore.PasswordProtection kspp = null;

        hKeyStore = KeyStore.getInstance(keyStoreType);
        // The store password is also used as the per-entry password for key entries below; without
        // one, kspp stays null.
        if (null != sKeyStorePassword) {
            kspp = new KeyStore.PasswordProtection(sKeyStorePassword.toCharArray());
            hKeyStore.load(new ByteArrayInputStream(keyStoreContent), kspp.getPassword());
        } else {
            hKeyStore.load(new ByteArrayInputStream(keyStoreContent), null);
        }

        Enumeration<String> aliases = hKeyStore.aliases();

        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            try {
            // Trusted certificate entries take no password on this host
            newEntry = hKeyStore.getEntry(alias,  hKeyStore.isCertificateEntry(alias) ? null : kspp);
            }catch(Exception e){
                Log.w("PF_CertInstallerService", "Password is wrong for " + alias +" entry, move to next entry");
                // A failing entry is skipped on its own and the remaining aliases are still read.
                continue;
            }

            // Entries of any other kind, such as secret keys, match neither branch and are
            // dropped.
            if (newEntry instanceof KeyStore.PrivateKeyEntry) {
                CertKeyStoreEntry certKeyStoreEntry = new CertKeyStoreEntry();
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) newEntry;
                certKeyStoreEntry.mClientKey = privateKeyEntry.getPrivateKey();
                certKeyStoreEntry.mCert = privateKeyEntry.getCertificate();
                certKeyStoreEntry.mAlias = alias;

                Certificate[] certs = privateKeyEntry.getCertificateChain();
                certKeyStoreEntry.mCACertChain = new ArrayList<Certificate>(certs.length);
                for (Certificate cert : certs) {
                    // The cast sits outside isCACertificate's try, so a non-X.509 certificate in a
                    // chain throws and aborts the whole extraction.
                    if (true == isCACertificate((X509Certificate)cert)) {
                        certKeyStoreEntry.mCACertChain.add(cert);
                    }
                }

                certKeyStoreInfo.add(certKeyStoreEntry);

                displayPem("PEM CA cert chain (alias = "+alias+")", certKeyStoreEntry.mCACertChain.toArray());
                displayPem("PEM cert (alias = "+alias+")", certKeyStoreEntry.mCert);
            } else if (newEntry instanceof KeyStore.TrustedCertificateEntry) {
                CertKeyStoreEntry certKeyStoreEntry = new CertKeyStoreEntry();
                certKeyStoreEntry.mAlias = alias;
                KeyStore.TrustedCertificateEntry trustedCertEntry = (KeyStore.TrustedCertificateEntry)newEntry;
                certKeyStoreEntry.mCert = trustedCertEntry.getTrustedCertificate();

                certKeyStoreInfo.add(certKeyStoreEntry);

                displayPem("PEM cert (alias = "+alias+")", certKeyStoreEntry.mCert);
            }
        }

        return certKeyStoreInfo;
    }

    /**
     * Writes each certificate as its own CERTIFICATE block, so two certificates give two BEGIN/END
     * blocks in one byte array; any failure returns null.
     */
    private byte[] convertToPem(Certificate... objects) {
        byte[] pemBytes = null;
        try {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            OutputStreamWriter oWriter = new OutputStreamWriter(bOut);
            PemWriter pemWriter = new PemWriter(oWriter);

            for (Certificate cert : objects) {
                pemWriter.writeObject(new PemObject("CERTIFICATE", cert.getEncoded()));
            }

            // Closing flushes the writer's buffer into bOut; reading the bytes before this could
            // return incomplete output.
            pemWriter.close();
            pemBytes = bOut.toByteArray();

        } catch (Exception e) {
        }

        return pemBytes;
    }

}
