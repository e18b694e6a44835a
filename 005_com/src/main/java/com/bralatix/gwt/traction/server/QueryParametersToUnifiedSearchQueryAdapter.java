/*
 * Exposes a client QueryParameters request as a UnifiedSearchQuery, paired with a context, a
 * source set and a property view chosen by the caller. The constructor stores references only.
 * Text and maxResults are read from params on every call, and the sources and properties objects
 * are returned exactly as passed in, so later changes to any of them are seen by the search.
 */
package com.bralatix.gwt.traction.server;

import com.bralatix.gwt.traction.client.rpc.QueryParameters;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;

import java.util.Set;

public class QueryParametersToUnifiedSearchQueryAdapter implements UnifiedSearchQuery {
    protected final Context context;
    protected final QueryParameters params;
    protected final Set<UnifiedSearchSource<?>> sources;
    protected final GetProperty2 props;

    public QueryParametersToUnifiedSearchQueryAdapter(Context context, QueryParameters params,
            Set<UnifiedSearchSource<?>> sources, GetProperty2 props) {
        this.context = context;
        this.params = params;
        this.sources = sources;
        this.props = props;
    }

    @Override
    public final String getText() {
        return params.query;
    }

    @Override
    public final Context getContext() {
        return context;
    }

    @Override
    public final int getMaxResults() {
        return params.maxResults;
    }

    @Override
    public final Set<UnifiedSearchSource<?>> getSources() {
        return sources;
    }

    @Override
    public final GetProperty2 getProperties() {
        return props;
    }
}
