package tsi.admin.security;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.admin.ClientCertificate;
import com.bralatix.sdk.admin.DistinguishedName;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

import tsi.http.TsiServletRequest;

/**
 * Immutable summary of a client certificate chain. Only the first certificate's serial, subject
 * and issuer are kept.
 */
public final class SimpleClientCertificate implements ClientCertificate {

  private static final long serialVersionUID = 2125953661721988433L;

  /**
   * The attribute name (a URI, basically) that's used to store the X.509 certificate.
   */
  public static final String REQUEST_ATTRIBUTE_NAME_X509_CERTIFICATE = "javax.servlet.request.X509Certificate";

  /** An empty instance we just use over and over, as this error case is likely to be checked a lot. **/
  public static final SimpleClientCertificate EMPTY_INSTANCE = new SimpleClientCertificate(ImmutableList.of(), null, SimpleDistinguishedName.EMPTY_INSTANCE, null, SimpleDistinguishedName.EMPTY_INSTANCE, null);

  private final ImmutableList<X509Certificate> certs;

  /** Cached and convenient forms. **/
  private final BigInteger serialNumber;

  private final SimpleDistinguishedName subject;
  private final String subjectStr;

  private final SimpleDistinguishedName issuer;
  private final String issuerStr;

  /**
   * Implementation of {@link Supplier} which will only load the certificate when {@link #get()} is first called.
   */
  private static final class LazySupplier  implements Supplier<SimpleClientCertificate> {
    private TsiServletRequest req;
    private SimpleClientCertificate cert;
    private LazySupplier(TsiServletRequest req) {
      this.req = req;
    }
    @Override
    public final SimpleClientCertificate get() {
      // Loads at most once, even if load throws: clearing req in finally makes later calls return
      // the cached value, or null after a failure. Not synchronized.
      if(req != null) {
        try {
          cert = load(req);
        } finally {
          req = null;
        }
      }
      return cert;
    }
  }

  /** Return a common instance. */
  public static SimpleClientCertificate getOrCreate(ClientCertificate cert) {

    if(cert instanceof SimpleClientCertificate reqClientCert) {
      return  reqClientCert;
    } else {
      // Throws NullPointerException if cert is null.
      return create(cert.getJavaCertificateChain());
    }

  }

  public static SimpleClientCertificate create(X509Certificate... certChain) {
    if(certChain == null) {
      return EMPTY_INSTANCE;
    } else {
      // An empty array gives EMPTY_INSTANCE via the list overload.
      return create(Arrays.asList(certChain));
    }
  }

  public static SimpleClientCertificate create(List<X509Certificate> certChain) {
    if(CollectionsUtil.isNullOrEmpty(certChain)) {
      return EMPTY_INSTANCE;

    } else {
      // Just capture the first certificate.
      X509Certificate first = certChain.getFirst();

      String subjectStr = first.getSubjectX500Principal().getName();
      SimpleDistinguishedName subject = SimpleDistinguishedName.getInstance(subjectStr);

      String issuerStr = first.getIssuerX500Principal().getName();
      SimpleDistinguishedName issuer = SimpleDistinguishedName.getInstance(issuerStr);

      // The chain is copied, so later changes to the caller's list are not seen.
      return new SimpleClientCertificate(ImmutableList.copyOf(certChain), first.getSerialNumber(), subject, subjectStr, issuer, issuerStr);
    }
  }

  /** Just returns a supplier that will do the extraction when requested. */
  public static final Supplier<SimpleClientCertificate> loader(TsiServletRequest req) {
    return new LazySupplier(req);
  }

  /**
   * Just constructs the JavaX object that holds the certificate from the request information.
   */
  public static final SimpleClientCertificate load(TsiServletRequest req) {
    // Secure levels 3 and 4 request client certificates. Below that the result is null, not
    // EMPTY_INSTANCE, so callers must tell the two apart.
    if(req.getSecure() >= 3) {
      try {
        // A missing attribute casts to null and yields EMPTY_INSTANCE. An attribute of the wrong
        // type throws ClassCastException and is caught below.
        return create((X509Certificate[])req.getAttribute(REQUEST_ATTRIBUTE_NAME_X509_CERTIFICATE));
      } catch(RuntimeException | LinkageError e) {
        // Something weird: it's not wise to blow-up, but flag.
        Debug.logError(e, "Unexpected problem attempting to load a client certificate from "+req);
        return EMPTY_INSTANCE;
      }
    } else {
      // No certificate and we don't want/need one anyway.
      return null;
    }
  }

