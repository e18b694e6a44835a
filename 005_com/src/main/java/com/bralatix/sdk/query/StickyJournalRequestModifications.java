/*
 * Describes the settings a request carries (find and search text, sort, entry-type filters,
 * volumes, focus range, renderer and formats), plus nested types that turn a named property or
 * attribute into a change to a JournalRequest's search. A single name such as "conjunctionFind"
 * selects two things: a SearchModificationType, which says how the expression is combined into the
 * request, and a SearchExpressionTextFormat, which says how the text is parsed. SearchModification
 * parses its text with the format against the request, then hands the resulting expression to the
 * type. The factories return null for unrecognized names and for blank values.
 */
package com.bralatix.sdk.query;

import com.google.common.annotations.Beta;
import com.google.common.base.Suppliers;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.SdkServiceUtil;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

@Beta
public interface StickyJournalRequestModifications {
	
	public static final class SearchModification implements Consumer<JournalRequest> {
		
		private final SearchModificationType type;
		private final SearchExpressionTextFormat fmt;
		private final Supplier<String> searchExpressionText;
		
		/**
		 * Type and format both come from the attribute's name, and the value is evaluated in the
		 * given scope once, here. Returns null when the name is not one of the six recognized
		 * names or when the evaluated value is blank.
		 */
		public static final SearchModification createInstanceForAttribute(Attribute attr, Scope scope) {
			Objects.requireNonNull(attr, "Attribute");
			Objects.requireNonNull(scope, "Scope");
			SearchModificationType type = SearchModificationType.fromAttributeName(attr);
			if (type == null)
				return null;
			SearchExpressionTextFormat fmt = SearchExpressionTextFormat.fromAttributeName(attr);
			if (fmt == null)
				return null;
			String attrValue = attr.eval(scope);
			if (StringUtils.isBlank(attrValue))
				return null;
			return createInstance(type, fmt, attrValue);
		}
		
		/**
		 * Passes the entry's key and value through unchanged, so the blank check happens in the
		 * supplier overload.
		 */
		public static final SearchModification createInstanceForProperty(Map.Entry<String, String> mapEntry) {
			return createInstanceForProperty(mapEntry.getKey(), mapEntry.getValue());
		}
		
		/**
		 * A null value is rejected here before it is wrapped. Blank but non-null text is rejected
		 * by the supplier overload.
		 */
		public static final SearchModification createInstanceForProperty(String propName, String propValue) {
			if (propValue == null)
				return null;
			return createInstanceForProperty(propName, Suppliers.ofInstance(propValue));
		}
		
		/**
		 * The supplier is read here only to reject blank text. It is read again on every apply, so
		 * a supplier whose value changes later can produce a different expression. Example:
		 * "disjunctionFind" yields ADD_DISJUNCTION_OR_SET with PREFIX.
		 */
		public static final SearchModification createInstanceForProperty(String propName, Supplier<String> propValueSupplier) {
			if (StringUtils.isBlank(propValueSupplier.get()))
				return null;
			SearchModificationType type = SearchModificationType.fromPropertyName(propName);
			if (type == null)
				return null;
			SearchExpressionTextFormat fmt = SearchExpressionTextFormat.fromPropertyName(propName);
			if (fmt == null)
				return null;
			return new SearchModification(type, fmt, propValueSupplier);
		}
		
		/**
		 * Performs none of the null or blank checks the other factories make.
		 */
		public static final SearchModification createInstance(SearchModificationType type, SearchExpressionTextFormat fmt, String searchExpressionText) {
			return new SearchModification(type, fmt, Suppliers.ofInstance(searchExpressionText));
		}
		
		private SearchModification(SearchModificationType type, SearchExpressionTextFormat fmt, Supplier<String> searchExpressionText) {
			this.type = type;
			this.fmt = fmt;
			this.searchExpressionText = searchExpressionText;
		}
		
		/**
		 * Returns false and leaves the request untouched when parsing yields null. Otherwise it
		 * applies the expression and returns true.
		 */
		public final boolean apply(JournalRequest jreq) {
			SearchExpression search = fmt.apply(jreq, searchExpressionText.get());
			if (search == null)
				return false;
			type.accept(jreq, search);
			return true;
		}
		
		@Override
		public final void accept(JournalRequest jreq) {
			// Discards apply's boolean result.
			apply(jreq);
		}
		
		public final SearchModificationType getType() {
			return type;
		}
		
	}
	
