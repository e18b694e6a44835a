package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.PrimitiveIterator;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Label-name validation, repair and formatting. Colon and whitespace are legal characters but are
 * restricted by position and adjacency, while the punctuation, quote and control characters listed
 * in isIllegalChar are rejected anywhere.
 */
public final class LabelNameUtil {
	public static final String PROJECT_QUALIFIER_QUOTED_PREFIX_SPLIT = ":\":";
	public static final String PROJECT_QUALIFIER_QUOTED_PREFIX = "\"::";
	private static final String HIERARCHICAL_MARKER_REPLACEMENT = " - ";

	private static abstract class IllegalSpecialCharUsageTestResult {
		private static enum SpecialCharType {
			COLON("colons"),
			WHITESPACE("whitespace");

			private final String desc;

			/**
			 * Whitespace is tested before colon; a code point outside the BMP is never a colon.
			 */
			static final SpecialCharType get(final int codePoint) {
				if (Character.isWhitespace(codePoint)) {
					return WHITESPACE;
				} else if (Character.isBmpCodePoint(codePoint) && ':' == (char) codePoint) {
					return COLON;
				} else {
					return null;
				}
			}

			SpecialCharType(final String desc) {
				this.desc = desc;
			}

			public final String getDescription() {
				return this.desc;
			}
		}

		private static enum IllegalSpecialCharUsageType {
			ILLEGAL_START("Label names may not begin with %s."),
			ILLEGAL_END("Label names may not end with %s."),
			ILLEGAL_CONSECUTIVE_SAME("Label names may not contain consecutive %s."),
			ILLEGAL_CONSECUTIVE_DIFFERENT("Label names may not contain %s followed by %s.");

			private final String message;

			IllegalSpecialCharUsageType(final String message) {
				this.message = message;
			}

			public final String getMessage(final SpecialCharType[] charTypes) {
				return this.message.formatted(Arrays.stream(charTypes).map(SpecialCharType::getDescription).toArray(Object[]::new));
			}
		}

		private static final IllegalSpecialCharUsageTestResult OKAY = new IllegalSpecialCharUsageTestResult() {
			@Override
			public final boolean checkQ() {
				return true;
			}

			@Override
			public final void checkX() {}
		};

		private static final class FailedIllegalSpecialCharUsageTestResult extends IllegalSpecialCharUsageTestResult {
			private final IllegalSpecialCharUsageType resultType;
			private final SpecialCharType[] charTypes;

			private FailedIllegalSpecialCharUsageTestResult(final IllegalSpecialCharUsageType resultType, final SpecialCharType...charTypes) {
				this.resultType = resultType;
				this.charTypes = charTypes;
			}

			@Override
			public final boolean checkQ() {
				return false;
			}

			@Override
			public final void checkX() {
				throw new IllegalArgumentException(this.resultType.getMessage(this.charTypes));
			}
		}

		/**
		 * Precondition: the name is non-empty, because the first code point is read without
		 * hasNext. Both public checks reject blank names before calling this.
		 */
		private static final IllegalSpecialCharUsageTestResult get(final String name) {
			final PrimitiveIterator.OfInt codePoints = name.codePoints().iterator();

			/* Check First Character */ {
				// A one-character name is fully judged here; for example, ":" fails as
				// ILLEGAL_START.
				final SpecialCharType lastType = SpecialCharType.get(codePoints.next());
				if (lastType != null)
					return new FailedIllegalSpecialCharUsageTestResult(IllegalSpecialCharUsageType.ILLEGAL_START, lastType);
			}

			/* Check Interior Characters */ {
				// lastType holds the type of the previous interior code point. The first code
				// point is not carried over because it already passed as an ordinary character.
				// For example, "a::b" fails as consecutive colons and "a: b" as colons followed by
				// whitespace.
				SpecialCharType lastType = null;
				while (codePoints.hasNext()) {
					final SpecialCharType type = SpecialCharType.get(codePoints.next());
					if (type == null || lastType == null) {
						lastType = type;
						continue;
					}

					if (type == lastType) {
						return new FailedIllegalSpecialCharUsageTestResult(IllegalSpecialCharUsageType.ILLEGAL_CONSECUTIVE_SAME, type);
					} else {
						return new FailedIllegalSpecialCharUsageTestResult(IllegalSpecialCharUsageType.ILLEGAL_CONSECUTIVE_DIFFERENT, lastType, type);
					}
				}

				/* Check Last Character */
				if (lastType != null)
					return new FailedIllegalSpecialCharUsageTestResult(IllegalSpecialCharUsageType.ILLEGAL_END, lastType);
			}

			return OKAY;
		}

