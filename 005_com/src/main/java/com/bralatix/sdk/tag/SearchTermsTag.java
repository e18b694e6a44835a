package com.bralatix.sdk.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;

import java.util.List;

/**
 * <p>Iterates search terms for the current journal request. No terms are
 * generated when no search is active.
 *
 */
public final class SearchTermsTag extends SimpleAbstractForeach<String> {

    /*
     * (non-Javadoc)
     * @see com.bralatix.sdk.sdl.tag.lang.Foreach#getSource(com.bralatix.sdk.sdl.Scope)
     */
    public final List<String> getSource(Scope scope) {
        
    	// returns the search terms from the CJournalRequest object, or null
    	// when no search is active.
    	
    	CJournalRequest jrequest = scope.getCurrentJournalRequest();
    	if (!jrequest.getSearchActive()) return null;
        else return scope.getCurrentJournalRequest().getSearch().getSearchTerms();
    	
    }
    
}
