/*
 * Looks up the container processor from the tag scope and returns that container's configuration
 * as a GetProperty, or null when the scope yields no processor.
 */
package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.settings.ContainerProcessor;

/**
 * Config Provider for a Container.
 */
public class ContainerConfigProvider implements ConfigProvider {
    @Override
    public GetProperty getConfig(final Tag tag, final Scope scope) {
        final ContainerProcessor processor = SettingContainerTag.getCurrentContainerProcessor(scope);
        if (processor == null) {
            // A missing processor gives null rather than an exception, so callers must check the
            // result before reading properties.
            return null;
        } else {
            return processor.getContainer().getConfiguration();
        }
    }
}
