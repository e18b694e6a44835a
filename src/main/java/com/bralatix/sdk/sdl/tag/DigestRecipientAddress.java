/*
 * Prints the address a digest is sent to, HTML-escaped. The static lookup returns null unless the
 * current skin is a digest. Otherwise it prefers a non-blank email URL parameter over the user's
 * preferred address. eval prints only a non-null result.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.skin.Skin;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>Emits the recipient's email address for a digest. The address is provided
 * as:</p>
 *
 * <ul>
 * <li>Current value of <code>email</code> URL parameter,</li>
 * <li>Current user's email address</li>
 * </ul>
 */
public final class DigestRecipientAddress extends Tag {
    public DigestRecipientAddress(Configuration config) {
        super(config);
    }


    private static final String PARAM_NAME_EMAIL_ADDRESS = "email";
    
    
    public static final String getDigestRecipientAddress(Scope scope) {
        Skin skin = scope.getContext().getViewAssembly().getSkin();
        // Outside a digest skin no address applies, and the null return makes eval print nothing.
        if (!skin.isDigest()) {
            return null;
        }
        
        String fromEmailParameter = scope.getContext().getUrl()
                .getParameter(PARAM_NAME_EMAIL_ADDRESS);
        // isBlank treats a null, empty or whitespace-only parameter alike, so each of these falls
        // through to the user's address.
        if (!StringUtils.isBlank(fromEmailParameter)) {
            return fromEmailParameter;
        }
        else {
            return scope.getContext().getUser().getPreferredEmail(scope.getContext());
        }
    }
    
    
    /**
     * @see com.bralatix.sdk.sdl.Tag
     *      #eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
     */
    public final void eval(Scope scope, PrintWriter out)
                    throws IOException {
        
        String recipientAddress = getDigestRecipientAddress(scope);
        if (recipientAddress != null) {
            // Escaping stops characters such as < or & in the address from being read as markup.
            out.print(StringEscapeUtils.escapeHtml4(recipientAddress));
        }
    }
}
