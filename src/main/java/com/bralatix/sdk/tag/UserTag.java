package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * Returns a user specified by id, principal, name or id-or-name.
 */
public class UserTag extends AbstractUserTag {
  
  public static final String ATTR_NAME = "name";
  public static final String ATTR_PRINCIPAL = "principal";
  public static final String ATTR_ID = "id";
  public static final String ATTR_ID_OR_NAME = "idOrName";
  
  public static final String PROP_ID_VARIABLE_NAME = "id_variable";
  public static final String PROP_PRINCIPAL_VARIABLE_NAME = "principal_variable";
  public static final String PROP_NAME_VARIABLE_NAME = "name_variable";
  public static final String PROP_NAME_ID_OR_VARIABLE_NAME = "idOrName_variable";
  
  /**
   * Returns user for the given attributes, checking first for attributes,
   * then local/global variables provided in the configuration.
   * 
   * @param tag not null
   * @param scope not null
   * @return User, or null if not found or invalid
   */
  public static final User getUserFromAttributes(Tag tag, Scope scope) {
    // first check for attributes
    User user = getUserFromProperties(scope.getContext(), tag.getAttributesAsGetProperty(scope));
    
    // Variables are consulted only when none of the id, principal, name or idOrName attributes
    // produced a user.
    if (user == null) {
      user = getUserFromVariable(tag, scope);
    }
    
    // Invalid users from either source become null here.
    return HasBasicProperties.invalidToNull(user);
  }
  
  public static final User getUserFromVariable(Tag tag, Scope scope) {
    Configuration tagConfig = tag.getConfiguration();
    Context context = scope.getContext();
    
    String varName;
    String id = null;
    
    // Sources are tried in order: id, principal, name, then idOrName. The first configured
    // variable holding a value wins, even if the user it yields turns out to be invalid.
    varName = SimpleProperties.loadString(tagConfig, PROP_ID_VARIABLE_NAME, null);
    
    if (varName != null) {
      id = SimpleProperties.loadString(scope, varName);
    }
    
    if (id != null) {
      // An unparsable id becomes -1 rather than throwing.
      return context.getSdkFactory().createUser(NativeTypeConversion.string2int(id, -1));
    }
    
    varName = SimpleProperties.loadString(tagConfig, PROP_PRINCIPAL_VARIABLE_NAME);
    String principalEncoding = null;
    if (varName != null) {
      principalEncoding = SimpleProperties.loadString(scope, varName);
    }
    
    if (principalEncoding != null) {
      return context.getSdkFactory().createUserFromPrincipalEncoding(principalEncoding);
    }
    
    varName = SimpleProperties.loadString(tagConfig, PROP_NAME_VARIABLE_NAME);
    String name = null;
    if (varName != null) {
      // When a name variable is configured but holds no value, the current user's name is used,
      // if there is a current user.
      name = SimpleProperties.loadString(scope, varName, getCurrentUserName(scope));
    }
    
    if (name != null) {
      return context.getSdkFactory().createUser(name);
    }
    
    varName = SimpleProperties.loadString(tagConfig, PROP_NAME_ID_OR_VARIABLE_NAME);
    String idOrName = null;
    if (varName != null) {
      idOrName = SimpleProperties.loadString(scope, varName, getCurrentUserName(scope));
    }
    
    if (idOrName != null) {
      return context.getSdkFactory().createUserFromIdOrName(idOrName);
    }
    
    return null;
  }
  
  /** The current user's name, or null when the scope has no current user. */
  private static String getCurrentUserName(Scope scope) {
    User currentUser = scope.getCurrentUser();
    return currentUser != null ? currentUser.getName() : null;
  }
  
  /**
   * Attributes are checked in the same order as the variables. Each attribute is passed through
   * invalidToNull.
   */
  public static final User getUserFromProperties(Context context, GetProperty get) {
    String id = SimpleProperties.loadString(get, ATTR_ID);
    
    if (id != null) {
      return HasBasicProperties.invalidToNull(context.getSdkFactory().createUser(NativeTypeConversion.string2int(id, -1)));
    } 
    
    String principalEncoding = SimpleProperties.loadString(get, ATTR_PRINCIPAL);
    
    if (principalEncoding != null) {
      return HasBasicProperties.invalidToNull(context.getSdkFactory().createUserFromPrincipalEncoding(principalEncoding));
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
  
  public UserTag(Configuration config) {
    super(config);
  }

  @Override
  protected User getUser(Scope scope) {
    return getUserFromAttributes(this, scope);
  }
  
}
