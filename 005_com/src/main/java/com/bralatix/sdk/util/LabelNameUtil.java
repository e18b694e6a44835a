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

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers for validating, normalizing and formatting label name strings.
 */
public final class LabelNameUtil {

	/**
	 * These are illegal characters for a category name.
	 * 
	 * Two or more consecutive colons anywhere are illegal, as are a leading or a trailing single colon (":").
	 * These rules are handled by special parts in the pattern.
	 */
	private static final Pattern ILLEGAL_CATEGORY_CHARS = Pattern.compile("[\\t\\n\\x0B\\f\\r\\?\\,!\\#\\;\\@\\$\\%\\^&\\*\\=\\~\\/\\\\\\|\\(\\)\\[\\]\\{\\}\\'\\`\\<\\>\\+]+|::+|\\A:|:\\Z");
	
	/**
	 * The hierachical marker is a colon character.  In view, the colon is shown as " - ".
	 */
	private static final String HIERARCHICAL_MARKER_REPLACEMENT = " - ";
	/**
	 * Quoting the colon keeps it from being read as regex syntax and allows adding more markers
	 * later.
	 */
	private static final Pattern HIERARCHICAL_MARKER = Pattern.compile(Pattern.quote(String.valueOf(':')));
	
	/**
	 * Maps an Entry to the LabelName of its TractionId, or null for a null Entry.
	 */
	public static final Function<Entry, LabelName> ENTRY2ENTRY_LABEL_NAME = new Function<Entry, LabelName>() {
		@Override
		public final LabelName apply(Entry entry) {
			if (entry == null) {
				return null;
			}
			return entry.getTractionId().getLabelName();
		}
	};
	
	/**
	 * Blank names are accepted without checking; a leading or trailing colon, or any doubled
	 * colon, is rejected along with the listed characters.
	 */
	public static final void checkNoIllegalCharactersX(String categoryName) {
		
		if (StringUtils.isBlank(categoryName)) {
			return;
		}
		
		Matcher matcher = ILLEGAL_CATEGORY_CHARS.matcher(categoryName);
		if (matcher.find()) {
			throw new IllegalArgumentException("Illegal characters.");
		}
		
	}
	
	public static final boolean isValidCategoryName(String categoryName) {
		
		if (categoryName == null) {
			//it was null
			return false;
		}
		
		// Trimming first means surrounding whitespace doesn't count toward the leading or trailing
		// colon rules.
		categoryName = categoryName.trim();
		
		if (categoryName.isEmpty()) {
			//it was blank/empty
			return false;
		}
		
		Matcher matcher = ILLEGAL_CATEGORY_CHARS.matcher(categoryName);
		if (matcher.find()) {
			//there were illegal characters
			return false;
		}

		return true;
	}
	
	public static final String removeIllegalCategoryCharacters(String categoryName) {
		
		if (categoryName == null) {
			//it was null
			return null;
		}
		
		categoryName = categoryName.trim();
		
		if (categoryName.isEmpty()) {
			//it was blank/empty
			return "";
		}
		
		// Each run of illegal characters is removed, and so is a whole run of two or more colons,
		// so "a::b" becomes "ab".
		String ret = ILLEGAL_CATEGORY_CHARS.matcher(categoryName).replaceAll("");
		
		return ret;
	}
	
	/**
	 * Examples: "::*:foo" becomes ":foo", and "my label" becomes "\":my label\"".
	 */
	public static final String getNormalizedLabelName(String cur) {

		if (StringUtils.isEmpty(cur)) {
			return "";
		}
		
		//help the user with the things we can
		//safely fix lest we garble their changes.

		if (cur.startsWith("::*:")) {
			cur = cur.substring("::*:".length());
		} else if (cur.startsWith("::?:")) {
			cur = cur.substring("::?:".length());
		}

		if (!StringUtil.startsWith(cur, ':')) {
			cur = ":" + cur;
		}

		// Wrapping is skipped if any quote is already present, so existing quoting is never
		// doubled.
		if (cur.indexOf(' ') != -1 && cur.indexOf('"') == -1) {
			cur = "\"" + cur + "\"";
		}
		
		return cur;
	}
	