		public abstract boolean checkQ();
		public abstract void checkX();
	}

	/**
	 * Pattern.quote makes ':' match literally. The replacement " - " contains no '$' or '\', so
	 * replaceAll inserts it verbatim; for example, "a:b" becomes "a - b".
	 */
	private static final Pattern HIERARCHICAL_MARKER = Pattern.compile(Pattern.quote(String.valueOf(':')));

	/**
	 * Boolean form of checkLegalNameX. It applies the same rules but returns false instead of
	 * throwing.
	 */
	public static final boolean checkLegalNameQ(String name) {
		if (StringUtils.isBlank(name)) {return false;}

		// Ensure that the string contains only legal characters
		if (!checkContainsOnlyLegalCharactersQ(name)) {
			return false;
		}

		// Ensure that the string contains only legal subsequences and patterns
		if (!IllegalSpecialCharUsageTestResult.get(name).checkQ()) {
			return false;
		}

		return true;
	}

	public static final void checkLegalNameX(String name) {
		// Must run first: the adjacency test below needs a non-empty name.
		StringUtil.checkNotBlankX(name, "The label name");
		checkContainsNoIllegalCharactersX(name);
		IllegalSpecialCharUsageTestResult.get(name).checkX();
	}

	/**
	 * Best-effort repair. It normalises whitespace, drops one leading and one trailing colon,
	 * removes illegal code points and then validates again. For example, "  :my label!: " becomes
	 * "my label". Removing characters can create a new forbidden pair: "a !:b" becomes "a :b",
	 * which still fails and is reported as "Can't fix".
	 */
	public static final String tryToEnsureLegalName(String name) {
		StringUtil.checkNotBlankX(name, "The label name");
		name = StringUtil.collapseAndNormalizeWhitespace(name, true);
		name = name.trim();

		// Strip ":" from the beginning of the label name if one exists
		name = StringUtils.removeStart(name, ':');

		// Strip ":" from the end of the label name if one exists
		name = Strings.CS.removeEnd(name, ":");

		// Trimmed again because removing a colon can expose whitespace, as in ": x".
		name = name.trim();

		final PrimitiveIterator.OfInt codePoints = name.codePoints().filter(LabelNameUtil::isLegalCodePoint).iterator();
		if (!codePoints.hasNext())
			throw new IllegalArgumentException("No legal characters / subsequences in this label name.");

		final StringBuilder buff = new StringBuilder();
		while (codePoints.hasNext()) {
			buff.appendCodePoint(codePoints.next());
		}
		name = buff.toString();

		try {
			checkLegalNameX(name);
		} catch (final RuntimeException e) {
			throw new IllegalArgumentException("Can't fix this label name.", e);
		}
		return name;
	}

	/**
	 * This method assists in normalizing labels that came
	 * from the Traction SDK/API into labels that should be used.
	 * <p>
	 * Examples:
	 * <p>
	 * <ul>
	 * <li>"::*:microadmin:" ==> ":microadmin:"
	 * </li>
	 * <li>"::?:microadmin" ==> ":microadmin"
	 * </li>
	 * <li>"microadmin" ==> ":microadmin"
	 * </li>
	 * <li>":terrible label" ==> "\":terrible label\""
	 * </li>
	 * </ul>
	 *
	 * @param cur
	 * @return the newly created, normalized label name String.
	 * Empty String ("") is returned if cur was null or empty.
	 */
	public static final String getNormalizedLabelName(String cur) {
		if (StringUtils.isEmpty(cur)) {return "";}
		if (cur.startsWith("::*:")) {
			cur = cur.substring("::*:".length());
		} else if (cur.startsWith("::?:")) {
			cur = cur.substring("::?:".length());
		}

		// Every result begins with ':' after any "::*:" or "::?:" prefix is stripped.
		if (!StringUtil.startsWith(cur, ':')) {
			cur = ":" + cur;
		}
		// A name that already contains a double quote is left unquoted, so existing quoting is not
		// wrapped a second time.
		if (cur.indexOf(' ') != -1 && cur.indexOf('"') == -1) {
			//protect a label that contains a space, by quoting it
			cur = "\"" + cur + "\"";
		}
		return cur;
	}

