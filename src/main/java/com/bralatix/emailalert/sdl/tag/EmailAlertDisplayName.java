/*
 * Template tag that prints the display name of the email alert current in the scope.
 */
package com.bralatix.emailalert.sdl.tag;

import com.bralatix.emailalert.EmailAlert;

import java.io.PrintWriter;

public final class EmailAlertDisplayName extends com.bralatix.sdk.sdl.Tag
{
  public EmailAlertDisplayName(final com.bralatix.sdk.Configuration config)
  {
    super(config);
  }

  @Override
  public final void eval(final com.bralatix.sdk.sdl.Scope scope, final PrintWriter out) throws java.io.IOException
  {
    // Writes nothing when no alert is current in scope.
    final EmailAlert alert = scope.getCurrent(EmailAlert.class);
    // The display name is resolved with the scope's context, unlike the plain name printed by
    // EmailAlertName.
    if (alert != null) out.print(alert.getDisplayName(scope.getContext()));
  }
}
