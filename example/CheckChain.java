/*
 * Reads a leaf-first certificate chain from the first file argument and checks it as a server
 * chain with the MHPTLSX509 trust manager from TLSProvider. It prints the verdict and the accepted
 * issuers, then exits with 0 when the chain is trusted and 1 when it is not. When a second file is
 * given, its certificates go into an in-memory key store, and this class's name is set as
 * JSSE.TLSTrustManager, so the two static getters below hand that store to the trust manager. The
 * property is set before the factory is created and initialised.
 */
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.samsung.security.TLSProvider;

// Checks a certificate chain (leaf first) with the MHPTLSX509 trust manager; anchors come from the
// javax.net.ssl.trustStore properties, and, given a second file, this class plays the host's trust class.
public class CheckChain {

    private static KeyStore hostStore;

    /**
     * True only after main has filled hostStore from a second file argument; otherwise the store
     * stays null.
     */
    public static boolean getServerCertTrustFlag() {
        return hostStore != null;
    }

    public static KeyStore getTrustedCertificates() {
        return hostStore;
    }

    public static void main(String[] args) throws Exception {
        X509Certificate[] chain = (X509Certificate[]) read(args[0]).toArray(new X509Certificate[0]);
        if (args.length > 1) {
            hostStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream and password creates an empty store; entries cannot be
            // set on a store that was never loaded.
            hostStore.load(null, null);
            int i = 0;
            // The aliases host0, host1, and so on give each certificate its own entry, so none
            // overwrites another.
            for (Certificate cert : read(args[1])) hostStore.setCertificateEntry("host" + i++, cert);
            System.setProperty("JSSE.TLSTrustManager", CheckChain.class.getName());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("MHPTLSX509", new TLSProvider());
        tmf.init((KeyStore) null);
        X509TrustManager tm = (X509TrustManager) tmf.getTrustManagers()[0];
        // The exit code stays 0 unless checkServerTrusted throws.
        int status = 0;
        try {
            tm.checkServerTrusted(chain, "RSA");
            System.out.println("trusted");
        } catch (CertificateException e) {
            System.out.println("not trusted: " + e.getMessage());
            status = 1;
        }
        X509Certificate[] issuers = tm.getAcceptedIssuers();
        for (int i = 0; i < issuers.length; i++) System.out.println(issuers[i].getSubjectX500Principal());
        System.exit(status);
    }

    private static Collection<? extends Certificate> read(String file) throws Exception {
        FileInputStream in = new FileInputStream(file);
        try {
            // generateCertificates returns every certificate in the file in order, which is why
            // the chain file must list the leaf first.
            return CertificateFactory.getInstance("X.509").generateCertificates(in);
        } finally {
            in.close();
        }
    }
}
