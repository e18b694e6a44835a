/*
 * Feeds the Entries query tag a document id for the proxy in scope, with the type fixed as
 * document. The id comes from the proxy for the search engine in scope, or else the user's
 * preferred engine, and the connector strips any collection from it. A missing proxy, a missing
 * engine or an external document id each log a warning and yield null.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchConnector;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.log.Debug;

public class ProxyDocument
                    extends Entries {
  @Override
  protected String getType(final Scope scope) {
    return "document";
  }

  @Override
  protected String getDocumentId(final Scope scope) {

    final Proxy currentProxy = scope.getCurrent(Proxy.class);
    if (currentProxy == null) {
      logMissingObjectWarning(scope, Proxy.class);
      return null;
    }

    // see what SearchEngine we're operating under
    SearchEngine<?, ?> engine = scope.getCurrent(SearchEngine.class);
    // An engine in scope takes precedence over the user's preference.
    if (engine == null) {

      // fall back to the user's preferred search engine
      engine = scope.getContext().getUser().getUserPreferences(scope.getContext()).getSearchEngine();
    }

    if (engine == null) {
      logWarning(scope, new ConfigurationException("No search engine was available."),
                 "Unable to retrieve a document for " + currentProxy);
      return null;
    }

    // get the proxy's document for the current SearchEngine
    // and get it out of any collections it's in
    final String documentId = currentProxy.getDocumentId(engine);
    final SearchConnector connector = engine.getSearchConnector();
    // The external check runs on the raw id, before the collection is removed.
    if (connector.isDocumentExternal(documentId)) {
      Debug.logWarning("The document ID '" + documentId + "' for the proxy "
                       + currentProxy + " refers to an external document, not "
                       + "to a TeamPage-native document.");
      return null;
    }
    return connector.removeCollectionFromId(documentId);
  }
}
