package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <P>
 * SDL Tag: &lt;SDL:NotificationProfile_Default&gt;
 * </P>
 * 
 * <P>
 * Whether the current profile is a Default profile, or not.
 * </P>
 */
public final class NotificationProfile_Default extends BooleanTag {

    /**
     * Evaluates to false when "current.NotificationProfile" is unset, so a missing profile reads
     * the same as a non-default one.
     */
    public final boolean isTrue(Scope scope) {
	try {
	    return ((NotificationProfile) scope.getVariable("current.NotificationProfile", NotificationProfile.class))
		.isDefault();
	} catch (NullPointerException npe) {
	    logMissingObjectWarning(scope, npe);
	} catch (RuntimeException re) {
	    logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
