/*
 * Entry field whose value is the name of the project containing the entry, or no value when there
 * is no such project. findProjects runs a single-source search over the configured projects search
 * source.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;

import java.util.Iterator;

public class ProjectNameEntryField extends EntryField {

    public static final Iterator<UnifiedSearchResult<? extends Project>> findProjects(Context context, String search) {
        return UnifiedSearchSource.<Project>singleSourceSimpleSafeFind(context, search,
                ServerConfiguration.getInstance().getSearchFactory().getProjectsSearchSource());
    }

    public ProjectNameEntryField(Configuration config) {
        super(config);
    }

    @Override
    public final ValueSet<String> getValues(Entry entry) {
        final Project project = getProject(entry);
        // A null project, which includes entries of the wrong type, gives an empty value set
        // rather than a null string.
        if (project == null) {
            return emptyValues();
        }
        return createDefaultValueSetForString(project.getName());
    }

    @Override
    protected ValueDifferences<String> getSupportedDifferences(Entry current, Entry previous) {
        return getDefaultSupportedDifferences(getValues(current), getValues(previous));
    }

    public Project getProject(Entry entry) {
        if (!matchesRequiredType(entry)) {
            return null;
        }
        return entry.getContainingProject();
    }
}
