/*
 * Supplies the current journal request user's UserProfile to AbstractUserProfileTag through its
 * getUserProfile hook.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UserProfile;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserProfileTag;

final public class CJournalRequest_User_profile extends AbstractUserProfileTag
{

    public CJournalRequest_User_profile(Configuration config)
    {
        super(config);
    }

    @Override
	protected final UserProfile getUserProfile(Scope scope)
    {
        // getProfile is given the scope's context inside the lambda; null is passed as the default
        // object.
        return getObjectWithDefaultErrorHandling(scope,
                () -> scope.getCurrentJournalRequest().getUser().getProfile(scope.getContext()), null);
    }

}
