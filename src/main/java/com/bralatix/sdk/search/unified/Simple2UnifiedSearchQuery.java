/*
 * Adapts a simple search query into a unified query aimed at a single named source. Text, context
 * and maximum results are read from the wrapped query on each call, while the match type and
 * source name are fixed at construction. Properties are narrowed to the source name's prefix, and
 * the source set is looked up by that name from the server's search factory. There is no project,
 * goal or milestone.
 */
package com.bralatix.sdk.search.unified;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.search.SimpleSearchQuery;
import com.bralatix.sdk.search.TextSearchMatchType;

import java.util.SequencedSet;

public class Simple2UnifiedSearchQuery<Q extends SimpleSearchQuery> extends AbstractUnifiedSearchQuery {
    private final Q          query;
    private final String                     sourceName;
    private final TextSearchMatchType        matchType;
    
    public Simple2UnifiedSearchQuery(Q query, TextSearchMatchType matchType, String sourceName) {
        // The base class gets the text once here, while getText reads the wrapped query again on
        // every call.
        super(query.getText());
        this.query = query;
        this.matchType = matchType;
        this.sourceName = sourceName;
    }

    public final Q getWrappedQuery() {
        return query;
    }

    @Override
    public final Context getContext() {
        return query.getContext();
    }

    @Override
    public final String getText() {
        return query.getText();
    }

    @Override
    public final TextSearchMatchType getMatchType() {
        return matchType;
    }

    @Override
    public final int getMaxResults() {
        return query.getMaxResults();
    }

    @Override
    public final GetProperty getProperties() {
        // Only properties under the source name's prefix are visible, so settings meant for other
        // sources are hidden.
        return query.getProperties()
                    .getPrefix(sourceName);
    }

    @Override
    public final SequencedSet<? extends UnifiedSearchSource<?>> getSources() {
        // Looked up from the server configuration on every call, using a set that holds only this
        // source's name.
        return ServerConfiguration.getInstance().getSearchFactory()
                                  .getUnifiedSearchSources(ImmutableSet.of(sourceName));
    }

    /**
     * Always returns {@code null}.
     */
    @Override
    public Project getCurrentProject() {
        return null;
    }

    /**
     * Always returns {@code null}.
     */
    @Override
    public TractionId getCurrentGoalId() {
        return null;
    }

    /**
     * Always returns {@code null}.
     */
    @Override
    public TractionId getCurrentMilestoneId() {
        return null;
    }
}
