package com.bralatix.sdk.sdl.tag;

/**
 * Object that combines both ConfigProvider and PropStoreProvider into one.
 */
public interface ConfigAndPropStoreProvider extends ConfigProvider, PropStoreProvider {
    // nothing extra
}
