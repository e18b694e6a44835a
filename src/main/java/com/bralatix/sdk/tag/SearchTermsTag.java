/*
 * Iterates over the search terms of the current journal request. The source is null when the
 * request reports no active search.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;

import java.util.List;

public final class SearchTermsTag extends SimpleAbstractForeach<String> {

    public SearchTermsTag(
            Configuration               config) {
        super(config);
    }

    @Override
    public final List<String> getSource(Scope scope) {
        CJournalRequest jrequest = scope.getCurrentJournalRequest();
        // The active flag is checked before getSearch() is dereferenced below.
        if (!jrequest.getSearchActive()) {
            return null;
        }

        return scope.getCurrentJournalRequest().
            getSearch().getSearchTerms();
    }
}
