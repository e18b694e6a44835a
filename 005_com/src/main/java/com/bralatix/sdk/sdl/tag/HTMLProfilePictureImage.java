package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.ImageUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ProfilePicture;

/**
 * Renders an &lt;img&gt; tag for the current user's profile picture.
 * <p>
 * <strong>Attributes:</strong>
 * <ul>
 * <li><code>dataurl</code>: if true, use data: URL rather than image URL</li>
 * <li><code>displaytype</code>: specifies size of profile picture to use.</li>
 * <li><code>omitdimensions</code>: if true, then omit the <code>width</code> and <code>height</code>
 * attributes in the generated img tag. 
 * </ul>
 *
 */
public class HTMLProfilePictureImage extends HTMLImage {
    public HTMLProfilePictureImage(Configuration config) {
        super(config);
    }

    /** Attribute name for setting the type of profile picture */
    public static final String ATTR_DISPLAY_TYPE = "displaytype";
    
    /** Attribute name, if set to "true", then width and height attributes will be omitted from the img tag */
    public static final String ATTR_OMIT_DIMENSIONS = "omitdimensions";

    /**
     * Get the profile picture to use for the img tag.
     */
    protected ProfilePicture getProfilePicture(Scope s) {
        ProfilePicture ret = null;
        User currentUser = s.getCurrentUser();
        
        if (currentUser != null) {
            // The display type comes from the attribute and may be null, in which case the lookup
            // by name decides the size.
            ret = currentUser.getUserPreferences().getProfilePicture(
                    ProfilePicture.DisplayType.getDisplayTypeFromName(getAttributeValue(ATTR_DISPLAY_TYPE, s, null)));
        }
        
        return ret;
    }
    
    @Override
    protected String getURL(Scope s) {
        ProfilePicture pic = getProfilePicture(s);
        if (pic == null) return null;
        // If the data: URL fails on authentication, a warning is logged and the code falls back to
        // the normal fully qualified URL.
        if (useDataUrl(s)) {
            try {
                return pic.getIcon(s.getContext()).getDataUrl();
            } catch (AuthenticationException e) {
                Debug.logWarning(Debug.sdl, e, "Failed to retrieve data: URL for profile picture image " + pic);
            }
        }
        // The URL is fully qualified so the image still resolves when the markup is shown outside
        // the current page base.
        return s.getCurrentUrlGenerator().fullyQualify(pic.getURL());
    }
    
    /**
     * @return true if the generated img tag should use a data: URL, false to use an image URL
     */
    protected boolean useDataUrl(Scope s) {
        return NativeTypeConversion.stringToBoolean(getAttributeValue("dataurl", s, null), false);
    }

    @Override
    protected int[] getDimensions(Scope s) {
        // omitdimensions suppresses both attributes, because the width and height getters here
        // always return -1.
        if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_OMIT_DIMENSIONS, s, null), false)) return null;
        // super reads the raw width and height attributes, used as the target when scaling the
        // picture's own size.
        int width = super.getWidth(s), height = super.getHeight(s);
        ProfilePicture pic = getProfilePicture(s);
        if (pic != null) {
            int[] retval = new int[] { pic.getWidth(), pic.getHeight() };
            // With no requested size, the picture's stored size is used as is.
            if (width == -1 && height == -1) return retval;
            int[] scaled = new int[2];
            ImageUtil.scale(retval, new int[] {width, height}, scaled);
            return scaled;
        } else {
            // With no picture, the requested sizes are kept only if at least one was set.
            return (width == -1 && height == -1 ? null : new int[] { width, height });
        }
    }

    /**
     * Final and -1 so that subclasses cannot bypass getDimensions.
     */
    @Override
    protected final int getWidth(Scope s) {
        return -1;
    }

    @Override
    protected final int getHeight(Scope s) {
        return -1;
    }
}
