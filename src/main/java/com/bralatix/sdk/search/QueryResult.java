package com.bralatix.sdk.search;

import com.bralatix.sdk.iter.SearchResultIterator;
import com.bralatix.sdk.props.GetProperty;

import java.util.List;
import java.util.Set;

/**
 * Represents the results of a query.
 *
 * @param <Q> the type of the query
 * @param <R> the result type from the results iterator
 */
public interface QueryResult<Q, R> {

    public SearchQuery<Q, R> getQuery();

    public boolean wasSuccessful();
    
    public Exception getError();
    
    public SearchFailedException getSearchFailedException();
    
    public SearchResultIterator<R> getSearchResultIterator();
    
    public GetProperty asGetProperty();
    
    public long getCount();
    
    public long getOffset();
    
    public long getTotalTimeMs();
    
    public boolean isRelaxed();
    
    public List<String> getAlternativeQuerySuggestions();

    public List<? extends FacetResult<Q, R>> getAllFacetResults();

    public List<? extends FacetResult<Q, R>> getFacetResults(Set<String> includeFieldNames, Set<String> excludeFieldNames);
    
    /**
     * Returns a value that can be used to sort this result when an ordered
     * list is consolidated from multiple query results.
     *
     * @return sorting value for this result
     */
    public int getSdkSortOrder();
    
}
