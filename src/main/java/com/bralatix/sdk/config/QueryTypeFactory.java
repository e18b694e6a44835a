package com.bralatix.sdk.config;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.query.QueryType;

/**
 * Marked Beta, so its methods may change without the usual compatibility guarantees.
 */
@Beta
public interface QueryTypeFactory
{

    /**
     * Get the named query type
     * 
     * @param name the name of the query types
     * 
     * @return the query type or null
     */
    QueryType getQueryType(String name);

    /**
     * Get the query type group
     * 
     * @param name the name of the query type group to fetch
     * 
     * @return the query group type or null
     */
    ConfiguredElement getQueryTypeGroup(String name);
}
