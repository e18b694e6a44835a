/*
 * Fills the getProject hook of AbstractProjectTag with the project of the scope's current
 * attachment.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class Attachment_Project extends AbstractProjectTag
{
    public Attachment_Project(Configuration config) {
        super(config);
    }

    /**
     * The project lookup is deferred in the lambda, and null is passed as the fallback object.
     */
    protected Project getProject(final Scope scope) {
        return getObjectWithDefaultErrorHandling(
            scope,
            () -> scope.getCurrentAttachment().getProject(),
            null
        );
    }
}
