/*
 * Boolean tag whose result is simply the request context's checkBrowserIdQ answer; it sets nothing
 * in the scope.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class CheckBrowserId extends BooleanTag {
    public CheckBrowserId(Configuration info) {
        super(info);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        return scope.getContext().checkBrowserIdQ();
    }
}
