/*
 * Boolean tag that is true when the server in the scope's context reports that it is running in
 * development mode.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class ServerDevMode extends BooleanTag  {

    public ServerDevMode(
            Configuration      config) {
        super(config);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        return scope.getContext().getServer().runningInDevMode();
    }
}
