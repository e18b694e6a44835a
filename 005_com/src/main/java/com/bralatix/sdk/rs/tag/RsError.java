package com.bralatix.sdk.rs.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * True if the form parser reports a Rapid Selector error.
 */
public class RsError extends BooleanTag {

    @Override
    public boolean isTrue (Scope scope) {
        // A null error means no rapid selector error; any non-null string, including an empty one,
        // counts as an error.
        return null != scope.getContext().getFormParser().getRapidSelectorError();
    }

}
