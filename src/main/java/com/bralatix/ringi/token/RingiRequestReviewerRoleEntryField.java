package com.bralatix.ringi.token;

import com.bralatix.ringi.RingiReviewerUserRole;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.token.UserRoleEntryField;

import java.util.function.Function;

/**
 * Retrieves the phase reviewer.
 */

public final class RingiRequestReviewerRoleEntryField
	extends UserRoleEntryField {

	public RingiRequestReviewerRoleEntryField(Configuration config) {
		// The role of the configured phase; a missing or invalid phase fails the configuration.
		super(config, RingiReviewerUserRole.loadReviewRoleForPhase(config));
	}


    /**
     * Holds the reviewer's phase number. A missing value reads as -1, which getReviewRoleForPhase
     * rejects, so that loadReviewRoleForPhase reports it.
     */
    private static final String PROP_NAME_REVIEWER = "reviewer";
    
    public static final String VAR_REVIEW_PHASE = "reviewPhase";

    //////////////////////////////////////////////////////////////////////
    // custom implementation
    // (extends the standard impl, forcing the review phase into the
    // scope)
    //////////////////////////////////////////////////////////////////////

    @Override
    protected final ValueSet<User> createUserValueSet(UserSet users) {
        return new CustomUserValueSet(users,
        		user->new UserValue(user));
	}

    /**
     * This wrapper adds $reviewPhase to each user's scope, so templates can tell which phase the
     * user reviews.
     */
    private final class CustomUserValueSet extends SimpleUserValueSet {
		public CustomUserValueSet(UserSet users,
				Function<? super User, ? extends UserValue> toUserValue) {
			super(users,toUserValue);
		}

		@Override
	    public final void modifyScope(Scope scope) {
	        // The base scope changes are kept, and the phase number is added on top of them.
	        super.modifyScope(scope);
	        // The phase is read again from the current configuration, so it is the same number
	        // used to pick the role.
	        scope.putIntProperty(VAR_REVIEW_PHASE,getReviewerPhase());
	    }
    }
    
    //////////////////////////////////////////////////////////////////////
    // internals
    //////////////////////////////////////////////////////////////////////
    
    private final int getReviewerPhase(Configuration config) {
        return config.getIntProperty(
                PROP_NAME_REVIEWER,-1);
    }
    
    private final int getReviewerPhase() {
        return getReviewerPhase(getConfiguration());
    }
}
