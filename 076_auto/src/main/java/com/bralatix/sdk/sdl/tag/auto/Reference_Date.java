/*
 * Supplies DateTag with the date of the scope's current reference, or null after logging a warning
 * when it cannot be read.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

public final class Reference_Date extends DateTag {
	
	@Override
	protected final Date getDate( Scope scope ) {
		try {
			return scope.getCurrentReference().getDate();
		}
		catch ( NullPointerException e ) {
			logMissingObjectWarning( scope, e );
		}
		catch ( RuntimeException e ) {
			logWarning( scope, e, "Unexpected SDL tag evaluation error" );
		}
		return null;
	}
	
}
