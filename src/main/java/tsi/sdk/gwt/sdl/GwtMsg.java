/*
 * Emits a Java string-concatenation fragment that calls a generated i18n accessor, so the tag can
 * sit inside a quoted literal in generated code.
 */
package tsi.sdk.gwt.sdl;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

/**
 * SDL tag that outputs GWT i18n access to a localized string.
 *
 * Ex: <blockquote>`<gwtmsg key="someKey" />`</blockquote>
 *
 */
public class GwtMsg extends Tag {
    public static final String ATTR_BUNDLE="bundle";
    public static final String ATTR_KEY="key";
    public static final String ATTR_ARG="arg";

	public GwtMsg(Configuration config) {
		super(config);
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		String key = getAttributeValue(ATTR_KEY, scope);
		// Without a key, the tag writes an inline error comment in place of code so that
		// generation carries on.
		if(key == null) {
			logMissingObjectWarning(scope, new MissingObjectException("key attribute"));
			out.print("/* I18N ERROR: " + getName() + " requires key= attribute */");
			return;
		}
		String gwtFunction=GwtJavaUtil.getValidGwtJavaIdentifier(key);
		String bundle = getAttributeValue(ATTR_BUNDLE,scope, "core");
		List<Attribute> args = this.getAttributesByName(ATTR_ARG);
		if(args.isEmpty()) {
			// The leading and trailing quote-plus close and reopen the surrounding string literal;
			// for key someKey mapped to identifier someKey and the default bundle core, the output
			// is "+i18n.core.someKey()+".
			out.print("\"+i18n."+bundle+"."+ gwtFunction+"()+\"");
		} else {
			out.print("/* I18N ERROR: " + getName() + " does not currently support args */");
		}
	}
}
