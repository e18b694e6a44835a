package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <P>
 * SDL Tag: &lt;SDL:NotificationProfile_Automatic&gt;
 * </P>
 * 
 * <P>
 * Whether the current profile is automatic, or not.
 * </P>
 */
public final class NotificationProfile_Automatic extends BooleanTag {

    /**
     * Evaluates to false when "current.NotificationProfile" is unset, so a missing profile reads
     * the same as a non-automatic one.
     */
    public final boolean isTrue(Scope scope) {
	try {
	    return ((NotificationProfile) scope.getVariable("current.NotificationProfile", NotificationProfile.class))
		.isAutomatic();
	} catch (NullPointerException npe) {
	    logMissingObjectWarning(scope, npe);
	} catch (RuntimeException re) {
	    logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
