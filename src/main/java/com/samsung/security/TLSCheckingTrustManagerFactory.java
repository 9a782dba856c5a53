/*
 * Supplies a trust manager factory with one X509TrustManager that checks peer certificate chains
 * by hand. engineInit collects every X.509 certificate from the given key store, or from the store
 * named by the javax.net.ssl.trustStore properties when none is given, as the manager's initial
 * anchors. On each client or server check, the manager first rebuilds its anchor list, adding
 * certificates from a class named by the JSSE.TLSTrustManager property when that class reports its
 * flag as set. It then checks validity and signatures link by link and looks for an anchor whose
 * subject matches the last certificate's issuer. Tracing is switched by a system property read at
 * the end of each init.
 */
package com.samsung.security;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

public class  TLSCheckingTrustManagerFactory extends TrustManagerFactorySpi {
    
    /**
     * Manager built by the latest engineInit call; it stays null until then, and
     * engineGetTrustManagers refuses to run in that state.
     */
    private Manager current;
    
    // Debug output, switched on by the TLSChekingTrustManager.debug property
    private static class Trace {
        /**
         * Static, so one engineInit call switches tracing for every factory and manager in the
         * process.
         */
        private static boolean dev = false;
        private static void print(String name, String msg){
            if (dev) System.out.println( name + ": " + msg );
        }
    }
    
    /**
     * Holds two anchor lists: the fixed one from init, and the working one that each check
     * rebuilds and then searches.
     */
    private class Manager implements X509TrustManager {
        
        //Store all certs from keyStore . 
        // trusted[0]...trusted[n]
        //
        private X509Certificate[] initialTrusted; 
        
        // At first  initialTrusted copy to trusted
        // When the JSSE.TLSTrustManager class reports its trust flag, trusted ==> its certs + initialTrusted
        private X509Certificate[] trusted; 
        
        /**
         * Keeps the array as passed, without copying it; trusted stays null until the first check
         * or getAcceptedIssuers call.
         */
        Manager(X509Certificate[] trusted) {
            initialTrusted =  trusted; 
        }
        
