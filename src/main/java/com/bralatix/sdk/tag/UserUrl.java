/*
 * Prints a URL for a user, by default the scope's current user, and chooses which URL from the
 * trimmed type attribute. Each known type maps to its own method on the scope's current URL
 * generator. Any other value is passed to singleUser as a view type. Nothing is printed when there
 * is no user.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class UserUrl extends Tag {
  
  /**
   * Sole attribute, String, the type of URL to output, defaulting to {@value #TYPE_DETAILS}.
   * <ul>
   * <li>{@value #TYPE_PROFILE}</li>
   * <li>{@value #TYPE_DETAILS}</li>
   * <li>{@value #TYPE_PERMALINK}</li>
   * <li>{@value #TYPE_SETTINGS}</li>
   * <li>{@value #TYPE_PREFERENCES}</li>
   * <li>{@value #TYPE_DIGESTSETTINGS}</li>
   * <li>{@value #TYPE_SUBSCRIPTIONS}</li>
   * <li>{@value #TYPE_WATCHLIST}</li>
   * <li>{@value #TYPE_PERSONALINFO}</li>
   * <li>{@value #TYPE_PERMISSIONS}</li>
   * <li>{@value #TYPE_UNSUBSCRIBE}</li>
   * </ul>
   * Any other value is passed on as the view type of a single user URL.
   */
  public static final String ATTR_TYPE = "type";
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

  public UserUrl(Configuration config) {
    super(config);
  }
  
  /**
   * Public and not final, so a subclass can aim the same URL choice at another user. A null result
   * makes eval print nothing.
   */
  public User getUser(Scope scope) {
    return scope.getCurrentUser();
  }
  
  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException {
    User user = getUser(scope);
    if (user == null) return;
    
    // The default is details when the attribute is absent. Trimming lets " settings " match
    // settings, and a blank value becomes the empty string that the details case accepts.
    String type = getAttributeValue(ATTR_TYPE, scope, TYPE_DETAILS).trim();
    
    switch (type) {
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
      // profile and details print the same URL. The empty string is listed here so that a blank
      // type does not reach singleUser.
      case TYPE_PROFILE, TYPE_DETAILS, "":
        out.print(scope.getCurrentUrlGenerator().userDetails(user));
        break;
      case TYPE_PERMALINK:
        out.print(scope.getCurrentUrlGenerator().userPermalink(user));
        break;
      default:
        // For example, type "history" prints singleUser(user, "history").
        out.print(scope.getCurrentUrlGenerator().singleUser(user, type));
        break;
    }
  }
  
}
