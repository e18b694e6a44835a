/*
 * Turns one alias of a KeyStore into a map of display values. The map holds the entry's
 * certificates wrapped as X509Wrapper, its formatted creation date, "t"/"f" flags for key and
 * trusted-certificate entries, and the alias itself. The alias and store are held from
 * construction and read again on each toMap call. A KeyStoreException from any store call makes
 * toMap return null instead of a partial map.
 */
package tsi.admin.security;

import com.bralatix.sdk.util.DateFormats;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class KeyStoreEntry
{
	public static final String PROP_ALIAS = "alias";
	public static final String PROP_CERTIFICATES = "certificates";
	public static final String PROP_CREATION_DATE = "creationDate";
	public static final String PROP_IS_KEY_ENTRY = "isKeyEntry";
	public static final String PROP_IS_TRUST_ENTRY = "isTrustEntry";	

	private String alias;
	private KeyStore store;
	
	public KeyStoreEntry( String alias, KeyStore store )
	{
		this.alias = alias;
		this.store = store;
	}
	
	public Map<String, Object> toMap()
	{
		try
		{
			HashMap<String, Object> ret = new HashMap<String, Object>();
			
			ArrayList<X509Wrapper> list = new ArrayList<X509Wrapper>();
			// A chain is returned only for key entries; for other entries it is null, so the
			// single certificate stored under the alias is wrapped instead.
			Certificate[] certs = store.getCertificateChain( alias );
			if ( certs != null )
				for ( int i = 0; i < certs.length; ++i )
					list.add( new X509Wrapper( alias, (X509Certificate)certs[i] ) );
			else
				list.add( new X509Wrapper( alias, (X509Certificate)store.getCertificate( alias ) ) );
			ret.put( PROP_CERTIFICATES, list );
			
			// Long date and long time style, so the creation date reads as a full human-readable
			// timestamp rather than a sortable value.
			DateFormat formatter = DateFormats.getDateTimeInstance( DateFormat.LONG, DateFormat.LONG );
			
			ret.put( PROP_CREATION_DATE, formatter.format( store.getCreationDate( alias ) ) );
			// Flags are stored as the strings "t" and "f" rather than Boolean values.
			ret.put( PROP_IS_KEY_ENTRY, store.isKeyEntry( alias ) ? "t" : "f" );
			ret.put( PROP_IS_TRUST_ENTRY, store.isCertificateEntry( alias ) ? "t" : "f" );
			ret.put( PROP_ALIAS, alias );

			return ret;
		}
		catch ( KeyStoreException e )
		{
			//TODO: we really should do something better than this
		}
		// Reached only when a store call threw KeyStoreException, so callers must handle null.
		return null;
	}
}
