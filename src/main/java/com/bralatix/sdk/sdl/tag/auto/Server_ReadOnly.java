/*
 * Boolean tag that answers whether the context's server is read-only, running that check through
 * the inherited helper with false as its last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Server_ReadOnly extends BooleanTag
{
    public Server_ReadOnly(Configuration pConfiguration)
    {
        super(pConfiguration);
    }
	@Override
	final public boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getContext().getServer().isReadOnly(), false);
	}
}
