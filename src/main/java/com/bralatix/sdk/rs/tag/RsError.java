package com.bralatix.sdk.rs.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * True if the Rapid Selector form processor encountered
 * an error on the last form processing.
 */
public class RsError extends BooleanTag {

    /**
     * Config-time constructor.
     *
     * @param config the configuration.
     */
    public RsError(Configuration config) {
        super(config);
    }

    @Override
    public boolean isTrue(Scope scope) {
        // A non-null error string from the form parser is the only signal; an empty string would
        // still count as an error.
        return scope.getContext().getFormParser().getRapidSelectorError() != null;
    }
}
