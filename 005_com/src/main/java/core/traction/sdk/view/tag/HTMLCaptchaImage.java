package core.traction.sdk.view.tag;

import com.bralatix.sdk.Icon;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.AbstractHTMLIconImage;

import tsi.CaptchaServlet;

/**
 * Scribe a captcha image tag for a SDL template.
 */
public final class HTMLCaptchaImage extends AbstractHTMLIconImage {

    /*
     * (non-Javadoc)
     * @see com.bralatix.sdk.sdl.tag.html.AbstractHTMLIconImage#getIcon(com.bralatix.sdk.sdl.Scope)
     */
    @Override
    protected final Icon getIcon(Scope scope) {
        // The image always asks for a non-audio captcha, but reuses any id another tag already
        // created.
        return CaptchaServlet.createIcon( CaptchaId.getOrCreateCaptchaId(false, scope));
    }
}
