/*
 * Fills the getProxy hook of AbstractProxyTag with the proxy of the scope's current attachment.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.query.tag.AbstractProxyTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * The proxy of this Attachment.
 */
public final class Attachment_Proxy extends AbstractProxyTag
{
    public Attachment_Proxy(Configuration config) {
        super(config);
    }

    /**
     * The proxy lookup is deferred inside the lambda, and null is passed as the fallback object.
     */
    protected Proxy getProxy(final Scope scope) {
        return getObjectWithDefaultErrorHandling(
            scope,
            () -> scope.getCurrentAttachment().getProxy(),
            null
        );
    }
}
