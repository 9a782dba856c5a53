/*
 * Registers the trust manager factory class under the algorithm name MHPTLSX509 for lookup through
 * this provider.
 */
package com.samsung.security;

import java.security.Provider;

public final class TLSProvider extends Provider {

    private static final long serialVersionUID = 1L;
    
    public TLSProvider() { 
        super("TLS Provider", 1.0, "Provider for dvb.tls.x.x");
        put("TrustManagerFactory.MHPTLSX509", 
  	        "com.samsung.security.TLSCheckingTrustManagerFactory");
    }
}
