package com.bralatix.sdk.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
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

import org.apache.commons.lang3.StringUtils;

/**
 * Defines a set of tags that output properties of the current <code>User</code>'s profile picture image.
 * The <code>name</code> configuration property must be one of the following:
 * 
 * <ul>
 * <li>{@code URL}, the URL of the ProfilePicture image</li>
 * <li>{@code DATAURL}, the data: URL of the ProfilePicture image</li>
 * <li>{@code WIDTH}, the width of the ProfilePicture image</li>
 * <li>{@code HEIGHT}, the height of the ProfilePicture image</li>
 * </ul>
 */
public class UserProfilePictureProperties extends Tag {
  
  public static final String PROP_NAME_NAME = "name";
  
  // attribute names
  public static final String ATTR_DISPLAY_TYPE = "displaytype";
  
  /**
   * The value of the name configuration property is matched against these constants, so renaming
   * one changes which configuration values are accepted.
   */
  private enum Property {
    URL,
    DATAURL,
    WIDTH,
    HEIGHT;
    
    public static Property loadValidProperty(Configuration config) {
      String propName = SimpleProperties.loadString(config, PROP_NAME_NAME);
      // A blank or absent name fails when the tag is configured rather than when it is evaluated,
      // so a misconfigured tag never reaches eval.
      if (StringUtils.isBlank(propName)) {
        throw ConfiguredElement.missingOrBlankRequiredPropertyException(config, PROP_NAME_NAME);
      }
      
      // Passing null as the default makes an unknown name come back as null, which is reported as
      // a configuration error below.
      Property prop = ObjectsUtil.enumFromString(Property.class, propName, null);
      if (prop == null) {
        throw new ConfigurationException("Missing or invalid value for " + PROP_NAME_NAME + "= configuration property.");
      }
      
      return prop;
    }
  };
  
  /**
   * Helper method that retrieves the ProfilePicture for a Principal automatically picked from the Scope context.
   * If the passed function is null, the <code>displaytype</code> attribute of the Tag is checked to determine
   * which image size is used; otherwise the function is used to pick the <code>DisplayType</code>.
   * Any authentication or I/O errors are logged and a null reference is returned.
   * 
   * @param tag not null (used for logging)
   * @param scope not null
   * @param getDisplayType function used to get DisplayType, or null to check attribute
   * @return ProfilePicture, or null if not available
   */
  public final static ProfilePicture getProfilePictureForCurrentPrincipal(Tag tag, Scope scope, Function<Scope, DisplayType> getDisplayType) {
    Principal principal = scope.getCurrent(Principal.class);
    if (principal == null) {
      tag.logMissingObjectWarning(scope, Principal.class);
      return null;
    }
    
    // The displaytype attribute is read only when no function is passed. A supplied function
    // overrides the attribute completely.
    DisplayType displayType;
    if (null == getDisplayType) {
      displayType = DisplayType.fromName(tag.getAttributeValue(ATTR_DISPLAY_TYPE, scope));
    } else {
      displayType = getDisplayType.apply(scope);
    }
    
    try {
      ProfilePicture pic = principal.getProfilePicture(scope.getContext(), displayType);
      return pic;
    } catch (AuthenticationException | IOException e) {
      Debug.logWarning(Debug.sdl, e, "Failed to retrieve " + displayType + " profile picture image for " + principal);
      return null;
    }
  }
  
  /**
   * Helper method that retrieves the ProfilePicture for the current User of the Scope.
   * If the passed function is null, the <code>displaytype</code> attribute of the Tag is checked to determine
   * which image size is used; otherwise the function is used to pick the <code>DisplayType</code>.
   * Any authentication or I/O errors are logged and a null reference is returned.
   * 
   * @param tag not null (used for logging)
   * @param scope not null
   * @param getDisplayType function used to get DisplayType, or null to check attribute
   * @return ProfilePicture, or null if not available
   */
  public final static ProfilePicture getProfilePictureForCurrentUser(Tag tag, Scope scope, Function<Scope, DisplayType> getDisplayType) {
    // This mirrors the Principal variant, but it reads the picture from the user's preferences
    // rather than from the principal itself.
    User user = scope.getCurrentUser();
    if (user == null) {
      tag.logMissingObjectWarning(scope, User.class);
      return null;
    }
    
    DisplayType displayType;
    if (null == getDisplayType) {
      displayType = DisplayType.fromName(tag.getAttributeValue(ATTR_DISPLAY_TYPE, scope));
    } else {
      displayType = getDisplayType.apply(scope);
    }
    
    try {
      ProfilePicture pic = user.getUserPreferences(scope.getContext()).getProfilePicture(displayType);
      return pic;
    } catch (AuthenticationException | IOException e) {
      Debug.logWarning(Debug.sdl, e, "Failed to retrieve " + displayType + " profile picture image for " + user);
      return null;
    }
  }
  
  private final Property property;
  
  /**
   * Constructor taking configuration.
   */
  public UserProfilePictureProperties(Configuration config) {
    super(config);
    // Resolved once at construction, so every eval of this tag instance prints the same property.
    property = Property.loadValidProperty(config);
  }
  
  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    ProfilePicture pic = getProfilePicture(scope);
    // Nothing is printed when there is no user or picture, so the tag's output is empty rather
    // than an error.
    if (pic == null) {
      return;
    }
    
    Icon image = pic.getImage();
    
    switch (property) {
      case URL:
        out.print(image.getImageURL(scope.getCurrentUrlGenerator()));
        break;
        
      case DATAURL:
        // A data URL may be empty, and then nothing is printed. The other properties are always
        // printed.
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
  
  protected final ProfilePicture getProfilePicture(Scope scope) {
    return getProfilePictureForCurrentUser(this, scope, null);
  }
  
}
