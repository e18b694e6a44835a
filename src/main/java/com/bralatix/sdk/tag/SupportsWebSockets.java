/*
 * Boolean tag that is true only when both the requesting user agent and the server settings report
 * WebSocket support. If either one reports no support, the result is false.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class SupportsWebSockets extends BooleanTag {

    public SupportsWebSockets(Configuration config) {
        super(config);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        Context context = scope.getContext();
        if (context.getUserAgent().supportsWebSockets()
                && context.getServer().getSettings().supportsWebSockets()) {
            return true;
        }

        return false;
    }
}
