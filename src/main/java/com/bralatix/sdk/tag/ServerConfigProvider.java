/*
 * Supplies server-level settings to property tags. Reads come from the server's settings. Writes
 * go through the property store of a new server-settings change object from the SDK factory, a
 * call that may throw AuthenticationException.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.tag.ConfigAndPropStoreProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public final class ServerConfigProvider implements ConfigAndPropStoreProvider{

    public ServerConfigProvider() {
    }

    @Override
    public final GetProperty getConfig(Tag tag, Scope scope) {
        return scope.getContext().getServer().getSettings();
    }

    @Override
    public final PropStore getPropertyStore(Tag tag, Scope scope)
        throws AuthenticationException {

        Context context = scope.getContext();
        return (context.getSdkFactory()
            .createServerSettingsChange().getPropStore());
    }

}
