/*
 * Supplies entry suggestions by sending a search through the inherited sdk() helper, with results
 * going to the inherited default callback for the same query. getSuggestions assembles one
 * EntryQueryParameters from the typed text, the result limit, the current view and skin, the
 * control's context project, and the oracle's project, author, template and entry type settings.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.rpc.query.AbstractEntryQueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.EntryQueryOptions;
import com.bralatix.gwt.traction.client.rpc.query.EntryQueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.QueryContext;
import com.bralatix.gwt.traction.client.rpc.query.QueryOtherProperties;
import com.bralatix.gwt.traction.client.rpc.query.SpecificEntryTypesScoping;

public final class DefaultEntryOracle extends EntryOracle {
    
    public DefaultEntryOracle () {
        // No custom display provider; the superclass receives null.
        this(null);
    }
    
    public DefaultEntryOracle (DisplayValuePairProvider<? super EntryDetails> customDVPP) {
        super(customDVPP);
    }
    
    @Override
    public final void getSuggestions (String query, int resultCount) {
        sdk().findEntries(getEntryQueryParameters(query, resultCount), getDefaultResultCallback(query));
    }
    
    private final EntryQueryParameters getEntryQueryParameters (String query, int resultCount) {
        // Read once so that the other-properties object and the query-options object agree on
        // page-name searching.
        final boolean searchPageNames = isFindByPageName();
        return new EntryQueryParameters(
                query,
                QueryContext.createInstance(options.getCurrentViewState(), options.getCurrentSkinName(), control.getContextProject()),
                QueryOtherProperties.createInstanceForEntrySearch(false, searchPageNames),
                new EntryQueryOptions(resultCount, null, getResultSdlDisplayTemplate(), searchPageNames),
                AbstractEntryQueryParameters.getUseProjectScoping(getProjects()),
                AbstractEntryQueryParameters.getUseAuthorScoping(getAuthors()),
                new SpecificEntryTypesScoping(includeTemplateEntries(), getIndexEntryTypes()));
    }
}
