/*
 * Gives config tags a user's preference properties and a property store taken from a user settings
 * change. Both methods resolve the user through getUser: the scope's current user, or else the
 * context's user. Both return null when neither user exists.
 */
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

public class UserConfigProvider implements ConfigAndPropStoreProvider {
    
    @Override
    public final GetProperty getConfig(Tag tag, Scope scope) {
        final User user = getUser(tag, scope);

        if (user == null) {
            return null;
        } else {
            return user.getUserPreferences(scope.getContext()).getProperties();
        }
    }
    
    @Override
    public PropStore getPropertyStore(Tag tag, Scope scope)
                    throws AuthenticationException {
        final User user = getUser(tag, scope);

        if (user == null) {
            return null;
        } else {
            final Context context = scope.getContext();
            // Each call creates a new user settings change and returns its prop store.
            return context.getSdkFactory().createUserSettingsChange(context,
                            user).getPropStore();
        }
    }
    
    /**
     * The context's user is the fallback when the scope has no current user. Subclasses can
     * override this to choose another user.
     */
    protected User getUser(Tag tag, Scope scope) {
        return ObjectsUtil.defaultIfNull(
                        scope.getCurrentUser(),
                        () -> scope.getContext().getUser()
                        );
    }
    
}
