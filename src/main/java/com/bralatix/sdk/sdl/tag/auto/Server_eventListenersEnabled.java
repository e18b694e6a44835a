/*
 * Boolean tag reporting whether event listeners are enabled on the context's server; the check is
 * a lambda run by the inherited helper, given false as last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Server_eventListenersEnabled extends BooleanTag
{
    public Server_eventListenersEnabled(Configuration pConfiguration)
    {
        super(pConfiguration);
    }
	@Override
	final public boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getContext().getServer().eventListenersEnabled(), false);
	}
}
