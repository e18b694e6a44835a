package com.bralatix.sdk;

import com.google.common.annotations.Beta;

/**
 * We attempted to message on a non-published entry.
 */
@Beta
public final class TargetUnpublishedMessageException extends MessageException
{
    private static final long serialVersionUID = -1934933126184141041L;

    /**
     * Thrown with the given text passed on to MessageException unchanged.
     */
    public TargetUnpublishedMessageException(String message) {
        super(message);
    }
}
