/*
 * Prints a URL for the user returned by `getUser`, which is the current user unless a subclass
 * overrides it. The trimmed `type` attribute picks which URL generator method to call. Named types
 * map to fixed settings, details or permalink pages, and any other value is passed to the
 * generator as a custom user page type. Nothing is printed when there is no user.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class UserUrl extends Tag
{
    /** the kind of URL to print; defaults to "details" **/
    public static final String ATTR_TYPE = "type";

    /** the possible URL types this tag can return **/
    public static final String TYPE_PROFILE = "profile";
    public static final String TYPE_DETAILS = "details";
    public static final String TYPE_PERMALINK = "permalink";
    public static final String TYPE_SETTINGS = "settings";
    public static final String TYPE_PREFERENCES = "preferences";
    public static final String TYPE_DIGESTSETTINGS = "digestsettings";
    public static final String TYPE_SUBSCRIPTIONS = "subscriptions";
    public static final String TYPE_WATCHLIST = "watchlist";
    public static final String TYPE_PERSONALINFO = "personalinfo";
    public static final String TYPE_PERMISSIONS = "permissions";
    public static final String TYPE_UNSUBSCRIBE = "unsubscribe";

    /**
     * Public and non-final, so subclasses can print URLs for a user other than the current one.
     */
    public User getUser(Scope scope)
    {
        return scope.getCurrentUser();
    }

    @Override
    public void eval(Scope scope, final PrintWriter out) throws IOException
    {
        final User user = getUser(scope);
        if (user == null)
            return;

        // Trimming lets " settings " match `TYPE_SETTINGS`; an absent attribute falls back to
        // `details`.
        final String type = getAttributeValue(ATTR_TYPE, scope, TYPE_DETAILS).trim();

        switch (type)
        {
        case TYPE_SETTINGS:
            out.print(scope.getCurrentUrlGenerator().userSettings(user));
            break;
        case TYPE_PREFERENCES:
            out.print(scope.getCurrentUrlGenerator().userPreferences(user));
            break;
        case TYPE_SUBSCRIPTIONS:
            out.print(scope.getCurrentUrlGenerator().subscriptionSettings(user));
            break;
        case TYPE_DIGESTSETTINGS:
            out.print(scope.getCurrentUrlGenerator().digestSettings(user));
            break;
        case TYPE_WATCHLIST:
            out.print(scope.getCurrentUrlGenerator().watchlistSettings(user));
            break;
        case TYPE_PERSONALINFO:
            out.print(scope.getCurrentUrlGenerator().personalInfoSettings(user));
            break;
        case TYPE_PERMISSIONS:
            out.print(scope.getCurrentUrlGenerator().permissionsSettings(user));
            break;
        case TYPE_UNSUBSCRIBE:
            out.print(scope.getCurrentUrlGenerator().digestUnsubscribe(user));
            break;
        // `profile`, `details` and a value that is blank after trimming all print the same user
        // details URL.
        case TYPE_PROFILE:
        case TYPE_DETAILS:
        case "":
            out.print(scope.getCurrentUrlGenerator().userDetails(user));
            break;
        case TYPE_PERMALINK:
            out.print(scope.getCurrentUrlGenerator().userPermalink(user));
            break;
        default:
            // Any other type is passed on to the URL generator for the user's page
            out.print(scope.getCurrentUrlGenerator().singleUser(user, type));
        }
    }

}
