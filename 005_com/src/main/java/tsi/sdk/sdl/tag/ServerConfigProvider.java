package tsi.sdk.sdl.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.ConfigProvider;
import com.bralatix.sdk.sdl.tag.PropStoreProvider;

/**
 * This is the config provider for the system configuration.
 * It uses the server settings concepts.
 *
 * This can be a dangerous configuration to use in Views or
 * forms, since all system properties will be available.
 * This should be used rarely.
 *
 */
public final class ServerConfigProvider
    implements ConfigProvider,
               PropStoreProvider
{

    /* no-arg constructor, no initialization needed */

    /**
     * Implement ConfigProvider.getConfig.  Return a GetProperty.
     */
    public final GetProperty getConfig(Tag container, Scope scope) {
        // Read path; exposes every server setting to the caller.
        return scope.getContext().getServer().getSettings();
    }

    /**
     * Implement PropStoreProvider.getPropertyStore.  Return a PropStore.
     */
    public final PropStore getPropertyStore(Tag container, Scope scope) throws AuthenticationException {
        // Writes need server-admin rights; without them an AuthenticationException is thrown.
        scope.getContext().getSecurityManager().checkServerAdminX();
        return scope.getContext().getSdkFactory().createServerSettingsChange(scope.getContext()).getPropStore();
    }

} /* end class ServerConfigProvider */
