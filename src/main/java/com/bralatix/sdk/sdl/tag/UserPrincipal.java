package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * A simple tag that exposes the user principal
 */
public class UserPrincipal extends BooleanScopeTag
{
    public UserPrincipal(Configuration config)
    {
        super(config);
    }

  /** The scope for the principal. */
  public static final String VAR_PRINCIPAL = "current.Principal";

  /**
   * Set the current principal in the scope.
   * 
   * @param scope The scope.
   * @param principal The principal.
   */
  public static final void setCurrentPrincipal(Scope scope, Principal principal)
  {
    scope.setVariable(VAR_PRINCIPAL, principal);
  }

  /**
   * Get the current principal
   * 
   * @param scope The scope.
   */
  public static final Principal getCurrentPrincipal(Scope scope)
  {
    // Returns null when no principal has been set in this scope.
    return (Principal)scope.getVariable(VAR_PRINCIPAL);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bralatix.sdk.sdl.ScopeTag#isTrue(com.bralatix.sdk.sdl.Scope)
   */
  @Override
  public boolean isTrue(Scope scope)
  {
    User user = scope.getCurrentUser();
 
    // No user or no principal makes the tag false and leaves the variable untouched.
    if (user == null) {
      return false;
    }

    Principal p = user.getPrincipal(scope.getContext());
    if (p == null)
      return false;

    setCurrentPrincipal(scope, p);

    return true;
  }
}
