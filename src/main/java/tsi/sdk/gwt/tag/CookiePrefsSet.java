/*
 * Tag that stores one cookie preference. It reads the name and value attributes in the current
 * scope and sets that pair on the request's CookiePrefs. Nothing is written to out.
 */
package tsi.sdk.gwt.tag;

import com.bralatix.gwt.traction.client.util.CookiePrefs;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.http.TsiServletRequest;

public class CookiePrefsSet extends Tag {
    public CookiePrefsSet(final Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        final String name = getAttributeValue("name", scope);
        final String value = getAttributeValue("value", scope);
        // If either attribute is missing, the tag quietly does nothing.
        if (name != null && value != null) {
            final TsiServletRequest req = (TsiServletRequest)scope.getContext().getRequest();
            final CookiePrefs prefs = req.getCookiePrefs();
            prefs.set(name, value);
        }
    }
}
