package com.alberio.wsrtcsdk.utils.network;

import com.alberio.wsrtcsdk.utils.ALog;

import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS setup for the SDK's HTTPS requests: the platform's trust managers (so a trust store given to
 * the platform is honoured) and the platform's default hostname check.
 */
public class HttpsUtil {

    private HttpsUtil() {}

    /**
     * Returns null when no TLS context can be made; callers then keep the connection's defaults.
     */
    public static SSLContext getSSLContext() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            tmf.init((KeyStore) null);
            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers means no client certificate is sent, and a null SecureRandom means
            // the default one is used.
            context.init(null, tmf.getTrustManagers(), null);
            return context;
        } catch (Exception e) {
            ALog.e("HttpsUtil", "getSSLContext: " + e);
            return null;
        }
    }

    public static HostnameVerifier getHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }
}
