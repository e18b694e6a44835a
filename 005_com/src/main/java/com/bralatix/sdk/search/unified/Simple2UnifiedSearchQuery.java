package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.search.SimpleSearchQuery;
import com.bralatix.sdk.search.TextSearchMatchType;

import java.util.Collections;
import java.util.Set;

/**
 * {@link UnifiedSearchQuery} implementation that wraps an existing 
 * {@link SimpleSearchQuery}.  Only one
 * {@code UnifiedSearchSource} is searched.
 * 
 * This class never offers "current" values (e.g. current project,
 * Goal or Milestone) because it only provides the information
 * from {@link SimpleSearchQuery}.
 */
public class Simple2UnifiedSearchQuery<Q extends SimpleSearchQuery> extends AbstractUnifiedSearchQuery {
    private final Q query;
    private final TextSearchMatchType matchType;
    private final String sourceName;
    
    /**
     * Wraps the specified {@code query} and {@code matchType}
     * for searching using the {@code UnifiedSearchSource} 
     * instance associated with {@code sourceName}.
     * 
     * @param query 
     * @param matchType
     * @param sourceName
     */
    public Simple2UnifiedSearchQuery(Q query, TextSearchMatchType matchType, String sourceName) {
        // The superclass gets the wrapped query's text when this object is created, while getText
        // reads it again on every call.
        super(query.getText());
        this.query = query;
        this.matchType = matchType;
        this.sourceName = sourceName;
    }
    
    /**
     * Returns the {@code Query} instance used to initialize
     * this instance.
     * 
     * @return the wrapped query
     */
    public final Q getWrappedQuery() {
        return query;
    }
    
    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    public final Context getContext() {
        return query.getContext();
    }
    
    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    public final String getText() {
        return query.getText();
    }
    
    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    public final TextSearchMatchType getMatchType() {
        return matchType;
    }
    
    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    public final int getMaxResults() {
        return query.getMaxResults();
    }
    
    /**
     * Only properties under the source-name prefix reach the source, so unrelated settings of the
     * wrapped query stay hidden.
     */
    @Override
    public final GetProperty getProperties() {
        //properties prefixed with the source name
        return query.getProperties().getPrefix(sourceName);
    }

    @Override
    public final Set<UnifiedSearchSource<?>> getSources() {
        // The single source is looked up by name on each call; an unknown name gives whatever the
        // search factory returns for it.
        return Collections.singleton(ServerConfiguration.getInstance()
            .getSearchFactory().getUnifiedSearchSource(sourceName));
    }
    
    //no "current" values are provided
    
    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    public Project getCurrentProject() {
        // Always null, because SimpleSearchQuery carries no current project, goal or milestone.
        return null;
    }
        
    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    public TractionId getCurrentGoalId() {
        return null;
    }
    
    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    public TractionId getCurrentMilestoneId() {
        return null;
    }
}
