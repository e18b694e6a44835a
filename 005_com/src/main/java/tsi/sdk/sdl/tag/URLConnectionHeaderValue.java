/*
 * Prints one response header from the urlconnection.headermap variable that a URLConnection tag
 * leaves in scope, chosen by the name attribute. A blank name prints nothing, and a missing map
 * only logs a warning.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Prints the value of the named header from the urlconnection.headermap variable in scope.
 */
public final class URLConnectionHeaderValue extends Tag {

    public static final String ATTR_HEADERNAME = "name";

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        String name = getAttributeValue(ATTR_HEADERNAME, scope);
        if (StringUtils.isBlank(name)) {
            return;
        }

        Map<?, ?> headers = scope.getVariable("urlconnection.headermap", Map.class);
        if (headers == null) {
            logMissingObjectWarning(scope, Map.class, "No urlconnection.headermap variable in scope");
            return;
        }

        // An exact key lookup; an absent header prints nothing.
        Object value = headers.get(name);
        if (value != null) {
            out.print(value);
        }
    }
}
