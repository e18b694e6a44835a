/*
 * Renders a captcha as an HTML icon image: getIcon gets the scope's captcha id from CaptchaId,
 * passing false, and hands that id to CaptchaServlet to build the icon.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Icon;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.HTMLIconImage;

import tsi.CaptchaServlet;

public final class HTMLCaptchaImage
        extends HTMLIconImage
{

  public HTMLCaptchaImage(Configuration config) {
    super(config);
  }
    @Override
    protected final Icon getIcon(Scope scope) {
        return CaptchaServlet.createIcon(
                CaptchaId.getOrCreateCaptchaId(false, scope));
    }

}
