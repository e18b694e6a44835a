/*
 * Supplies the image of the scope's current LoginMethod.PublishedDetails as the Icon that the
 * AbstractHTMLIconImage base class works with.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.admin.LoginMethod;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.AbstractHTMLIconImage;

public final class PublishedDetails_loginmethod_html_image extends AbstractHTMLIconImage
{
  public PublishedDetails_loginmethod_html_image(Configuration a_configuration)
  {
    super(a_configuration);
  }

  /**
   * The lookup sits inside a supplier handed to the inherited helper, with null as the helper's
   * last argument.
   */
  protected final Icon getIcon(Scope a_scope)
  {
    return getObjectWithDefaultErrorHandling(a_scope,
      () -> a_scope.getCurrent(LoginMethod.PublishedDetails.class).getImage(), null);
  }
}
