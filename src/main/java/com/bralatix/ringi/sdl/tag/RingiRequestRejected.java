package com.bralatix.ringi.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.ringi.FullRequestData;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Evaluates to true if the current entry is a ringi_request with a
 * rejection status.
 */

public final class RingiRequestRejected extends BooleanTag {

    public RingiRequestRejected(Configuration config) {
        super(config);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        Entry entry = scope.getCurrentEntry();

        if (entry == null) {
            logMissingObjectWarning(scope,Entry.class);
            return false;
        }

        return FullRequestData.getInstanceForRequest(entry)
        		.getRequest().isRejected();
    }

}





//END OF FILE
