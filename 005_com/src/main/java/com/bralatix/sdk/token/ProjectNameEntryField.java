/*
 * Exposes the name of an entry's containing project as a string entry field and also offers a
 * static project search helper. getValues resolves the project through matchesRequiredType, as
 * ProjectEntryField does, and returns an empty value set when there is no project.
 */
package com.bralatix.sdk.token;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.unified.SimpleUnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.Iterator;

/**
 * This EntryField returns the name of the project an entry is contained in.
 * <p/>
 * This inspects the Entry's location:  It is <b>not workspace sensitive</b>.
 *
 * @see ProjectEntryField
 */
public class ProjectNameEntryField extends EntryField
{
    /**
     * Runs a unified search restricted to the server's project source, with empty properties.
     * safeFind performs the lookup on that one source, and its iterator is handed to the caller.
     */
    public static final Iterator<UnifiedSearchResult<? extends Project>> findProjects(final Context context, final String queryText)
    {
        final UnifiedSearchSource<Project> projectSearch = ServerConfiguration.getInstance().getSearchFactory().getProjectsSearchSource();
        final SimpleUnifiedSearchQuery query = new SimpleUnifiedSearchQuery(context, queryText, Collections.singleton(projectSearch), -1, SimpleProperties.asGetProperty(ImmutableMap.of()), null, null, null);
        return UnifiedSearchSource.safeFind(projectSearch, query);
    }

    @Override
    public final boolean validateConfiguration(final Configuration config, final PrintWriter errorStream)
    {
        // No specific properties defined for this token.
        return false;
    }

    @Override
    public final ValueSet<String> getValues(final Entry entry)
    {
        final Project project = getProject(entry);
        // A null project, which includes any entry of the wrong type, gives empty values rather
        // than a null name.
        if (project == null) {
            return emptyValues();
        } else {
            return createDefaultValueSetForString(project.getName());
        }
    }

    @Override
    protected ValueDifferences<String> getSupportedDifferences(final Entry current, final Entry previous)
    {
        return getDefaultSupportedDifferences(getValues(current), getValues(previous));
    }

    public Project getProject(final Entry entry)
    {
        if (matchesRequiredType(entry)) {
            return entry.getContainingProject();
        } else {
            return null;
        }
    }
}
