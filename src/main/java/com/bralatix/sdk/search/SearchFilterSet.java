/*
 * Exposes a list of search filters with their encoding, deriving size and emptiness from that
 * list.
 */
package com.bralatix.sdk.search;

import java.util.List;

public interface SearchFilterSet {
	public List<? extends SearchFilter> getFilters();
	public String getEncoding();
	
	public default int size() {
		return getFilters().size();
	}
	public default boolean isEmpty() {
		return (size() == 0);
	}
}
