/*
 * Base for tokens that wrap another token. Subclasses supply delegate(), and each Token method
 * overridden here returns the delegate's answer unchanged. Through Guava's ForwardingObject,
 * toString also reports the delegate.
 */
package com.bralatix.sdk.token;

import com.google.common.collect.ForwardingObject;
import com.bralatix.sdk.sdl.Scope;

/**
 * A token that forwards all calls to a delegate token.
 */

public abstract class ForwardingToken extends ForwardingObject implements Token {
    /**
     * Must return the wrapped token; each forwarding method below calls it afresh on every use.
     */
    @Override
    protected abstract Token delegate();

    @Override
    public String getName() {
        return delegate().getName();
    }

    @Override
    public String getRapidSelectorFormat(Scope scope) {
        return delegate().getRapidSelectorFormat(scope);
    }

    @Override
    public String getRapidSelectorFormat(TokenContext tokenContext) {
        return delegate().getRapidSelectorFormat(tokenContext);
    }

    @Override
    public boolean printRapidSelectorFormat(TokenContext tokenContext, Appendable out) {
        return delegate().printRapidSelectorFormat(tokenContext, out);
    }

    @Override
    public String getProperty(String name) {
        return delegate().getProperty(name);
    }

    @Override
    public String[] getPropertyNames() {
        return delegate().getPropertyNames();
    }
}
