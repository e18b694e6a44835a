/*
 * Builds entry sets whose contents come from a function that runs each time the entries are
 * requested, so callers see the state at the time they iterate rather than when the set was made.
 * The factory methods chain down to the four-argument form and pass null for any callback left
 * out. The private subclass stores the callbacks and, on each getAllEntries call, hands its
 * journal request to the entries function. A null URL or entries-type callback makes the matching
 * hook return null.
 */
package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.iter.EntryIterator;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * An EntrySet that returns Entries based on a function computing them on demand, allowing the set to
 * reflect current state when {@linkplain #getAllEntries()} is called instead of when it was created.
 */
@Beta
public abstract class DynamicEntrySet extends AbstractEntrySet {
	private static final class SimpleDynamicEntrySet extends DynamicEntrySet {
		/** @see #getAllEntries() */
		private final Function<CJournalRequest, ? extends EntryIterator> getAll;
		/** @see #getCustomUrl(TractionUrlGenerator) */
		private final Function<TractionUrlGenerator, String> getCustomUrl;
		/** @see #getCustomEntriesType() */
		private final Supplier<String> getCustomEntriesType;
		
		private SimpleDynamicEntrySet(CJournalRequest jrequest, Function<CJournalRequest, ? extends EntryIterator> getAll, Function<TractionUrlGenerator, String> getCustomUrl, Supplier<String> getCustomEntriesType) {
			super(jrequest);
			this.getAll               = getAll;
			this.getCustomUrl         = getCustomUrl;
			this.getCustomEntriesType = getCustomEntriesType;
		}
		
		@Override
		public final EntryIterator getAllEntries() {
			// The function runs afresh on every call, so two iterations of the same set may yield
			// different entries; a null getAll makes this throw NullPointerException.
			return this.getAll.apply(getJournalRequest());
		}
		
		@Override
		protected final String getCustomUrl(TractionUrlGenerator urlgen) {
			// A null callback is allowed and simply means the set has no custom URL.
			if (this.getCustomUrl == null) {
				return null;
			} else {
				return this.getCustomUrl.apply(urlgen);
			}
		}
		
		@Override
		protected final String getCustomEntriesType() {
			if (this.getCustomEntriesType == null) {
				return null;
			} else {
				return this.getCustomEntriesType.get();
			}
		}
	}
	
	/**
	 * The returned set has neither a custom URL nor a custom entries type, because both callbacks
	 * are passed down as null.
	 */
	public static final EntrySet createSimpleInstance(CJournalRequest jrequest, Function<CJournalRequest, ? extends EntryIterator> getAll) {
		return createSimpleInstance(jrequest, getAll, null);
	}
	
	public static final EntrySet createSimpleInstance(CJournalRequest jrequest, Function<CJournalRequest, ? extends EntryIterator> getAll, Function<TractionUrlGenerator, String> getCustomUrl) {
		return createSimpleInstance(jrequest, getAll, getCustomUrl, null);
	}
	
	public static final EntrySet createSimpleInstance(CJournalRequest jrequest, Function<CJournalRequest, ? extends EntryIterator> getAll, Function<TractionUrlGenerator, String> getCustomUrl, Supplier<String> getCustomEntriesType) {
		return new SimpleDynamicEntrySet(jrequest, getAll, getCustomUrl, getCustomEntriesType);
	}
	
	public DynamicEntrySet(CJournalRequest jrequest) {
		super(jrequest);
	}
}
