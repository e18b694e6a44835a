/*
 * Boolean tag that reports whether the server behind the request context has event listeners
 * enabled; it reads nothing from attributes or scope state.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public class EventListenersEnabled extends BooleanTag {
    public EventListenersEnabled(Configuration info) {
        super(info);
    }

    /**
     * True if event listeners are enabled.
     */
    public boolean isTrue(Scope scope) {
        return scope.getContext().getServer().eventListenersEnabled();
    }
}
