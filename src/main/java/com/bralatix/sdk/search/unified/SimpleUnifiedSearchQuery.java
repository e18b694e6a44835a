/*
 * Holds the fixed settings of one unified search and returns them through getters. The constructor
 * copies the given sources into an ordered set, and getSources exposes that copy as an
 * unmodifiable view. Project, goal and milestone are passed through unchecked and may be null.
 * toString uses the shared basicToString format.
 */
package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.GetProperty;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.SequencedSet;

/**
 * Basic query object that describes a unified search.
 */
public final class SimpleUnifiedSearchQuery extends AbstractUnifiedSearchQuery {

    private final Context context;
    private final String queryText;
    private final SequencedSet<UnifiedSearchSource<?>> sources;
    private final int maxResults;
    private final GetProperty properties;

    private final Project currentProject;
    private final TractionId currentGoalId;
    private final TractionId currentMilestoneId;

    public SimpleUnifiedSearchQuery(Context context, String queryText,
            SequencedSet<UnifiedSearchSource<?>> sources, int maxResults, GetProperty properties,
            Project currentProject, TractionId currentGoalId, TractionId currentMilestoneId) {
        super(queryText);
        this.context = context;
        this.queryText = queryText;
        // Copying keeps the caller's iteration order while later changes to the caller's set do
        // not affect this query; a null set fails here.
        this.sources = new LinkedHashSet<>(sources);
        this.maxResults = maxResults;
        this.properties = properties;
        this.currentProject = currentProject;
        this.currentGoalId = currentGoalId;
        this.currentMilestoneId = currentMilestoneId;
    }

    @Override
    public final String toString() {
        // Shows class name, text, maximum, sources and all properties.
        return basicToString();
    }

    @Override
    public final Context getContext() {
        return context;
    }

    @Override
    public final String getText() {
        return queryText;
    }

    @Override
    public final SequencedSet<? extends UnifiedSearchSource<?>> getSources() {
        // Callers cannot modify the sources through this view.
        return Collections.unmodifiableSequencedSet(sources);
    }

    @Override
    public final Project getCurrentProject() {
        return currentProject;
    }

    @Override
    public final TractionId getCurrentGoalId() {
        return currentGoalId;
    }

    @Override
    public final TractionId getCurrentMilestoneId() {
        return currentMilestoneId;
    }

    @Override
    public final int getMaxResults() {
        return maxResults;
    }

    @Override
    public final GetProperty getProperties() {
        return properties;
    }
}
