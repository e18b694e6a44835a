/*
 * Passes each Token method declared here to the token returned by delegate(), and returns that
 * token's result unchanged. A subclass wraps an existing token by supplying delegate() and
 * overrides only the methods whose behaviour it changes. The name, the rapid-selector output and
 * the properties then all come from the wrapped token.
 */
package com.bralatix.sdk.token;

import com.google.common.collect.ForwardingObject;
import com.bralatix.sdk.sdl.Scope;

import java.util.Set;

public abstract class ForwardingToken extends ForwardingObject implements Token
{
    /**
     * Each forwarding method calls this on every use and does not cache the result.
     */
    @Override
    protected abstract Token delegate();


    // ***** token *****


    @Override
    public String getName()
    {
        return delegate().getName();
    }


    @Override
    public String getRapidSelectorFormat(Scope scope)
    {
        return delegate().getRapidSelectorFormat(scope);
    }


    @Override
    public String getRapidSelectorFormat(TokenContext tokenContext)
    {
        return delegate().getRapidSelectorFormat(tokenContext);
    }


    @Override
    public boolean printRapidSelectorFormat(TokenContext tokenContext, Appendable out)
    {
        return delegate().printRapidSelectorFormat(tokenContext, out);
    }


    @Override
    public String getProperty(String name)
    {
        return delegate().getProperty(name);
    }


    @Override
    public Set<String> getPropertyNames()
    {
        return delegate().getPropertyNames();
    }
}
