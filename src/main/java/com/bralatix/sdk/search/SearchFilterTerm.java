package com.bralatix.sdk.search;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.token.EntryField;

/**
 * Represents a term in a SearchFilter
 */
@SDL(tag="search.filter.term")
public interface SearchFilterTerm {
	public String getName();
	public String getFieldName();
	public String getFieldDisplayName();
	public String getValue();
	public String getFormattedValue(Context context);
	public String getEncoding();
	
	@SDL(ignore=true)
	public String getSearchValueText();
	
	@SDL(ignore=true)
	public SearchQuery.WildcardMode getWildcardMode();
	
	@SDL(ignore=true)
	public TextSearchMatchType getSuggestedTextSearchMatchType();
	
	/**
	 * Terms are case-insensitive unless an implementation overrides this.
	 */
	@SDL(ignore=true)
	public default boolean isCaseSensitive() {
		return false;
	}
	
	@SDL(ignore=true)
	public EntryField getEntryField();

	/**
	 * Converts this into an {@link EntryFieldSearchFilterTerm}.  This may be useful
	 * in case the caller wants to consistently use EntryField meta data but natural
	 * type values (via dynamic proxy).  Note that the usual warnings about
	 * <code>Context</code> not being null apply...
	 * @param context if present, additional information is provided locking this to
	 * 			the current environment.
	 * @return the converted term
	 */
	@SDL(ignore=true)
	public EntryFieldSearchFilterTerm toEntryFieldSearchFilterTerm(Context context, boolean forDisplay);
	
	/**
	 * Converts this into an {@link EntryFieldSearchFilterTerm} without a Context
	 * @return the converted term
	 */
	@SDL(ignore=true)
	public default EntryFieldSearchFilterTerm toEntryFieldSearchFilterTerm(boolean forDisplay) {
		// Passes a null Context, so the converted term carries no environment-specific
		// information.
		return toEntryFieldSearchFilterTerm(null, forDisplay);
	}
}
