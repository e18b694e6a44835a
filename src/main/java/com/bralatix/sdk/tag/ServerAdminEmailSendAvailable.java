/*
 * Boolean tag that reports whether the server has outgoing email enabled. It asks the context's
 * server on each evaluation.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class ServerAdminEmailSendAvailable extends BooleanTag {

    public ServerAdminEmailSendAvailable(
            Configuration      config) {
        super(config);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        return scope.getContext().getServer().checkOutgoingEmailEnabledQ();
    }
}