	/**
	 * Checks if the LabelName string is in a project-qualified long format, optionally prefixed with "+".
	 * 
	 * @param name the name to test (e.g. ::asdf:ok)
	 * @return true if it starts with "::", ":\":" or "\"::" (after an optional leading "+")
	 */
	public static final boolean labelNameIsQualified(String name) {
		
		// A null name is treated as empty and is never qualified.
		name = StringUtils.trimToEmpty(name);
		
		if (name.isEmpty()) {
			return false;
		}
		
		if (name.charAt(0) == '+') {
			//remove the initial +
			name = name.substring(1);
		}
		
		if (name.isEmpty()) {
			return false;
		}
		
		if (name.startsWith("::") || name.startsWith(":\":") || name.startsWith("\"::")) {
			//fully resolved, project-prefixed names
			return true;
		}
		
		return false;
	}

	/*
	 * 
	 * @param ln
	 * @param security
	 * @return true iff ln is not-null and is in a valid, active state and the user can author or reclassify in the parent project
	 */
	@Deprecated
	public static final boolean checkUseLabelName(LabelName ln, TractionSecurityManager security) {
		
		// A non-null security is needed only once ln is valid and active.
		if (null != ln && ln.isValid() && ln.isActive() && (security.checkAuthorQ(ln.getProject()) || security.checkReclassifyQ(ln.getProject()))) {
			return true;
		}
		
		return false;
	}

	/**
	 * @return true iff the Entry has no Goal label
	 */
	public static final boolean hasNoGoalLabel(Entry entry) {
		return !hasGoalLabel(entry);
	}

	/**
	 * @return true iff the Entry has any Goal label
	 */
	public static final boolean hasGoalLabel(Entry entry) {
		// Throws if entry is null; ENTRY2ENTRY_LABEL_NAME is the null-tolerant helper.
		LabelIterator labels = entry.getTitleItem().getLabels().getSystem(ImmutableSet.of("goal"));
		if (labels.hasNext()) {
			return true;
		}
		
		return false;
	}
	
	public static final String stripPlusQuotesAndSpaces(String str) {
		// Throws on null input.
		return str.replace("+", "").replace("\"", "").replace(" ", "");
	}
	
	
	public static final String labelName2fqid(final LabelName label) {
		TractionId id = label.getTractionId();
		if (id == null) {
			return null;
		}
		
		// String.valueOf turns the fqid into text, for example 42 into "42".
		return String.valueOf(id.getFqid());
	}
	
	
	public static final Stream<LabelName> fqids2labelNames(final Context context, final String fqidsSpec) {
		Set<Long> fqids = new LinkedHashSet<>();
		// A LinkedHashSet drops repeated fqids and keeps their order of first appearance.
		NativeTypeConversion.stringToList(fqidsSpec, fqids, false, NativeTypeConversion.STRING2LONG, " ");
		
		return fqids.stream()
				.mapToLong(Long::longValue)
				.mapToObj(fqid -> context.getSdkFactory().createTractionId(context, fqid))
				.filter(TractionId::isValid)
				.map(TractionId::getOriginal)
				.map(TractionId::getLabelName)
				.filter(Objects::nonNull);
	}
	
	
	public static final boolean hasSameShortName(LabelName ln, String shortName) {
		if (shortName == null) {
			return false;
		}
		
		// Comparison ignores whitespace and case, so "My Tag" matches "mytag"; a null short name
		// on ln would throw.
		String thisShortname = StringUtils.deleteWhitespace(ln.getShortName());
		shortName = StringUtils.deleteWhitespace(shortName);
		return thisShortname.equalsIgnoreCase(shortName);
	}
	
	public static final String replaceHierarchicalMarkersForDisplayName(String labelNameDisplayName) {
		return HIERARCHICAL_MARKER.matcher(labelNameDisplayName).replaceAll(HIERARCHICAL_MARKER_REPLACEMENT);
	}
	
