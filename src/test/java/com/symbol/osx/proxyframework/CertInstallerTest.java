/*
 * Sends raw Parcel transactions to CertInstallerService's binder. Each call writes the interface
 * token and then every argument as a byte array or a string, and reads the reply after rethrowing
 * any exception the service wrote into it. Each test starts from a factory reset of KeyStore and
 * TrustedStore, and some count the android.security.STORAGE_CHANGED broadcasts the service sent.
 * The tests cover CA and client certificates, imports from PKCS12, BKS and JKS files, the key
 * store password and its reset, and refusal of the wrong certificate kind, unknown store types and
 * null arguments.
 */
package com.symbol.osx.proxyframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import com.symbol.osx.device.DeviceStandIn;
import com.symbol.osx.security.KeyStoreApi;
import com.symbol.osx.security.TrustedStoreApi;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Certificate installs and removals through ICertInstallerService's transactions, as a client in another process sends them. */
@RunWith(RobolectricTestRunner.class)
public class CertInstallerTest {
    /**
     * AIDL numbers transactions from 1 in the order methods are declared, so these values must
     * follow the method order of ICertInstallerService.
     */
    private static final int INSTALL_CA = 1, CA_FROM_KEYSTORE = 2, REMOVE_CA = 3, INSTALL_CLIENT = 4,
            CLIENT_FROM_KEYSTORE = 5, REMOVE_CLIENT = 6, KEYS_FROM_KEYSTORE = 7, REMOVE_KEY = 8, CA_LIST = 9,
            CLIENT_LIST = 10, CA_INFO = 11, CLIENT_INFO = 12, UNLOCK = 13, SET_PASSWORD = 14, RESET = 15;
    /**
     * The store names passed as the store-type string; any other name, such as SdCard, is refused.
     */
    private static final String TRUSTED = "TrustedStore", KEYS = "KeyStore";
    /**
     * call compares this sentinel by identity and writes a null array for it, so an empty array
     * passed anywhere else is still sent as empty.
     */
    private static final byte[] NULL_BYTES = new byte[0];

    private Application app;
    private IBinder binder;
    private byte[] ca, leaf, p12;

    @Before
    public void bind() throws Exception {
        DeviceStandIn.register();
        KeyStoreApi.getInstance().resetFactoryDefault();
        TrustedStoreApi.getInstance().resetFactoryDefault();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("com.symbol.osx.proxyframework.permission.BIND_CERT_INSTALL_UNINSTALL");
        Intent intent = new Intent(ICertInstallerService.class.getName());
        binder = Robolectric.buildService(CertInstallerService.class, intent).create().get().onBind(intent);
        ca = data("ca.pem");
        leaf = data("leaf.pem");
        p12 = data("client.p12");
    }

    private static byte[] data(String name) throws Exception {
        // A missing resource under /certs leaves in null, so readAllBytes throws
        // NullPointerException and setup fails.
        try (InputStream in = CertInstallerTest.class.getResourceAsStream("/certs/" + name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Arguments must be byte arrays or strings in the method's declared order, since anything else
     * fails the String cast; a null falls through to writeString and is sent as a null string.
     */
    private Parcel call(int code, Object... args) throws Exception {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        data.writeInterfaceToken(ICertInstallerService.class.getName());
        for (Object arg : args) {
            if (arg instanceof byte[]) {
                data.writeByteArray(arg == NULL_BYTES ? null : (byte[]) arg);
            } else {
                data.writeString((String) arg);
            }
        }
        // transact returns false for a code the binder does not handle, so a wrong transaction
        // number fails here.
        assertTrue(binder.transact(code, data, reply, 0));
        // This rethrows an exception the service wrote into the reply, such as SecurityException,
        // before any result is read.
        reply.readException();
        return reply;
    }

    private boolean ok(int code, Object... args) throws Exception {
        // Booleans travel as an int, with 1 meaning true.
        return call(code, args).readInt() == 1;
    }

    private int count(int code, Object... args) throws Exception {
        return call(code, args).readInt();
    }

    private List<String> list(int code, Object... args) throws Exception {
        return call(code, args).createStringArrayList();
    }

    private byte[] info(int code, Object... args) throws Exception {
        return call(code, args).createByteArray();
    }

    private static Certificate cert(byte[] pem) throws Exception {
        // The reply must be PEM text; generateCertificate decodes it, and equality then compares
        // the decoded certificates rather than the bytes.
        assertTrue(new String(pem).startsWith("-----BEGIN CERTIFICATE-----"));
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem));
    }

    private int storageChanges() {
        int changes = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            changes += "android.security.STORAGE_CHANGED".equals(sent.getAction()) ? 1 : 0;
        }
        return changes;
    }

    @Test
    public void caCertificateIntoAndOutOfEachStore() throws Exception {
        assertTrue(ok(UNLOCK, "pin1"));
        for (String store : new String[] {TRUSTED, KEYS}) {
            assertTrue(ok(INSTALL_CA, "root", ca, store));
            assertEquals(List.of("root"), list(CA_LIST, store));
            assertEquals(cert(ca), cert(info(CA_INFO, "root", store)));
            assertTrue(ok(REMOVE_CA, "root", store));
            assertFalse(ok(REMOVE_CA, "root", store));
            assertEquals(List.of(), list(CA_LIST, store));
        }
        // Four successful changes across both stores produce two broadcasts in all.
        assertEquals(2, storageChanges());
    }

