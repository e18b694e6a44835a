package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.GetProperty;

import java.util.LinkedHashSet;
import java.util.Set;

/**  
 * {@link UnifiedSearchQuery} implementation that specifies values 
 * for each of the UnifiedSearchQuery methods when instantiated.
 */
public final class SimpleUnifiedSearchQuery extends AbstractUnifiedSearchQuery {
    private final Context context;
    private final String queryText;
    private final Set<UnifiedSearchSource<?>> sources;
    private final int maxResults;
    private final GetProperty properties;
    private final Project currentProject;
    private final TractionId currentGoalId;
    private final TractionId currentMilestoneId;
    
    /**
     * <p>
     * Initializes a new query based on the specified values.  The new 
     * instance will not "track" any context values--they are assigned 
     * by value and will not change after creation.
     * </p>
     * 
     * @param context
     * @param queryText
     * @param sources from which to retrieve results
     * @param maxResults 
     * @param properties
     * @param currentProject 
     * @param currentGoalId
     * @param currentMilestoneId
     */
    public SimpleUnifiedSearchQuery(Context context, String queryText, Set<UnifiedSearchSource<?>> sources, int maxResults, 
            GetProperty properties, Project currentProject, TractionId currentGoalId, TractionId currentMilestoneId) {
        super(queryText);
        this.context = context;
        this.queryText = queryText;
        // The sources set is copied defensively, keeping its iteration order; a null set throws
        // here.
        this.sources = new LinkedHashSet<>(sources);
        this.maxResults = maxResults;
        this.properties = properties;
        this.currentProject = currentProject;
        this.currentGoalId = currentGoalId;
        this.currentMilestoneId = currentMilestoneId;
    }
    
    /**
     * Leaves the string form to the shared superclass implementation.
     */
    @Override
    public final String toString() {
        return basicToString();
    }
    
    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    public final Context getContext() {
        return context;
    }

    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    public final String getText() {
        return queryText;
    }
    
    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    public final Set<UnifiedSearchSource<?>> getSources() {
        // Returns a fresh copy, so callers cannot change the query's sources.
        return new LinkedHashSet<>(sources);
    }
    
    @Override
    public final Project getCurrentProject() {
        return currentProject;
    }
    
    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    public final TractionId getCurrentGoalId() {
        return currentGoalId;
    }
    
    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    public final TractionId getCurrentMilestoneId() {
        return currentMilestoneId;
    }
    
    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    public final int getMaxResults() {
        return maxResults;
    }

    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    public final GetProperty getProperties() {
        return properties;
    }
}
