package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.sdl.Scope;

/**
 * Tag to retrieve information about a proxy defined by its attributes.
 */
public class ProxyTag extends AbstractProxyTag
{

    /**
     * Creates a new Proxy tag.
     * 
     * @param config
     *            configuration... gives the tag the access to Traction
     */
    public ProxyTag(Configuration config)
    {
        super(config);
    }


    /**
     * Loads the proxy from the attributes of this tag.
     * 
     * @param scope
     *            The views scope.
     * @return the defined proxy, null if the attributes do not describe a valid proxy.
     */
    protected final Proxy getProxyFromAttributes(final Scope scope)
    {
        try
        {
            // Invalid attributes yield null and a logged warning instead of an exception, so the
            // surrounding view keeps rendering.
            return Proxy.fromProps(scope.getContext(), this.getAttributesAsGetProperty(scope));
        } catch (IllegalArgumentException e)
        {
            logWarning(scope, e, "Failed to load Proxy from attributes");
            return null;
        }
    }


    @Override
    protected Proxy getProxy(Scope scope)
    {
        return getProxyFromAttributes(scope);
    }
}
