package com.bralatix.sdk.token;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.props.NativeTypeConversion;

public abstract class EntryAssociatedQuantityEntryField extends EntryField {
	/**
	 * Bridges Proxy iteration back to this field's getCountForEntry for each proxy entry.
	 */
	private final class ProxyEntriesCounterCallback extends Proxy.CurrentScopedEntryCounterConsumer {
		@Override
		protected final int getCount(final Entry entry) {
			return EntryAssociatedQuantityEntryField.this.getCountForEntry(entry);
		}
	}
	
	/**
	 * Return whether or not the {@link Proxy#forEachProxyEntry} utility method should be used when entry is a
	 * Proxy entry
	 * 
	 * @param entry the entry to determine proxy entry count handling for
	 * @return true if a Proxy method should be used to resolve entry counts
	 */
	protected boolean requiresSpecialHandlingForProxyEntries(final Entry entry) {
		// Proxy entries sum the counts of their proxy entries unless a subclass returns false.
		return true;
	}
	
	@Override
	public final boolean supportsMultipleValues() { return false; }
	
	@Override
	public final EntryField.ValueSet<Integer> getValues(final Entry entry) {
		return createDefaultValueSetForInteger(getCount(entry));
	}	
	
	@Override
	protected ValueDifferences<Integer> getSupportedDifferences(final Entry current, final Entry previous) {
		return this.getDefaultSupportedDifferences(getValues(current), getValues(previous));
	}	
	
	private final Integer getCount(final Entry entry) {
		// Null, not zero, marks an entry of the wrong type.
		if (!matchesRequiredType(entry)) {
			return null;
		} else if (entry.isProxy() && requiresSpecialHandlingForProxyEntries(entry)) {
			return getCountForProxyEntries(entry);
		} else {
			return getCountForEntry(entry);
		}
	}
	
	/**
	 * Get the count associated with entry
	 * 
	 * @param entry the entry to count for
	 */
	protected abstract int getCountForEntry(Entry entry);

	private final int getCountForProxyEntries(final Entry entry) {
		final Context context = entry.getContext();
		
		// copy the default journal request, without sorting and without search, to iterate the proxy entries with
		final JournalRequest jrequest = context.getDefaultJournalRequest().copy();
		// Sorting and search are off so iteration covers every proxy entry in no particular order.
		jrequest.setSortOrder(0);
		jrequest.setSearchActive(false);
		
		// sum the counts of the proxy entries
		final ProxyEntriesCounterCallback counter = new ProxyEntriesCounterCallback();
		Proxy.forEachProxyEntry(entry, jrequest, counter);
		
		return counter.getCount();		
	}
	
	@Override
	public final EntryField.SearchValue<?> getFilterSearchTermValue(final Context context, final String filterSearchTermValueText) {
		// Unparseable text maps to Integer.MIN_VALUE, which the negative check below also catches.
		final int filterValue = NativeTypeConversion.stringToInt(filterSearchTermValueText, Integer.MIN_VALUE);
		
		// we can't possibly have negative values, so we'll parse the value it as a string 
		if (filterValue < 0) {
			// Counts are never negative, so negative or unparseable input is searched as plain
			// text.
			return createSimpleStringSearchValue(filterSearchTermValueText);
		} else {
			return new IntegerValue(filterValue);
		}
	}
}
