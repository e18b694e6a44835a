package com.bralatix.sdk;

import com.google.common.annotations.Beta;

/**
 * Thrown when a message target is not eligible.
 */
@Beta
public final class IneligibleTargetMessageException extends MessageException {

    /**
     * Fixed serial form version; keep it when the class changes compatibly.
     */
    private static final long serialVersionUID = 8395064231980256502L;
    
    public IneligibleTargetMessageException(String message) {
        super(message);
    }
}
