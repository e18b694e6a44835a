/*
 * Answers suggestion queries by sending EntryQueryParameters to the SDK service's findEntries,
 * with the inherited default callback handling the results. The parameters combine the query text
 * with the options' view state and skin, the inherited project, author and type filters, and the
 * control's context project. When the owning search control supplies a template source, its
 * template parameters go along, the result cap comes from the template instead of the caller, and
 * a "proj" property is added.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.rpc.TemplateEvaluationParameters;
import com.bralatix.gwt.traction.client.rpc.query.EntryQueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.QueryOtherProperties;

public final class ClassicEntryOracle extends EntryOracle {

    public ClassicEntryOracle() {
        this(null);
    }

    public ClassicEntryOracle(DisplayValuePairProvider<? super EntryDetails> pair) {
        super(pair);
    }

    /**
     * Runs an entry search through the SDK service's findEntries call, using query parameters
     * built from this oracle's settings, and hands the results to the default result callback.
     */
    @Override
    public final void getSuggestions(final String queryText, final int maxResults) {
        sdk().findEntries(getEntryQueryParameters(queryText, maxResults), getDefaultResultCallback(queryText));
    }

    private final EntryQueryParameters getEntryQueryParameters(final String queryText, final int maxResults) {
        // Casts the control to AbstractContentSearch, so this oracle must belong to one or the
        // cast throws.
        final EntrySearchTemplateSource templateSource = ((AbstractContentSearch) this.control).getTemplateSource();
        final boolean searchPageNames = isFindByPageName();
        final QueryOtherProperties otherProps = QueryOtherProperties.createInstanceForEntrySearch(false, searchPageNames);
        final TemplateEvaluationParameters templateParams;
        final int maxResults2;
        if (templateSource == null) {
            templateParams = null;
            maxResults2 = maxResults;
        }
        else {
            templateParams = templateSource.asTemplateEvaluationParameters();
            // The template's "maxresults" attribute replaces the caller's maxResults, with 100
            // passed to string2int as the fallback.
            maxResults2 = NativeTypeConversion.string2int(templateParams.attributes.get("maxresults"), 100);
            otherProps.general.put("proj", getFindByTemplateUseProj());
        }
        return EntryQueryParameters.createDefaultInstance(
                this.options.getCurrentViewState(),
                this.options.getCurrentSkinName(),
                queryText,
                maxResults2,
                otherProps,
                templateParams,
                getProjects(),
                getAuthors(),
                getIndexEntryTypes(),
                includeTemplateEntries(),
                isFindByPageName(),
                this.control.getContextProject());
    }

    private final String getFindByTemplateUseProj() {
        // Uses the context project's name when the search has one, otherwise the oracle's own
        // proj.
        final Project searchProject = contentSearch().getContextProject();
        if (searchProject == null) {
            return getProj();
        }
        else {
            return searchProject.getName();
        }
    }

}
