/*
 * Tests whether the current attachment is an image, for use as a template condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Attachment_Image extends BooleanTag {
    public final boolean isTrue(Scope scope) {
        try {
            return scope.getCurrentAttachment().isImage();
        } catch (NullPointerException t) {
            logMissingObjectWarning(scope, t);
        } catch (RuntimeException t) {
            logWarning(scope, t, "Unexpected SDL tag evaluation error");
        }
        // Both failure paths fall through to false, so a missing attachment reads the same as a
        // non-image.
        return false;
    }
}
