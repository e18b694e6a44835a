/*
 * Contract for a server-side search that yields client view objects of type T from source objects
 * of type S. It exposes the underlying unified query, the converter from search results to T, and
 * the request parameters the search was built from.
 */
package com.bralatix.gwt.traction.server;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.rpc.query.QueryOptions;
import com.bralatix.gwt.traction.client.rpc.query.QueryParameters;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;

import java.util.Iterator;
import java.util.function.Function;

public interface GwtUnifiedSearch<S, T extends ViewContent, Q extends QueryParameters<T,O>, O extends QueryOptions<T>>
{
   public Iterator<T> allMatches();

   public UnifiedSearchQuery getQuery();

   public Function<? super UnifiedSearchResult<? extends S>, ? extends T> getResultToGwtObject(Context context);

   public Q getOriginalParameters();
}
