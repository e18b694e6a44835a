/*
 * Suggests entry label names by running an entry title search through the SDK service and wrapping
 * each returned entry. getSuggestions picks the project to search, builds the query from the
 * owning EntryLabelNameSearch's entry type and template source, and sends it. FindEntriesCallback
 * converts the results, updates the control's header and footer, and passes the matches to the
 * ResultCallback. The oracle casts its control to EntryLabelNameSearch, so it only works attached
 * to that control.
 */
package com.bralatix.gwt.traction.client.controls;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.EntryLabelName;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.rpc.TemplateEvaluationParameters;
import com.bralatix.gwt.traction.client.rpc.query.AuthorFilterTypeUserScoping;
import com.bralatix.gwt.traction.client.rpc.query.EntryQueryOptions;
import com.bralatix.gwt.traction.client.rpc.query.EntryQueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.PermissionBasedProjectScoping;
import com.bralatix.gwt.traction.client.rpc.query.QueryContext;
import com.bralatix.gwt.traction.client.rpc.query.QueryOtherProperties;
import com.bralatix.gwt.traction.client.rpc.query.SpecificEntryTypesScoping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class EntryLabelNameOracle extends AbstractLabelNameOracle<EntryLabelName>
{
    /**
     * Adapts the service's entry list to label names, keeping the service's result order.
     */
    private final class FindEntriesCallback implements AsyncCallback<ArrayList<EntryDetails>>
    {
        private final ResultCallback callback;
        private final Project queryProject;

        private FindEntriesCallback(ResultCallback callback, Project queryProject)
        {
            this.callback = callback;
            this.queryProject = queryProject;
        }

        @Override
        public final void onSuccess(ArrayList<EntryDetails> results)
        {
            ArrayList<EntryLabelName> matches = new ArrayList<EntryLabelName>();

            for (EntryDetails details : results)
                matches.add(new EntryLabelName(details));

            // Header and footer are updated before the matches are handed on, so the display
            // reflects the same result set.
            setResultsHeaderAndFooter(queryProject, matches);

            this.callback.onSuccess(matches);
        }

        @Override
        public final void onFailure(Throwable t)
        {
            // Failures are forwarded unchanged and leave the header and footer as they were.
            this.callback.onFailure(t);
        }
    }

    @Override
    public final void getSuggestions(String query, int limit)
    {
        ResultCallback callback = new ResultCallback(query);
        // The project is resolved once and passed to the callback, so the footer logic sees the
        // same project the query used.
        Project queryProject = getQueryProject();

        sdk().findEntries(getEntryQueryParameters(queryProject, query), new FindEntriesCallback(callback, queryProject));
    }

    private EntryLabelNameSearch entryLabelNameSearch()
    {
        // Casting throws ClassCastException if the oracle is attached to any other control type.
        return (EntryLabelNameSearch)control;
    }

    private final Project getQueryProject()
    {
        // getFixedProject is overridden below to return null, so in this class the context project
        // of the control is always used.
        Project fixedProject = getFixedProject();

        if (fixedProject == null)
            return control.getContextProject();
        else
            return fixedProject;
    }

    private final EntryQueryParameters getEntryQueryParameters(Project queryProject, String query)
    {
        String queryIndexType = entryLabelNameSearch().getEntryType();
        HashSet<String> queryIndexTypes;
        // A null or empty entry type results in null rather than an empty set of types.
        if ((queryIndexType != null) && !queryIndexType.isEmpty())
        {
            queryIndexTypes = new HashSet<String>();
            queryIndexTypes.add(queryIndexType);
        }
        else
        {
            queryIndexTypes = null;
        }

        EntrySearchTemplateSource templateSource = entryLabelNameSearch().getTemplateSource();
        final TemplateEvaluationParameters templateParams;
        final int maxResults;
        // With no template source, no template parameters are sent and at most 100 results are
        // requested.
        if (templateSource == null)
        {
            templateParams = null;
            maxResults = 100;
        }
        else
        {
            templateParams = templateSource.asTemplateEvaluationParameters();
            // The "maxresults" attribute sets the result limit, with 100 passed as the fallback.
            maxResults = NativeTypeConversion.string2int(templateSource.getAttributes().get("maxresults"), 100);
        }

        // The query combines the typed text, the current view state, skin and project,
        // title-search properties, the result options, project scoping by the RECLASSIFY
        // permission, entries by every author, and the optional entry type.
        return new EntryQueryParameters(query,
                                        QueryContext.createInstance(options.getCurrentViewState(), options.getCurrentSkinName(), queryProject),
                                        QueryOtherProperties.createInstanceForEntryTitleSearch(),
                                        new EntryQueryOptions(maxResults, templateParams, null, false),
                                        new PermissionBasedProjectScoping(getPermission(), 1),
                                        AuthorFilterTypeUserScoping.EVERYONE,
                                        new SpecificEntryTypesScoping(false, queryIndexTypes));
    }

    @Override
    public final List<? extends EntryLabelName> getTypedItems(String query)
    {
        // No typed items are synthesized from the query text.
        return null;
    }

    @Override
    protected final Project getFixedProject()
    {
        return null;
    }

    @Override
    protected final Permission getPermission()
    {
        return Permission.RECLASSIFY;
    }

    @Override
    public final String getResultName(String query, EntryLabelName labelName)
    {
        // The completion text is derived from the label name for this query, with no second
        // argument.
        return labelName.getCompletion(query, null);
    }

    @Override
    protected final void setResultsHeaderAndFooter(Project queryProject, ArrayList<EntryLabelName> results)
    {
        // The header is cleared and the footer is given the result list.
        labelNameSearch().setDisplayHeader(null, false);
        labelNameSearch().setDisplayFooter(results);
    }
}
