/*
 * Evaluates a candidate of type T against a SearchFilter supplied by a subclass, so the processor
 * can be used wherever a Predicate is expected. The test method walks the filter's terms and
 * combines their results according to the filter type. For each term it asks the subclass for the
 * candidate's value by term name, and the runtime type of that value picks a typed comparison.
 * File-name terms go through a per-instance cache of wildcard matchers that may be shared across
 * threads.
 */
package com.bralatix.sdk.search;

import com.google.common.collect.Sets;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.function.PredicatesUtil;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public abstract class SearchFilterProcessor<T> implements Predicate<T> {
	/**
	 * Turns a filename wildcard into a regex, e.g. "*.txt" becomes ".*\Q.txt\E" and "a?" becomes
	 * "\Qa\E.{1}". The text between the wildcards is quoted, so it matches only itself.
	 */
	public static final String blob2patternSpec(String blob) {
		StringBuilder spec = new StringBuilder();
		int start = 0;
		// Each wildcard closes the literal run before it, and consecutive wildcards such as "**"
		// leave an empty run, which the i > start check skips.
		for (int i = 0; i < blob.length(); i++) {
			char c = blob.charAt(i);
			if (c == '*' || c == '?') {
				if (i > start)
					spec.append(Pattern.quote(blob.substring(start, i)));
				spec.append(c == '*' ? ".*" : ".{1}");
				start = i + 1;
			}
		}
		// Appends the literal tail after the last wildcard, so an empty blob yields an empty spec.
		if (start < blob.length())
			spec.append(Pattern.quote(blob.substring(start)));
		return spec.toString();
	}
	
	public static final Pattern createPatternFromBlob(String blob, boolean caseSensitive) {
		String blobPatternSpec = blob2patternSpec(blob);
		if (caseSensitive) {
			return Pattern.compile(blobPatternSpec);
		}
		else {
			return Pattern.compile(blobPatternSpec, Pattern.CASE_INSENSITIVE);
		}
	}
	
	/**
	 * A blob the helper rejects is logged and replaced by an always-true test, so a malformed
	 * file-name term matches every file instead of failing the whole filter.
	 */
	private static final Predicate<String> createTestFromBlobSafe(String blob, boolean caseSensitive) {
		try {
			return JavaFileUtil.createTestFromBlob(blob, caseSensitive);
		}
		catch (RuntimeException e) {
			Debug.logWarning(Debug.file, e, "Failed to convert blob file name spec '" + blob + " to a regular expression Pattern");
			return PredicatesUtil.alwaysTrue();
		}
	}
	
	
	/**
	 * Caches one matcher per term search text, so each blob is converted once per processor, and
	 * the concurrent map lets test run from several threads.
	 */
	private final ConcurrentMap<String, Predicate<String>> blob2matcher = new ConcurrentHashMap<>();

	@Override
	public final boolean test(T candidate) {
		SearchFilter filter = getSearchFilter();
		SearchFilter.Type filterType = filter.getType();
		for (SearchFilterTerm term : filter.getFilterTerms()) {
			switch (filterType) {
				case ANY:
					if (matches(term, candidate)) {
						return true;
					}
					break;
				case ALL:
					if (! matches(term, candidate)) {
						return false;
					}
					break;
				case NONE:
					if (matches(term, candidate)) {
						return false;
					}
					break;
			}
		}
		// This point is reached only when no term decided the result: ANY then fails while ALL and
		// NONE pass, so an empty term list rejects every candidate under ANY and accepts it under
		// ALL or NONE.
		switch (filterType) {
			case ANY:
				return false;
			default:
				return true;
		}
	}
	
	protected abstract SearchFilter getSearchFilter();

	/**
	 * A value lookup that throws counts as no match, so under NONE such a term never excludes the
	 * candidate, while under ALL it always does.
	 */
	protected boolean matches(SearchFilterTerm term, T candidate) {
		Object value;
		try {
			value = getValue(term.getName(), candidate);
		}
		catch (RuntimeException e) {
			Debug.logError(e, "Failed to get value for " + term.getName() + " for " + candidate);
			return false;
		}
		catch (Exception e) {
			Debug.logWarning(Debug.file, e, "Failed to get value for " + term.getName() + " for " + candidate);
			return false;
		}
		
		// Dispatch follows the value's runtime type in the listed order: a Float is widened and
		// compared as a double, and any unlisted type falls back to its toString text.
		switch (value) {
		 	case null: return matchesNull(term);
		 	case String s: return matchesString(term, s);
		 	case Boolean b: return matchesBoolean(term, b);
		 	case Integer i: return matchesInt(term, i);
		 	case Long l: return matchesLong(term, l);
		 	case Float f: return matchesDouble(term, f);
		 	case Double d: return matchesDouble(term, d);
		 	case User user: return matchesUser(term, user);
		 	case Project proj: return matchesProject(term, proj);
		 	case TractionId tid: return matchesTractionId(term, tid);
		 	default: return matchesOther(term, value);
		}
	}
	
	protected abstract Object getValue(String name, T candidate) throws Exception;
	
	protected boolean matchesNull(SearchFilterTerm term) {
		if (StringUtils.isBlank(term.getSearchValueText())) {
			return true;
		}
		return false;
	}
	
	protected boolean matchesString(SearchFilterTerm term, String value) {
		if ("filename_blob".equals(term.getName())) {
			return matchesBlobPattern(term, value);
		}
		// The false argument asks for case-insensitive matching, since the query interface passes
		// true for its case-sensitive variant.
		return term.getSuggestedTextSearchMatchType().matches(value, term.getSearchValueText(), false);
	}
	
	protected final boolean matchesBlobPattern(SearchFilterTerm term, String fileName) {
		// The blob text itself is the cache key, so terms with the same search text share one
		// matcher.
		return blob2matcher.computeIfAbsent(term.getSearchValueText(), this::createTestFromBlob).test(fileName);
	}

	protected boolean matchesBoolean(SearchFilterTerm term, boolean value) {
		boolean searchValue = NativeTypeConversion.stringToBoolean(term.getSearchValueText(), false);
		if (searchValue == value) {
			return true;
		}
		return false;
	}
	
	protected boolean matchesInt(SearchFilterTerm term, int value) {
		// Unparsable text falls back to Integer.MIN_VALUE and yields no match, which means a
		// search for that exact number is treated as unparsable too.
		int searchValue = NativeTypeConversion.stringToInt(term.getSearchValueText(), Integer.MIN_VALUE);
		if (searchValue == Integer.MIN_VALUE) {
			return false;
		}
		if (("status").equals(term.getName())) {
			return matchesStatusMask(term.getSuggestedTextSearchMatchType(), searchValue, value);
		}
		// PREFIX and SUFFIX act as less-than and greater-than: with search text "10", PREFIX
		// matches 9 and SUFFIX matches 11, and any other match type needs equality.
		switch (term.getSuggestedTextSearchMatchType()) {
			case PREFIX:
				return (value < searchValue);
			case SUFFIX:
				return (value > searchValue);
			default:
				return (searchValue == value);
		}
	}

	protected boolean matchesLong(SearchFilterTerm term, long value) {
		long searchValue = NativeTypeConversion.stringToLong(term.getSearchValueText(), Long.MIN_VALUE);
		if (searchValue == Long.MIN_VALUE) {
			return false;
		}
		switch (term.getSuggestedTextSearchMatchType()) {
			case PREFIX:
				return (value < searchValue);
			case SUFFIX:
				return (value > searchValue);
			default:
				return (searchValue == value);
		}
	}
	
	protected boolean matchesDouble(SearchFilterTerm term, double value) {
		double searchValue = NativeTypeConversion.stringToDouble(term.getSearchValueText(), Double.NaN);
		if (Double.isNaN(searchValue)) {
			return false;
		}
		switch (term.getSuggestedTextSearchMatchType()) {
			case PREFIX:
				return (value < searchValue);
			case SUFFIX:
				return (value > searchValue);
			default:
				return (searchValue == value);
		}
	}

	
	/**
	 * The name is tried before the numeric id, so text "42" matches a user whose name matches "42"
	 * under the term's match type or whose id is 42.
	 */
	protected boolean matchesUser(SearchFilterTerm term, User user) {
		if (matchesString(term, user.getName())) {
			return true;
		}
		if (matchesInt(term, user.getId())) {
			return true;
		}
		return false;
	}

	protected boolean matchesProject(SearchFilterTerm term, Project project) {
		if (matchesString(term, project.getName())) {
			return true;
		}
		if (matchesInt(term, project.getId())) {
			return true;
		}
		return false;
	}

	/**
	 * This uses the same name-then-number order as users, but the number is compared with the long
	 * value from getFqid.
	 */
	protected boolean matchesTractionId(SearchFilterTerm term, TractionId id) {
		if (matchesString(term, id.getName())) {
			return true;
		}
		if (matchesLong(term, id.getFqid())) {
			return true;
		}
		return false;
	}
	
	protected boolean matchesOther(SearchFilterTerm term, Object value) {
		return matchesString(term, value.toString());
	}
	
	/**
	 * EXACT requires the candidate to carry every searched status, with extra statuses allowed,
	 * while any other match type needs at least one status in common.
	 */
	protected boolean matchesStatusMask(TextSearchMatchType matchType, int searchStatusMask, int statusMask) {
		Set<Status> searchStatuses = Status.statusMaskToStatuses(searchStatusMask);
		Set<Status> statuses = Status.statusMaskToStatuses(statusMask);
		switch (matchType) {
			case EXACT:
				return statuses.containsAll(searchStatuses);
			default:
				return ! Sets.intersection(statuses, searchStatuses).isEmpty();
		}
	}
	
	/**
	 * This overridable hook runs when the cache misses, and the default always builds a
	 * case-insensitive test.
	 */
	protected Predicate<String> createTestFromBlob(String blob) {
		return createTestFromBlobSafe(blob, false);
	}

}
