/*
 * Condition that is true only when an alert is current, the context user is a named account, and
 * the alert reports that its configuration links should be shown.
 */
package com.bralatix.emailalert.sdl.tag;

import com.bralatix.emailalert.EmailAlert;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Determine whether or not alert configuration links should be shown.
 */
public final class EmailAlertShowConfigLinks extends BooleanTag
{
  public EmailAlertShowConfigLinks(final Configuration config)
  {
    super(config);
  }

  @Override
  public final boolean isTrue(final Scope scope)
  {
    final EmailAlert alert = scope.getCurrent(EmailAlert.class);
    // A missing alert just makes the condition false, with no warning logged.
    if (alert == null) return false;

    if (scope.getContext().getUser().isNamedAccount()) return alert.showConfigurationLinks(scope.getContext());
    return false;
  }

}
