package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Lock;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <P>
 * SDL Tag: &lt;SDL:Lock_Owner_Valid&gt;
 * </P>
 * 
 * <P>
 * Returns whether the owner of the current lock is valid.
 * </P>
 */
public final class Lock_Owner_Valid extends BooleanTag {

    /**
     * Evaluates to false whenever the lock variable, its owner, or any other step fails, so a
     * template cannot tell a missing lock from an invalid owner.
     */
    public final boolean isTrue(Scope scope) {
	try {
	    return ((Lock) scope.getVariable("current.Lock", Lock.class)).getOwner().isValid();
	} catch (NullPointerException npe) {
	    logMissingObjectWarning(scope, npe);
	} catch (RuntimeException re) {
	    logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