	/**
	 * Each constant holds a function that binds one of the request's search-setting methods to the
	 * request passed in, so the same constant works on any request.
	 */
	public static enum SearchModificationType implements BiConsumer<JournalRequest, SearchExpression> {
		
		/** Corresponds with {@link JournalRequest#setSearch(SearchExpression)} */
		SET(jreq -> jreq::setSearch),
		/** Corresponds with {@link JournalRequest#addConjunctionOrSetSearch(SearchExpression)} */
		ADD_CONJUNCTION_OR_SET(jreq -> jreq::addConjunctionOrSetSearch),
		/** Corresponds with {@link JournalRequest#addDisjunctionOrSetSearch(SearchExpression)} */
		ADD_DISJUNCTION_OR_SET(jreq -> jreq::addDisjunctionOrSetSearch);
		
		public static final SearchModificationType fromAttributeName(Attribute attr) {
			return fromPropertyName(attr.getName());
		}
		
		/**
		 * A null name becomes "" so the switch cannot throw. The "find" variants map exactly as
		 * their "search" counterparts do; only the text format differs.
		 */
		public static final SearchModificationType fromPropertyName(String name) {
			switch (StringUtils.defaultString(name)) {
				case "search": case "find":
					return SET;
					
				case "conjunctionSearch": case "conjunctionFind":
					return ADD_CONJUNCTION_OR_SET;
					
				case "disjunctionSearch": case "disjunctionFind":
					return ADD_DISJUNCTION_OR_SET;
					
				default:
					return null;
			}
		}
		
		private final Function<JournalRequest, Consumer<SearchExpression>> applySearch;
		
		private SearchModificationType(Function<JournalRequest, Consumer<SearchExpression>> applySearch) {
			this.applySearch = applySearch;
		}
		
		@Override
		public final void accept(JournalRequest jreq, SearchExpression search) {
			// Binds the method to this request, then passes the expression to it.
			applySearch.apply(jreq).accept(search);
		}
		
	}
	
	public static enum SearchExpressionTextFormat implements BiFunction<CJournalRequest, String, SearchExpression> {
		
		INFIX(SdkServiceUtil::createSearchExpressionFromInfix), PREFIX(SdkServiceUtil::createSearchExpressionFromPrefix);
		
		public static final SearchExpressionTextFormat fromAttributeName(Attribute attr) {
			return fromPropertyName(attr.getName());
		}
		
		/**
		 * Names ending in "Search" parse as infix and those ending in "Find" as prefix. The set of
		 * accepted names is the same one the type lookup accepts.
		 */
		public static final SearchExpressionTextFormat fromPropertyName(String name) {
			switch (StringUtils.defaultString(name)) {
				case "conjunctionSearch": case "disjunctionSearch": case "search":
					return INFIX;
				
				case "conjunctionFind": case "disjunctionFind": case "find":
					return PREFIX;
				
				default:
					return null;
			}
		}
		
		private final BiFunction<CJournalRequest, String, SearchExpression> searchExpressionCreator;
		
		private SearchExpressionTextFormat(BiFunction<CJournalRequest, String, SearchExpression> searchExpressionCreator) {
			this.searchExpressionCreator = searchExpressionCreator;
		}
		
		@Override
		public final SearchExpression apply(CJournalRequest jrequest, String text) {
			return searchExpressionCreator.apply(jrequest, text);
		}
		
	}
	
	String getFind();
	
	String getSearch();
	
	int getSort();
	
	Comparator<? super Entry> getCustomSortComparator();
	
	String getExcludeEntryTypes();
	
	String getIncludeEntryTypes();
	
	/** Only entries (not comments). */
	boolean skipComments();
	
	Iterable<SearchModification> getStandardSearchModifications();
	
	Iterable<SearchModification> getCustomSearchModifications();
	
	JournalRequest.FilterProvider getFilterProvider();
	
	String getRequestType();
	
	String getRenderer();
	
	String getVolume();
	
	String getCommentVolume();
	
	String getFocusRangeStartDate();
	
	String getFocusRangeEndDate();
	
	String getFocusRangeSlice();
	
	Date getCurrentFocusRangeFocusDate();
	
	/**
	 * The default is null, so implementations without a focus range need not override it.
	 */
	default DateRange getFocusRange() { return null; }
	
	String getProj();
	
	String getDefaultEntryFormat();
	
	String getEntryFormat();
	
}
