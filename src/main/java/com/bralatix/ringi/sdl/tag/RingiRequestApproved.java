package com.bralatix.ringi.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.ringi.FullRequestData;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Evaluates to true if the current entry is a ringi_request with an
 * approval status.
 */

public final class RingiRequestApproved extends BooleanTag {

    public RingiRequestApproved(Configuration config) {
        super(config);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        Entry entry = scope.getCurrentEntry();

        if (entry == null) {
            logMissingObjectWarning(scope,Entry.class);
            return false;
        }

        // Evaluates to false when there is no current entry. Otherwise the answer depends only on
        // the request's approval status.
        return FullRequestData.getInstanceForRequest(entry)
        		.getRequest().isApproved();
    }

}





//END OF FILE