  private SimpleClientCertificate(ImmutableList<X509Certificate> certs, BigInteger serialNumber, SimpleDistinguishedName subject, String subjectStr, SimpleDistinguishedName issuer,
      String issuerStr) {
    this.certs = certs;

    // Summarized forms.
    this.serialNumber = serialNumber;

    this.subject = subject;
    this.subjectStr = subjectStr;

    this.issuer = issuer;
    this.issuerStr = issuerStr;
  }

  @Override
  public boolean equals(Object other) {
    if(other instanceof SimpleClientCertificate otherCert) {
      // Compares serial, subject and issuer strings only, not the chain, so the same first
      // certificate with different intermediates is equal.
      if(Objects.equals(this.getSerialNumber(), otherCert.getSerialNumber())
          &&
          Objects.equals(this.subjectStr, otherCert.subjectStr)
          &&
          Objects.equals(this.issuerStr, otherCert.issuerStr)
          ) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return Objects.hash(getSerialNumber(), subjectStr, issuerStr);
  }

  @Override
  public String toString() {
    return "sn="+getSerialNumberAsHex()+" subject="+subjectStr+" issuer="+issuerStr;
  }

  @Override
  public List<X509Certificate> getJavaCertificateChain() {
    return certs;
  }

  public boolean isValid() {
    if(certs.isEmpty()) {
      return false;

    } else {
      return true;
    }
  }

  @Override
  public BigInteger getSerialNumber() {
    return serialNumber;
  }

  @Override
  public DistinguishedName getSubjectDN() {
    return this.getSubject();
  }

  @Override
  public DistinguishedName getIssuerDN() {
    return this.getIssuer();
  }

  public boolean likelyEquals(SimpleClientCertificate other) {
    if(other == null) {
      return false;

    } else if(Objects.equals(this.getSerialNumber(), other.getSerialNumber())) {
      // The serial must match exactly. The subject may then match exactly or through
      // SimpleDistinguishedName.likelyEquals; the issuer is ignored.
      SimpleDistinguishedName subject = this.getSubject();

      if(subject == null) {
        // Invalid - this particular match can't be true if the subject is missing entirely.
        return false;

      } else {
        SimpleDistinguishedName otherSubject = other.getSubject();

        if(subject.equals(otherSubject)) {
          // Exact match
          return true;

        } else if(subject.likelyEquals(otherSubject)) {
          // Sloppy match
          return true;

        } else {
          // Nope, the subject doesn't match so it's just not a match.
          return false;
        }
      }

    } else {
      // If the serial numbers do not match, then it doesn't matter what else matches or doesn't.
      return false;
    }
  }

  /**
   * If the evaluator returns true, we know the certificate contents have may have all fields (reality might be different if it was self-signed or the issuer field is "CN=", but those cases can be handled later.
   */
  public boolean isComplete() {
    // EMPTY_INSTANCE is never complete, because its issuer string is null.
    return issuerStr != null;
  }

  public String getSerialNumberAsHex() {
    BigInteger sn = getSerialNumber();
    if(sn == null) {
      return null;
    } else {
      // Lowercase hex with no padding, for example 255 becomes "ff".
      return sn.toString(16);
    }
  }

  public SimpleDistinguishedName getSubject() {
    return subject;
  }

  public SimpleDistinguishedName getIssuer() {
    return issuer;
  }

  public String getShortDisplay() {
    // Null serial and common name print as empty. Throws if the subject itself is null, which
    // happens only for a chain built from a certificate with no subject, not for EMPTY_INSTANCE.
    return StringUtils.defaultString(getSerialNumberAsHex())+" - "+StringUtils.defaultString(this.getSubject().commonName);
  }
}