        /**
         * Client and server checks run the same logic; authType is only traced, never used to
         * choose a rule.
         */
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            checkTrusted(chain, authType);
        }
        
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            checkTrusted(chain, authType);
        }
        
        public X509Certificate[] getAcceptedIssuers() {
            // Before any check has run, the initial list stands in; the clone keeps callers from
            // altering the internal array.
            if (trusted == null ) trusted = initialTrusted;
            if (trusted==null ) {
                return new X509Certificate[0];
            }
            return trusted.clone();
        }
        
        private void checkTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            
            // This method called when tls handshake.
            Trace.print("TrustManager.checkTrusted()", "INIT_COUNT");
            
            // Reset on every call, so certificates merged in by an earlier call stay only if the
            // flag is still set this time.
            trusted = initialTrusted;
            
            String trustManager = Util.getProperty("JSSE.TLSTrustManager") ;
            if ( trustManager != null) {
                try {
                    // The named class must declare static no-argument methods, since they are
                    // invoked with a null target; getServerCertTrustFlag must return a Boolean.
                    Class _class =  Class.forName(trustManager);
                    Method mf_getTrustFlag = _class.getDeclaredMethod("getServerCertTrustFlag", (Class[]) null);
                    boolean flag = ((Boolean) mf_getTrustFlag.invoke(null, (Object[]) null)).booleanValue();
                    
                    if (flag) {
                        Trace.print("TrustManager.checkTrusted()", " ----- re-initialize Trusted Certificates List "+flag );
                        
                        LinkedList certList = new LinkedList();
                        Method mf_getStore = _class.getDeclaredMethod("getTrustedCertificates", (Class[]) null);
                        // A null store adds nothing from that side, but the initial anchors are
                        // still merged below.
                        KeyStore ks = (KeyStore) mf_getStore.invoke(null, (Object[]) null);
                        
                        if ( ks != null){
                            Enumeration aliases = ks.aliases();
                            while (aliases.hasMoreElements()) {
                                String name = (String) aliases.nextElement();
                                Certificate cert = ks.getCertificate(name);
                                if (!(cert instanceof X509Certificate)) {
                                    Trace.print("TrustManager.checkTrusted()", "alias."+ name +" skipped");
                                    continue;
                                }
                                certList.add(cert);
                                Trace.print("TrustManager.checkTrusted()", "alias."+ name +" added");
                            }
                        }
                        
                        
                        // Fetched certificates come first and initial ones after, so 2 fetched
                        // plus 3 initial gives 5 anchors in that order.
                        if ( initialTrusted != null)
                        {
                            for (int i=0; i<initialTrusted.length; i++)
                            {
                                Trace.print("TrustManager.checkTrusted()", "initial trusted alias." + initialTrusted[i].getSubjectDN().toString() +" added" );
                                certList.add(initialTrusted[i]);
                            }
                        }
                        
                        trusted = (X509Certificate[]) certList.toArray(new X509Certificate[certList.size()]);
                    }else{
                        Trace.print("TrustManager.checkTrusted()", " ----- [checkTrusted] "+flag );
                    }
                    
                }catch (Exception e) {
                    // Any failure here, such as a missing class or method or a wrong return type,
                    // is only traced; trusted keeps the initial list because the assignment at the
                    // end of the try block is never reached.
                    Trace.print("TrustManager.checkTrusted()", "Fail to fetch "+trustManager +".getTrustedCertificated: "+ e.getMessage() );
                }
            }
            
            //
            // TLS Checking Logic
            //
            if (chain == null) {
                // The chain is checked only after the anchor list is refreshed, so even a rejected
                // chain triggers the refresh.
                throw new CertificateException("chain is null");
            }
            if (chain.length == 0 ) {
                throw new CertificateException("chain's length is 0");
            }
            
            Trace.print("TrustManager.check()", "INIT_COUNT");
            Trace.print("TrustManager.check()", "checkTrusted start.. ("+authType+")" );
            
            Trace.print("TrustManager.check()", "chain[0] : "+ chain[0].getSubjectDN());
            // The leaf is checked only for its dates; the CA test below applies to signers only.
            chain[0].checkValidity();
            Trace.print("TrustManager.check()", "chain[0] check validity.. ok");
            
            PublicKey pk;
            // Certificate i signs certificate i-1: for a chain of 3, i=1 verifies chain[0] with
            // chain[1]'s key, and i=2 verifies chain[1] with chain[2]'s key; chain[2] is checked
            // against an anchor later. A one-element chain skips this loop.
            for (int i=1; i<chain.length; i++) {
                Trace.print("TrustManager.check()", "chain["+i+"] : "+ chain[i].getSubjectDN());
                
                chain[i].checkValidity();
                Trace.print("TrustManager.check()", "chain["+i+"] check validity.. ok");
                // a signer must be a CA, unless it is self-issued (a root sent along with the chain)
                if (chain[i].getBasicConstraints() < 0 && !chain[i].getSubjectDN().equals(chain[i].getIssuerDN())) {
                    // getBasicConstraints returns -1 when the certificate carries no CA basic
                    // constraint.
                    throw new CertificateException("chain["+i+"] is not a CA certificate");
                }
                try {
                    pk = chain[i].getPublicKey();
                    Trace.print("TrustManager.check()", "get chain["+i+"] pubkey : "+ pk.getClass().getName() );
                    
                    Trace.print("TrustManager.check()", "chain["+(i-1)+"] sigAlg : "+ chain[i-1].getSigAlgName() );
                    RSAPublicKey rsa = null;
                    // A key that is not already an RSAPublicKey is re-encoded through an RSA
                    // KeyFactory; a non-RSA key then fails with InvalidKeySpecException, so only
                    // RSA signers pass.
                    try {
                        rsa = (RSAPublicKey)pk;
                    }catch( ClassCastException cce ) {
                        Trace.print("TrustManager.check()", "chain["+i+"].pubkey not instanceof RSAPublicKey !!");
                        KeyFactory kf = KeyFactory.getInstance("RSA");
                        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pk.getEncoded());
                        rsa = (RSAPublicKey) kf.generatePublic(keySpec);
                        
                        Trace.print("TrustManager.check()", "impl RSAPublicKey.. ok");
                    }
                    
                    chain[i-1].verify(rsa);
                    Trace.print("TrustManager.check()", "chain["+(i-1)+"] verify.. ok");
                }catch (NoSuchAlgorithmException e) {
                    // Each checked failure is rethrown as CertificateException carrying the
                    // original text, the only checked exception the trust manager methods declare.
                    throw new CertificateException(e.toString());
                }catch (NoSuchProviderException e) {
                    throw new CertificateException(e.toString());
                }catch (InvalidKeyException e) {
                    throw new CertificateException(e.toString());
                }catch (SignatureException e) {
                    throw new CertificateException(e.toString());
                }catch (InvalidKeySpecException e) {
                    throw new CertificateException(e.toString());
                }
            }
            
            // An empty anchor list rejects even a chain whose internal signatures all verify.
            if (trusted == null || trusted.length == 0) {
                throw new CertificateException("no trust anchors");
            }
            
            // looking the trusted root
            boolean foundRoot = false;
            // The anchor is matched against the issuer of the last certificate, not its subject,
            // and its key must verify that certificate's signature.
            Principal issuer = chain[chain.length-1].getIssuerDN();
            Trace.print("TrustManager.check()", "pc issuer: "+ issuer.toString() );
            
            // The search continues past a matching anchor that fails, so several anchors with the
            // same subject are each tried; the first one that verifies ends the check.
            for (int i=0; i<trusted.length; i++) {
                Trace.print("TrustManager.check()", "trusted["+i+"] dn: "+ trusted[i].getSubjectDN() );
                
                if (issuer.equals(trusted[i].getSubjectDN())) {
                    foundRoot = true;
                    
                    Trace.print("TrustManager.check()", "trusted["+i+"] searched : "+ trusted[i].getSubjectDN() );
                    
                    Trace.print("TrustManager.check()", "chain["+(chain.length-1)+"] sigAlg : "+ chain[chain.length-1].getSigAlgName() );
                    
                    pk = trusted[i].getPublicKey();
                    RSAPublicKey rsa = null;
                    try {
                        rsa = (RSAPublicKey)pk;
                        Trace.print("TrustManager.check()", rsa.toString());
                    }catch( ClassCastException cce ) {
                        Trace.print("TrustManager.check()", "trusted["+i+"].pubkey not instanceof RSAPublicKey !");
                        // Anchors with non-RSA keys are skipped even when their subject matches.
                        continue;
                    }
                    
                    try {
                        Trace.print("TrustManager.check()", " trusted root -------------------------------");
                        Trace.print("TrustManager.check()", trusted[i].toString());
                        Trace.print("TrustManager.check()", " chain root -------------------------------");
                        Trace.print("TrustManager.check()", chain[chain.length-1].toString());
                        chain[chain.length-1].verify(pk);
                        Trace.print("TrustManager.check()", "chain["+(chain.length-1)+"] verify.. ok");
                        // Returning here is the only way the check succeeds.
                        return;
                    }catch (Exception e) {
                        // The stack trace goes to standard error whether or not tracing is on, and
                        // the next anchor is tried.
                        e.printStackTrace();
                    }
                }
            }
            if (foundRoot == false) {
                Trace.print("TrustManager.check()", "trusted search.. failed");
            }
            // Reached when no anchor subject matched or every matching anchor failed to verify;
            // the exception carries no message.
            throw new CertificateException();
        }
    }
    
    protected TrustManager[] engineGetTrustManagers() {
        if (current == null) {
            throw new IllegalStateException("not initialized");
        }
        // Each call wraps the same Manager instance in a new array.
        return new TrustManager[] { current };
    }
    
    /**
     * Builds a new Manager from every X.509 certificate in the chosen store; a store that cannot
     * be opened or loaded is reported as KeyStoreException.
     */
    protected void engineInit(KeyStore keyStore) throws KeyStoreException {
        
        LinkedList certList = new LinkedList();
        
        // Store certificates from keyStore in [certList]
        
        KeyStore ks = null;
        
        if (keyStore == null) {
            Trace.print("TrustManager.init", "store param is null");
            
            // Try to use JSSE's default behavior. 
            String ksName = Util.getProperty("javax.net.ssl.trustStoreType");
            // With no trustStoreType property, the platform default key store type is used.
            if (ksName == null ) ksName = KeyStore.getDefaultType();
            ks = KeyStore.getInstance(ksName);
            
            try {
                final String finalFileName = Util.getProperty("javax.net.ssl.trustStore");
                Trace.print("TrustManager.init", "trustStore: "+ finalFileName );
                
                FileInputStream fin = null;
                if ( finalFileName != null) {
                    // Opening the file inside a privileged block means callers need no file
                    // permission; a FileNotFoundException arrives wrapped in
                    // PrivilegedActionException.
                    fin = (FileInputStream)AccessController.doPrivileged(new PrivilegedExceptionAction() {
                        public Object run() throws FileNotFoundException {
                            return new FileInputStream(finalFileName);
                        }
                    });
                    
                    String password = Util.getProperty("javax.net.ssl.trustStorePassword");
                    try {
                        // When the password property is unset, null is passed in place of a
                        // password.
                        ks.load(fin, (password == null ? null : password.toCharArray()));
                    }finally {
                        // The stream is closed even when load throws.
                        fin.close();
                    }
                    Trace.print("TrustManager.init", "trustStore load success..");
                }else{
                    // With no trustStore property the store is empty, so the manager starts with
                    // no anchors and every check fails unless the flag class supplies some.
                    ks.load(null, null);
                    Trace.print("TrustManager.init", "prepare empty trustStore..");
                }
                
            }catch (PrivilegedActionException e) {
                throw new KeyStoreException(e.toString());
            }catch (IOException e) {
                throw new KeyStoreException(e.toString());
            }catch (CertificateException e) {
                throw new KeyStoreException(e.toString());
            }catch (NoSuchAlgorithmException e) {
                throw new KeyStoreException(e.toString());
            }
        }else{
            try {
                try {
                    // size() is used only as a probe: it throws KeyStoreException when the store
                    // has not been loaded.
                    keyStore.size();
                }catch (KeyStoreException e) {
                    // not loaded yet: load(null, null) on a loaded store drops its entries
                    keyStore.load(null, null);
                    Trace.print("TrustManager.init", "initialize store ..");
                }
                ks = keyStore;
            }catch (IOException e) {
                throw new KeyStoreException(e.toString());
            }catch (CertificateException e) {
                throw new KeyStoreException(e.toString());
            }catch (NoSuchAlgorithmException e) {
                throw new KeyStoreException(e.toString());
            }
        }
        
        if (ks != null) {
            Enumeration aliases = ks.aliases();
            Trace.print("TrustManager.init()", "INIT_COUNT");
            
            while (aliases.hasMoreElements()) {
                String name = (String) aliases.nextElement();
                Certificate cert = ks.getCertificate(name);
                // Entries whose certificate is not X.509, or that return no certificate, are
                // skipped.
                if (!(cert instanceof X509Certificate)) {
                    Trace.print("TrustManager.init()", "alias."+ name +" skipped");
                    continue;
                }
                certList.add(cert);
                Trace.print("TrustManager.init()", "alias."+ name +" added");
            }
        }
        
        // Replaces any earlier manager; managers handed out before keep their own lists.
        current = new Manager((X509Certificate[]) certList.toArray(new X509Certificate[certList.size()]));
        
        Trace.print("TrustManager.init()", certList.size() + " certs loaded");
        String debug;
        // Read after loading, so tracing during this init follows the previous setting; any value
        // other than "true" turns it off, and an unset property leaves it unchanged.
        if ( null != (debug = Util.getProperty("TLSChekingTrustManager.debug") ) )
            Trace.dev = debug.equals("true");
    }
    
    /**
     * The parameters are ignored; the manager gets an empty initial list, so it trusts only what
     * the flag class adds during a check.
     */
    protected void engineInit(ManagerFactoryParameters params) throws InvalidAlgorithmParameterException  {
        current = new Manager(new X509Certificate[0]);
        String debug;
        if ( null != (debug = Util.getProperty("TLSChekingTrustManager.debug") ) )
            Trace.dev = debug.equals("true");
    }
    
    protected static class Util {
        /**
         * Reads the property inside a privileged action, so callers need no property permission;
         * returns null when the property is unset.
         */
        static String getProperty(final String str) {
            return (String)AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return System.getProperty(str);
                }
            });
        }
    }
}
