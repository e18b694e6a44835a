/*
 * User-role token for the reviewers of one phase of a request, chosen by the reviewer property.
 * getUserRole maps that phase number to a role through RingiUtil, and onNoUserRole prints guidance
 * when no role results. Value sets are built as CustomUserValueSet so that, when a value set
 * changes a template scope, the phase number is also placed in the reviewPhase variable.
 */
package com.bralatix.ringi.token;

import com.bralatix.ringi.RingiUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.token.UserRoleEntryField;

import java.io.PrintWriter;
import java.util.function.Function;

/**
 * Retrieves the phase reviewer.
 */

public final class RingiRequestReviewerRoleEntryField
	extends UserRoleEntryField {

    private static final String PROP_NAME_REVIEWER = "reviewer";
    
    /**
     * Same variable name that RingiRequestPhases fills in its loop, so templates read the phase
     * the same way in both places.
     */
    public static final String VAR_REVIEW_PHASE = "reviewPhase";

    @Override
    protected final Entry.UserRole getUserRole(Configuration config) {
        // A missing reviewer property reaches RingiUtil as -1.
        return RingiUtil.getReviewRoleForPhase(getReviewerPhase(config));
    }

    @Override
    protected final void onNoUserRole(Configuration config, PrintWriter errorStream) {
        errorStream.println("The " + PROP_NAME_REVIEWER
            + " property does not refer to a valid reviewer number. Use a positive"
            + " number (generally 1 to 6).");
    }

    //////////////////////////////////////////////////////////////////////
    // custom implementation
    // (extends the standard impl, forcing the review phase into the
    // scope)
    //////////////////////////////////////////////////////////////////////

    @Override
    protected final ValueSet<User> createUserValueSet(UserSet users) {
        // Every user set goes through CustomUserValueSet rather than the standard one, so the
        // phase variable is always added.
        return new CustomUserValueSet(users,
        		user->new UserValue(this,user));
	}

    private final class CustomUserValueSet extends SimpleUserValueSet {
		public CustomUserValueSet(UserSet users,
				Function<? super User, ? extends UserValue> toUserValue) {
			super(RingiRequestReviewerRoleEntryField.this,users,toUserValue);
		}

		@Override
	    public final void modifyScope(Scope scope) {
	        super.modifyScope(scope);
	        // Runs after the base scope changes and re-reads the phase from the configuration each
	        // time; with reviewer=3, templates see $reviewPhase as 3.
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
    
    /**
     * Same lookup against the token's stored configuration, for use inside the value set where no
     * configuration is passed in.
     */
    private final int getReviewerPhase() {
        return getReviewerPhase(getConfiguration());
    }
}
