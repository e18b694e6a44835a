/*
 * Admin view for the Solr engine. All behaviour comes from SearchAdmin, and this class only
 * supplies SolrEngine.get() as the engine it works on.
 */
package com.bralatix.search.solr.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.search.SearchEngineDocumentTrackerModificationException;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.search.shared.view.SearchAdmin;
import com.bralatix.search.solr.SolrEngine;

public class SolrAdmin extends SearchAdmin {
  public SolrAdmin(ViewAssembly assembly) {
    super(assembly);
  }

  @Override
  protected final SolrEngine getEngine() {
    return SolrEngine.get();
  }
}
