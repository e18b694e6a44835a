package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ProfilePicture;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Expose the current user's profile picture as properties (such as the URL to the image).
 * <p>
 * <b>TAG </b>: <tt>user:profilepictureproperties</tt>
 * <p>
 * One property is required in the configuration object:
 * <table>
 * <tr>
 * <th></th>
 * <th>property</th>
 * <th>meaning</th>
 * <th>valid values</th>
 * </tr>
 * <tr>
 * <td>1</td>
 * <td>{@value #PROP_NAME_NAME}</td>
 * <td>the name of the profile picture property to expose</td>
 * <td><table>
 * <tr>
 * <th>value</th>
 * <th>description</th>
 * </tr>
 * <tr>
 * <td>{@value com.bralatix.sdk.sdl.tag.UserProfilePictureProperties.Property#URL}</td>
 * <td>the URL for the the current <tt>displaytype</tt>'s visible size. This property will not be
 * written if the desired size is absent for the current user</td>
 * </tr>
 * <tr>
 * <td>{@value com.bralatix.sdk.sdl.tag.UserProfilePictureProperties.Property#DATAURL}</td>
 * <td>the data: URL for the current <tt>displaytype</tt>. This property will not be written if the
 * desired size is absent for the current user</td>
 * </tr>
 * <tr>
 * <td>{@value com.bralatix.sdk.sdl.tag.UserProfilePictureProperties.Property#WIDTH}</td>
 * <td>the width (in pixels) of the specified picture. This property will not be written if the
 * desired size is absent for the current user</td>
 * </tr>
 * <tr>
 * <td>{@value com.bralatix.sdk.sdl.tag.UserProfilePictureProperties.Property#HEIGHT}</td>
 * <td>the height (in pixels) of the specified picture. This property will not be written if the
 * desired size is absent for the current user</td>
 * </tr>
 * </table>
 * </td>
 * </tr>
 * </table>
 * <p>
 * The following attribute is supported:
 * <table>
 * <tr>
 * <th></th>
 * <th>attribute</th>
 * <th>meaning</th>
 * <th>valid values</th>
 * </tr>
 * <tr>
 * <td>1</td>
 * <td>{@value #ATTR_DISPLAY_TYPE}</td>
 * <td>the size of the picture to write</td>
 * <td><table>
 * <tr>
 * <th>value</th>
 * <th>description</th>
 * </tr>
 * <tr>
 * <td>{@link com.bralatix.sdk.view.ProfilePicture.DisplayType#AVAILABLE}</td>
 * <td>Will use any suitable profile picture available, regardless of the specific size desired. See
 * {@link ProfilePicture.DisplayType#AVAILABLE} for details.</td>
 * </tr>
 * <tr>
 * <td>{@link com.bralatix.sdk.view.ProfilePicture.DisplayType#VISIBLE}</td>
 * <td>a general purpose image suitable for general display throughout the Traction UI</td>
 * </tr>
 * <tr>
 * <td>{@link com.bralatix.sdk.view.ProfilePicture.DisplayType#AVATAR}</td>
 * <td>a smaller image suitable for use in a lists of people before the name, such as the
 * recipient-list control in an editor</td>
 * </tr>
 * <tr>
 * <td>{@link com.bralatix.sdk.view.ProfilePicture.DisplayType#COMPOSE}</td>
 * <td>an image suitable for use in the message compose area</td>
 * </tr>
 * <tr>
 * <td>{@link com.bralatix.sdk.view.ProfilePicture.DisplayType#THUMBNAIL}</td>
 * <td>the smallest available display to the user. In practice this will be identical to COMPOSE.
 * </td>
 * </tr>
 * </table>
 * <p>
 * Default value is {@link com.bralatix.sdk.view.ProfilePicture.DisplayType#VISIBLE}.
 * </td>
 * </tr>
 * </table>
 */
public class UserProfilePictureProperties extends Tag {

    /**
     * The name of the property to write.
     */
    public static final String PROP_NAME_NAME = "name";

    private enum Property {
        URL, DATAURL, WIDTH, HEIGHT
    };

    /**
     * An optional attribute specifying the size of the picture property to expose.
     */
    public static final String ATTR_DISPLAY_TYPE = "displaytype";
    /**
     * Parsed from configuration in setConfiguration; volatile so a reconfigured value is seen by
     * evaluating threads.
     */
    private volatile Property property;

    /**
     * The profile picture to use.
     */
    protected final ProfilePicture getProfilePicture(Scope scope) {
        return getProfilePicture(this, scope);
    }

    /**
     * Static so other tags can resolve a picture through their own display type attribute.
     */
    protected static final ProfilePicture getProfilePicture(Tag tag, Scope scope) {
        ProfilePicture ret = null;
        final User curUser = scope.getCurrentUser();
        // Without a current user there is no picture and callers get null.
        if (curUser != null) {
			// A missing displaytype attribute passes null to the name lookup, which supplies the
			// default type.
			ret = curUser.getUserPreferences().getProfilePicture(
					ProfilePicture.DisplayType.getDisplayTypeFromName(tag
							.getAttributeValue(ATTR_DISPLAY_TYPE, scope, null)));
        }

        return ret;
    }

    @Override
    public boolean validateConfiguration(final Configuration testConfig, final PrintWriter errorStream) {
        // An empty default makes a missing name fail the enum lookup, just like an unknown one.
        final String str = SimpleProperties.loadString(testConfig, PROP_NAME_NAME, "");

        final Property prop = ObjectsUtil.enumFromString(Property.class, str, null);
        if (prop == null) {
            errorStream.println("Missing or invalid value for name= configuration property.");
            // True here signals an error was reported; false means the configuration passed.
            return true;
        }

        return false;
    }

    public UserProfilePictureProperties(final Configuration config) {
        super(config);

        // An unknown or missing name leaves the property null, and validateConfiguration is the
        // place that reports it.
        property = ObjectsUtil.enumFromString(Property.class,
                SimpleProperties.loadString(config, PROP_NAME_NAME, ""), null);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {

        final ProfilePicture pic = getProfilePicture(scope);

        // With no picture nothing is printed for any property.
        if (pic == null) {
            return;
        }

        switch (property) {
        case URL:
            // Made fully qualified so the URL works outside the current page, for example in
            // email.
            out.print(scope.getCurrentUrlGenerator().fullyQualify(pic.getURL()));
            break;
        case DATAURL:
                // XXX probably should cache this value so can supply it to width and height callers
			try {
				// The icon is fetched on each evaluation and needs the user's access; a failure is
				// only logged and prints nothing.
				write_if_not_null(out, pic.getIcon(scope.getContext())
						.getDataUrl());
			} catch (AuthenticationException e) {
				Debug.logWarning(Debug.sdl, e,
						"Failed to retrieve data: URL for profile picture image "
								+ pic);
			}
            break;
        case WIDTH:
            // Width and height print whatever the picture reports for the chosen display type.
            out.print(pic.getWidth());
            break;
        case HEIGHT:
            out.print(pic.getHeight());
            break;
        default: // should never happen
        }
    }

}
