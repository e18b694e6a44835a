package com.bralatix.sdk.gwt;

import com.bralatix.sdk.util.UrlUtil;

import java.util.Map;
import java.util.Objects;

/**
 * Encoding of a single GWT region transition as a type, a key and attributes.
 *
 */
public abstract class GwtRegionToken {
	public abstract char getType() ;
	public abstract String getKey() ; // item name
	public abstract Map<String,String> getAttributes() ;
	
	/**
	 * Builds "type#key&name=value..."; with no key the first attribute follows '#' directly, e.g.
	 * 'p#a=1&b=2'.
	 */
	public final String getEncoding() {
		final StringBuilder ret = new StringBuilder() ;
		
		ret.append( getType() ) ;
		ret.append('#') ;
		
		boolean initSeparator = false ;
		
		final String key = getKey() ;
		
		if ( key != null ) {
			ret.append( UrlUtil.getUrlEncoding(key) ) ;
			initSeparator = true ;
		}
		
		final Map<String,String> attrs = getAttributes() ;
		
		// Attributes come out in the map's own iteration order, so equal tokens may encode
		// differently.
		for( Map.Entry<String,String> e : attrs.entrySet() ) {
			if( ! initSeparator ) {
				initSeparator = true ;
			}
			else {
				ret.append('&') ;
			}
			
			// Null names or values encode as empty strings, so a null and an empty value give the
			// same encoding.
			final String
				name  = Objects.toString( e.getKey(), ""  ),
				value = Objects.toString( e.getValue(), "" ) ;
			
			ret.append( UrlUtil.getUrlEncoding(name) ) ;
			ret.append( '=' ) ;
			ret.append( UrlUtil.getUrlEncoding( value ) ) ;
		}
		
		return ret.toString() ;
	}

	/**
	 * If this has identical structure to <code>other</code>, specifically the same
	 * {@link #getType()}, {@link #getKey()} and {@link #getAttributes()}.
	 */
	@Override public final boolean equals( final Object other ) {
		if( other instanceof GwtRegionToken ) {
			final GwtRegionToken otherRt = (GwtRegionToken) other ;
			return 
				getType() == otherRt.getType()                                   &&
				Objects.equals( getKey(),        otherRt.getKey()        )       &&
				Objects.equals( getAttributes(), otherRt.getAttributes() ) ;
		}
		else {
			return false ;
		}
	}
	
	/**
	 * Consistent with {@link #equals(Object)}.
	 */
	@Override public final int hashCode() {
		// Matches equals by hashing the same three values.
		return Objects.hash( getType(), getKey(), getAttributes() ) ;
	}
	
	/**
	 * Simply returns {@link #getEncoding()} so you can print a useful representation
	 * of this object without needing to encode it explicitly.
	 */
	@Override public String toString() {
		return getEncoding() ;
	}
}
