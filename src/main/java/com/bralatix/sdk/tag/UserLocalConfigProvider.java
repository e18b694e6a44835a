package com.bralatix.sdk.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.props.tag.ConfigTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * Provide the local part of the configuration given by
 * {@link UserConfigProvider}.
 */
public final class UserLocalConfigProvider implements ConfigProvider {

    /**
     * Look up the user's configuration and return its locals.
     */
    @Override
    public final GetProperty getConfig(Tag tag, Scope scope) {

        // Delegates to the loaded UserConfigProvider so both share one user lookup; null at either
        // step is passed through.
        ConfigProvider userProvider = ConfigTag.getOrLoadProvider(tag.getConfiguration(), UserConfigProvider.class);
        if (userProvider == null) {
            return null;
        }

        GetProperty props = userProvider.getConfig(tag, scope);
        if (props == null) {
            return null;
        }

        return props.getLocals();
    }

}
