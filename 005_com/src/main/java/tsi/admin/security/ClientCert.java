package tsi.admin.security;

import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.props.ReadWritePropStore;
import com.bralatix.sdk.props.SimpleProperties;

import java.math.BigInteger;

/** ClientCert is the UI representation of a client certificate. It customizes the 
 *  equals/hashCode methods, and provides easy access to the properties of the cert
 * 
 */
public abstract class ClientCert implements ComplexProperty
{
	protected static final String SN = "sn";
	protected static final String SUBJECT = "sdn";
	protected static final String ISSUER = "idn";
	
    /**
     * Accepts any ClientCert subclass and compares serial number, subject string and issuer
     * string.
     */
    @Override
	public boolean equals( Object other )
	{
		return ( other instanceof ClientCert && equals( (ClientCert)other ) );
	}
    
    /**
     * Consistent with equals: an absent issuer adds nothing. getSerialNumber and the subject
     * string must be non-null here, or this throws.
     */
    @Override
	public int hashCode()
	{
    	int hash = 1;
    	
    	hash = hash*31 + getSerialNumber().hashCode();
    	hash = hash*31 + get_subject_string().hashCode();
    	
    	String i = get_issuer_string();
    	if (null != i)
    		hash = hash*31 + i.hashCode();    	
    	
    	return hash;
	}
    
    public boolean equals( ClientCert other )
    {
    	if ( other == null )
    		return false;

    	return areEqual( getSerialNumber(), other.getSerialNumber() ) &&
    		   areEqual( get_subject_string(), other.get_subject_string() ) &&
    		   areEqual( get_issuer_string(), other.get_issuer_string() );	
    }
    
    /** Does a 'looser' equals comparison of serial # and subject only, comparing the
     *  subjects as distinguished names rather than as strings.
     */
    public boolean likelyEquals( ClientCert other )
    {
    	if ( other == null )
    		return false;
    		
    	DistinguishedName s = getSubject();
    	return (null != s) && 
    	areEqual( getSerialNumber(), other.getSerialNumber() ) &&
    	( s.likelyEquals( other.getSubject() ) || s.equals( other.getSubject() ) );	
    }
    
    /** Returns true if this is not a stub cert, i.e. it has all its subject/issuer data
     *  filled out. It is possible for the condition of more than one ClientCert to match 
     *  up to this one, e.g. serial # and print name only being filled out. Be careful!
     * 
     * @return true if !isStub
     */
    public boolean isComplete()
    {
        // Completeness depends only on the issuer string being present.
        return get_issuer_string() != null;
    }
    
	/**
	 * Completes the information for this certificate from the given certificate.
	 * This implementation changes nothing and always returns true.
	 * @param cert the full certificate.
	 * @return true if the cert is complete.
	 */
	public boolean completeCert( ClientCert cert )
	{
		return true;
	}

    public abstract BigInteger getSerialNumber();
    
    public String printSerialNumber()
    {
    	// Hexadecimal without a prefix; for example, serial 255 prints as "ff".
    	return getSerialNumber().toString( 16 );
    }
    
    public abstract DistinguishedName getSubject();
    
    public abstract DistinguishedName getIssuer();

    protected abstract String get_subject_string();
    
    protected abstract String get_issuer_string();
	
    private boolean areEqual( Object a, Object b )
    {
    	return ( a == null && b == null ) || ( a != null && a.equals( b ) );
    }

    public String toString()
	{
		return new StringBuilder().append( SN ).append( '=' ).append( printSerialNumber() ).append( ' ' ).append( "subject=" ).append( get_subject_string() ).append( ' ' ).append( "issuer=" ).append( get_issuer_string() ).toString();
	}

    /** The short version of the display will try to present as little as it can about the cert.
     * 
     * @return short phrase describing this certificate
     */
    public String getShortDisplay()
    {
    		// Throws if getSubject returns null.
    		return printSerialNumber() + " - " + getSubject().commonName;
    }	

    public boolean loadInstance( ReadOnlyPropStore r )
    {
    	throw new UnsupportedOperationException( "ClientCert does not support loadInstance" );
    }
    
    /**
     * The serial is saved in hex, and the issuer key is written only when present, so stub certs
     * save only serial and subject.
     */
    public void saveInstance( ReadWritePropStore w )
    {
		SimpleProperties.saveString( w, SN, printSerialNumber() );
		SimpleProperties.saveString( w, SUBJECT, get_subject_string() );
		if ( null != get_issuer_string() ) 
			SimpleProperties.saveString( w, ISSUER, get_issuer_string() );
    }
}
