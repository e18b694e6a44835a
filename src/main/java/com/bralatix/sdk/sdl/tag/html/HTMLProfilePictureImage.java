package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.UserProfilePictureProperties;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.view.ProfilePicture;

/**
 * Includes the profile picture of a user or thing into the frontend.
 */
public class HTMLProfilePictureImage extends AbstractHTMLIconImage {
    
    /**
     * The name of the configuration property, and of the attribute, indicating from whom
     * the profile picture should be obtained. A value of "principal" selects the current
     * principal; any other value selects the current user.
     * 
     * The configuration value, if any, overrides whatever the attribute says in the template.
     */
    public static final String PROP_NAME_TARGET = "target";
    
    /**
     * volatile so a target loaded by setConfiguration is seen by threads evaluating the tag.
     */
    private volatile String targetFromConfig;
    
    /**
     * Captures the target= property from the configuration.
     */
    public HTMLProfilePictureImage(Configuration config) {
        super(config);
        // A blank configuration value becomes null, letting the template attribute decide.
        targetFromConfig = SimpleProperties.loadTrimmedOrNull(config, PROP_NAME_TARGET);
    }
    
    /**
     * If the profile picture is available, then creates a scaled instance according to
     * the maximum dimensions, otherwise returns null. If the maximum dimensions is absent, then
     * returns the profile picture's image unscaled.
     */
    @Override
    protected final Icon getIcon(Scope scope) {
        ProfilePicture picture = getProfilePicture(scope);
        if (picture == null) {
            return null; // no icon available
        } else {
            Dimensions<Integer> maxDimensions = getMaximumDimensions(scope);
            Icon icon = picture.getImage();
            // Without max dimensions the picture's image is returned unscaled.
            if (maxDimensions != null) {
                // scale the image to meet the max dimensions
                return icon.getScaled(maxDimensions);
            } else {
                return icon;
            }
        }
    }
    
    /**
     * By default, uses the profile picture's display name, but extending classes could
     * change that to suit their needs.
     */
    @Override
    protected String getDefaultImageDialogTitle(Scope scope, Icon icon) {
        ProfilePicture picture = getProfilePicture(scope);
        if (picture == null) {
            return null;
        } else {
            return picture.getOwnerDisplayName();
        }
    }
    
    protected ProfilePicture getProfilePicture(Scope scope) {
        // Any value other than "principal", including the default "", selects the current user;
        // the value is matched with case.
        switch(getTarget(scope)) {
        case "principal":
            return UserProfilePictureProperties.getProfilePictureForCurrentPrincipal(this, scope, this::getDisplayType);
        case "user":
        default:
            return UserProfilePictureProperties.getProfilePictureForCurrentUser(this, scope, this::getDisplayType);
        }
    }
    
    protected String getTarget(Scope scope) {
        // check the configuration first
        if (targetFromConfig != null) {
            return targetFromConfig;
        } else {
            // Defaults to "" so the switch never receives null, which would throw.
            return getAttributeValue(PROP_NAME_TARGET, scope, "");
        }
    }
    
    protected ProfilePicture.DisplayType getDisplayType(Scope scope) {
        return ProfilePicture.DisplayType.fromName(getAttributeValue("displaytype", scope));
    }
    
    @Override
    protected boolean shouldOmitFromHtmlAttributes(Scope scope, String attrName) {
        // Exact, case-sensitive match, unlike the base class's case-insensitive exclusions.
        if ("displaytype".equals(attrName)) {
            return true;
        }
        return false;
    }
    
    @Override
    protected Icon getAlternativeIconForImageDialog(Scope scope) {
        ProfilePicture picture;
        switch(getTarget(scope)) {
        case "principal":
            // The dialog always uses the LARGE display type, whatever displaytype= says.
            picture = UserProfilePictureProperties.getProfilePictureForCurrentPrincipal(this, scope, (s) -> ProfilePicture.DisplayType.LARGE);
            break;
        case "user":
        default:
            picture = UserProfilePictureProperties.getProfilePictureForCurrentUser(this, scope, (s) -> ProfilePicture.DisplayType.LARGE);
            break;
        }
        
        if (picture == null) {
            return null;
        } else {
            return picture.getImage();
        }
    }
    
}
