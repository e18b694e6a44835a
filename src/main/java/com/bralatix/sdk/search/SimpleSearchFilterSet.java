package com.bralatix.sdk.search;

import com.bralatix.sdk.util.StringSplitUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Implements a simple set of filters, parsing it off a single encoding string.  Most use cases
 * should work with this.  If not, you will have to provide your own implementation. 
 */
public class SimpleSearchFilterSet implements SearchFilterSet {
	public static final List<SimpleSearchFilter> createFilters(String filtersEncoding) {
		return parseFilters(filtersEncoding).stream().map(SimpleSearchFilter::new).collect(Collectors.toList());
	}
	
	/**
	 * Splits on spaces while keeping quoted groups together, so one quoted filter may itself
	 * contain spaces.
	 */
	public static final Collection<String> parseFilters(String filter) {
		ArrayList<String> filters = new ArrayList<>();
		StringSplitUtil.parseQuotedGroupedList(filter, filters, " ");
		return filters;
	}
	
	private final List<SimpleSearchFilter> filters;
	private final String encoding;
	
	/**
	 * Parsed once at construction; the encoding is stored as given for getEncoding.
	 */
	public SimpleSearchFilterSet(String filter) {
		encoding = filter;
		filters = createFilters(encoding);
	}
	
	@Override
	public List<SearchFilter> getFilters() {
		// Read-only view over the list parsed at construction.
		return Collections.unmodifiableList(filters);
	}

	@Override
	public String getEncoding() {
		return encoding;
	}

	@Override
	public int size() {
		return filters.size();
	}

	@Override
	public boolean isEmpty() {
		return filters.isEmpty();
	}
}
