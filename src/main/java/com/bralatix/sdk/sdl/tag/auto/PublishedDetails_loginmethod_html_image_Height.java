/*
 * Writes the height of the image belonging to the scope's current LoginMethod.PublishedDetails as
 * text, using the inherited Tag write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.LoginMethod;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PublishedDetails_loginmethod_html_image_Height extends Tag
{
  public PublishedDetails_loginmethod_html_image_Height(Configuration a_configuration)
  {
    super(a_configuration);
  }

  public final void eval(Scope a_scope, PrintWriter a_out)
  {
    // String.valueOf turns the height into the text the supplier must return; for example, a
    // height of 32 becomes "32".
    writeNonEmptyWithDefaultErrorHandling(a_scope, a_out,
      () -> String.valueOf(a_scope.getCurrent(LoginMethod.PublishedDetails.class).getImage().getHeight()));
  }
}
