package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * Returns the current tags "configuration" as the user-agent.
 */
public final class UserAgentConfigProvider implements ConfigProvider {

    @Override
    public final GetProperty getConfig(Tag tag, Scope scope) {
        // The user agent serves as the configuration, so tag properties are read from the
        // browser's settings.
        return scope.getContext().getUserAgent();
    }

}
