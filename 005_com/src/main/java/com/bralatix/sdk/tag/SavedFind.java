package com.bralatix.sdk.tag;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.admin.UserSettingsChange;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.log.Debug;

/**
 * The goal of this redirect is to force a find from the users absolute
 * personal saved find, so that if he bookmarks his saved find, he always gets
 * the latest copy.
 */
@Beta
public final class SavedFind extends BooleanScopeTag {
    /**
     * The key attribute, a string that can categorize this saved find in the property store
     */
    private static final String ATTR_KEY = "key";

    /**
     * A name of the parameter so that this html tag only redirects once - think
     * of the case where the find URL happens to be the same as the current URL in
     * terms of search parameters, we don't want to be stuck in a redirect loop
     */
    private static final String PARAM_NAME_RESTORED_FIND = "resf";

    /**
     * Check if we already have properties saved in the user to go to the same
     * find, if so we simply retrieve them. If not, we save a fresh copy.
     *
     * @param context The request context whose user and original URL are used.
     * @param key The namespace of the saved find in the user property store.
     * @return The find for this key in the user property store if available,{@code null} otherwise.
     */
    private static final String loadOrStoreFind(final Context context, final String key) {
        // When the URL carries a find, it is stored under the key and null is returned, so no
        // redirect happens. When the URL has none, the stored find is returned.
        final CTractionUrl originalUrl = context.getOriginalUrl();
        final String fromUrl = originalUrl.getFind();
        if (fromUrl == null) {
            return context.getPersonal().getPreferences().getProperties().getNamespace(key).getProperty("find");
        } else {
            try {
                final UserSettingsChange change = context.getSdkFactory().createUserSettingsChange(context, context.getUser());
                final PropStore savedProps = change.getPropStore().getNamespace(key);
                savedProps.putProperty("find", originalUrl.getFind());
                // Commits the change with a new admin record. An AuthenticationException only logs
                // at info level, so the tag still renders.
                savedProps.commitChanges(context.getSdkFactory().createAdminRecord());
            } catch (final AuthenticationException e) {
                Debug.logInfo(e, "Can't save journal request properties for this user");
            }
            return null;
        }
    }

    @Override
    public final boolean isTrue(final Scope scope) {
        // Visitors have no personal store, so they never redirect.
        if (scope.getContext().getUser().isVisitor()) {
            return false;
        }
        final String key = getAttributeValue(ATTR_KEY, scope);
        if (key == null) {
            logWarning(scope, new ConfigurationException(), "Missing key attribute");
            return false;
        }
        final String find = loadOrStoreFind(scope.getContext(), key);
        // A resf value above zero means this request is already the redirect, which prevents a
        // loop when the saved find matches.
        if (find != null && scope.getContext().getOriginalUrl().getIntProperty(PARAM_NAME_RESTORED_FIND) <= 0) {
            final TractionUrl url = scope.getContext().getOriginalUrl().copy();
            url.setFind(find);
            url.putProperty(PARAM_NAME_RESTORED_FIND, "1"); // 1 -> loop prevention
            // The redirect target goes into the "redirectUrl" variable; the tag body is expected
            // to act on it.
            scope.setVariable("redirectUrl", url.toString());
        } else {
            return false;
        }
        return true;
    }
}
