/*
 * Provides a per-render captcha id kept in the scope's global variable "captcha.id". The id is
 * created through CaptchaServlet on first use and printed by the tag. Other tags, such as the
 * captcha image, share the same id by calling these static methods.
 */
package core.traction.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.CaptchaServlet;

public final class CaptchaId extends Tag {

    private static final String ATTR_AUDIO = "audio";
    
    public static final String getCurrentCaptchaId(Scope scope) {
        return scope.getGlobalVariable("captcha.id", String.class);
    }

    public static final void setCurrentCaptchaId(Scope scope, String id) {
        scope.setGlobalVariable("captcha.id", id);
    }

    /**
     * Only the first call creates an id; later calls return the stored one, so the audio flag
     * passed by later callers has no effect.
     */
    public static final String getOrCreateCaptchaId(boolean audio, Scope scope) {
        String id = getCurrentCaptchaId(scope);
        if (id == null) {
            id = CaptchaServlet.create(audio);
            setCurrentCaptchaId(scope, id);
        }

        return id;
    }

    public CaptchaId(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        out.print(getOrCreateCaptchaId(audio(scope), scope));
    }

    private final boolean audio(final Scope scope) {
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_AUDIO, scope), false);
    }

}
