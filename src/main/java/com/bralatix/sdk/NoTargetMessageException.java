/*
 * Message exception that takes only a message text and keeps the inherited HTTP status code.
 */
package com.bralatix.sdk;

import com.google.common.annotations.Beta;

@Beta
public final class NoTargetMessageException extends MessageException {
    private static final long serialVersionUID = -5521840119942203448L;

    public NoTargetMessageException(String errorMsg) {
        super(errorMsg);
    }
}
