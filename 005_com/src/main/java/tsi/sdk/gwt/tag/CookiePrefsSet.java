/*
 * A tag that stores one name/value pair in the current request's cookie preferences; it writes
 * nothing to the output writer.
 */
package tsi.sdk.gwt.tag;

import com.bralatix.gwt.traction.client.util.CookiePrefs;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.http.TsiServletRequest;

/**
 * Sets user-specific cookie attribute values.
 */
public class CookiePrefsSet extends Tag
{
	@Override public final void eval(Scope scope, PrintWriter writer) throws IOException
	{
		String name = getAttributeValue("name", scope);
		String value = getAttributeValue("value", scope);
		// Both attributes are required; if either one resolves to null, the tag quietly does
		// nothing.
		if (name == null || value == null) { return; }
		TsiServletRequest req = (TsiServletRequest) scope.getContext().getRequest();
		CookiePrefs prefs = req.getCookiePrefs();
		prefs.set(name, value);
	}
}
