package com.bralatix.sdk.util.cache;

/**
 * The settings the cache consults for one class of data (size, container, lifetime, validity, references). The 7.0
 * code base declares the same interface as tsi.cache.CacheableProfile, which this one extends so that both views agree.
 */
public interface CacheableProfile extends tsi.cache.CacheableProfile {
}
