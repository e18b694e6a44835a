/*
 * Evaluates to getUseNewWindow() of the scope's current view action, and falls back to false when
 * the lookup or call fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class ViewActionDisplayWrapper_UseNewWindow extends com.bralatix.sdk.sdl.BooleanTag {

	public final boolean isTrue( com.bralatix.sdk.sdl.Scope scope )
	{
		try {
			// A null variable throws NullPointerException at this call, and the failure is
			// reported as a missing object.
			return ((com.bralatix.sdk.sdl.tag.ViewActionDisplayWrapper)scope.getVariable( "current.ViewAction", com.bralatix.sdk.sdl.tag.ViewActionDisplayWrapper.class )).getUseNewWindow();
		} catch ( NullPointerException nullPointerException ) {
			logMissingObjectWarning( scope, nullPointerException );
		} catch ( RuntimeException rte ) {
			logWarning( scope, rte, "Unexpected SDL tag evaluation error" );
		}
		return false;
	}
}
