package tsi.admin.security;

import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import tsi.admin.ServerAdmin;

/**
 * Wraps the standard X509 trust manager and records certificates
 * that fail verification in the untrusted keystore.
 *
 */
public final class TractionX509TrustManager implements X509TrustManager {
  private final KeyStoreWrapper untrusted;
  private final KeyStoreWrapper trusted = SecurityAdmin.getStandardKeyStore(SecurityAdmin.StandardKeyStoreType.TRUSTED);
  private final X509TrustManager wrap;
  
  private static final X509TrustManager getWrappedTrustManagerFactory(KeyStoreWrapper trusted) {
    try {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
      tmf.init(trusted.getStore());
      
      TrustManager tm[] = tmf.getTrustManagers();
      if(tm.length > 0) {
        return (X509TrustManager)tm[0];
      }
      else {
        Debug.logWarning("Unable to create an X509 trust manager from " + tmf + " via trusted store " + trusted + ".");
      }
    }
    catch (NoSuchAlgorithmException e) {
      Debug.err.println(e.getMessage());
      Debug.err.println("");
      Debug.err.println("If you have Java 1.2 or better, this shouldn't happen.");
    }
    catch (KeyStoreException e) {
      Debug.err.println("Error reloading keystore: " + e.getMessage());
    }
    return null;
  }
  
  public TractionX509TrustManager() throws IOException {
    untrusted = SecurityAdmin.getStandardKeyStore(SecurityAdmin.StandardKeyStoreType.UNTRUSTED);
    wrap = getWrappedTrustManagerFactory(trusted);
  }
  
  @Override
  public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    try {
      wrap.checkClientTrusted(chain, authType);
      return; // Able to verify the client certificate.
    }
    catch(CertificateException e) {
      untrusted.addCertificateChain(chain); // Make it easier to copy the untrusted certificate.
      untrusted.save();
      throw e;
    }
  }

  @Override
  public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    try {
      wrap.checkServerTrusted(chain, authType);
    }
    catch(CertificateException e) {
      // Unless the server is set to automatically trust server certificates,
      // record the chain as untrusted and reject it; otherwise add it to the
      // trusted store.
      if(!ServerAdmin.getServerDataInterpreter().automaticallyTrustServerCertificates()) {
          untrusted.addCertificateChain(chain); // Make it easier to copy the untrusted certificate.
          untrusted.save();
          throw e;
      }
      else {
          trusted.addCertificateChain(chain); // Make it easier to copy the trusted certificate.
          trusted.save();
      }
    }
  }

  @Override
  public final X509Certificate[] getAcceptedIssuers() {
    return wrap.getAcceptedIssuers();
  }
}
