/*
 * Boolean tag giving canChangePassword for the UserPermissions bound to "current.UserPermissions",
 * logging and returning false when the lookup or call throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.UserPermissions;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Generated tag implementation.
 */
public final class UserPermissions_ChangePassword  extends BooleanTag {

  public final boolean isTrue(Scope scope){
    try  {
      return ((UserPermissions)scope.getVariable("current.UserPermissions", UserPermissions.class)).canChangePassword();
    } catch (NullPointerException n) {
      logMissingObjectWarning(scope, n);
    } catch (RuntimeException rte) {
      logWarning(scope, rte, "Unexpected SDL tag evaluation error");
    }
    // Only exceptions lead here; a successful call returns its own result from inside the try.
    return false;
  }
}
