/*
 * Writes the current skin's stylesheet HTML, passing along an include mode chosen from the tag's
 * attributes.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.IncludeManager;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;

public final class SkinStylesheets extends Tag {
    
    /**
     * The attribute for the inline mode flag. Somewhat redundant given {@link
     * IncludeManager.Mode}. The <tt>mode</tt> attribute takes precedence over this
     * attribute.
     */
    private static final String ATTR_INLINE = "inline";

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        Context context = scope.getContext();
        context.getViewAssembly().getSkin().writeStylesheetsHtml(context, out, getPreferredMode(scope));
    }

    /**
     * Precedence: a recognised mode attribute wins; otherwise inline="true" gives INLINE;
     * otherwise null is passed on to writeStylesheetsHtml.
     */
    private final IncludeManager.Mode getPreferredMode(Scope scope) {
        // An absent or unrecognised mode value gives null here, so the choice falls through to the
        // inline check.
        IncludeManager.Mode preferredMode = ObjectsUtil.enumFromString(IncludeManager.Mode.class, getAttributeValue("mode", scope), null);
        if (preferredMode != null) {
            return preferredMode;
        }
        
        if (NativeTypeConversion.string2boolean(getAttributeValue(ATTR_INLINE, scope), false)) {
            return IncludeManager.Mode.INLINE;
        }
        else {
            return null;
        }
    }

}
