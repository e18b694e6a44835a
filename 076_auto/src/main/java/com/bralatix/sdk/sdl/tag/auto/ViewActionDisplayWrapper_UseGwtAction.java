/*
 * Answers a template condition with getUseGwtAction() of the ViewActionDisplayWrapper found under
 * "current.ViewAction".
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class ViewActionDisplayWrapper_UseGwtAction extends com.bralatix.sdk.sdl.BooleanTag {

	public final boolean isTrue( com.bralatix.sdk.sdl.Scope scope )
	{
		try {
			return ((com.bralatix.sdk.sdl.tag.ViewActionDisplayWrapper)scope.getVariable( "current.ViewAction", com.bralatix.sdk.sdl.tag.ViewActionDisplayWrapper.class )).getUseGwtAction();
		} catch ( NullPointerException nullPointerException ) {
			logMissingObjectWarning( scope, nullPointerException );
		} catch ( RuntimeException rte ) {
			logWarning( scope, rte, "Unexpected SDL tag evaluation error" );
		}
		// Reached only after an exception was logged, so failures count as false rather than
		// ending evaluation.
		return false;
	}
}
