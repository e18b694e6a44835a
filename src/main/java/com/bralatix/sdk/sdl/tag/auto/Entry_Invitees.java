package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserSetTag;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.Entry#getInvitees()}.
 */
public final class Entry_Invitees extends AbstractUserSetTag {

    public Entry_Invitees(Configuration config) {
        super(config);
    }

    @Override
	protected final UserSet getUserSet(Scope scope) {
        // The entry lookup runs inside the lambda, so the helper governs failures; null is the
        // fallback passed in.
        return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getInvitees(), null);
    }
    
}
