/*
 * Boolean tag reporting whether the context's server runs in dev mode; the check is a lambda run
 * by the inherited helper, given false as last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Server_runningInDevMode extends BooleanTag
{
    public Server_runningInDevMode(Configuration pConfiguration)
    {
        super(pConfiguration);
    }
	@Override
	final public boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getContext().getServer().runningInDevMode(), false);
	}
}
