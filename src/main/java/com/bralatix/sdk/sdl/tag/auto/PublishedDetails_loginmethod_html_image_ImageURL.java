/*
 * Writes the URL of the current published details' image, built with the scope's current URL
 * generator, through the inherited Tag write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.LoginMethod;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PublishedDetails_loginmethod_html_image_ImageURL extends Tag
{
  public PublishedDetails_loginmethod_html_image_ImageURL(Configuration a_configuration)
  {
    super(a_configuration);
  }

  public final void eval(Scope a_scope, PrintWriter a_out)
  {
    // getCurrentUrlGenerator is read when the supplier runs, so the URL uses whichever generator
    // the scope holds at that moment.
    writeNonEmptyWithDefaultErrorHandling(a_scope, a_out,
      () -> a_scope.getCurrent(LoginMethod.PublishedDetails.class).getImage().getImageURL(a_scope.getCurrentUrlGenerator()));
  }
}
