/*
 * Exposes the project that contains an entry as an entry field and turns filter text into a
 * project search value. Values come from the entry's containing project when the entry passes
 * matchesRequiredType. Filter text is resolved in three steps: first as a project id or name, then
 * as a prefix search over project display names and descriptions that must find exactly one
 * project, and otherwise as a plain string value.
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

import java.io.PrintWriter;
import java.util.EnumSet;

/**
 * This EntryField returns the {@link Project} that an {@link Entry} is
 * currently contained in.
 * <p/>
 * This inspects the Entry's location:  It is <b>not workspace sensitive</b>.
 */
public final class ProjectEntryField extends EntryField
{
    /**
     * Returns a project only when the query finds exactly one. No match, or several matches such
     * as two projects whose names start with "Mark", gives null, so an ambiguous prefix never
     * picks a project.
     */
    private static final Project getSingleProjectSearchResult(final Context context, final String queryText)
    {
        final ProjectIterator projects = context.getJournal().getProjects(context).find(getQuery(context, queryText));
        if (projects.hasNext()) {
            final Project project = projects.next();
            if (projects.hasNext()) {
                return null;
            } else {
                return project;
            }
        } else {
            return null;
        }
    }

    private static final ProjectQuery getQuery(final Context context, final String queryText)
    {
        // Prefix match on the display name and description:
        final ProjectQuery queryExpression = SimpleProjectQuery.createInstance(context, queryText, TextSearchMatchType.PREFIX, EnumSet.of(ProjectQueryMatchField.DISPLAY_NAME, ProjectQueryMatchField.DESCRIPTION), 2, SimpleProperties.emptyGetProperty(), false, ActiveStatusFilter.EITHER, false, null);
        return queryExpression;
    }

    @Override
    public final boolean validateConfiguration(final Configuration config, final PrintWriter errorStream)
    {
        // No specific properties defined for this token.
        return false;
    }

    @Override
    public final ValueSet<Project> getValues(final Entry entry)
    {
        return createDefaultValueSetForProject(getProject(entry));
    }

    @Override
    protected ValueDifferences<Project> getSupportedDifferences(final Entry current, final Entry previous)
    {
        // Both entries are resolved through getValues, so the type check applies to each side.
        return getDefaultSupportedDifferences(getValues(current), getValues(previous));
    }

    @Override
    public final SearchValue<?> getFilterSearchTermValue(final Context context, String filterSearchTermValue)
    {
        // The text returned by extractQuotation replaces the parameter and is used by every lookup
        // below.
        filterSearchTermValue = StringUtil.extractQuotation(filterSearchTermValue);
        final Project fromIdOrName = context.getSdkFactory().createProjectFromIdOrName(context, filterSearchTermValue);
        // The project returned here is tested with isValid rather than for null, and only a valid
        // one is used directly.
        if (fromIdOrName.isValid()) {
            return new ProjectValue(fromIdOrName);
        } else {
            final Project fromSearch = getSingleProjectSearchResult(context, filterSearchTermValue);
            if (fromSearch != null) {
                return new ProjectValue(fromSearch);
            } else {
                // The best possible representation of the user's attempt is
                // this simple value -- which probably won't hit anything:
                return createSimpleStringSearchValue(filterSearchTermValue);
            }
        }
    }

    /**
     * Returns null for entries that fail matchesRequiredType, and getValues passes that null on to
     * createDefaultValueSetForProject.
     */
    public Project getProject(final Entry entry)
    {
        if (matchesRequiredType(entry)) {
            return entry.getContainingProject();
        } else {
            return null;
        }
    }
}