	/**
	 * This is NEW code and is in TESTING.  It's subject to change
	 * 
	 * @param projectQualifier The qualified name of the project, e.g. example.myproject or myproject
	 * @param type The type of the label, e.g. LabelType.GOAL .  LabelType.TOPIC will result in no type marker being added, as it's the default.
	 * @param localName The local name, e.g. a
	 * @param forNewLabelName Should a "+" prefix be used as for the creation of a new label? If true, e.g. +:myproject:goal:a
	 * 
	 * @return The view-friendly long form of a LabelName, e.g. :myproject:goal:a
	 */
	@Beta
	public static final String getViewFormattedLabelName(String projectQualifier, LabelType type, String localName, boolean forNewLabelName) {
		// Examples: ("p", GOAL, "a", false) gives ":p:goal:a", and with true it gives
		// "+:p:goal:a"; a blank project with false gives "goal:a".
		final StringBuilder ret = new StringBuilder();
		
		if (forNewLabelName) {
			ret.append('+');
			ret.append(':');
		}
		
		if (StringUtils.isNotBlank(projectQualifier)) {
			//a local LabelName
			if (!forNewLabelName) {
				//they don't need another set of them
				ret.append(':');
			}
			
			ret.append(projectQualifier);
			
			ret.append(':');
		}
		
		if (type != null && type != LabelType.TOPIC) {
			ret.append(type.getName());
			ret.append(':');
		}
		
		// A null localName is appended as the text "null", unlike the overload that takes a
		// type-qualified name.
		ret.append(localName);
		
		return ret.toString();
	}


