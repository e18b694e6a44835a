/*
 * Combines several per-user confirmation checks into one: forAny passes a user when at least one
 * check passes, and forAll passes a user only when every check passes. Checks run in list order
 * and stop at the first result that decides the outcome.
 */
package core.traction.sdk.event;

import core.traction.journal.atom.User_;

import java.util.List;
import java.util.Objects;

final class MultiRunListenerAsUserConfirmationCheck implements RunListenerAsUserConfirmationCheck{
  
  static final MultiRunListenerAsUserConfirmationCheck forAny(List<? extends RunListenerAsUserConfirmationCheck> checks) {
    Objects.requireNonNull(checks, "checks list");
    return new MultiRunListenerAsUserConfirmationCheck(checks, true);
  }
  
  static final MultiRunListenerAsUserConfirmationCheck forAll(List<? extends RunListenerAsUserConfirmationCheck> checks) {
    Objects.requireNonNull(checks, "checks list");
    return new MultiRunListenerAsUserConfirmationCheck(checks, false);
  }
  
  private final List<? extends RunListenerAsUserConfirmationCheck> checks;
  
  private final boolean any;

  private MultiRunListenerAsUserConfirmationCheck(List<? extends RunListenerAsUserConfirmationCheck> checks, boolean any) {
    this.checks = checks;
    this.any = any;
  }

  /* (non-Javadoc)
   * @see core.traction.sdk.event.RunListenerAsUserConfirmationCheck#checkRunListenerAsUser(core.traction.journal.atom.User_)
   */
  @Override
  public final boolean checkRunListenerAsUser(User_ user) {
    // Example with checks [false, true]: forAny returns true at the second check, and forAll
    // returns false at the first. An empty list gives false for forAny and true for forAll.
    for (RunListenerAsUserConfirmationCheck check: this.checks) {
      if (check.checkRunListenerAsUser(user)) {
        if (any)
          return true;
      } else if (!any) {
        return false;
      }
    }
    // no any, nothing == false
    if (any)
      return false;
    // we're good
    return true;
  }

}
