package com.bralatix.sdk.gwt;

import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.UrlBuilder;

public class GwtUrlBuilder extends UrlBuilder {
	
	/**
	 * Must always be the first parameter for the client code server to work.
	 */
	public static final String PARAM_NAME_GWT_CODESVR = "gwt.codesvr" ;

	@Override
	public void printParam( final String key, final String value, final boolean encode ) {
		// The first "type" parameter starts a GWT-style fragment ('#/' followed by the value);
		// a leading code server parameter stays a normal query parameter.

		if( waitingForFirstParameter ) {
			if( PARAM_NAME_GWT_CODESVR.equals( key ) ) {
				super.printParam(key, value, encode) ;
				// The code server parameter must come first, so the builder keeps waiting for
				// "type" after it.
				waitingForFirstParameter = true ; // still waiting for the type parameter
				
			} else if ( "type".equals(key)) {
				// begin fragment marker, '#/', then the value of the first parameter
				sb.append("#/") ;
				// The type value is appended without encoding, whatever the encode flag says.
				sb.append( value ) ;
				
				waitingForFirstParameter = false;  // not waiting anymore!
				
			} else {
				// The first parameter is expected to be "type"
				Debug.logWarning( "GwtUrlBuilder.printParam: expected type=, not " + key + "=" + value) ;
				// Any other first parameter is written normally and the builder keeps waiting for
				// "type".
				super.printParam(key, value, encode) ;
			}
		}
		else {
			super.printParam(key, value, encode);
		}
		
	}
	
	@Override
	public void addFragment(final String frag) { 
		// The fragment is passed as an encoded "anchor" parameter.
		if ( frag != null ) {
			super.printParam("anchor", frag, true);
		}
		
	}
	
}
