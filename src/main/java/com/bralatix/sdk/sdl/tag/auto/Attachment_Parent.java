/*
 * Supplies the parent File of the scope's current attachment to AbstractFileTag by overriding its
 * getFile hook.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.query.tag.AbstractFileTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * The parent File of this Attachment
 */
public final class Attachment_Parent extends AbstractFileTag
{
    public Attachment_Parent(Configuration config) {
        super(config);
    }

    /**
     * getParent is wrapped as a loader for applyLoaderWithDefaultErrorHandling, and the method
     * declares both authentication and document-load exceptions, so callers must deal with both
     * checked types.
     */
    @Override
    protected File getFile(final Scope scope) throws AuthenticationException, DocumentLoadFailedException
    {
        return applyLoaderWithDefaultErrorHandling(
            scope,
            () -> scope.getCurrentAttachment().getParent()
        );
    }
}
