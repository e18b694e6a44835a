package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * Adds a user variable to the current scope based on a set of attributes passed in.
 *
 */
public class UserTag extends BooleanScopeTag {
    public UserTag(Configuration config) {
        super(config);
    }


  /**
   * A user name.
   */
  public static final String ATTR_NAME = "name";

  /**
   * A user principal encoding
   */
  public static final String ATTR_PRINCIPAL = "principal";

  /**
   * The user's internal ID.
   */
  public static final String ATTR_ID = "id";

  /**
   * A user name or internal id.
   */
  public static final String ATTR_ID_OR_NAME = "idOrName";

  /**
   * If a context variable contains the user ID, set it here
   */
  public static final String PROP_ID_VARIABLE_NAME = "id_variable";

  /**
   * If a context variable contains a physical principal encoding, set it here
   */
  public static final String PROP_PRINCIPAL_VARIABLE_NAME = "principal_variable";

  /**
   * If a context variable contains the user name, set it here
   */
  public static final String PROP_NAME_VARIABLE_NAME = "name_variable";

  /**
   * If a context variable contains the user name or id, set it here
   */
  public static final String PROP_NAME_ID_OR_VARIABLE_NAME = "idOrName_variable";

  /**
   * Helper to retrieve a user from a tags own attributes. Null if none found or the User is invalid (not found).
   * 
   * @param tag
   * @param scope
   * @return Null if no user-related attributes found.
   */
  public static final User getUserFromAttributes(Tag tag, Scope scope) {
    // Explicit attributes take precedence; the configured variable names are consulted only if the
    // attributes give no user.
    User u = getUserFromProperties(scope.getContext(), getAttributesAsGetProperty(tag, scope));
    if (u == null) {
      u = getUserFromVariable(tag, scope);
    }
    // Both paths are filtered here, because getUserFromVariable can return invalid users.
    return HasBasicProperties.invalidToNull(u);
  }

  /**
   * Helper to retrieve a user from values in the context location pointed to the provided property names. Use
   * {@link #getUserFromAttributes} instead if the source is a tag attributes and a default variable may be specified.
   * 
   * @param tag
   * @param scope
   * @return
   */
  public static final User getUserFromVariable(Tag tag, Scope scope) {

    Configuration tagConfig = tag.getConfiguration();
    Context context = scope.getContext();

    String userId = null;
    // Sources are tried in a fixed order: id, principal, name, then idOrName; the first variable
    // that holds a value wins, even if that user is invalid.
    String variableName = SimpleProperties.loadString(tagConfig, PROP_ID_VARIABLE_NAME, (String) null);
    if (variableName != null) {
      userId = SimpleProperties.loadString(scope, variableName);
    }
    if (userId != null) {
      // A non-numeric id becomes -1 and yields a user that is later dropped as invalid.
      return context.getSdkFactory().createUser(NativeTypeConversion.string2int(userId, -1));
    }

    variableName = SimpleProperties.loadString(tagConfig, PROP_PRINCIPAL_VARIABLE_NAME);
    String principalEncoding = null;
    if (variableName != null) {
      principalEncoding = SimpleProperties.loadString(scope, variableName);
    }
    if (principalEncoding != null) {
      return context.getSdkFactory().createUserFromPrincipalEncoding(principalEncoding);
    }

    variableName = SimpleProperties.loadString(tagConfig, PROP_NAME_VARIABLE_NAME);
    String userName = null;
    if (variableName != null) {
      // If the named variable is empty, the current user's name is used, so this branch normally
      // produces a user.
      userName = SimpleProperties.loadString(scope, variableName, getCurrentUserName(scope));
    }
    if (userName != null) {
      return context.getSdkFactory().createUser(userName);
    }

    variableName = SimpleProperties.loadString(tagConfig, PROP_NAME_ID_OR_VARIABLE_NAME);
    String userIdOrName = null;
    if (variableName != null) {
      // Same fallback as the name variable; it applies only when a current user is in scope.
      userIdOrName = SimpleProperties.loadString(scope, variableName, getCurrentUserName(scope));
    }
    if (userIdOrName != null) {
      return context.getSdkFactory().createUserFromIdOrName(userIdOrName);
    }
    return null;
  }

  /** The current user's name, or null when the scope has no current user. */
  private static String getCurrentUserName(Scope scope) {
    User currentUser = scope.getCurrentUser();
    return currentUser != null ? currentUser.getName() : null;
  }

  /**
   * Helper to retrieve a user from a raw set of properties (which could be tag attributes too). Returns null if not
   * found OR if the User objec is invalid.
   * 
   * @param context
   * @param get
   * @return
   */
  public static final User getUserFromProperties(Context context, GetProperty get) {

    // The first attribute present decides; later attributes are ignored even when this one
    // resolves to no valid user.
    String idStr = SimpleProperties.loadString(get, ATTR_ID);
    if (idStr != null) {
      return HasBasicProperties.invalidToNull(context.getSdkFactory()
          .createUser(NativeTypeConversion.string2int(idStr, -1)));
    }
    String principalEncoding = SimpleProperties.loadString(get, ATTR_PRINCIPAL);
    if (principalEncoding != null) {
      // Unlike the other branches, this result is not passed through invalidToNull here.
      return context.getSdkFactory().createUserFromPrincipalEncoding(principalEncoding);
    }

    String name = SimpleProperties.loadString(get, ATTR_NAME);
    if (name != null) {
      return HasBasicProperties.invalidToNull(context.getSdkFactory().createUser(name));
    }

    String idOrName = SimpleProperties.loadString(get, ATTR_ID_OR_NAME);
    if (idOrName != null) {
      return HasBasicProperties.invalidToNull(context.getSdkFactory().createUserFromIdOrName(idOrName));
    }
    return null;
  }

  @Override
  public final boolean isTrue(Scope scope) {
    User user = getUser(scope);
    if (user != null) {
      // Replaces the current user for this tag's scope, so child tags see the selected user.
      scope.setCurrentUser(user);
      return true;
    }
    return false;
  }

  /**
   * Overridable method to update which user is selected. Default implementation uses user specified by this tag's
   * attributes.
   * 
   * @param scope
   * @return
   */
  protected User getUser(Scope scope) {
    // Subclasses override this to choose the user some other way; a null result makes the tag
    // false.
    return getUserFromAttributes(this, scope);
  }
}
