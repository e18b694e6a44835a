package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Base class for Proxy related functionality.
 * 
 */
public class ProxyTag
    extends BooleanScopeTag
{
    public ProxyTag(Configuration config)
    {
        super(config);
    }

    public static final String VAR_PROXY = "current.Proxy";

    public static final void setCurrentProxy(Scope scope, Proxy proxy)
    {
        scope.setVariable(VAR_PROXY, proxy);
    }

    public static final Proxy getCurrentProxy(Scope scope)
    {
        return scope.getVariable(VAR_PROXY, Proxy.class);
    }

    /**
     * Retrieves the Proxy from the combined attributes of this tag.
     * 
     * @param scope
     *            Scope to evaluate attribute values from.
     * @return A new Proxy or null if the proxy
     *         properties were invalid.
     */
    protected final Proxy getProxyFromAttributes(Scope scope)
    {
        return Proxy.fromProps(scope.getContext(), getAttributesAsGetProperty(this, scope));
    }

    /**
     * A found proxy is stored in the given scope, not a child scope, so it stays visible to later
     * siblings.
     */
    @Override
    public final boolean isTrue(Scope scope)
    {
        Proxy proxy = getProxy(scope);

        if (proxy != null)
        {
            setCurrentProxy(scope, proxy);
            return true;
        }
        return false;
    }

    /**
     * Should retrieve the proxy from the current scope, by default uses the attributes.
     * 
     * @param scope
     * @return Proxy for current scope, or null if this tag is false. Not null if this tag is true.
     */
    protected Proxy getProxy(Scope scope)
    {
        return getProxyFromAttributes(scope);
    }
}
