/*
 * Answers a template condition with isGwt() of the ViewActionDisplayWrapper stored as
 * "current.ViewAction" in the scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class ViewActionDisplayWrapper_Gwt extends com.bralatix.sdk.sdl.BooleanTag {

	public final boolean isTrue( com.bralatix.sdk.sdl.Scope scope )
	{
		try {
			return ((com.bralatix.sdk.sdl.tag.ViewActionDisplayWrapper)scope.getVariable( "current.ViewAction", com.bralatix.sdk.sdl.tag.ViewActionDisplayWrapper.class )).isGwt();
		} catch ( NullPointerException nullPointerException ) {
			logMissingObjectWarning( scope, nullPointerException );
		} catch ( RuntimeException rte ) {
			logWarning( scope, rte, "Unexpected SDL tag evaluation error" );
		}
		// Reached only after a caught exception, so a missing or wrongly typed action reads as
		// false.
		return false;
	}
}
