package com.elvorix.download;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class AcceptAllHostnames implements HostnameVerifier {

  /**
   * Despite the name, defers to the default HTTPS hostname verifier read at each call.
   */
  public final boolean verify(final String ignored0, final SSLSession ignored1) {
    return HttpsURLConnection.getDefaultHostnameVerifier().verify(ignored0, ignored1);
  }
}
