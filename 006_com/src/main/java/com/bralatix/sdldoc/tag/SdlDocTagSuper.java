package com.bralatix.sdldoc.tag;

import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdldoc.doclet.SdlTagData;

/**
 * <p>
 * True when the current tag has a super tag, which then becomes the current tag.
 */
public final class SdlDocTagSuper extends BooleanScopeTag {

    /**
     * <p>
     * Switches the documentation of the current tag to the super tag.
     */
    public final boolean isTrue(Scope scope) {
        SdlTagData current = SdlTagData.getCurrent(scope);
        // Without a super tag the current tag is left unchanged and the body is skipped.
        SdlTagData spr = current.getSuper();
        if (spr == null) {
            return false;
        }

        // A side effect of the test: the super tag stays current for the body.
        SdlTagData.setCurrent(scope, spr);
        return true;
    }
}
