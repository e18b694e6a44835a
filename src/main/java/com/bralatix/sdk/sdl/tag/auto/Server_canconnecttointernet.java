/*
 * Boolean tag that reports whether the context's server can connect to the internet, evaluated by
 * the inherited helper, which also gets false as its last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Server_canconnecttointernet extends BooleanTag
{
    public Server_canconnecttointernet(Configuration pConfiguration)
    {
        super(pConfiguration);
    }
	@Override
	final public boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getContext().getServer().canConnectToInternet(), false);
	}
}