	/**
	 * Determines whether or not the provided string is a
	 * qualified label.
	 *
	 * @param name the label string
	 * @return true if it is qualified; false otherwise.
	 */
	public static final boolean labelNameIsQualified(final String name) {
		String s = StringUtils.trimToEmpty(name);

		if (s.isEmpty()) {
			return false;
		}

		// skip past the leading + sign which indicates a "new label"
		if (s.charAt(0) == '+') {
			s = s.substring(1);
		}

		if (s.isEmpty()) {
			return false;
		}

		// For example, "+::proj:x" is qualified and ":x" is not.
		if (Strings.CS.startsWithAny(s, "::", PROJECT_QUALIFIER_QUOTED_PREFIX_SPLIT, PROJECT_QUALIFIER_QUOTED_PREFIX)) {
			return true;
		}

		return false;
	}



	/**
	 * @param ln
	 * @param security
	 * @return true if label is valid and 'active' and the user may author or reclassify in its project, false otherwise.
	 */
	@Deprecated
	public static final boolean checkUseLabelName(final LabelName ln, final TractionSecurityManager security) {
		// security must be non-null whenever ln passes the validity and activity checks.
		if (ln == null || !ln.isValid() || !ln.isActive() ||
				!(security.checkAuthorQ(ln.getProject()) || security.checkReclassifyQ(ln.getProject()))
				) {

			return false;
		}

		return true;
	}

	/**
	 * @param entry
	 * @return true if the entry's title does NOT have a goal label.
	 */
	public final static boolean hasNoGoalLabel(final Entry entry) {
		return !hasGoalLabel(entry);
	}
	/**
	 * @param entry the title to be checked for presence of a goal label.
	 * @return true if it has one; false otherwise.
	 */
	public final static boolean hasGoalLabel(final Entry entry) {
        final LabelIterator labels = entry.getTitleItem().getLabels().getSystem(ImmutableSet.of("goal"));
        if (labels.hasNext()) { return true; }
        return false;
	} // END: hasGoalLabel




    /**
     * Convenience method for removing
     * '+', '"', and blank spaces from supplied string.
     *
     *
     * @param str the string to be reduced
     *
     * @return same string, but reduced.
     */
    public final static String stripPlusQuotesAndSpaces(final String str) {
        return str
                .replace("+", "")
                .replace("\"", "")
                .replace(" ", "");
    } // END: stripPlusQuotesAndSpaces



    public final static String labelName2fqid(final LabelName label) {

        final TractionId id = label.getTractionId();
        if (id == null) { return null; }

        return String.valueOf(id.getFqid());
    } // END labelName2fqid



    public final static Stream<LabelName> fqids2labelNames(final Context context, final String fqidsSpec) {
        // The LinkedHashSet drops duplicate ids and keeps the order in which each id first
        // appears.
        final Set<Long> fqids = new LinkedHashSet<>();
        NativeTypeConversion.stringToList(fqidsSpec, fqids, false, NativeTypeConversion.STRING2LONG, " ");
        // Ids that are invalid or that do not resolve to a label name are silently dropped, so the
        // stream can be shorter than the input.
        return fqids.stream()
                .mapToLong(Long::longValue)
                .mapToObj(context.getSdkFactory()::createTractionId)
                .filter(TractionId::isValid)
                .map(TractionId::getOriginal)
                .map(TractionId::getLabelName)
                .filter(Objects::nonNull);
    } // END fqids2labelNames



    /**
     * Test to see if a short name value is the same as the short name value
     * of the parameterized label object, ignoring whitespace and case.
     *
     * @param ln The LabelName object to be tested.
     * @param shortName The short name String value.
     *
     * @return true if the label's short name value is the same as the supplied
     *         shortName value; otherwise false.
     *         NOTE: null is OK and will return false for comparison.
     */
    public static final boolean hasSameShortName (final LabelName ln, final String shortName) {

        // ln itself must be non-null; only a null shortName is tolerated.
        if ( null==shortName ) { return false; }

        final String thisShortname = StringUtils.deleteWhitespace(ln.getShortName());
        final String cmpName = StringUtils.deleteWhitespace(shortName);

        return (thisShortname.equalsIgnoreCase(cmpName));
    } // END: hasSameShortName



