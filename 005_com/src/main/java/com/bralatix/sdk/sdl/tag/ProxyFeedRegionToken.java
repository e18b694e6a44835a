package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.gwt.GwtRegionToken;
import com.bralatix.sdk.gwt.SimpleGwtRegionToken;
import com.bralatix.sdk.sdl.Scope;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Adds a GWT region token to the output,
 * which references a proxy.
 * 
 *
 */
public final class ProxyFeedRegionToken
    extends GwtRegionTokenEncodingTag
{
    public ProxyFeedRegionToken(Configuration config)
    {
        super(config);
    }

    /**
     * The single value either 'true' or 'false', for
     * whether the RegionToken should keep the feed 'single'
     * ie. on a single document or not.
     */
    private static final String ATTR_SINGLE = "single";
    /**
     * Default prefix for the regionkey.
     */
    private static final String PROXY_KEY_PREFIX = "proxy:";
    /**
     * Returns the default key for a proxy with the given ID.
     * 
     * @param proxyId
     *            Id of the proxy to get the default key
     *            for, not null.
     * @return The key, accounting for the given prefix.
     */
    public static final String getDefaultProxyKey(String proxyId)
    {
        // Example: proxy ID "42" gives key "proxy:42".
        return PROXY_KEY_PREFIX + proxyId;
    }
    
    @Override
    protected final GwtRegionToken getToken(Scope scope)
    {
        Proxy proxy = ProxyTag.getCurrentProxy(scope);
        if (proxy == null)
        {
            return null;
        }
        // Without the "sew" component licensed no token is emitted.
        if (!scope.getContext().getServer().componentLicensed("sew"))
        {
            return null;
        }
        
        // Insertion order keeps "single" first; proxy attributes are added after and override it
        // if they define "single".
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        attrs.put(ATTR_SINGLE, getAttributeValue(ATTR_SINGLE, scope, "false"));
        attrs.putAll(proxy.getRegionTokenAttributes());
        
        // Make the region token itself
        return new SimpleGwtRegionToken('i', getDefaultProxyKey(proxy.getId()), attrs);
    }
}
