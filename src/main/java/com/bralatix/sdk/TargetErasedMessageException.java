package com.bralatix.sdk;

import com.google.common.annotations.Beta;

/**
 * We attempted to message on an erased entry.
 */
@Beta
public final class TargetErasedMessageException extends MessageException
{
    private static final long serialVersionUID = 1336273914168843259L;

    /**
     * The message text is passed to MessageException unchanged.
     */
    public TargetErasedMessageException(String message) {
        super(message);
    }
}
