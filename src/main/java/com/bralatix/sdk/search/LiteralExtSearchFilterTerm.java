/*
 * Represents a search filter term whose external encoding is already fixed, either built from a
 * field and value or supplied ready-made. Each term eagerly creates a SearchFilterImpl bound to
 * itself, and getFilter exposes that filter, whose only term is the enclosing term. Equality of
 * terms and of filters is decided by the encoding alone.
 */
package com.bralatix.sdk.search;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.token.EntryField;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * A search filter term holding a literal, already encoded external filter.
 */
public abstract class LiteralExtSearchFilterTerm implements SearchFilterTerm {
	/**
	 * Creates a literal external filter term for a single field, encoding the field name and value.
	 * 
	 * @param fieldName
	 * @param filterValue
	 * @param formattedValue
	 */
	public static final LiteralExtSearchFilterTerm createInstanceForSingleField(final String fieldName, final String filterValue, final Supplier<String> formattedValue) {
		// All three arguments are required here, unlike the complex factory where the
		// formatted-value supplier may be null.
		Objects.requireNonNull(fieldName, "field name");
		Objects.requireNonNull(filterValue, "search value");
		Objects.requireNonNull(formattedValue, "formatted value provider");
		return new SingleFieldLiteralExtSearchFilterTerm(SearchFilter.createLiteralEncoding(fieldName,filterValue), fieldName, filterValue, formattedValue);
	}
	

	/**
	 * This assumes that the search has already been encoded in an external form, and that the formatted value
	 * (the name of the value) is supplied separately.
	 * 
	 * @param encoding
	 * @param fieldName
	 * @param formattedValue
	 */
	public static final LiteralExtSearchFilterTerm createComplexInstanceForSingleField(final String encoding, final String fieldName, final Supplier<String> formattedValue) {
		Objects.requireNonNull(encoding,"encoding");
		Objects.requireNonNull(fieldName, "field name");
		// The filter value is always null for complex instances, so getValue and
		// getSearchValueText return null and, without a supplier, the formatted value becomes the
		// localised "None".
		return new SingleFieldLiteralExtSearchFilterTerm(encoding, fieldName, null, formattedValue);
	}

	
	private static final class SingleFieldLiteralExtSearchFilterTerm extends LiteralExtSearchFilterTerm {
		
		private SingleFieldLiteralExtSearchFilterTerm(String encoding, String fieldName, String filterValue, Supplier<String> formattedValue) {
			super(encoding);
			this.fieldName = fieldName;
			this.filterValue = filterValue;
			this.formattedValue = formattedValue;
		}
		
		
		private final String fieldName;
		private final String filterValue;
		private final Supplier<String> formattedValue;
		
		
		@Override
		public final boolean equals(Object other) {
			// Field name, value and supplier are ignored, so two terms built from the same
			// encoding are equal and hash alike.
			if(other instanceof SingleFieldLiteralExtSearchFilterTerm term) {
				if(this.encoding.equals(term.encoding)) {
					return true;
				}
			}
			return false;
		}
		
		
		@Override
		public final int hashCode() {
			return Objects.hash(encoding);
		}



		@Override
		public final String getName() {
			return fieldName;
		}

		
		
		@Override
		public final String getFieldName() {
			return fieldName;
		}

		
		
		@Override
		public final String getFieldDisplayName() {
			return getName();
		}
		
		

		@Override
		public final String getValue() {
			return filterValue;
		}

		
		
		@Override
		public final String getFormattedValue(Context context) {
			// A supplier takes priority; otherwise an empty or null value is shown as "None" and
			// any other value verbatim.
			if(formattedValue!=null) {
				return formattedValue.get();
			}
			if(StringUtils.isEmpty(filterValue)) {
				return i18n.core("None");
			}
			return filterValue;
		}

		
		
		@Override
		public final String getSearchValueText() {
			return filterValue;
		}

		
		
		@Override
		public final EntryField getEntryField() {
			// Returns null for every instance because this term holds only a field name, not an
			// EntryField.
			return null;
		}

		
		
		@Override
		public final EntryFieldSearchFilterTerm toEntryFieldSearchFilterTerm(Context context,boolean forDisplay) {
			return null;
		}

	}
	
	/**
	 * Inner rather than static so each filter reaches its enclosing term through
	 * LiteralExtSearchFilterTerm.this.
	 */
	private final class SearchFilterImpl implements SearchFilter {
		
		private SearchFilterImpl() {
			//	do nothing
		}


		@Override
		public final boolean equals(Object other) {
			// Two filters are equal when their encodings, which are their enclosing terms'
			// encodings, match.
			if(other instanceof SearchFilterImpl impl) {
				if(this.getEncoding().equals(impl.getEncoding())) {
					return true;
				}
			}
			return false;
		}
		
		
		
		@Override
		public final int hashCode() {
			return Objects.hash("literal",term());
		}
		
		

		@Override
		public final String getEncoding() {
			return encoding;
		}
		

		@Override
		public final SearchFilter.Type getType() {
			// Type is always ALL and hasTerms always true, since the filter wraps exactly one
			// term.
			return SearchFilter.Type.ALL;
		}
		
		

		@Override
		public final List<? extends SearchFilterTerm> getFilterTerms() {
			return ImmutableList.of(LiteralExtSearchFilterTerm.this);
		}
		
		

		@Override
		public final boolean hasTerms() {
			return true;
		}
		
		
		
		private final LiteralExtSearchFilterTerm term() {
			return LiteralExtSearchFilterTerm.this;
		}
		
	}
	
	
	
	protected LiteralExtSearchFilterTerm(String encoding) {
		this.encoding = encoding;
		// The filter is created once per term here, so getFilter returns the same instance on
		// every call.
		this.filter   = new SearchFilterImpl();
	}
	
	
	protected final String encoding;
	private final SearchFilterImpl filter;
	
	
	
	
	
	@Override
	public String toString() {
		return encoding;
	}



	@Override
	public final SearchQuery.WildcardMode getWildcardMode() {
		// Literal terms never use wildcards and suggest exact text matching.
		return SearchQuery.WildcardMode.NONE;
	}



	@Override
	public final TextSearchMatchType getSuggestedTextSearchMatchType() {
		return TextSearchMatchType.EXACT;
	}



	@Override
	public final String getEncoding() {
		return encoding;
	}

	
	
	public final SearchFilter getFilter() {
		return filter;
	}


}
