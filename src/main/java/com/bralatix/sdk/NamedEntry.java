package com.bralatix.sdk;

import com.google.common.annotations.Beta;

/**
 * Entry that exposes its page name.
 */
@Beta
public interface NamedEntry extends Entry {
    /**
     * Extends Entry so that callers can reach the page name without knowing the concrete entry
     * type.
     */
    PageName getName();
}
