package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.FilterTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.util.regex.Pattern;

public class RegexReplace extends FilterTag {
	public RegexReplace(Configuration config) {
		super(config);
	}

	public static final String ATTR_REGEX = "regex";
	public static final String ATTR_REPLACE = "replace";

	private volatile PatternProvider patternProvider;

	private static final class PatternWrapper {
		private final Pattern pattern;

		private PatternWrapper(final Pattern pattern) {
			this.pattern = pattern;
		}

		public final Pattern getPattern() {
			return pattern;
		}
	}

	public static final class PatternProvider {
		private final Tag tag;
		private final String attributeName;
		private volatile PatternWrapper cached;

		public PatternProvider(final Tag tag, final String attributeName) {
			this.tag = tag;
			this.attributeName = attributeName;
		}

		public final Pattern getPattern(Scope scope) {
			if (cached != null) {
				return cached.getPattern();
			}
			final Attribute regexPatternAttr = tag.getAttributeByName(this.attributeName);
			if (regexPatternAttr == null) {
				Debug.logWarning(Debug.sdl, "The required attribute "
						+ this.attributeName + " for the tag "
						+ tag.getConfiguration().getName() + " is missing.",
						scope);
				cached = new PatternWrapper(null);
				return null;
			}
			if (regexPatternAttr.isFixedText()) {
				return getOrCreatePattern(scope, regexPatternAttr);
			} else {
				return createPatternFromAttribute(scope, regexPatternAttr);
			}
		}

		private final Pattern createPatternFromAttribute(Scope scope,
				Attribute regexPatternAttr) {
			final String regexPatternSpec = regexPatternAttr.eval(scope);
			Pattern pattern;
			try {
				pattern = Pattern.compile(regexPatternSpec);
			} catch (RuntimeException e) {
				// A poorly formed pattern yields null; for fixed text the null is
				// cached so the pattern is not compiled again.
				Debug.logWarning(Debug.sdl,
						"There was a problem creating a regular expression pattern from the pattern specification \""
								+ regexPatternSpec + "\".", scope);
				pattern = null;
			}
			return pattern;
		}

		private final Pattern getOrCreatePattern(Scope scope,
				Attribute regexPatternAttr) {
			if (cached == null) {
				cached = new PatternWrapper(createPatternFromAttribute(scope,
						regexPatternAttr));
			}
			return cached.getPattern();
		}
	}

	/**
	 * Replaces every match of the regex attribute in the text with the
	 * replace attribute value and returns the new text.
	 * 
	 * @param scope
	 *            the {@link Scope} used to retrieve the attribute values.
	 * @param output
	 *            the String to be modified by the regular expression and the
	 *            replacement value
	 * @return the result of the replacement, or an empty String if the
	 *         replacement or pattern is missing or the replacement fails.
	 */
	@Override
	public String applyFilter(Scope scope, String output) {
		String replace = getAttributeValue(ATTR_REPLACE, scope, null);
		if (replace == null) {
			return "";
		}
		Pattern p = getPattern(scope);
		if (p == null) {
			return "";
		}
		try {
			return p.matcher(output).replaceAll(replace);
		} catch (RuntimeException e) {
			Debug.logWarning(Debug.sdl, e,
					"There was an unexpected error using the pattern \"" + p
							+ "\" against the text \"" + output
							+ "\" with replacement text \"" + replace + "\"",
					scope);
			return "";
		}
	}

	private final Pattern getPattern(Scope scope) {
		if (patternProvider == null) {
			patternProvider = new PatternProvider(this, ATTR_REGEX);
		}
		return patternProvider.getPattern(scope);
	}
}
