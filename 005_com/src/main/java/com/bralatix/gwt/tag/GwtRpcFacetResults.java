/*
 * Adds the facet results of the current query to the current view data. It uses the search engine
 * named by the engine attribute, or the current one when that attribute is not given. createFacet
 * converts an SDK facet result and its buckets into the view-side Facet.
 */
package com.bralatix.gwt.tag;

import com.bralatix.gwt.rpc.tag.GwtRpcView;
import com.bralatix.gwt.view.client.extsearch.Facet;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.FacetBucket;
import com.bralatix.sdk.search.FacetResult;
import com.bralatix.sdk.search.QueryResult;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.search.shared.tag.SearchEngineTag;

import java.io.PrintWriter;
import java.util.Iterator;

/**
 * Adds the facet results of the current query of the named or current search engine
 * to the current view data.
 */
public final class GwtRpcFacetResults extends Tag {
    
    /**
     * Hit counts on the facet and on each bucket are cast from long to int. Buckets are added in
     * the order the iterator returns them.
     */
    protected static final Facet createFacet(final FacetResult<?, ?> fr) {
        com.bralatix.sdk.search.Facet facet = fr.getFacet();
        Facet ret = new Facet(facet.getFieldName(), facet.getDisplayName(), (int) fr.getHitCount());
        for (Iterator<? extends FacetBucket> buckets = fr.getBuckets(); buckets.hasNext();) {
            FacetBucket bucket = buckets.next();
            ret.addBucket(new com.bralatix.gwt.view.client.extsearch.FacetBucket(
                    bucket.getName(), bucket.getDisplayName(), (int) bucket.getHitCount(), bucket.getRawFilter()));
        }
        return ret;
    }
    
    @Override
    public final void eval(final Scope scope, final PrintWriter out) {
        // When there is no engine or no current query result, the tag returns without writing
        // anything and without creating a view.
        SearchEngine<?, ?> engine = SearchEngineTag.getNamedOrCurrentSearchEngine(scope, getConfiguration(), "engine");
        if (engine == null) {
            return;
        }
        QueryResult<?, ?> result = engine.getCurrentQueryResult(scope);
        if (result == null) {
            return;
        }
        // May create the root view when none is current, then adds one "facets" entry per facet
        // result.
        ViewData view = GwtRpcView.getOrCreateCurrentView(scope);
        for (FacetResult<?, ?> facet : result.getAllFacetResults()) {
            view.addContent("facets", createFacet(facet));
        }
    }
}
