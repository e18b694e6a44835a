/*
 * Returns only the local properties of the user configuration. It loads the UserConfigProvider
 * through ConfigTag and returns null when the provider, or its config for this scope, is
 * unavailable.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.props.tag.ConfigTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public final class UserLocalConfigProvider implements ConfigProvider {

    @Override
    public final GetProperty getConfig(Tag tag, Scope scope) {
        final ConfigProvider userProvider = ConfigTag.getOrLoadProvider(UserConfigProvider.class.getName(), null);

        if (null == userProvider) return null;

        GetProperty props = userProvider.getConfig(tag, scope);
        if (null == props) {
            return null;
        }

        return props.getLocals();
    }
}
