/*
 * A Slide user role whose URI is a Slide path and which wraps a Traction User_ resolved from a
 * principal string. toString and equals go by the wrapped user, so two instances with different
 * URIs but the same user compare equal.
 */
package tsi.file.webdav.slide;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.util.Objects;

import org.apache.slide.common.Uri;

import slideroles.basic.UserRoleImpl;

import tsi.sdk.admin.principal.Principal_;

/**
 * Slide user role backed by a Traction user.
 */
public class TractionUser
  extends UserRoleImpl {

  private static final long serialVersionUID = 3008006726827830130L;
  private User_ user_;

  @SuppressWarnings("deprecation")
  public TractionUser(String principal) {
    // The one-argument form builds the URI as "/users/" plus the principal, e.g. "42" becomes
    // "/users/42".
    this("/users/" + principal, principal);
  }

  public TractionUser(Uri uri, String principal) {
    this(uri.toString(), principal);
  }

  public TractionUser(String uri, String principal) {
    super(uri);

    // "guest" maps to the visitor user, a principal containing ":" is resolved through
    // Principal_.create, and any other value is treated as a user id, e.g. "42" goes to
    // getUserFromId("42"). A null principal throws NullPointerException.
    if (principal.equals("guest"))
      user_ = Engine.atoms.getVisitorUser();
    else if (principal.contains(":"))
      user_ = (User_)Principal_.create(null, principal).getTractionUser();
    else
      user_ = Engine.atoms.getUserFromId(principal);
  }

  public User_ getTractionUser() {
    return user_;
  }

  @Override
  public String toString() {
    // Shows the user's id, or "-" when no user was found.
    return user_ != null ? String.valueOf(user_.getId()) : "-";
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof TractionUser)
      return Objects.equals(user_, ((TractionUser)other).user_);
    return false;
  }

  public String getDisplayName() {
    // Returns an empty string when there is no user or the user is not valid.
    return user_ != null && user_.isValid() ? user_.getDisplayName() : "";
  }

}
