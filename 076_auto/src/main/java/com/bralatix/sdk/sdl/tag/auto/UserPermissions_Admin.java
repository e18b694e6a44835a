/*
 * Boolean tag true only when the UserPermissions under "current.UserPermissions" report canAdmin;
 * any caught runtime error makes it false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.UserPermissions;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Generated tag implementation.
 */
public final class UserPermissions_Admin  extends BooleanTag {

  public final boolean isTrue(Scope scope){
    try  {
      return ((UserPermissions)scope.getVariable("current.UserPermissions", UserPermissions.class)).canAdmin();
    } catch (NullPointerException n) {
      logMissingObjectWarning(scope, n);
    } catch (RuntimeException rte) {
      logWarning(scope, rte, "Unexpected SDL tag evaluation error");
    }
    // A failed lookup therefore denies rather than grants, since the fallback is false.
    return false;
  }
}
