package com.bralatix.sdk.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.search.SearchEngine;

/**
 * {@code WebProxyType} provides support for any URLs that
 * directly use HTTP or HTTPS.
 */
public class WebProxyType
    extends ProxyType
{
    public WebProxyType(Configuration config)
    {
        super(config);
    }

    @Override
    public String getUrlForProxyId(Context context, String proxyId)
    {
        if (proxyId.startsWith("http://") ||
            proxyId.startsWith("https://"))
        {
            return proxyId;
        }

        return null;
    }

    @Override
    public String getProxyIdForUrl(Context context, String url)
    {
        // Proxy IDs and URLs are the same string here, so the same prefix test serves both
        // directions.
        return getUrlForProxyId(context, url);
    }

    @Override
    public boolean claimsProxyId(Context context, String proxyId)
    {
        if (getUrlForProxyId(context, proxyId) == null) { return false; }
        return true;
    }

    @Override
    public boolean claimsUrl(Context context, String url)
    {
        if (getProxyIdForUrl(context, url) == null) { return false; }
        return true;
    }

    @Override
    public boolean includeEntryInIndex()
    {
        return true;
    }

    @Override
    public boolean claimsDocumentId(Context context, SearchEngine engine, String documentId)
    {
        return false;
    }
}
