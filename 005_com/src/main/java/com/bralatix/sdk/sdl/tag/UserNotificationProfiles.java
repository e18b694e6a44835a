package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.event.NotificationProfile;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Loop over the notification profiles.
 * 
 * <h2>Variables</h2>
 * <ul>
 * 
 * <li>current.NotificationProfile, exposing a
 * {@link com.bralatix.sdk.event.NotificationProfile}: the
 * current notification profile.</li>
 * </ul>
 */
public class UserNotificationProfiles extends LoopTag
{
    public UserNotificationProfiles(Configuration config) {
        super(config);
    }

  @Override
  public void eval(Scope scope, PrintWriter out) throws IOException
  {
    // No null check on the user, so a missing current user fails with an exception here.
    final User user = scope.getCurrentUser();
    final NotificationProfile[] profiles = user.getUserPreferences()
        .getNotificationProfiles();
    if (profiles != null) {
      // how long until we give up?
      int loopcounter = 0;
      final int max = getMaxAttribute(scope);

      // Children run in a child scope, so the loop variable does not leak into the caller.
      final Scope s = scope.create(this);

      // The skip attribute sets the start index; a skip past the end runs no iterations.
      for (int i = getSkipAttribute(scope); i < profiles.length; i++) {
        // break out of the loop if we hit a stopping point.
        boolean hasNext = (((i + 1) < profiles.length));
        // The counter counts shown items from zero, apart from any skipped ones, and is checked
        // against max.
        if (!shouldContinueLoop(loopcounter++, hasNext, s, max)) {
          break;
        }

        s.setVariable("current.NotificationProfile", profiles[i]);

        // evaluate our children
        evalChildren(s, out);
      }

      // Called with the shown count so "none" content can appear when nothing was shown.
      evalNones(loopcounter, s, out);
    }
  }

}
