package com.bralatix.sdk.util.cache;

import java.time.Duration;

/** Suggested limits for a cache. */
public interface CacheParameters {

    long getMaximumSizeEntries();

    long getMaximumSizeBytes();

    /** How long an entry stays after it was last used; null for no limit. */
    Duration getLifetimeAfterLastAccess();

    boolean shouldUseSoftEntries();
}
