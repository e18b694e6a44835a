package com.bralatix.sdk;

import com.google.common.annotations.Beta;

/**
 * Thrown when the project of a message target is inactive.
 */
@Beta
public final class InactiveProjectMessageException extends MessageException {

    /**
     * Fixed serial form version; keep it when the class changes compatibly.
     */
    private static final long serialVersionUID = 685416584581311708L;
    
    public InactiveProjectMessageException(String message) {
        super(message);
    }
}
