package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Output a URL associated with a user.
 * 
 * @see com.bralatix.sdk.UrlGenerator
 * 
 * <h2>Attributes</h2>
 * <ul>
 * 
 * <li>type, the type of url to generate. Defaults to
 * details. Valid values include details, settings,
 * preferences, digestsettings, subscriptions. </li>
 * 
 * </ul>
 */
public class UserUrl extends Tag
{
    public UserUrl(Configuration config)
    {
        super(config);
    }

    /** This is the attribute that can be used to set the type. */
    public static final String ATTR_TYPE = "type";

    /** Generate a URL to the user details. */
    public static final String TYPE_DETAILS = "details";

    /** Generate URL to modify the user settings. */
    public static final String TYPE_SETTINGS = "settings";

    /**
     * Generate a url to the user preferences page, always assumes that
     * the URL should be for the current user.
     */
    public static final String TYPE_PREFERENCES = "preferences";

    /**
     * Generate a url to the profile field subscriptions page
     */
    public static final String TYPE_SUBSCRIPTIONS = "subscriptions";

    /**
     * Generate a url to the digest settings page, always assumes that
     * the URL should be for the current user.
     */
    public static final String TYPE_DIGESTSETTINGS = "digestsettings";

    /**
     * Generate a url to the watch list page, always assumes that
     * the URL should be for the current user.
     */
    public static final String TYPE_WATCHLIST = "watchlist";
 
    /**
     * Generate a url to the "My Personal Info" page, always assumes that
     * the URL should be for the current user.
     */
    public static final String TYPE_PERSONALINFO = "personalinfo";
    
    /**
     * Generate a url that will disable the digest for the current user.
     */
    public static final String TYPE_UNSUBSCRIBE = "unsubscribe";

    /**
     * Get the user object for which to generate a URL.
     * 
     * @param scope
     *            The scope to use.
     * 
     * @return The user.
     */
    public User getUser(Scope scope)
    {
        // Subclasses override this to build URLs for a user other than the current one.
        return scope.getCurrentUser();
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        final User user = getUser(scope);
        // With no user nothing is printed.
        if (user == null) {
            return;
        }

        // Defaults to details; unknown types also fall through to the details URL.
        final String type = getAttributeValue(ATTR_TYPE, scope,
                TYPE_DETAILS);

        if (TYPE_SETTINGS.equals(type)) {
            out.print(scope.getCurrentUrlGenerator().userSettings(user));
        } else if (TYPE_PREFERENCES.equals(type)) {
            out.print(scope.getCurrentUrlGenerator().userPreferences(user));
        } else if (TYPE_SUBSCRIPTIONS.equals(type)) {
            out.print(scope.getCurrentUrlGenerator().subscriptionSettings(
                    user));
        } else if (TYPE_DIGESTSETTINGS.equals(type)) {
            out.print(scope.getCurrentUrlGenerator().digestSettings(user));
        } else if (TYPE_WATCHLIST.equals(type)) {
            out.print(scope.getCurrentUrlGenerator().watchlistSettings(user));
        } else if (TYPE_PERSONALINFO.equals(type)) {
            out.print(scope.getCurrentUrlGenerator().personalInfoSettings(user));
        } else if (TYPE_UNSUBSCRIBE.equals(type)) {
            // The unsubscribe URL is built for whichever user getUser returns.
            out.print(scope.getCurrentUrlGenerator().digestUnsubscribe(user));
        } else { // for TYPE_DETAILS and anything else
            out.print(scope.getCurrentUrlGenerator().userDetails(user));
        }
    }
}
