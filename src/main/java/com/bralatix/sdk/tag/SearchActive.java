package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Returns true if a search is active.
 */
public class SearchActive extends BooleanTag {

    /**
     * Constructs the tag
     * @param config The configuration
     */
    public SearchActive(Configuration config) {
        super(config);
    }
    
	@Override
    public boolean isTrue(Scope scope) {
        // Reads search state from the current journal request, which must be present.
        return scope.getCurrentJournalRequest().getSearchActive();
    }

}