	/**
	 * For display purposes, ":" is used as a hierarchical marker.
	 * This replaces each ":" in the display name with " - ".
	 *
	 * @param labelNameDisplayName the display name value
	 *
	 * @return the same String, but with " - " instead of ":"
	 */
	public final static String replaceHierarchicalMarkersForDisplayName(final String labelNameDisplayName) {
		return HIERARCHICAL_MARKER.matcher(labelNameDisplayName).replaceAll(HIERARCHICAL_MARKER_REPLACEMENT);
	}

	/**
	 * Creates a label name formatted in the traditional View Format.
	 * <p>
	 * A notable difference compared to the Rapid Format variant:
	 * <ul>
	 * <li>No {@code "::*"} option exists. However, a project qualifier is allowed.</li>
	 * </ul>
	 *
	 * @param projectQualifier the desired project qualifier, or {@code null} if none
	 * @param type the desired {@link LabelType type}, or {@code null} if no specific type
	 * @param localName the desired local name
	 * @param forNewLabelName {@code true} if the desired label name is a new label, otherwise {@code false} (a current label)
	 * @return the formatted label name
	 */
	@Beta
	public static final String getViewFormattedLabelName(final String projectQualifier, final LabelType type, final String localName,
			final boolean forNewLabelName) {
		final StringBuilder ret = new StringBuilder();

		// A new label starts with "+:" and a current one with "::" before the qualifier. For
		// example, ("proj", null, "x", true) gives "+:proj:x" and the same call with false gives
		// "::proj:x". Without a qualifier, a current label gets no leading colon.
		if (forNewLabelName) {
			ret.append('+');
			ret.append(':');
		}

		if (StringUtils.isNotBlank(projectQualifier)) {
			if (!forNewLabelName) {
				ret.append(':');
			}
			ret.append(projectQualifier);
			ret.append(':');
		}

		// TOPIC gets no type prefix, the same as a null type.
		if ((type != null) && (type != LabelType.TOPIC)) {
			ret.append(type.getName());
			ret.append(':');
		}

		ret.append(localName);

		return ret.toString();
	}

	/**
	 * A variant of {@link #getViewFormattedLabelName(String, LabelType, String, boolean)} that offers users the
	 * ability to specify their own (possibly-fully-type-qualified) local name rather than having it computed from
	 * a {@link LabelType} and a raw local name.
	 *
	 * @param projectQualifier
	 * @param typeQualifiedLocalName
	 * @param forNewLabelName
	 * @return the formatted label name
	 */
	@Beta
	public static final String getViewFormattedLabelName(final String projectQualifier, final String typeQualifiedLocalName,
			final boolean forNewLabelName) {
		final StringBuilder ret = new StringBuilder();

		if (forNewLabelName) {
			ret.append('+');
			ret.append(':');
		}

		if (StringUtils.isNotBlank(projectQualifier)) {
			if (!forNewLabelName) {
				ret.append(':');
			}
			ret.append(projectQualifier);
			ret.append(':');
		}

		if (typeQualifiedLocalName != null) {
			ret.append(typeQualifiedLocalName);
		}

		return ret.toString();
	}

	/**
	 * Provides the ability to create a label name formatted in the Rapid Format.
	 *
	 * @param projectQualifier the project qualifier to be used, or {@code null} if none
	 * @param type the desired {@link LabelType type}, or {@code null} if no specific type
	 * @param localName the local name to be used in the label name
	 * @param forNewLabelName {@code true} if the desired label name is a new label, otherwise {@code false} (a current label)
	 * @return the label name in Rapid Format
	 */
	@Beta
	public static final String getRapidSelectorFormattedLabelName(final String projectQualifier, final LabelType type, final String localName,
			final boolean forNewLabelName) {
		//		e.g. +::project:Vacation
		final StringBuilder ret = new StringBuilder();
		// For example, ("proj", null, "Vacation", true) gives "+::proj:Vacation". Without a
		// qualifier, the result starts with a single ':'.
		if (forNewLabelName) {
			ret.append('+');
		}
		if (StringUtils.isNotBlank(projectQualifier)) {
			ret.append("::");
			ret.append(projectQualifier);
		}
		ret.append(':');

		final boolean quoted;
		// Quoting depends only on localName, but the opening quote is placed before the type
		// prefix, so the type is inside the quotes; for example, "::proj:\"event:my day\"".
		if (LabelNameUtil.requiresQuotingForRapidSelectorFormat(localName)) {
			quoted = true;
			ret.append('\"');
		} else {
			quoted = false;
		}

		if ((type != null) && (type != LabelType.TOPIC)) {
			ret.append(type.getName());
			ret.append(':');
		}

		if (localName != null) {
			ret.append(localName);
		}

		if (quoted) {
			ret.append('\"');
		}

		return ret.toString();
	}

