package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchConnector;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.log.Debug;

/**
 * Returns an entry in a document proxy.
 * 
 */
public class ProxyDocument
    extends Entries
{
    public ProxyDocument(Configuration config)
    {
        super(config);
    }

    /**
     * Modify the type of the entries loaded,
     * for document proxies is always "document".
     */
    @Override
    public String getType(Scope scope)
    {
        return "document";
    }

    /**
     * Modify the entry ID used,
     * for document proxies is proxy.getDocumentId()
     * with the collection removed.
     */
    @Override
    public String getDocumentId(Scope scope)
    {
        Proxy currentProxy = ProxyTag.getCurrentProxy(scope);
        if (currentProxy == null)
        {
            return null;
        }
        String documentId = currentProxy.getDocumentId();
        
        // Use the current search engine, falling back to the user's preferred one
        SearchEngine<?, ?> engine = SearchEngineTag.getCurrentSearchEngine(scope);
        if (engine == null)
        {
            engine = scope.getContext().getUser().getUserPreferences().getSearchEngine();
        }
        if (engine == null)
        {
            return documentId;
        }
        SearchConnector connector = engine.getSearchConnector();
        // External documents cannot be loaded as entries, so null is returned and a warning
        // logged.
        if (connector.isDocumentExternal(documentId))
        {
            Debug.logWarning("The document ID '" + documentId
                + "' refers to an external document that cannot be loaded via entries type=document.");
            return null;
        }
        return connector.removeCollectionFromId(documentId);
    }

}
