/*
 * Boolean tag that is true whenever the current journal request has any search expression
 * attached, whatever its kind or content.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public class SearchPresent extends BooleanTag {
    
    public SearchPresent(
            Configuration      config) {
        super(config);
    }

    @Override
    public boolean isTrue(Scope scope) {
        return scope.getCurrentJournalRequest().getSearch() != null;
    }
}
