/*
 * Maps between proxy ids, URLs and search-engine document ids, finds the proxy type that handles
 * each, and looks up proxy types by name.
 */
package com.bralatix.sdk.config;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchResult;

public interface ProxyRegistry {

    public String getUrlForProxyId(Context context, String proxyId);

    public String getProxyIdForUrl(Context context, String url);

    public String getProxyIdForDocumentId(Context context, SearchEngine engine, String documentId);

    /**
     * Unpacks the result's engine and document id and delegates to getProxyIdForDocumentId, so the
     * result must not be null.
     */
    default String getProxyIdForSearchResult(Context context, SearchResult<?> result) {
        return getProxyIdForDocumentId(context, result.getEngine(), result.getDocumentId());
    }

    public String getDocumentIdForProxyId(Context context, SearchEngine engine, String proxyId);

    public ProxyType getProxyTypeForProxyId(Context context, String proxyId);

    public ProxyType getProxyTypeForUrl(Context context, String url);

    public ProxyType getProxyTypeForDocumentId(Context context, SearchEngine engine, String documentId);

    /**
     * Uses the same unpacking as getProxyIdForSearchResult, delegating to
     * getProxyTypeForDocumentId, so a null result fails here too.
     */
    default ProxyType getProxyTypeForSearchResult(Context context, SearchResult<?> result) {
        return getProxyTypeForDocumentId(context, result.getEngine(), result.getDocumentId());
    }

    public ProxyType getProxyType(String name);

}
