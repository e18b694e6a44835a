/*
 * Builds filter terms on demand from the raw term strings held by the abstract base. Each string
 * is wrapped in an inner term class that takes its value through a double-quote extraction helper
 * and reports this filter as its owner.
 */
package com.bralatix.sdk.search;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.StringUtil;

import core.traction.sdk.search.AbstractSearchFilterTerm;

import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Contains everything we need for filtering, without external dependencies
 */
public final class SimpleSearchFilter extends AbstractSearchFilter {
	/**
	 * Ignores the term name and passes the value to the double-quote extraction helper.
	 */
	public static final BiFunction<String, String, String> QUOTE_REMOVING_SEARCH_TERM_VALUE_PROVIDER =
			(name, value) -> StringUtil.extractDoubleQuoted(value);
	
	private final class SimpleSearchFilterTermImpl extends AbstractSearchFilterTerm {
		public SimpleSearchFilterTermImpl(String term) {
			super(term, SimpleSearchFilter.QUOTE_REMOVING_SEARCH_TERM_VALUE_PROVIDER);
		}

		@Override
		public final String getFieldName() {
			// A term with a blank name is treated as a search on the content field.
			return StringUtils.defaultIfBlank(getName(), "content");
		}
		
		@Override
		public final String getFieldDisplayName() {
			EntryField field = getEntryField();
			if (field != null) {
				return field.getDisplayName();
			}
			return getFieldName(); 
		}

		@Override
		public final String getFormattedValue(Context context) {
			// Prefers the display value from the entry-field conversion, and when that yields no
			// value the base class formatting is used.
			EntryField.Value<?> value = toEntryFieldSearchFilterTerm(context, true).getSearchValue(context);
			if (value == null) {
				return super.getFormattedValue(context);
			}
			return value.getDisplayValue(context, SimpleProperties.emptyGetProperty());
		}

		@Override
		protected final SearchFilter getFilter() {
			return SimpleSearchFilter.this;
		}
	}
	
	public SimpleSearchFilter(String filter) {
		super(filter);
	}
	
	@Override
	public final boolean equals(Object other) {
		if (other instanceof SimpleSearchFilter otherFilter) {
			// Equality compares the term strings and the filter type, the same two values that
			// hashCode combines.
			if (terms.equals(otherFilter.terms) &&
					type == otherFilter.type) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}
	
	@Override
	public final int hashCode() {
		return Objects.hash(terms, type);
	}

	@Override
	public final List<? extends SearchFilterTerm> getFilterTerms() {
		// Creates new term wrappers on every call, so the returned list is not cached and changing
		// it leaves this filter untouched.
		return terms.stream().map(SimpleSearchFilterTermImpl::new).collect(Collectors.toList());
	}
}
