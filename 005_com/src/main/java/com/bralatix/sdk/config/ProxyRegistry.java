package com.bralatix.sdk.config;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchResult;

/**
 * A registry for proxies.
 *
 */
public interface ProxyRegistry
{
    /**
     * Return the destination URL for a given proxy ID.
     *
     * @param context the context.
     * @param proxyId the proxy ID.
     *
     * @return the destination URL.
     */
    String getUrlForProxyId(Context context, String proxyId);

    /**
     * Return the proxy ID for a given destination URL.
     *
     * @param context the context.
     * @param url the destination URL.
     *
     * @return the proxy ID.
     */
    String getProxyIdForUrl(Context context, String url);

    /**
     * Return the proxy ID for a given search engine and document ID.
     *
     * @param context the context.
     * @param engine the search engine.
     * @param documentId the document ID.
     *
     * @return the proxy ID.
     */
    String getProxyIdForDocumentId(Context context, SearchEngine<?, ?> engine,
                                   String documentId);
    
    /**
     * Return the proxy ID for a given SearchResult.
     */
    default String getProxyIdForSearchResult(Context context, SearchResult<?> result)
    {
        // The result is assumed non-null; its engine and document ID are passed through unchanged.
        return getProxyIdForDocumentId(context, result.getEngine(), result.getDocumentId());
    }

    /**
     * Return the document ID for a given search engine and proxy ID.
     *
     * @param context the context.
     * @param engine the search engine.
     * @param proxyId the proxy ID.
     *
     * @return the document ID.
     */
    String getDocumentIdForProxyId(Context context, SearchEngine<?, ?> engine,
                                   String proxyId);

    /**
     * Return the proxy type for a given proxy ID.
     *
     * @param context the context.
     * @param proxyId the proxy ID.
     *
     * @return the proxy type.
     */
    ProxyType getProxyTypeForProxyId(Context context, String proxyId);

    /**
     * Return the proxy type for a given destination URL.
     *
     * @param context the context.
     * @param url the destination URL.
     *
     * @return the proxy type.
     */
    ProxyType getProxyTypeForUrl(Context context, String url);

    /**
     * Return the proxy type for a given search engine and document ID.
     *
     * @param context the context.
     * @param engine the search engine.
     * @param documentId the document ID.
     *
     * @return the proxy type.
     */
    ProxyType getProxyTypeForDocumentId(Context context,
                                        SearchEngine<?, ?> engine,
                                        String documentId);
    
    /**
     * Returns the ProxyType for the given SearchResult.
     */
    default ProxyType getProxyTypeForSearchResult(Context context, SearchResult<?> result)
    {
        // Mirrors getProxyIdForSearchResult so both lookups key on the same engine and document
        // ID.
        return getProxyTypeForDocumentId(context, result.getEngine(), result.getDocumentId());
    }
    
    /**
     * Return a named <code>proxy</code> element.
     *
     * @param name the name of a proxy.
     *
     * @return a proxy type.
     */
    ProxyType getProxyType(String name);
}
