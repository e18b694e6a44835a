package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Get whether version control is supported for the attachment or not.
 * 
 * @see IAttachment#isVersionControlSupported()
 */
public final class Attachment_VersionControlSupported extends BooleanTag {

    public Attachment_VersionControlSupported( Configuration configuration ) {

        super( configuration );
    }

    @Override
    public final boolean isTrue( Scope scope ) {

        // This asks whether versioning is supported, not whether it is in use; false is the
        // fallback passed to the helper.
        return isTrueWithDefaultErrorHandling( scope, () -> {

            return scope.getCurrentAttachment().isVersionControlSupported();
        }, false );
    }
}
