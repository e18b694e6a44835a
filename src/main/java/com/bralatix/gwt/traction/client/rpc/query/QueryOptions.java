package com.bralatix.gwt.traction.client.rpc.query;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.bralatix.gwt.traction.client.rpc.TemplateEvaluationParameters;

/**
 * Contains options that affect how query results are returned.
 */
@SuppressWarnings( { "JavaDoc" } )
public abstract class QueryOptions<T> implements IsSerializable {

    // Maximum number of results to return.
    public int maxResults;

    // Set this to a non-empty string if custom SDL is to be used
    // to format the individual results.
    public String customResultDisplaySdlTemplate;

    // Optional custom SDL query evaluation parameters.
    public TemplateEvaluationParameters customSdlQuery;

    // No-arg constructor kept for RPC serialization, which needs it to rebuild the object.
    public QueryOptions() {
    }

    // Values are stored as given; maxResults is not range-checked here.
    public QueryOptions( int maxResults, TemplateEvaluationParameters customSdlQuery, String customResultDisplaySdlTemplate ) {
        this.maxResults = maxResults;
        this.customSdlQuery = customSdlQuery;
        this.customResultDisplaySdlTemplate = customResultDisplaySdlTemplate;
    }

}
