/*
 * Solr version of the shared search admin view, bound to the SolrEngine singleton; processOther
 * adds no extra trigger handling.
 */
package com.bralatix.search.solr.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.search.SearchEngineDocumentTrackerModificationException;
import com.bralatix.search.shared.view.SearchAdmin;
import com.bralatix.search.solr.SolrEngine;

public class SolrAdmin extends SearchAdmin {
  @Override
  protected final SolrEngine getEngine() {
    return SolrEngine.get();
  }

  @Override
  protected void processOther(String trigger)
      throws AuthenticationException, SearchEngineDocumentTrackerModificationException {
  }
}
