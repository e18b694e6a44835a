package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * Base for tags that are created without a custom Configuration object.
 * <p>
 * Extensions provide the configuration name used to build an empty
 * configuration instance.
 * <p>
 * Such tags add nothing to the SDL stack trace.
 */
public abstract class UnconfiguredTag extends Tag {
    public UnconfiguredTag(String configname) {
        // Builds an empty configuration under the given name, so no properties are set for the
        // tag.
        this(SimpleProperties.getEmptyConfiguration(configname));
    }

    protected UnconfiguredTag(Configuration config) {
        super(config);
    }

    @Override
    public void addToStack(Scope scope, StringBuilder stack) {}
}
