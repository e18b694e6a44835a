/*
 * Looks up a localized message by its key= attribute, with optional bundle= and default=, and
 * prints it. When arg= attributes are present, each is evaluated in the scope and the message is
 * run through MessageFormat with those values. getLocalizedString resolves the text, and eval
 * picks plain or formatted output. getFormattedString turns a malformed pattern into an HTML
 * comment instead of an exception. A missing key logs a warning and prints nothing.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Stream;

/**
 * Retrieves a string from a resource bundle and optionally formats it. See
 * {@link MessageFormat#format(String, Object...)} for details.
 *
 */
public class i18nMsg extends Tag {

	public i18nMsg(Configuration config) {
		super(config);
	}

	public static final String ATTR_BUNDLE = "bundle";
	public static final String ATTR_KEY = "key";
	public static final String ATTR_ARG = "arg";
	public static final String ATTR_DEFAULT = "default";

	protected String getLocalizedString(Scope scope) {
		String msgKey = getAttributeValue(ATTR_KEY, scope);

		// Without a key there is nothing to look up; the null result makes eval print nothing.
		if (msgKey == null) {
			logWarning(scope, null, "i18n.msg requires a key= attribute.");
			return null;
		}

		String bundle = getAttributeValue(ATTR_BUNDLE, scope);
		String def = getAttributeValue(ATTR_DEFAULT, scope);

		// A default is passed only when the template supplied one, so the lookup's own fallback
		// applies otherwise.
		if (def == null) {
			return i18n.msg(bundle, msgKey);
		}
		else {
			return i18n.msg(bundle, msgKey, def);
		}
	}

	/**
	 * Formats the string with the given arguments; on a bad format, logs the
	 * error and returns an HTML comment describing it.
	 */
	private final String getFormattedString(Scope scope, String formatString, Object ... formatOptions) {
		try {
			return MessageFormat.format(formatString, formatOptions);
		}
		catch (IllegalArgumentException illegalArgument) {
			Debug.logError(illegalArgument, "Failed to make a MessageFormat for " + formatString, scope);
			// The error is written into the output as an HTML comment, so the page still renders.
			return "<!-- error: " + illegalArgument.getMessage() + "-->";
		}
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		String result = getLocalizedString(scope);

		// A null from getLocalizedString means there is nothing to print or format.
		if (result == null) {
			return;
		}

		List<Attribute> argAttributeList = getAttributesByName(ATTR_ARG);
		// With no arg= attributes the text is printed raw, so quote and brace escapes are not
		// processed here.
		if (argAttributeList.isEmpty()) {
			out.print(result);
		}
		else {
			Stream<Attribute> argAttributes = argAttributeList.stream();

			Object[] args;
			// Args keep the order of the arg= attributes and are evaluated as Strings, so "Hi {0}"
			// with arg="Ann" prints "Hi Ann".
			args = argAttributes.map(a -> a.eval(scope)).toArray(String[]::new);
			out.print(getFormattedString(scope, result, args));
		}
	}
}
