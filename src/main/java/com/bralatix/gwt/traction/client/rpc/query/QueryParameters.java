/*
 * Common holder for every query's search text, context, other properties and type-specific
 * options; O ties the options class to the same result type T, which must be a ViewContent.
 */
package com.bralatix.gwt.traction.client.rpc.query;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.bralatix.gwt.traction.client.ViewContent;

/**
 * This is a simple container for query parameters.
 */
@SuppressWarnings( { "JavaDoc" } )
public abstract class QueryParameters<T extends ViewContent, O extends QueryOptions<T>> implements IsSerializable {

    public String text;
    public QueryContext queryContext;
    public QueryOtherProperties props;

    public O options;

    public QueryParameters() {
    }

    public QueryParameters( String text, QueryContext queryContext, QueryOtherProperties props, O options ) {
        this.text = text;
        this.queryContext = queryContext;
        this.props = props;
        this.options = options;
    }

}
