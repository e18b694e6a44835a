/*
 * Parses an encoded search term, either "name:value" or a bare value, into a field name, a
 * wildcard mode and a plain value, and serves them through the SearchFilterTerm interface to
 * subclasses that supply the owning filter. The constructor splits on the first unescaped colon
 * and unescapes colons in each half. It then lets a provider rewrite the value given the field
 * name, and finally strips wildcard markers into a mode. Equality and hashing use the field name,
 * the wildcard-applied value and the mode, so the raw encoding text takes no part in them.
 */
package core.traction.sdk.search;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.search.EntryFieldSearchFilterTerm;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.search.SearchFilterTerm;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.search.TextSearchMatchType;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.StringEscapeUtil;
import com.bralatix.sdk.util.StringUtil;

import java.util.Objects;
import java.util.function.BiFunction;

public abstract class AbstractSearchFilterTerm implements SearchFilterTerm {
	/**
	 * Default value provider that returns the value unchanged and ignores the field name.
	 */
	public static final BiFunction<String, String, String> IDENTITY_SEARCH_TERM_VALUE_PROVIDER = (name, value) -> value;

	protected final String term;
	protected final String name;
	protected final String value;
	protected final SearchQuery.WildcardMode mode;

	public AbstractSearchFilterTerm(String term) {
		this(term, IDENTITY_SEARCH_TERM_VALUE_PROVIDER);
	}

	public AbstractSearchFilterTerm(String term, BiFunction<String, String, String> canonicalTermValueProvider) {
		this.term = term;

		// Splitting only on an unescaped colon lets names and values carry escaped colons; e.g.
		// "status:open" gives name "status" and value "open", while a term with no unescaped colon
		// is all value.
		final int colon = StringUtil.indexOfNotEscaped(term, ':');
		if (colon == -1) {
			// this is just the value
			this.name = null;
			final SearchQuery.WildcardModeResult result = SearchQuery.WildcardModeResult
					.processSinglePart(StringEscapeUtil.unescapeMultipleCharacters(term, ":"));
			this.mode = result.mode();
			this.value = result.text();
		} else {
			this.name = StringEscapeUtil.unescapeMultipleCharacters(term.substring(0, colon), ":");
			// The provider sees the unescaped name and value and runs before wildcard processing,
			// so any wildcard markers it adds or removes change the mode; bare values never reach
			// the provider.
			final String rawValue = canonicalTermValueProvider.apply(this.name,
					StringEscapeUtil.unescapeMultipleCharacters(term.substring(colon + 1), ":"));
			final SearchQuery.WildcardModeResult result = SearchQuery.WildcardModeResult.processSinglePart(rawValue);
			this.mode = result.mode();
			this.value = result.text();
		}
	}

	/**
	 * Subclasses supply the filter this term belongs to; toEntryFieldSearchFilterTerm reads its
	 * type to decide how unrecognized fields match.
	 */
	protected abstract SearchFilter getFilter();

	@Override
	public final boolean equals(Object other) {
		if (other instanceof AbstractSearchFilterTerm otherTerm) {
			return Objects.equals(getFieldName(), otherTerm.getFieldName())
					&& Objects.equals(getValue(), otherTerm.getValue()) && Objects.equals(mode, otherTerm.mode);
		} else {
			return false;
		}
	}

	@Override
	public final int hashCode() {
		return Objects.hash(getFieldName(), getValue(), mode);
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getFieldName() {
		return getName();
	}

	@Override
	public String getFieldDisplayName() {
		return getFieldName();
	}

	@Override
	public String getValue() {
		// the value with the wildcard mode applied
		return this.mode.apply(this.value, true, true);
	}

	/**
	 * Unlike getValue, returns the stored text with the wildcard markers already stripped by the
	 * constructor.
	 */
	@Override
	public final String getSearchValueText() {
		return this.value;
	}

	@Override
	public String getFormattedValue(Context context) {
		// An empty value is shown as the localized "None" label rather than as a blank.
		if (value.isEmpty()) {
			return i18n.core("None");
		} else {
			return value;
		}
	}

	@Override
	public final String getEncoding() {
		// The encoding is the term string exactly as passed to the constructor, escapes and
		// wildcards included.
		return term;
	}

	@Override
	public final SearchQuery.WildcardMode getWildcardMode() {
		return this.mode;
	}

	@Override
	public final TextSearchMatchType getSuggestedTextSearchMatchType() {
		final TextSearchMatchType type;
		// NONE means no wildcard was present, so it maps to an exact match; PREFIX and SUFFIX map
		// one to one.
		switch (this.mode) {
		case PREFIX:
			type = TextSearchMatchType.PREFIX;
			break;

		case SUFFIX:
			type = TextSearchMatchType.SUFFIX;
			break;

		case NONE:
			type = TextSearchMatchType.EXACT;
			break;

		default:
			// all other modes are treated as "contains"
			type = TextSearchMatchType.CONTAINS;
			break;
		}
		return type;
	}

	@Override
	public final EntryField getEntryField() {
		// Looks up the entry field by field name through the server configuration's factory on
		// every call; nothing is cached here.
		return ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(getFieldName());
	}

	@Override
	public final EntryFieldSearchFilterTerm toEntryFieldSearchFilterTerm(Context context, boolean forDisplay) {
		return EntryFieldSearchFilterTerm.getSearchFilterTermAsEntryFieldValue(context, this,
				getFilter().getType().getMatchStatusForUnrecognizedFields(), forDisplay);
	}
}
