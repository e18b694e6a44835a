package core.traction.sdk.view.tag.login;

import com.google.common.annotations.Beta;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.LoginMethod;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.EnumSet;
import java.util.Set;

import tsi.auth.AuthProvider;

/**
 * Creates a scope tag which loops across each of the login methods published
 * on this server.
 *
 */
@Beta
public final class LoginMethods extends SimpleIteratorLoopTag<LoginMethod.PublishedDetails> {
  
  /**
   * An optional attribute which lists the {@link LoginMethod.Role roles} you wish
   * to filter these to.
   */
  public final static String ATTR_ROLES = "roles";

  /**
   * Construct with the given configuration.
   * 
   * @param configuration
   */
  public LoginMethods(Configuration configuration) {
    super(configuration);
  }

  // (non-Javadoc)
  // @see com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag#getValues(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.sdl.Scope)
  @Override
  protected final Iterable<? extends LoginMethod.PublishedDetails> getValues(Scope currentScope, Scope newScope) {
    
    final Iterable<? extends LoginMethod.PublishedDetails> publishedLoginMethods = AuthProvider.getCurrentUserDirectory()
        .getAuthenticator().getPublishedLoginMethods(currentScope.getContext());
    
    // filter to the requested roles: but if they
    // didn't provide any, we'll include all
    final Set<LoginMethod.Role> requestedRoles = getRequestedRoles(currentScope);
    // An empty set means either no roles attribute or only unrecognised names. In both cases every
    // published method is returned unfiltered.
    if (requestedRoles.isEmpty()) {
      return publishedLoginMethods;
    } 

    // Iterables.filter returns a lazy view, so the role test runs as the loop iterates, not here.
    return Iterables.filter(publishedLoginMethods, (details) -> requestedRoles.contains(details.getRole()));
  }

  // (non-Javadoc)
  // @see com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag#modifyScope(com.bralatix.sdk.sdl.Scope, java.lang.Iterable, java.lang.Object, int)
  @Override
  protected final void modifyScope(Scope newScope,
      Iterable<? extends LoginMethod.PublishedDetails> values, LoginMethod.PublishedDetails current,
      int count) {
    // Each iteration makes the current method the scope's current PublishedDetails.
    newScope.setCurrent(LoginMethod.PublishedDetails.class, current);
  }

  /**
   * Gets the set of roles requested by the roles attribute of this tag; empty if
   * none were given. Unknown role names are ignored.
   * 
   * @param scope
   * @return
   */
  private final Set<LoginMethod.Role> getRequestedRoles(Scope scope) {
    
    // Because this is an EnumSet, a role named twice is added only once.
    final EnumSet<LoginMethod.Role> roles = EnumSet.noneOf(LoginMethod.Role.class);
    
    final Set<String> permissionNames = SimpleProperties.loadSet(getAttributesAsGetProperty(scope), "roles");
    for (String name : permissionNames) {
      // enumFromString falls back to null for a name with no matching Role, and addIfNotNull skips
      // it.
      CollectionsUtil.addIfNotNull(ObjectsUtil.enumFromString(LoginMethod.Role.class, name, null), roles);
    }
    
   
    return roles;
  }

}
