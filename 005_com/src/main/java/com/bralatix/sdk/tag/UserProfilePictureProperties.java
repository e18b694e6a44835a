/*
 * Prints one property of the current user's profile picture image: its URL, data URL, width or
 * height. The `name` configuration property picks which one; `setConfiguration` stores it, and
 * `validateConfiguration` reports a missing or unknown value. On each `eval`, the picture is
 * looked up for the current user. The display type comes from the `displaytype` attribute unless a
 * caller supplies a function. The two static lookups, one for the current principal and one for
 * the current user, share this flow and are public so other tags can reuse them.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ProfilePicture;
import com.bralatix.sdk.view.ProfilePicture.DisplayType;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.function.Function;

/**
 * A tag that supports the reading of the various properties particular to profile picture images
 */
public class UserProfilePictureProperties extends Tag
{

    /** the name property, selecting which image property this tag prints */
    public static final String PROP_NAME_NAME = "name";

    /** the attribute for the display type */
    public static final String ATTR_DISPLAY_TYPE = "displaytype";

    /**
     * The `name` property is matched against these constants by `ObjectsUtil.enumFromString`; an
     * empty or unmatched name gives null instead of a constant.
     */
    private static enum Property
    {
        URL, DATAURL, WIDTH, HEIGHT
    }

    /** the image property this tag prints */
    private volatile Property property;

    /**
     * Looks up the profile picture of the current principal.
     * 
     * @return the profile picture, or null if there is no current principal or it could not be retrieved
     */
    public static final ProfilePicture getProfilePictureForCurrentPrincipal(Tag tag, Scope scope,
            Function<Scope, DisplayType> getDisplayType)
    {
        // With no principal in scope, a missing-object warning is logged and null is returned, so
        // callers must handle a null picture.
        final Principal principal = scope.getCurrent(Principal.class);
        if (principal == null)
        {
            tag.logMissingObjectWarning(scope, Principal.class);
            return null;
        } else
        {
            // A non-null `getDisplayType` function overrides the `displaytype` attribute; passing
            // null makes the tag's own attribute decide.
            DisplayType displayType;
            if (getDisplayType == null)
            {
                displayType = ProfilePicture.DisplayType.fromName(tag.getAttributeValue(ATTR_DISPLAY_TYPE, scope));
            } else
                displayType = getDisplayType.apply(scope);
            try
            {
                return principal.getProfilePicture(scope.getContext(), displayType);
            } catch (AuthenticationException | IOException e)
            {
                // Retrieval failures are logged rather than thrown, so a page keeps rendering and
                // the caller just gets null.
                Debug.logWarning(Debug.sdl, e,
                        "Failed to retrieve " + displayType + " profile picture image for " + principal);
                return null;
            }
        }
    }

    /**
     * Follows the same steps as the principal lookup, but reads the current user from scope and
     * gets the picture through that user's preferences.
     */
    public static final ProfilePicture getProfilePictureForCurrentUser(Tag tag, Scope scope,
            Function<Scope, DisplayType> getDisplayType)
    {
        final User user = scope.getCurrentUser();
        if (user == null)
        {
            tag.logMissingObjectWarning(scope, User.class);
            return null;
        } else
        {
            DisplayType displayType;
            if (getDisplayType == null)
            {
                displayType = ProfilePicture.DisplayType.fromName(tag.getAttributeValue(ATTR_DISPLAY_TYPE, scope));
            } else
                displayType = getDisplayType.apply(scope);
            try
            {
                return user.getUserPreferences(scope.getContext()).getProfilePicture(displayType);
            } catch (AuthenticationException | IOException e)
            {
                Debug.logWarning(Debug.sdl, e,
                        "Failed to retrieve " + displayType + " profile picture image for " + user);
                return null;
            }
        }
    }

    /**
     * A true return means a problem was found and reported on `errorStream`; false means the
     * `name` property maps to a known `Property`.
     */
    @Override
    public boolean validateConfiguration(Configuration testConfig, PrintWriter errorStream)
    {
        final String name = SimpleProperties.loadString(testConfig, PROP_NAME_NAME, "");
        final Property prop = ObjectsUtil.enumFromString(Property.class, name, null);
        if (prop == null)
        {
            errorStream.println("Missing or invalid value for " + PROP_NAME_NAME + "= configuration property.");
            return true;
        } else
            return false;
    }

    @Override
    public void setConfiguration(Configuration config)
    {
        super.setConfiguration(config);
        // The same `enumFromString` parsing as in validation, so any name rejected there leaves
        // `property` null here.
        property = ObjectsUtil.enumFromString(Property.class, SimpleProperties.loadString(config, PROP_NAME_NAME, ""), null);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        // When no picture could be found, nothing is printed.
        final ProfilePicture pic = getProfilePicture(scope);
        if (pic == null)
            return;
        final Icon image = pic.getImage();
        switch (property)
        {
        case URL:
            out.print(image.getImageURL(scope.getCurrentUrlGenerator()));
            break;
        case DATAURL:
            // Unlike the other cases, the data URL goes through `printIfNotEmpty` rather than
            // being printed directly.
            printIfNotEmpty(out, image.getDataUrl());
            break;
        case WIDTH:
            out.print(image.getWidth());
            break;
        case HEIGHT:
            out.print(image.getHeight());
            break;
        }
    }

    /**
     * Always resolves against the current user with a null callback, so the `displaytype`
     * attribute picks the image size.
     */
    protected final ProfilePicture getProfilePicture(Scope scope)
    {
        return getProfilePictureForCurrentUser(this, scope, null);
    }

}
