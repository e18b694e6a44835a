package tsi.admin.security;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.admin.ClientCertificate;
import com.bralatix.sdk.util.JavaFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.io.function.IOSupplier;

/**
 * Wrapper class for X509CRL objects. Intended to be used as follows:
 * <ul>
 * <li>use {@link #createInstance(InputStream)} or {@link #createInstance(File)} to create an instance from a CRL file
 * or an InputStream reader.
 * <li>if {@link #isValid()} returns true, use {@link #getIssuer()} to get the SimpleDistinguishedName of the CRL
 * issuer, and {@link #getEntries()} to get the list of revoked certificates.
 * </ul>
 */
public final class CRLWrapper {

    private final X509CRL wrapped;
    private final Set<? extends X509CRLEntry> entries;
    private final SimpleDistinguishedName issuer;
    private final String errorMessage;

    /**
     * Opening the file is deferred to the supplier, so a missing or unreadable file becomes an
     * invalid instance rather than an exception.
     */
    public static final CRLWrapper createInstance(final File file) {
        Objects.requireNonNull(file, "input file");
        return createInstance( () ->  JavaFileUtil.getBufferedInputStream(file));
    }

    public static final CRLWrapper createInstance(final InputStream input) {
        Objects.requireNonNull(input, "input");
        return createInstance( () ->  input);
    }

    /**
     * Read and parse failures never propagate. Their message is kept, and the remaining fields
     * keep whatever values were set before the failure.
     */
    public static final CRLWrapper createInstance(final IOSupplier<InputStream> getInput) {
        X509CRL wrapped = null;
        // Starts as an empty set so that an instance which fails before parsing has no entries.
        Set<? extends X509CRLEntry> entries = ImmutableSet.of();
        SimpleDistinguishedName issuer = null;
        String errorMessage = null;
        // Try-with-resources closes the stream, including a stream the caller passed to
        // createInstance(InputStream).
        try ( final InputStream input = getInput.get(); ){
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            wrapped = (X509CRL)cf.generateCRL(input);
            if (wrapped.getRevokedCertificates() != null) { // null when the CRL lists no certificates
                entries = wrapped.getRevokedCertificates();
            }
            issuer = SimpleDistinguishedName.getInstance(wrapped.getIssuerX500Principal().getName());
        } catch (IOException | CertificateException | CRLException | RuntimeException | LinkageError e) {
            errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        return new CRLWrapper(wrapped, entries, issuer, errorMessage);
    }

    private CRLWrapper(final X509CRL wrapped, final Set<? extends X509CRLEntry> entries, final SimpleDistinguishedName issuer, final String errorMessage) {
        this.wrapped = wrapped;
        this.entries = entries;
        this.issuer = issuer;
        this.errorMessage = errorMessage;
    }

    /**
     * @return - true if the CRL content looks OK, false otherwise.
     */
    public boolean isValid() {
        return (errorMessage==null);
    }

    /**
     * @return - the error message associated with reading our CRL file; null if {@link #isValid()} returns true.
     */
    public String getErrorMsg() {
        return errorMessage;
    }

    /**
     * @return - the distinguished name of the CRL issuer; null if {@link #isValid()} returns false.
     */
    public SimpleDistinguishedName getIssuer() {
        return issuer;
    }

    /**
     * @return - the java version of a CRL. null if {@link #isValid()} returns false.
     */
    public X509CRL getJavaCRL() {
        return wrapped;
    }


    /**
     * @return - the cached entries of this CRL. Empty if {@link #isValid()} returns false.
     */
    public X509CRLEntry[] getEntries() {
        // An invalid instance returns a new empty array, never null.
        X509CRLEntry[] ret = {};
        if ( isValid() ) {
            ret = entries.toArray(ret);
        }
        return ret;
    }


    /**
     * @return - true if c is revoked by this CRL, false otherwise.
     */
    public boolean contains(final ClientCertificate c) {
        // An invalid CRL revokes nothing, so every certificate is reported as not revoked.
        if ( ! isValid() ) { return false; }
        if ( c == null ) { return false; }
        // The lookup uses only the serial number. The certificate's issuer is not compared with
        // this CRL's issuer.
        return wrapped.getRevokedCertificate(c.getSerialNumber()) != null;

    }
}
