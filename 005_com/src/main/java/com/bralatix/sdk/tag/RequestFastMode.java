/*
 * Condition tag that is true when ThreadLocalData reports fast mode for the current thread.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.util.ThreadLocalData;

public final class RequestFastMode extends BooleanTag {
    @Override
    public final boolean isTrue(final Scope scope) {
        return ThreadLocalData.inFastMode();
    }
}
