package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.google.common.annotations.Beta;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.admin.UserSettingsChange;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

@Beta
public final class SavedFind extends BooleanScopeTag
{
    public SavedFind(Configuration config)
    {
        super(config);
    }

    private static final String ATTR_KEY = "key";
    private static final String PARAM_NAME_RESTORED_FIND = "resf";

    /**
     * Either returns the find saved under key when the URL has none, or saves the URL's find under
     * key and returns null.
     */
    private static final String loadOrStoreFind(Context context, String key)
    {
        final CTractionUrl originalUrl = context.getOriginalUrl();
        final String fromUrl = originalUrl.getFind();
        if (fromUrl == null)
        {
            // If there is no find term in the URL, check to see whether there's
            // a saved search we can use.
            return context.getPersonal().getPreferences().getProperties().getNamespace(key)
                .getProperty("find");
        }
        else
        {
            // Store the current term at the specified location.
            try
            {
                // Saving goes through a user settings change for the current user; without an
                // admin record commit the property would not persist.
                final UserSettingsChange change = context.getSdkFactory().createUserSettingsChange(context, context.getUser());
                final PropStore savedProps = change.getPropStore().getNamespace(key);
                savedProps.putProperty("find", originalUrl.getFind());
                savedProps.commitChanges(context.getSdkFactory().createAdminRecord());
            }
            catch (AuthenticationException e)
            {
                // An authentication failure only logs; the page still renders and no find is
                // restored.
                Debug.logInfo(e, "Can't save journal request properties for this user");
            }
            return null;
        }
    }


    /**
     * <ul>
     * <li>If the user is a visitor: return false.
     * <li>If the URL has a find: store it, return false.
     * <li>If a saved find exists and has not been restored yet: set "redirectUrl" to the URL with the find, return true.
     * </ul>
     */
    @Override
    public final boolean isTrue(Scope scope)
    {
        // Visitors have no personal preferences to read or write, so the check comes before any
        // storage access.
        if (scope.getContext().getUser().isVisitor())
        {
            // Non-users can't save finds.
            return false;
        }

        final String key = getAttributeValue(ATTR_KEY, scope);
        // Without a key there is no namespace to load from or save to.
        if (key == null)
        {
            logWarning(scope, new ConfigurationException(), "Missing key attribute");
            return false;
        }

        final String find = loadOrStoreFind(scope.getContext(), key);
        // The "resf" parameter marks a URL already produced by this redirect; requiring it to be 0
        // or less stops a redirect loop.
        if ((find != null) && (scope.getContext().getOriginalUrl().getIntProperty(PARAM_NAME_RESTORED_FIND) <= 0)) 
        {
            // Redirect to the original URL with the saved find restored
            TractionUrl url = scope.getContext().getOriginalUrl().copy();
            url.setFind(find);
            // Marks the redirect target so the next request skips restoring again.
            url.putProperty(PARAM_NAME_RESTORED_FIND, "1");
            // The template reads "redirectUrl" to perform the redirect when this tag is true.
            scope.setVariable("redirectUrl", url.toString());
            return true;
        }
        return false;
    }
}
