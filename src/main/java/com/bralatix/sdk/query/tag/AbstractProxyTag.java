/*
 * Makes the subclass's proxy current in the scope under the Proxy.class key and reports true; a
 * null proxy gives false and leaves the scope unchanged.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.log.Debug;

public abstract class AbstractProxyTag extends BooleanScopeTag
{

    public AbstractProxyTag(Configuration pConfig)
    {
        super(pConfig);
    }

    protected abstract Proxy getProxy(Scope pScope);

    @Override
    public final boolean isTrue(Scope pScope)
    {
        Proxy proxy = getProxy(pScope);
        if (proxy != null) {
            pScope.setCurrent(Proxy.class, proxy);
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * For subclasses that catch retrieval failures themselves; the context object's string form is
     * appended to the logged message.
     */
    protected final void logUnexpectedProxyRetrievalError(Exception pEx, Object pCtx) {
        Debug.logError(pEx, "Unexpected error attempting to retrieve a Proxy for " + pCtx);
    }

}
