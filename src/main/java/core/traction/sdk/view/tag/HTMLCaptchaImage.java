/*
 * Renders the captcha image as an icon built from the id shared through CaptchaId, creating a
 * non-audio id if no earlier tag made one.
 */
package core.traction.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.AbstractHTMLIconImage;

import tsi.CaptchaServlet;

/**
 * Shows the captcha image for the id from CaptchaId
 */
public final class HTMLCaptchaImage extends AbstractHTMLIconImage {

    public HTMLCaptchaImage(Configuration config) {
        super(config);
    }

    @Override
    protected final Icon getIcon(Scope scope) {
        return CaptchaServlet.createIcon(CaptchaId.getOrCreateCaptchaId(false, scope));
    }
}
