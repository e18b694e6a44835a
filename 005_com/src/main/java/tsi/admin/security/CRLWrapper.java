package tsi.admin.security;

import com.bralatix.sdk.util.log.Debug;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Set;

/** Basic wrapper class providing access to information in a X.509 CRL
 *  The X509CRL interface does a lot of work to provide access to the
 *  complex ASN.1 data contained in the CRL. This class is meant to provide
 *  the most basic access to that data that we need.
 *
 */
public class CRLWrapper
{
    private X509CRL wrapped = null;
    private String errormsg = null;
    private Set<? extends X509CRLEntry> entries = null;
    private DistinguishedName issuer = null;
    
    /**
     * Never throws; any failure, including one while closing the stream, is kept as the error
     * message and makes isValid false.
     */
    public CRLWrapper( String fname )
    {
        try
        {
            InputStream ifstream = new FileInputStream( fname );
            
            try
            {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                
                wrapped = (X509CRL)cf.generateCRL( ifstream );
                entries = wrapped.getRevokedCertificates();
                
                issuer = new DistinguishedName( wrapped.getIssuerDN().getName() );
            }
            catch( CertificateException e )
            {
                errormsg = e.getMessage();
            }
            catch( CRLException ce )
            {
                errormsg = ce.getMessage();
            }

            finally
            {
                // Runs after any parse error, checked or unchecked.
                ifstream.close();
            }
        }
        catch( IOException io )
        {
            errormsg = io.getMessage();
        }
        catch( Throwable t )
        {
		    if ( Debug.outEnabled() )
        	    t.printStackTrace( Debug.out );
        	
            // getMessage may be null, so fall back to the exception's description.
            errormsg = t.getMessage() != null ? t.getMessage() : t.toString();
        }
    }
    
    public boolean isValid()
    {
        return errormsg == null;
    }
    
    public String getErrorMsg()
    {
        return errormsg;
    }
    
    public DistinguishedName getIssuer()
    {
        return issuer;
    }
    
    public X509CRL getJavaCRL()
    {
        return wrapped;
    }
 
    /**
     * Always returns an array, never null; it is empty for an invalid CRL or one with no revoked
     * entries.
     */
    public X509CRLEntry[] getEntries()
    {
        X509CRLEntry[] ret = new X509CRLEntry[0];
        
        // A CRL without revoked certificates has no entry set
        if ( isValid() && entries != null )
        {
            ret = entries.toArray( ret );
        }
        
        return ret;
    }
    
    /**
     * Matches on serial number only; the certificate's issuer is not compared with the CRL issuer.
     */
    public boolean contains( ClientCert c )
    {
        if ( !isValid() )
            return false;

        if ( c == null )
            return false;

        //TODO: find a way to check that c's issuer is the wrapped CRL's issuer?
        return wrapped.getRevokedCertificate( c.getSerialNumber() ) != null;
    }
}
