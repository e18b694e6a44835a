/*
 * Template tag that prints the plain name of the email alert current in the scope.
 */
package com.bralatix.emailalert.sdl.tag;

import com.bralatix.emailalert.EmailAlert;
import com.bralatix.sdk.Configuration;

import java.io.PrintWriter;

public final class EmailAlertName extends com.bralatix.sdk.sdl.Tag
{
  public EmailAlertName(final Configuration config)
  {
    super(config);
  }

  @Override
  public void eval(final com.bralatix.sdk.sdl.Scope scope, final PrintWriter out) throws java.io.IOException
  {
    // Unlike EmailAlertDisplayName, no context is passed; the value of getName() is printed as it
    // stands.
    final EmailAlert alert = scope.getCurrent(EmailAlert.class);
    // Writes nothing when no alert is current in scope.
    if (alert != null) out.print(alert.getName());
  }
}
