package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Lock;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * <P>
 * SDL Tag: &lt;SDL:Lock_RemainingTime&gt;
 * </P>
 * 
 * <P>
 * Get the remaining time until the current lock expires.
 * </P>
 */
public final class Lock_RemainingTime extends Tag {

    /**
     * Writes nothing when the lock variable is absent or the chain throws; failures are only
     * logged.
     */
    public final void eval(Scope scope, PrintWriter writer) throws IOException {
	try {
	    // The remaining time comes from the lock stored under "current.Lock" in the scope.
	    write_if_not_null(writer, ((Lock) scope.getVariable("current.Lock", Lock.class)).getRemainingTime());
	} catch (NullPointerException npe) {
	    logMissingObjectWarning(scope, npe);
	} catch (RuntimeException re) {
	    logWarning(scope, re, "Unexpected SDL tag evaluation error");
	}
    }
}
