package com.bralatix.sdk.admin;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * A client certificate used for verification of the user.
 */
public interface ClientCertificate extends Serializable {
    
    /** The original Java API certificate chain. */
    public List<X509Certificate> getJavaCertificateChain();
    
    /** Serial number. */
    public BigInteger getSerialNumber();
    
    /** Our subject. */
    public DistinguishedName getSubjectDN();
    
    /** Our issuer. */
    public DistinguishedName getIssuerDN();

}
