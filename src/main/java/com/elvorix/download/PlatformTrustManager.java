package com.elvorix.download;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Every check defers to the platform default X509 trust manager, which is looked up afresh on
 * each call.
 */
final class PlatformTrustManager implements X509TrustManager {

 private static X509TrustManager platformTrustManager() throws CertificateException {
  try {
   final TrustManagerFactory factory = TrustManagerFactory
     .getInstance(TrustManagerFactory.getDefaultAlgorithm());
   // A null KeyStore makes the factory use the system CA store. Setup errors are rethrown as
   // CertificateException so callers see one type.
   factory.init((KeyStore) null);
   for (final TrustManager tm : factory.getTrustManagers()) {
    if (tm instanceof X509TrustManager)
     return (X509TrustManager) tm;
   }
  } catch (GeneralSecurityException e) {
   throw new CertificateException(e);
  }
  throw new CertificateException("No X509TrustManager available");
 }

 final public void checkClientTrusted(final X509Certificate[] chain,
                                      final String authType) throws CertificateException {
    // Delegate to the platform's default trust manager
    platformTrustManager().checkClientTrusted(chain, authType);
 }

 final public void checkServerTrusted(final X509Certificate[] chain,
                                      final String authType) throws CertificateException {
        // Delegate to the platform's default trust manager
        platformTrustManager().checkServerTrusted(chain, authType);
 }
 
 /**
  * If no platform manager can be found, reports no accepted issuers instead of throwing.
  */
 final public X509Certificate[] getAcceptedIssuers() {
  try {
   return platformTrustManager().getAcceptedIssuers();
  } catch (CertificateException e) {
   return new X509Certificate[0];
  }
 }
}
