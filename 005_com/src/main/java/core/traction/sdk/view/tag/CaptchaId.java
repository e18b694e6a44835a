package core.traction.sdk.view.tag;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.CaptchaServlet;

/**
 * SDL object to return the current Captcha ID.
 * <p>
 * This method will only generate a new ID the first time that it is called during a request.
 */
public final class CaptchaId extends Tag {

    /**
     * When the attribute is absent or unparsable, audio defaults to false.
     */
    private static final String ATTR_AUDIO = "audio";

    public static final String getCurrentCaptchaId(Scope scope) {
        // The id lives in a global variable, so every captcha tag in the same scope tree shares
        // one id.
        return scope.getGlobalVariable("captcha.id", String.class);
    }

    public static final void setCurrentCaptchaId(Scope scope, String id) {
        scope.setGlobalVariable("captcha.id", id);
    }

    public static final String getOrCreateCaptchaId(boolean audio, Scope scope) {
        String id = getCurrentCaptchaId(scope);
        if(id == null) {
            // The audio flag only matters for the first call; later calls reuse the stored id
            // whatever audio they ask for.
            id = tsi.CaptchaServlet.create(audio);
            setCurrentCaptchaId(scope, id);
        }
        return id;
    }

    /**
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
     */
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        out.print(getOrCreateCaptchaId(audio(scope), scope));
    }

    /**
     * Should the captcha contain audio instructions too?
     *
     * @param  scope the scope to evaluate from
     * @return       <code>true</code> if audio should be included as well
     */
    private final boolean audio(Scope scope) {
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_AUDIO, scope), false);
    }
}
