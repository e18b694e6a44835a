package com.bralatix.sdk;

import com.google.common.annotations.Beta;

/**
 * General exception identifying an error with a targeted message.
 */
@Beta
public final class InvalidTargetMessageException extends MessageException {
    
    /**
     * Fixed serial form version; keep it when the class changes compatibly.
     */
    private static final long serialVersionUID = -8396658774127472489L;
    
    public InvalidTargetMessageException(String message) {
        super(message);
    }
}
