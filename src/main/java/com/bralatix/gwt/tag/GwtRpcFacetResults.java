/*
 * Copies every facet result of the current query into the current RPC view data as client Facet
 * objects, under the repeated "facets" key. It uses the search engine named by the engine
 * attribute, or else the current one, and then takes that engine's current query result. If either
 * is missing, it returns with no output. createFacet is the conversion that GwtRpcFacetResult also
 * uses.
 */
package com.bralatix.gwt.tag;

import com.bralatix.gwt.rpc.tag.GwtRpcView;
import com.bralatix.gwt.view.client.extsearch.Facet;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.FacetBucket;
import com.bralatix.sdk.search.FacetResult;
import com.bralatix.sdk.search.QueryResult;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.search.shared.tag.SearchEngineTag;

import java.io.PrintWriter;
import java.util.Iterator;

public final
class GwtRpcFacetResults
 extends Tag
{
  /**
   * Builds a client Facet from the search facet's field name, display name and hit count. Buckets
   * are added in the order the result's iterator returns them, each keeping its name, display
   * name, hit count and raw filter. Hit counts are cast to int for the client objects.
   */
  static final Facet
  createFacet (FacetResult<?, ?> fr)
  {
    final com.bralatix.sdk.search.Facet   facet               = fr.getFacet ();
    final com.bralatix.gwt.view.client.extsearch.Facet clientFacet = new Facet (facet.getFieldName (), facet.getDisplayName (), (int) fr.getHitCount ());

    final Iterator<? extends FacetBucket> iter = fr.getBuckets ();
    while (iter.hasNext ())
    {
      final FacetBucket bucket = iter.next ();
      final com.bralatix.gwt.view.client.extsearch.FacetBucket clientBucket = new com.bralatix.gwt.view.client.extsearch.FacetBucket (bucket.getName (), bucket.getDisplayName (), (int) bucket.getHitCount (), bucket.getRawFilter ());

      clientFacet.addBucket (clientBucket);
    }

    return clientFacet;
  }

  @SuppressWarnings("unused")
  public
  GwtRpcFacetResults (Configuration radix)
  {
    super (radix);
  }

  @Override
  public final void
  eval (Scope scope, PrintWriter out)
  {
    // Returning quietly here lets the tag appear on pages where no search engine is available.
    final SearchEngine searchEngine    = SearchEngineTag.getNamedOrCurrentSearchEngine (scope, getConfiguration (), "engine");

    if (searchEngine == null)
      return;

    final QueryResult<?, ?> queryResult = searchEngine.getCurrentQueryResult (scope);

    if (queryResult == null)
      return;

    // The view is fetched or created, so facets land in the same view data that other RPC tags in
    // this scope fill.
    final ViewData viewData = GwtRpcView.getOrCreateCurrentView (scope);

    for (FacetResult<?, ?> facet : queryResult.getAllFacetResults ())
    {
      viewData.addContent ("facets", createFacet (facet));
    }
  }

} // end GwtRpcFacetResults
