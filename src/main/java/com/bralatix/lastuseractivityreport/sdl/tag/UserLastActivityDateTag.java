/*
 * Supplies a date tag with the current user's last-active time, read from the engine's account
 * activity tracker and wrapped as a UTC display date.
 */
package com.bralatix.lastuseractivityreport.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.AbstractDateTag;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.util.Date;

public final class UserLastActivityDateTag extends AbstractDateTag {

  public UserLastActivityDateTag(final Configuration config) {
    super(config);
  }

  @Override
  protected final UTCDisplayDate getUTCDisplayDate(final Scope scope) {
    final User user = scope.getCurrentUser();
    if (user == null) {
      logMissingObjectWarning(scope, User.class);
      return null;
    }
    // Casting through Object lets the SDK user reach the journal's user type; this throws a
    // ClassCastException at runtime if the object is not a User_.
    final Date lastActive = Engine.journal.accountActivityTracker().getLastActive((User_) (Object) user);
    // No recorded activity gives null, like a missing user, but logs no warning.
    if (lastActive == null) {
      return null;
    }
    return SimplestUTCDisplayDate.createDefaultInstance(lastActive);
  }

}