	/**
	 * Variant of {@link #getRapidSelectorFormattedLabelName(String, LabelType, String, boolean)} where the caller can
	 * provide its own (possibly type-qualified) local name rather than letting the method do it with a {@link LabelType}.
	 *
	 * @param projectQualifier
	 * @param typeQualifiedLocalName
	 * @param forNewLabelName
	 * @return the formatted label name
	 */
	@Beta
	public static final String getRapidSelectorFormattedLabelName(final String projectQualifier, final String typeQualifiedLocalName,
			final boolean forNewLabelName) {
		final StringBuilder ret = new StringBuilder();
		if (forNewLabelName) {
			ret.append('+');
		}
		if (StringUtils.isNotBlank(projectQualifier)) {
			ret.append("::");
			ret.append(projectQualifier);
		}
		ret.append(':');

		final boolean quoted;
		// Here the whole type-qualified name, including its type part, decides whether quotes are
		// needed and is wrapped by them.
		if (LabelNameUtil.requiresQuotingForRapidSelectorFormat(typeQualifiedLocalName)) {
			quoted = true;
			ret.append('\"');
		} else {
			quoted = false;
		}

		if (typeQualifiedLocalName != null) {
			ret.append(typeQualifiedLocalName);
		}

		if (quoted) {
			ret.append('\"');
		}

		return ret.toString();
	}

	/**
	 * A special label-name case that is only relevant to existing (i.e. not "new") label names: the ability to
	 * convey the notion of all-projects (i.e. {@code "::*"}).
	 *
	 * @param type
	 * @param localName
	 * @return the formatted label name
	 */
	public static final String getRapidSelectorFormattedAllProjectsWildcardLabelName(final LabelType type, final String localName) {
		// Always starts with "::*:"; there is no new-label or project form.
		final StringBuilder ret = new StringBuilder();
		ret.append("::*");
		ret.append(':');
		final boolean quoted;
		if (LabelNameUtil.requiresQuotingForRapidSelectorFormat(localName)) {
			quoted = true;
			ret.append('\"');
		} else {
			quoted = false;
		}
		if ((type != null) && (type != LabelType.TOPIC)) {
			ret.append(type.getName());
			ret.append(':');
		}
		if (localName != null) {
			ret.append(localName);
		}
		if (quoted) {
			ret.append('\"');
		}
		return ret.toString();
	}

	/**
	 * Similar to {@link #getRapidSelectorFormattedLabelName(String, String, boolean)} (caller must explicitly provide
	 * a type-qualified local name) but with stricter sanitization logic: ALL spaces are stripped out of the
	 * input <em>and</em> no quotation marks ever appear.
	 *
	 * @param projectQualifier
	 * @param typeQualifiedLocalName
	 * @param forNewLabelName
	 * @return the sanitized and formatted label name
	 */
	@Beta
	public static final String getCompactRapidSelectorFormattedLabelName(final String projectQualifier,
			final String typeQualifiedLocalName, final boolean forNewLabelName) {
		final StringBuilder ret = new StringBuilder();
		if (forNewLabelName) {
			ret.append('+');
		}
		if (StringUtils.isNotBlank(projectQualifier)) {
			ret.append("::");
			ret.append(projectQualifier);
		}
		ret.append(':');

		// Only U+0020 is removed; tabs and other whitespace are kept, and no quotes are added.
		if (typeQualifiedLocalName != null) {
			final int len = typeQualifiedLocalName.length();
			for (int i = 0; i < len; i++) {
				final char c = typeQualifiedLocalName.charAt(i);
				if (c != ' ') {
					ret.append(c);
				}
			}
		}

		return ret.toString();
	}

	/**
	 * Only the ASCII space triggers quoting; other whitespace does not.
	 */
	public static final boolean requiresQuotingForRapidSelectorFormat(final String localName) {
		if (StringUtils.isEmpty(localName)) {
			return false;
		}
		if (localName.indexOf(' ') == -1) {
			return false;
		}

		return true;
	}

	private static final boolean checkContainsOnlyLegalCharactersQ(final String name) {
		return name.codePoints().allMatch(LabelNameUtil::isLegalCodePoint);
	}

