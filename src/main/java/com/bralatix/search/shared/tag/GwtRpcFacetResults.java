/*
 * Turns the facet results of a search engine's current query into view-side Facet objects and adds
 * them to the current RPC view data under the "facets" key. eval finds the engine named by the
 * "engine" attribute, or the current one, then reads that engine's current query result for the
 * scope. It stops quietly when either is missing. createFacet converts each result, copying the
 * facet's names, its hit count and each of its buckets.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.gwt.rpc.tag.GwtRpcView;
import com.bralatix.gwt.view.client.extsearch.Facet;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.search.shared.tag.SearchEngineTag;
import com.bralatix.sdk.search.FacetBucket;
import com.bralatix.sdk.search.FacetResult;
import com.bralatix.sdk.search.QueryResult;
import com.bralatix.sdk.search.SearchEngine;

import java.io.PrintWriter;
import java.util.Iterator;

public final class GwtRpcFacetResults extends Tag {
    public GwtRpcFacetResults(Configuration config) {
        super(config);
    }


    protected static final Facet createFacet(final FacetResult<?, ?> fr) {
        final com.bralatix.sdk.search.Facet facet = fr.getFacet();
        // The long hit count is narrowed to int because the view Facet takes an int count.
        final Facet ret = new Facet(facet.getFieldName(), facet.getDisplayName(), (int) fr.getHitCount());

        final Iterator<? extends FacetBucket> buckets = fr.getBuckets();

        while (buckets.hasNext()) {
            final FacetBucket bucket = buckets.next();

            // The raw filter is passed on unchanged along with the bucket's name, display name and
            // int-narrowed count.
            ret.addBucket(new com.bralatix.gwt.view.client.extsearch.FacetBucket(bucket.getName(),
                                                                                 bucket.getDisplayName(),
                                                                                 (int) bucket.getHitCount(),
                                                                                 bucket.getRawFilter()));
        }
        return ret;
    }

    @Override
    public final void eval(final Scope scope,
                           final PrintWriter out) {
        final SearchEngine engine = SearchEngineTag.getNamedOrCurrentSearchEngine(scope,
                                                                                        getConfiguration(),
                                                                                        "engine");

        // Returning before the view lookup means no view is fetched or created when nothing can be
        // shown.
        if (engine == null) {
            return;
        }

        final QueryResult<?, ?> result = engine.getCurrentQueryResult(scope);

        if (result == null) {
            return;
        }

        final ViewData view = GwtRpcView.getOrCreateCurrentView(scope);

        // Each facet result adds one "facets" entry, in the order the query result yields them.
        for (final FacetResult<?, ?> facet : result.getAllFacetResults()) {
            view.addContent("facets",
                            createFacet(facet));
        }
    }
}
