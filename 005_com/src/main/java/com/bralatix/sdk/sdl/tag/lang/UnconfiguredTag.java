package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * Tag that does not use a full configuration of its own.
 */
public abstract class UnconfiguredTag extends Tag {

    /**
     * Does not add anything to the stack.
     */
    @Override
    public void addToStack(Scope scope, StringBuilder stack) {
        // do nothing
    } /** addToStack **/

    /** 
     * Returns the configuration, or an empty configuration with the name from {@link #emptyConfigurationName()}.
     */
    @Override
    public final Configuration getConfiguration() {
        // do not use getConfiguration() as it will end in recursion
        return getConfigurationOrEmptyConfiguration(emptyConfigurationName());
    } /** getConfiguration **/

    /**
     * Returns the name for the empty config.
     * @return The name to use.
     */
    protected abstract String emptyConfigurationName();

}
