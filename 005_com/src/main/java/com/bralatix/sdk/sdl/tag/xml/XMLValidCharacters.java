/*
 * Evaluates its children into a writer wrapped by XmlUtil.createSafeWriter. The wrapper's safety
 * level is picked from the avoidrestricted= and avoiddiscouraged= attributes. The children share
 * the tag's own scope; only the output writer is swapped.
 */
package com.bralatix.sdk.sdl.tag.xml;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.SingleThreadPrintWriter;
import com.bralatix.sdk.util.XmlUtil;

import java.io.IOException;
import java.io.PrintWriter;

public class XMLValidCharacters extends Tag {
    public static final String ATTR_AVOID_DISCOURAGED = "avoiddiscouraged";
    public static final String ATTR_AVOID_RESTRICTED = "avoidrestricted";

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // true is passed as the fallback, so both flags stay on unless an attribute converts to
        // false.
        final boolean avoidDiscouragedChars = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_AVOID_DISCOURAGED, scope), true);
        final boolean avoidRestrictedChars = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_AVOID_RESTRICTED, scope), true);
        final PrintWriter newOut = SingleThreadPrintWriter.createInstance(XmlUtil.createSafeWriter(out,
                XmlUtil.CharacterSafetyLevel.getMinimal(avoidRestrictedChars, avoidDiscouragedChars)));
        evalChildren(scope, newOut);
        // Flushing pushes anything the wrappers still hold through to out before the tag returns.
        newOut.flush();
    }
}
