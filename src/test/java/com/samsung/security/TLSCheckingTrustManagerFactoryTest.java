/*
 * Unit tests for the MHPTLSX509 trust manager factory served by TLSProvider, built on a freshly
 * generated RSA chain in which Root signs Inter and Inter signs Leaf, plus an unrelated
 * self-signed Other. Helpers build certificates with Bouncy Castle, wrap anchors in PKCS12 stores,
 * and turn a server check into a string: either the exception message or "trusted". The tests
 * cover each anchor source, chain errors, a real loopback TLS handshake, debug tracing and use
 * before init. The @After hook resets Host.store and the system properties so that state does not
 * carry over between tests.
 */
package com.samsung.security;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Test;

public class TLSCheckingTrustManagerFactoryTest {

    /**
     * Milliseconds in one day, used to shift validity dates relative to now.
     */
    static final long DAY = 86400000L;
    /**
     * The keys are generated once when the class loads and shared by all tests, because 2048-bit
     * RSA generation is slow.
     */
    static final KeyPair ROOT_KEY = key(), INTER_KEY = key(), LEAF_KEY = key(), OTHER_KEY = key();
    /**
     * Valid from one day before now to one day after, so the certificate is current whenever the
     * tests run.
     */
    static final X509Certificate ROOT = cert("CN=Root", "CN=Root", ROOT_KEY.getPublic(), ROOT_KEY.getPrivate(), -1, 1);
    static final X509Certificate INTER = cert("CN=Inter", "CN=Root", INTER_KEY.getPublic(), ROOT_KEY.getPrivate(), -1, 1);
    static final X509Certificate LEAF = cert("CN=Leaf", "CN=Inter", LEAF_KEY.getPublic(), INTER_KEY.getPrivate(), -1, 1);
    /**
     * Other signs nothing in CHAIN, so using it as the only anchor must leave CHAIN untrusted.
     */
    static final X509Certificate OTHER = cert("CN=Other", "CN=Other", OTHER_KEY.getPublic(), OTHER_KEY.getPrivate(), -1, 1);
    /**
     * The chain is leaf first and omits ROOT, so trust depends on ROOT being supplied as an
     * anchor.
     */
    static final X509Certificate[] CHAIN = { LEAF, INTER };

    // the host trust class named by JSSE.TLSTrustManager
    public static class Host {
        /**
         * Tests set this store to raise the host flag and set it back to null to lower it.
         */
        static KeyStore store;
        public static boolean getServerCertTrustFlag() { return store != null; }
        public static KeyStore getTrustedCertificates() { return store; }
    }

    @After
    public void clear() {
        Host.store = null;
        String[] names = { "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
            "JSSE.TLSTrustManager", "TLSChekingTrustManager.debug" };
        // Clearing these properties lets the next test start without a trust store, a host class
        // or debug output.
        for (int i = 0; i < names.length; i++) System.clearProperty(names[i]);
    }

    static KeyPair key() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * fromDays and toDays are offsets from now in days. For example, -3 and -1 give a certificate
     * that expired one day ago.
     */
    static X509Certificate cert(String subject, String issuer, PublicKey pub, PrivateKey signer, int fromDays, int toDays) {
        try {
            long now = System.currentTimeMillis();
            X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
                new X500Name(issuer), BigInteger.valueOf(now), new Date(now + fromDays * DAY),
                new Date(now + toDays * DAY), new X500Name(subject), pub);
            // only the intermediate is marked CA; the self-signed roots carry no basic constraints
            if (subject.equals("CN=Inter")) b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * The certificates get aliases a0, a1, and so on. Called with no arguments, it returns an
     * empty but loaded store.
     */
    static KeyStore store(Certificate... anchors) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        for (int i = 0; i < anchors.length; i++) ks.setCertificateEntry("a" + i, anchors[i]);
        return ks;
    }

    static TrustManagerFactory factory() throws Exception {
        return TrustManagerFactory.getInstance("MHPTLSX509", new TLSProvider());
    }

    static X509TrustManager manager(KeyStore ks) throws Exception {
        TrustManagerFactory tmf = factory();
        tmf.init(ks);
        return (X509TrustManager) tmf.getTrustManagers()[0];
    }

    /**
     * String.valueOf turns a null message into "null" instead of throwing, so the assertion still
     * reports what came back.
     */
    static String failure(X509TrustManager tm, X509Certificate[] chain) {
        try {
            tm.checkServerTrusted(chain, "RSA");
        } catch (CertificateException e) {
            return String.valueOf(e.getMessage());
        }
        return "trusted";
    }