	private static final void checkContainsNoIllegalCharactersX(final String name) {
		final String illegal = getIllegalLabelNameCharacterString(name);
		if (illegal != null) {
			throw new IllegalArgumentException("This label name contains the illegal character " + illegal + ".");
		}
	}

	/**
	 * Returns the description of the first offending code point in string order, or null if all
	 * code points are legal.
	 */
	private static final String getIllegalLabelNameCharacterString(final String name) {
		return name.codePoints().mapToObj(LabelNameUtil::getIllegalCodePointToString).filter(Objects::nonNull).findFirst().orElse(null);
	}

	private static final boolean isIllegalCodePoint(final int codePoint) {
		if (!Character.isDefined(codePoint))
			return true;

		if (Character.isBmpCodePoint(codePoint)) {
			return isIllegalChar(codePoint);
		} else {
			// No code points in higher planes are interesting, so if we get here,
			// the code point is allowed
			return false;
		}
	}

	private static final boolean isLegalCodePoint(final int codePoint) {
		if (!Character.isDefined(codePoint))
			return false;

		if (Character.isBmpCodePoint(codePoint)) {
			return !isIllegalChar(codePoint);
		} else {
			// No code points in higher planes are interesting, so if we get here,
			// the code point is allowed
			return true;
		}
	}

	/**
	 * Returns null for legal code points. An undefined code point, or a control character without
	 * a name of its own, gets the generic hexadecimal form.
	 */
	private static final String getIllegalCodePointToString(final int codePoint) {
		if (!Character.isDefined(codePoint))
			return genericCodePointToString(codePoint);

		if (Character.isBmpCodePoint(codePoint) && isIllegalChar(codePoint)) {
			final char c = (char) codePoint;
			switch (c) {
				case '\b' -> {
					return "[backspace]";
				}
				case '\t' -> {
					return "[tab]";
				}
				case '\n' -> {
					return "[new line]";
				}
				case '\f' -> {
					return "[form feed]";
				}
				case '\r' -> {
					return "[carriage return]";
				}
				case '\u200b' -> {
					return "[zero width space]";
				}

				case '\u00a0' -> {
					return "[no break space]";
				}

				case '\'' -> {
					// a.k.a. the apostrophe
					return "[apostrophe / single quotation mark]";
				}
				case '"' -> {
					return "[double quotation mark]";
				}

				case '!', '#', '$', '%', '&', '(',
						')', '*', '+', '/', ';',
						'<', '=', '>', '?', '@', '[',
						'\\', ']', '^', '`', '{',
						'|', '}', '~'
						-> {
							return "'" + c + "'";
						}

				case '\u00ab', '\u00bb' -> {
					return "'" + c + "'";
				}

				case '\u300c', '\u300d' -> {
					return "'" + c + "'";
				}
				case '\u2018', '\u2019' -> {
					return "'" + c + "'";
				}
				case '\u201c', '\u201d' -> {
					return "'" + c + "'";
				}
			}

			if (Character.isISOControl(codePoint))
				return genericCodePointToString(codePoint);
		}
		return null;
	}

	/**
	 * The cast to char is only meaningful for BMP code points; every caller checks isBmpCodePoint
	 * first. Colon and ordinary space are absent from this list because their rules are
	 * positional.
	 */
	private static final boolean isIllegalChar(final int codePoint) {
		if (Character.isISOControl(codePoint))
			return true;

		// Let's only worry about BMP characters
		return switch ((char) codePoint) {
				// ASCII punctuation
				case '!', '"', '#', '$', '%', '&', '\'', '(', ')', '*', '+', '/', ';', '<', '=', '>', '?', '@',
					'[', '\\', ']', '^', '`', '{', '|', '}', '~'

				// Special spaces
				, '\u00a0', '\u200b'

				// Typographic quotes
				, '\u2018', '\u2019', '\u201c', '\u201d'

				// Angle quotes
				, '\u00ab', '\u00bb'

				// CJK quotes
				, '\u300c', '\u300d'

				-> true;
				default
				-> false;
			};
	}

	private static final String genericCodePointToString(final int codePoint) {
		return "[code point 0x" + Integer.toHexString(codePoint) + " (undefined/disallowed)]";
	}

	public final static Function<Entry, LabelName> ENTRY2ENTRY_LABEL_NAME =
			new Function<Entry, LabelName>() {
				@Override public final LabelName apply(final Entry entry) {
					// A null entry maps to null rather than throwing.
					if (entry == null) {return null;}
					return entry.getTractionId().getLabelName();
				}
			};
		
} // END: class
