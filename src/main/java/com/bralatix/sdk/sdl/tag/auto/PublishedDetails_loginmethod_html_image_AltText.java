/*
 * Writes the alt text of the image belonging to the scope's current LoginMethod.PublishedDetails,
 * using the inherited Tag write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.LoginMethod;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PublishedDetails_loginmethod_html_image_AltText extends Tag
{
  public PublishedDetails_loginmethod_html_image_AltText(Configuration a_configuration)
  {
    super(a_configuration);
  }

  public final void eval(Scope a_scope, PrintWriter a_out)
  {
    // If getImage returns null, the chained call throws inside the supplier, so the exception
    // arises within the helper call.
    writeNonEmptyWithDefaultErrorHandling(a_scope, a_out,
      () -> a_scope.getCurrent(LoginMethod.PublishedDetails.class).getImage().getAltText());
  }
}