    @Test
    public void clientCertificateInstallListInfoRemove() throws Exception {
        assertTrue(ok(UNLOCK, "pin1"));
        assertTrue(ok(INSTALL_CLIENT, "me", leaf));
        assertEquals(List.of("me"), list(CLIENT_LIST));
        assertEquals(cert(leaf), cert(info(CLIENT_INFO, "me")));
        assertTrue(ok(REMOVE_CLIENT, "me"));
        assertEquals(List.of(), list(CLIENT_LIST));
    }

    @Test
    public void keyStoreFilesYieldCaChainClientCertAndPrivateKey() throws Exception {
        assertTrue(ok(UNLOCK, "pin1"));
        // The PKCS12 file yields one CA certificate, which is listed under the alias client in the
        // key store.
        assertEquals(1, count(CA_FROM_KEYSTORE, p12, "p12pass", KEYS, "PKCS12"));
        assertEquals(cert(ca), cert(info(CA_INFO, "client", KEYS)));
        assertEquals(1, count(CLIENT_FROM_KEYSTORE, p12, "p12pass", "PKCS12"));
        assertEquals(cert(leaf), cert(info(CLIENT_INFO, "client")));
        assertEquals(1, count(KEYS_FROM_KEYSTORE, p12, "p12pass", "PKCS12"));
        assertTrue(ok(REMOVE_KEY, "client"));
        // A second removal finds no key and returns false.
        assertFalse(ok(REMOVE_KEY, "client"));
        // A BKS file under its own password imports one key.
        assertEquals(1, count(KEYS_FROM_KEYSTORE, data("client.bks"), "bkspass", "BKS"));
        // The JKS key entry has its own password, not the store's: it is skipped, its trusted CA entry is not
        byte[] jks = data("mixed.jks");
        assertEquals(1, count(CA_FROM_KEYSTORE, jks, "jkspass", TRUSTED, "JKS"));
        assertEquals(List.of("ca"), list(CA_LIST, TRUSTED));
        assertEquals(0, count(KEYS_FROM_KEYSTORE, jks, "jkspass", "JKS"));
    }

    @Test
    public void keyStorePasswordUnlockSetAndFactoryReset() throws Exception {
        // Setting a password before any unlock leaves the store locked, so the client install
        // fails until UNLOCK is given that same pin.
        assertTrue(ok(SET_PASSWORD, "pin1"));
        assertFalse(ok(INSTALL_CLIENT, "me", leaf));
        assertFalse(ok(UNLOCK, "pin2"));
        assertTrue(ok(UNLOCK, "pin1"));
        assertTrue(ok(INSTALL_CLIENT, "me", leaf));
        assertTrue(ok(SET_PASSWORD, "pin2"));
        // After the password change, CLIENT_INFO replies null for me, and only the new pin unlocks
        // the store.
        assertNull(info(CLIENT_INFO, "me"));
        assertFalse(ok(UNLOCK, "pin1"));
        assertTrue(ok(UNLOCK, "pin2"));
        assertTrue(ok(INSTALL_CA, "root", ca, TRUSTED));
        assertTrue(ok(RESET, KEYS));
        assertEquals(List.of(), list(CLIENT_LIST));
        assertTrue(ok(RESET, TRUSTED));
        assertEquals(List.of(), list(CA_LIST, TRUSTED));
        // The password sets, installs and two resets together produce three broadcasts.
        assertEquals(3, storageChanges());
    }

    @Test
    public void refusesNonCaAsCaCaAsClientUnknownStoreTypeAndNullArguments() throws Exception {
        assertTrue(ok(UNLOCK, "pin1"));
        assertFalse(ok(INSTALL_CA, "leaf", leaf, TRUSTED));
        assertFalse(ok(INSTALL_CLIENT, "root", ca));
        // For the unknown store type SdCard, install and reset are refused, while listing replies
        // with an empty list rather than an error.
        assertFalse(ok(INSTALL_CA, "root", ca, "SdCard"));
        assertFalse(ok(RESET, "SdCard"));
        assertEquals(List.of(), list(CA_LIST, "SdCard"));
        // PFX is not accepted as a keystore type name, and a wrong store password imports nothing;
        // both report a count of 0.
        assertEquals(0, count(CA_FROM_KEYSTORE, p12, "p12pass", KEYS, "PFX"));
        assertEquals(0, count(CLIENT_FROM_KEYSTORE, p12, "wrong", "PKCS12"));
        // Null arguments give false, null or 0 through the normal reply, because readException in
        // call would otherwise throw.
        assertFalse(ok(INSTALL_CA, "root", NULL_BYTES, TRUSTED));
        assertFalse(ok(INSTALL_CA, "root", ca, null));
        assertFalse(ok(RESET, (String) null));
        assertFalse(ok(UNLOCK, (String) null));
        assertNull(info(CA_INFO, null, TRUSTED));
        assertEquals(0, count(KEYS_FROM_KEYSTORE, NULL_BYTES, "p12pass", "PKCS12"));
        assertEquals(List.of(), list(CA_LIST, TRUSTED));
        assertEquals(List.of(), list(CLIENT_LIST));
        // None of the refusals sent STORAGE_CHANGED.
        assertEquals(0, storageChanges());
    }
}
