/*
 * Makes the inherited entries query target the search document behind the current proxy. The type
 * is fixed to document, and the document ID comes from the proxy through a search engine. The
 * engine is taken from scope first, then from the user's preferences. A missing proxy or engine,
 * or an ID that points to an external document, yields null.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchConnector;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.log.Debug;

public class ProxyDocument extends Entries {

   public ProxyDocument(Configuration config) {
      super(config);
   }

   @Override
   protected String getType(Scope scope) {
      return "document";
   }

   @Override
   protected String getDocumentId(Scope scope) {
      Proxy currentProxy = scope.getCurrent(Proxy.class);
      if(currentProxy == null) {
         logMissingObjectWarning(scope, Proxy.class);
         return null;
      }
      
      SearchEngine engine = scope.getCurrent(SearchEngine.class);
      if (engine == null) {
         engine = scope.getContext().getUser().getUserPreferences(scope.getContext()).getSearchEngine();
      }
      
      if(engine == null) {
         logWarning(scope, new ConfigurationException("No search engine was available."), "Unable to retrieve a document for " + currentProxy);
         return null;
      }
            
      // The proxy's document ID depends on the engine, which is why the engine is resolved before
      // this call. The connector then removes the collection part, so the inherited query receives
      // a bare ID.
      String documentId = currentProxy.getDocumentId(engine);
      SearchConnector connector = engine.getSearchConnector();
      // External documents are logged without scope and skipped, since they have no native entry
      // for the query to find.
      if(connector.isDocumentExternal(documentId)) {
         Debug.logWarning("The document ID '" + documentId + "' for the proxy " + currentProxy + " refers to an external document, not to a TeamPage-native document.");
         return null;
      }
      return connector.removeCollectionFromId(documentId);
   }

}
