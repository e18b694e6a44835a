/*
 * Writes the file name of the image belonging to the scope's current LoginMethod.PublishedDetails,
 * through the inherited Tag write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.LoginMethod;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PublishedDetails_loginmethod_html_image_Filename extends Tag
{
  public PublishedDetails_loginmethod_html_image_Filename(Configuration a_configuration)
  {
    super(a_configuration);
  }

  public final void eval(Scope a_scope, PrintWriter a_out)
  {
    // A null image from getImage makes the supplier throw inside the helper call, not in eval
    // itself.
    writeNonEmptyWithDefaultErrorHandling(a_scope, a_out,
      () -> a_scope.getCurrent(LoginMethod.PublishedDetails.class).getImage().getFilename());
  }
}
