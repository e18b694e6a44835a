/*
 * Template tag that reads its level attribute, turns it into a request LogLevel and sets that
 * level on the current request through the scope's Context_.
 */
package tsi.http.tag;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.http.TsiServletRequest.LogLevel;
import tsi.sdk.Context_;

public final class RequestLogLevelTag extends Tag {

    public static final String ATTR_LEVEL = "level";

    @Override
    public final void eval(Scope s, PrintWriter out) throws IOException {
        final LogLevel level = getLogLevel(s);
        if (level != null) {
            ((Context_) s.getContext()).req.setLogLevel(level);
        }
    }

    private final LogLevel getLogLevel(Scope s) {

        final String attrValue = getAttributeValue(ATTR_LEVEL, s);
        // A non-numeric value yields Integer.MIN_VALUE, which is still looked up as a code; when
        // no code matches, the text is tried as an enum constant name, falling back to NORMAL.
        final int levelCode = NativeTypeConversion.string2int(attrValue, Integer.MIN_VALUE);

        final LogLevel fromCode = LogLevel.fromCode(levelCode, null);
        if (fromCode != null) {
            return fromCode;
        }

        return ObjectsUtil.enumFromString(LogLevel.class, attrValue, LogLevel.NORMAL);
    }

}