	/**
	 * This is NEW code and is in TESTING.  It's subject to change
	 * 
	 * This uses the type-qualified LabelName local name, which includes the type qualifier
	 * 
	 * @param projectQualifier The qualified name of the project, e.g. example.myproject or myproject
	 * @param typeQualifiedLocalName The type-qualified LabelName local name, e.g. goal:a
	 * @param forNewLabelName Should a "+" prefix be used as for the creation of a new label? If true, e.g. +:myproject:goal:a
	 * 
	 * @return The view-friendly long form of a LabelName, e.g. :myproject:goal:a
	 */
	@Beta
	public static final String getViewFormattedLabelName(String projectQualifier, String typeQualifiedLocalName, boolean forNewLabelName) {
		final StringBuilder ret = new StringBuilder();
		
		if (forNewLabelName) {
			ret.append('+');
			ret.append(':');
		}
		
		if (StringUtils.isNotBlank(projectQualifier)) {
			//a local LabelName
			if (!forNewLabelName) {
				//they don't need another set of them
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
	 * This is NEW code and is in TESTING.  It's subject to change
	 * 
	 * @param projectQualifier The qualified name of the project, e.g. example.myproject or myproject
	 * @param type The type of the label, e.g. LabelType.GOAL .  LabelType.TOPIC will result in no type marker being added, as it's the default.
	 * @param localName The local name, e.g. a
	 * @param forNewLabelName Should a "+" prefix be used as for the creation of a new label? If true, e.g. +::myproject:goal:a
	 * 
	 * @return The Rapid Selector-formatted long form of a LabelName
	 */
	@Beta
	public static final String getRapidSelectorFormattedLabelName(String projectQualifier, LabelType type, String localName, boolean forNewLabelName) {
		// Example: ("p", GOAL, "a b", false) gives "::p:\"goal:a b\"", with the quote opened
		// before the type marker.
		final StringBuilder ret = new StringBuilder();
		
		if (forNewLabelName) {
			ret.append('+');
		}
		
		if (StringUtils.isNotBlank(projectQualifier)) {
			//a local-Project LabelName or ContextLabelName
			ret.append("::");
			ret.append(projectQualifier);
		}
		
		// This colon is always written, so a blank project with false gives ":a".
		ret.append(':');
		
		boolean quoted = false;
		
		if (requiresQuotingForRapidSelectorFormat(localName)) {
			//names containing spaces get quoted
			quoted = true;
			ret.append('"');
		}
		
		if (type != null && type != LabelType.TOPIC) {
			ret.append(type.getName());
			ret.append(':');
		}
		
		if (localName != null) {
			ret.append(localName);
		}
		
		//close the quote if one was opened:
		if (quoted) {
			ret.append('"');
		}
		
		return ret.toString();
	}


	/**
	 * This is NEW code and is in TESTING.  It's subject to change
	 * 
	 * This uses the type-qualified LabelName local name, which includes the type qualifier
	 * 
	 * @param projectQualifier The qualified name of the project, e.g. example.myproject or myproject
	 * @param typeQualifiedLocalName The type-qualified LabelName local name, e.g. goal:a
	 * @param forNewLabelName Should a "+" prefix be used as for the creation of a new label? If true, e.g. +::myproject:goal:a
	 * 
	 * @return The Rapid Selector-formatted long form of a LabelName, e.g. ::myproject:goal:a
	 */
	@Beta
	public static final String getRapidSelectorFormattedLabelName(String projectQualifier, String typeQualifiedLocalName, boolean forNewLabelName) {
		final StringBuilder ret = new StringBuilder();
		
		if (forNewLabelName) {
			ret.append('+');
		}
		
		if (StringUtils.isNotBlank(projectQualifier)) {
			//a local-Project LabelName or ContextLabelName
			ret.append("::");
			ret.append(projectQualifier);
		}
		
		ret.append(':');
		
		boolean quoted = false;
		
		if (requiresQuotingForRapidSelectorFormat(typeQualifiedLocalName)) {
			//names containing spaces get quoted
			quoted = true;
			ret.append('"');
		}
		
		if (typeQualifiedLocalName != null) {
			ret.append(typeQualifiedLocalName);
		}
		
		//close the quote if one was opened:
		if (quoted) {
			ret.append('"');
		}
		
		return ret.toString();
	}

	/**
	 * This is NEW code and is in TESTING.  It's subject to change
	 * 
	 * This uses the type-qualified LabelName local name, which includes the type qualifier
	 * 
	 * @param projectQualifier The qualified name of the project, e.g. example.myproject or myproject
	 * @param typeQualifiedLocalName The type-qualified LabelName local name, e.g. goal:a Spaced
	 * @param forNewLabelName Should a "+" prefix be used as for the creation of a new label? If true, e.g. +::myproject:goal:aSpaced
	 * 
	 * @return The space-stripped long Rapid Selector form of a LabelName, e.g. ::myproject:goal:aSpaced
	 */
	@Beta
	public static final String getCompactRapidSelectorFormattedLabelName(String projectQualifier, String typeQualifiedLocalName, boolean forNewLabelName) {
		// Example: ("p", "goal:a b", true) gives "+::p:goal:ab"; only plain spaces are removed,
		// and no quoting is needed.
		final StringBuilder ret = new StringBuilder();
		
		if (forNewLabelName) {
			ret.append('+');
		}
		
		if (StringUtils.isNotBlank(projectQualifier)) {
			//a local-Project LabelName or ContextLabelName
			ret.append("::");
			ret.append(projectQualifier);
		}
		
		ret.append(':');
		
		if (typeQualifiedLocalName != null) {
			int len = typeQualifiedLocalName.length();
			for (int i = 0; i < len; i++) {
				char c = typeQualifiedLocalName.charAt(i);
				if (c != ' ') {
					ret.append(c);
				}
			}
		}
		
		return ret.toString();
	}
	
	
	/**
	 * This is NEW code and is in TESTING.  It's subject to change
	 * 
	 * @param localName the label's local name, e.g. x
	 * 
	 * @return true iff the provided localName must be quoted when used in RapidSelector format due to its embedded spaces
	 */
	public static final boolean requiresQuotingForRapidSelectorFormat(String localName) {
		// Only the space character ' ' triggers quoting; tabs and other whitespace do not.
		if (StringUtils.isEmpty(localName)) {
			//no concerns to quote because it's empty or we can't tell
			return false;
		} else if (localName.indexOf(' ') == -1) {
			//no spaces, so no quoting needed:
			return false;
		} else {
			return true;
		}
	}
}
