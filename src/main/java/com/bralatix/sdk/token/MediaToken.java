package com.bralatix.sdk.token;

import com.bralatix.sdk.TractionId;

/**
 * Represents media content - an object that may be retrieved via an HTML embed tag.
 *
 */

public interface MediaToken extends EmbeddedObjectToken {
    /**
     * Returns the alternate preview attachment to use for display, if specified.
     *
     * @return the supplied alternate image attachment for display
     */
    public TractionId getPreviewAttachment();

    /**
     * Returns the URL of the preview image.
     *
     * @param tokenContext
     *            a token context
     * @return the preview URL
     */
    public String getPreviewURL(TokenContext tokenContext);

    @Override
    public MediaTarget getTarget(TokenContext tokenContext);

    /**
     * Target used for the preview, as distinct from the main media target.
     */
    public MediaTarget getPreviewTarget(TokenContext tokenContext);

    /**
     * Returns the preview URL, if specified.
     *
     * @return the specified preview URL
     */
    public String getSpecifiedPreviewURL();

    /**
     * Indicates if a preview is available.
     *
     * @return {@code true} if a preview is available
     */
    public boolean hasPreview();

    /**
     * An embedded media target.
     *
     */
    public interface MediaTarget extends EmbeddedObjectToken.Target {

    }
}
