/*
 * Date tag that supplies only the last-refreshed time of the scope's current Principal to its
 * DateTag superclass through getDate.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;

import java.util.Date;

/**
 * @semantic <Basis>(Last Refreshed)
 */
final public class Principal_LastRefreshed extends DateTag {
	
	public Principal_LastRefreshed(Configuration configuration) {
		super(configuration);
	}
	
	
	@Override
	protected final Date getDate(Scope scope)
	{
		// null is given to the helper as the default date.
		return getObjectWithDefaultErrorHandling(scope,
		        () -> scope.getCurrent(Principal.class).getLastRefreshed(),
		        null);
	}
}
