/*
 * Wraps an X.509 certificate chain presented by a client and exposes the serial number, subject
 * and issuer of its first certificate through the client-certificate interface. The constructor
 * reads those three values once and caches them. When the chain is null or empty it stores serial
 * -1 and null names, and the subject and issuer getters then return null. create() passes an
 * existing instance through unchanged and wraps the chain of any other implementation.
 */
package tsi.admin.security;

import com.bralatix.sdk.admin.ClientCertificate;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

/**
 * This is a client certificate provided for an SSL connection requesting it.
 *
 **/
public class RequestClientCert extends ClientCert implements ClientCertificate {

  /**
   * isValid() and both name getters depend on this array being non-null and non-empty, so it must
   * not be replaced after construction.
   */
  X509Certificate[] certs = null;

  private BigInteger serial_number = null;
  private String subject = null;
  private String issuer = null;

  /*
   * The factory method create(ClientCertificate) reuses existing instances.
   */
  public RequestClientCert(X509Certificate[] certs) {
    this.certs = certs;

    if(isValid()) {
      serial_number = certs[0].getSerialNumber();
      subject = certs[0].getSubjectDN().getName();
      issuer = certs[0].getIssuerDN().getName();
    }
    else {
      // The serial number is never null; -1 marks a missing certificate.
      //
      serial_number = new BigInteger("-1");
      subject = null;
      issuer = null;
    }
  }

  /**
   * Factory method to construct a client cert.
   */
  public static RequestClientCert create(ClientCertificate cert) {
    // An instance of this class is returned as is, so cached values are reused; any other
    // ClientCertificate is rewrapped from its chain, which re-reads element 0.
    return (
      (cert instanceof RequestClientCert)
      ? (((RequestClientCert)cert))
      : (new RequestClientCert(cert.getJavaCertificateChain()))
    );
  }

  @Override
  public X509Certificate[] getJavaCertificateChain() {
    return certs;
  }

  public boolean isValid() {
    return (certs != null && certs.length > 0);
  }

  @Override
  public BigInteger getSerialNumber() {
    return serial_number;
  }

  @Override
  public com.bralatix.sdk.admin.DistinguishedName getSubjectDN() {
    return getSubject();
  }


  @Override
  public DistinguishedName getSubject() {
    // Builds a new DistinguishedName from the cached subject string on every call, so callers
    // never share one object.
    return (
      !isValid()
      ? null
      : (new DistinguishedName(subject))
    );
  }

  @Override
  public com.bralatix.sdk.admin.DistinguishedName getIssuerDN() {
    return getIssuer();
  }


  @Override
  public DistinguishedName getIssuer() {
    return (
      !isValid()
      ? null
      : (new DistinguishedName(issuer))
    );
  }

  @Override
  protected String get_subject_string() {
    return subject;
  }

  @Override
  protected String get_issuer_string() {
    return issuer;
  }

} // End class RequestClientCert.
