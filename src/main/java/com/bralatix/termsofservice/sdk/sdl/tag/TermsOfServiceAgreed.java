package com.bralatix.termsofservice.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.skin.SkinTos;

/**
 * Returns true if the current user has accepted the most up-to-date version of
 * the terms of service.
 */
public class TermsOfServiceAgreed extends BooleanTag {

    /**
     * Instantiates a new terms of service agreed tag.
     * 
     * @param functionProps the function props
     */
    public TermsOfServiceAgreed(Configuration functionProps) {
        super(functionProps);
    }

    @Override
    public boolean isTrue(Scope scope) {
        Context context = scope.getContext();
        // The terms view is not exempted here, so while that view is shown this reports the user's
        // actual acceptance rather than a forced false; owners, visitors and self-induced requests
        // always count as agreed.
        return !SkinTos.showTermsOfService(context, false);
    }

}
