/*
 * Writes the getWidthHTML value of the current published details' image as returned, with no
 * String.valueOf conversion.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.LoginMethod;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PublishedDetails_loginmethod_html_image_WidthHTML extends Tag
{
  public PublishedDetails_loginmethod_html_image_WidthHTML(Configuration a_configuration)
  {
    super(a_configuration);
  }

  public final void eval(Scope a_scope, PrintWriter a_out)
  {
    // Both chained getters run only when the helper invokes the supplier.
    writeNonEmptyWithDefaultErrorHandling(a_scope, a_out,
      () -> a_scope.getCurrent(LoginMethod.PublishedDetails.class).getImage().getWidthHTML());
  }
}