    @Test
    public void providerServesTheAlgorithm() throws Exception {
        // Registering the provider lets getInstance find the algorithm by name alone; the finally
        // block removes it again by the name "TLS Provider".
        Security.addProvider(new TLSProvider());
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("MHPTLSX509");
            tmf.init(store(ROOT));
            assertEquals("trusted", failure((X509TrustManager) tmf.getTrustManagers()[0], CHAIN));
        } finally {
            Security.removeProvider("TLS Provider");
        }
    }

    @Test
    public void anchorsFromTrustStoreProperties() throws Exception {
        File file = File.createTempFile("trust", ".p12");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        // The store is written with the same password that the trustStorePassword property gives.
        store(ROOT).store(out, "secret".toCharArray());
        out.close();
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        // A null key store makes the factory take its anchors from the trustStore properties,
        // which here hold only ROOT.
        X509TrustManager tm = manager(null);
        assertArrayEquals(new X509Certificate[] { ROOT }, tm.getAcceptedIssuers());
        assertEquals("trusted", failure(tm, CHAIN));
    }

    @Test
    public void trustStorePropertyMissingOrBad() throws Exception {
        // Without the property there are no anchors; a path that does not exist must make init
        // throw KeyStoreException.
        assertEquals(0, manager(null).getAcceptedIssuers().length);
        System.setProperty("javax.net.ssl.trustStore", new File("no-such-store.p12").getAbsolutePath());
        try {
            manager(null);
            fail();
        } catch (KeyStoreException expected) {
        }
    }

    @Test
    public void anchorsFromGivenKeyStore() throws Exception {
        KeyStore ks = store(ROOT);
        X509TrustManager tm = manager(ks);
        // Checks that init leaves the caller's store with its single entry.
        assertEquals(1, ks.size());
        assertArrayEquals(new X509Certificate[] { ROOT }, tm.getAcceptedIssuers());
        assertEquals("trusted", failure(tm, CHAIN));
        // A PKCS12 instance that was never loaded is expected to yield zero anchors rather than an
        // error.
        assertEquals(0, manager(KeyStore.getInstance("PKCS12")).getAcceptedIssuers().length);
    }

    @Test
    public void parametersGiveNoAnchors() throws Exception {
        TrustManagerFactory tmf = factory();
        // Parameters of an unknown kind carry no anchors, so every check fails with "no trust
        // anchors".
        tmf.init(new ManagerFactoryParameters() {});
        X509TrustManager tm = (X509TrustManager) tmf.getTrustManagers()[0];
        assertEquals(0, tm.getAcceptedIssuers().length);
        assertEquals("no trust anchors", failure(tm, CHAIN));
    }

    @Test
    public void handshakeChecksServerChain() throws Exception {
        // The handshake must succeed with ROOT as anchor and fail on the client side when only
        // OTHER is trusted.
        handshake(store(ROOT));
        try {
            handshake(store(OTHER));
            fail();
        } catch (SSLHandshakeException expected) {
        }
    }

    static void handshake(KeyStore anchors) throws Exception {
        // The server's key store holds LEAF's private key with CHAIN, so the server presents Leaf
        // and Inter.
        KeyStore keys = store();
        keys.setKeyEntry("leaf", LEAF_KEY.getPrivate(), "k".toCharArray(), CHAIN);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "k".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        // The server gets no trust managers because it does not ask the client for a certificate.
        serverContext.init(kmf.getKeyManagers(), null, null);
        final SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory()
            .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread serving = new Thread() {
            public void run() {
                try {
                    // Exceptions on the server thread are ignored; the result is judged only from
                    // the client's handshake.
                    SSLSocket s = (SSLSocket) server.accept();
                    s.startHandshake();
                    s.close();
                } catch (Exception ignored) {
                }
            }
        };
        serving.start();
        SSLContext clientContext = SSLContext.getInstance("TLS");
        TrustManagerFactory tmf = factory();
        tmf.init(anchors);
        clientContext.init(null, tmf.getTrustManagers(), null);
        SSLSocket client = (SSLSocket) clientContext.getSocketFactory().createSocket("127.0.0.1", server.getLocalPort());
        try {
            // The timeout keeps the test from hanging if the server thread stalls.
            client.setSoTimeout(10000);
            client.startHandshake();
        } finally {
            client.close();
            // The join is bounded so a stuck server thread cannot block the test, and the server
            // socket is closed afterwards.
            serving.join(10000);
            server.close();
        }
    }

    @Test
    public void chainCheckErrors() throws Exception {
        X509TrustManager tm = manager(store(ROOT));
        assertEquals("chain is null", failure(tm, null));
        assertEquals("chain's length is 0", failure(tm, new X509Certificate[0]));
        // A validity period ending one day ago must make the check fail.
        X509Certificate expired = cert("CN=Leaf", "CN=Inter", LEAF_KEY.getPublic(), INTER_KEY.getPrivate(), -3, -1);
        assertNotEquals("trusted", failure(tm, new X509Certificate[] { expired, INTER }));
        // The subject and issuer names are correct, but OTHER's key signed it, so the signature
        // check against INTER must fail.
        X509Certificate forged = cert("CN=Leaf", "CN=Inter", LEAF_KEY.getPublic(), OTHER_KEY.getPrivate(), -1, 1);
        assertNotEquals("trusted", failure(tm, new X509Certificate[] { forged, INTER }));
        X509Certificate byLeaf = cert("CN=Forged", "CN=Leaf", OTHER_KEY.getPublic(), LEAF_KEY.getPrivate(), -1, 1);
        // LEAF, at index 1, has no CA basic constraint, so it may not issue byLeaf.
        assertEquals("chain[1] is not a CA certificate", failure(tm, new X509Certificate[] { byLeaf, LEAF, INTER }));
        // A chain that includes the anchor itself is still trusted.
        assertEquals("trusted", failure(tm, new X509Certificate[] { LEAF, INTER, ROOT }));
        assertNotEquals("trusted", failure(manager(store(OTHER)), CHAIN));
        // Same name as ROOT but a different key, so matching names alone must not make CHAIN
        // trusted.
        X509Certificate falseRoot = cert("CN=Root", "CN=Root", OTHER_KEY.getPublic(), OTHER_KEY.getPrivate(), -1, 1);
        assertNotEquals("trusted", failure(manager(store(falseRoot)), CHAIN));
        try {
            // Client chains go through the same checks and are rejected the same way.
            tm.checkClientTrusted(new X509Certificate[] { forged, INTER }, "RSA");
            fail();
        } catch (CertificateException expected) {
        }
    }

    @Test
    public void hostTrustListWhileFlagIsRaised() throws Exception {
        // The host class is named before the manager is built. Each check then reads Host.store
        // again, so trust follows its changes after init.
        System.setProperty("JSSE.TLSTrustManager", Host.class.getName());
        X509TrustManager tm = manager(store());
        assertEquals("no trust anchors", failure(tm, CHAIN));
        Host.store = store(ROOT);
        assertEquals("trusted", failure(tm, CHAIN));
        Host.store = null;
        assertEquals("no trust anchors", failure(tm, CHAIN));
    }

    @Test
    public void acceptedIssuersAreTheAnchorsInForce() throws Exception {
        System.setProperty("JSSE.TLSTrustManager", Host.class.getName());
        X509TrustManager tm = manager(store(OTHER));
        Host.store = store(ROOT);
        // Before any check, the accepted issuers are only the anchors given at init.
        assertArrayEquals(new X509Certificate[] { OTHER }, tm.getAcceptedIssuers());
        tm.checkServerTrusted(CHAIN, "RSA");
        // After a check made while the host store was set, the host's ROOT comes first, followed
        // by the init anchor OTHER.
        assertEquals(Arrays.asList(ROOT, OTHER), Arrays.asList(tm.getAcceptedIssuers()));
    }

    @Test
    public void debugPropertySwitchesTrace() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream on = new ByteArrayOutputStream(), off = new ByteArrayOutputStream();
        try {
            // Each manager is built after its debug value is set, and output is captured only
            // around its check.
            System.setProperty("TLSChekingTrustManager.debug", "true");
            X509TrustManager tm = manager(store(ROOT));
            System.setOut(new PrintStream(on, true));
            tm.checkServerTrusted(CHAIN, "RSA");
            System.setProperty("TLSChekingTrustManager.debug", "false");
            tm = manager(store(ROOT));
            System.setOut(new PrintStream(off, true));
            tm.checkServerTrusted(CHAIN, "RSA");
        } finally {
            // Standard output is restored even if a check throws.
            System.setOut(stdout);
        }
        // With debug on, the trace must mention TrustManager.check(); with debug off, nothing may
        // be printed.
        assertTrue(on.toString().contains("TrustManager.check()"));
        assertEquals("", off.toString());
    }

    @Test
    public void trustManagersBeforeInit() throws Exception {
        try {
            // Asking for trust managers before init must throw IllegalStateException with the
            // message "not initialized".
            factory().getTrustManagers();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("not initialized", e.getMessage());
        }
    }
}
