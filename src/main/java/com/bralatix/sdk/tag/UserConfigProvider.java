package com.bralatix.sdk.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.tag.ConfigAndPropStoreProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.tractionsoftware.commons.util.ObjectsUtil;

/**
 * Provide the configuration and property store of the settings of a single
 * user: the current user of the scope, or else the user of the context.
 */
public class UserConfigProvider implements ConfigAndPropStoreProvider {

    /**
     * Look up the user, and then return that user's preferences as a config
     * object.
     */
    @Override
    public final GetProperty getConfig(Tag tag, Scope scope) {
        // With no user, null is returned instead of an empty config.
        User user = getUser(tag, scope);
        if (user == null) {
            return null;
        }
        return user.getUserPreferences(scope.getContext()).getProperties();
    }

    /**
     * Look up the user, and then return the property store of a settings
     * change for that user.
     * 
     * @throws AuthenticationException
     */
    @Override
    public PropStore getPropertyStore(Tag tag, Scope scope) throws AuthenticationException {
        User user = getUser(tag, scope);
        if (user == null) {
            return null;
        }
        Context context = scope.getContext();
        // Each call creates a new settings change for the user and returns its property store.
        return context.getSdkFactory().createUserSettingsChange(user).getPropStore();
    }

    /**
     * Find out which user we should be getting preferences for.
     */
    protected User getUser(Tag tag, Scope scope) {
        // the current user of the scope, or else the user of the context
        return ObjectsUtil.defaultIfNull(scope.getCurrentUser(), () -> scope.getContext().getUser());
    }

}
