/*
 * Entry field whose value is the project containing the entry. It also turns filter search text
 * into a project where it can. Resolution tries an ID-or-name lookup first, then a prefix search
 * over project display names and descriptions that must yield exactly one project, and otherwise
 * falls back to a plain string search value.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.ProjectQuery;
import com.bralatix.sdk.search.ProjectQueryMatchField;
import com.bralatix.sdk.search.SimpleProjectQuery;
import com.bralatix.sdk.search.TextSearchMatchType;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.StringUtil;

import java.util.EnumSet;

public final class ProjectEntryField extends EntryField {

    /**
     * Reads at most two results: zero matches give null, and a second match also gives null, so
     * only an unambiguous search returns a project.
     */
    private static final Project getSingleProjectSearchResult(Context context, String search) {
        final ProjectIterator projectResults = context.getProjects().find(getQuery(context, search));
        if (projectResults.hasNext()) {
            final Project single = projectResults.next();
            return projectResults.hasNext() ? null : single;
        }
        return null;
    }

    private static final ProjectQuery getQuery(Context context, String search) {
        // Prefix matching on display name and description, with ActiveStatusFilter.EITHER.
        return SimpleProjectQuery.createInstance(context, search, TextSearchMatchType.PREFIX, EnumSet.of(ProjectQueryMatchField.DISPLAY_NAME, ProjectQueryMatchField.DESCRIPTION),
                2, SimpleProperties.emptyGetProperty(), false, ActiveStatusFilter.EITHER, false, null);
    }

    public ProjectEntryField(Configuration config) {
        super(config);
    }

    @Override
    public final ValueSet<Project> getValues(Entry entry) {
        return createDefaultValueSetForProject(getProject(entry));
    }

    @Override
    protected ValueDifferences<Project> getSupportedDifferences(Entry current, Entry previous) {
        return getDefaultSupportedDifferences(getValues(current), getValues(previous));
    }

    @Override
    public final SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValueText) {
        // The text passes through extractQuotation once, so all three resolution steps below see
        // the same string.
        filterSearchTermValueText = StringUtil.extractQuotation(filterSearchTermValueText);
        final Project idOrNameResult = context.getSdkFactory().createProjectFromIdOrName(filterSearchTermValueText);
        if (idOrNameResult.isValid()) { // the value names a valid project by ID or name
            return new ProjectValue(idOrNameResult);
        }

        // finally, as a last ditch effort, treat the filter search as a normal project search
        final Project singleResult = getSingleProjectSearchResult(context, filterSearchTermValueText);
        if (singleResult != null) {
            return new ProjectValue(singleResult);
        }

        // otherwise, just a simple string search
        return createSimpleStringSearchValue(filterSearchTermValueText);
    }

    public Project getProject(Entry entry) {
        // An entry that fails the required-type check has no project value.
        if (!matchesRequiredType(entry)) {
            return null;
        }
        return entry.getContainingProject();
    }
}
