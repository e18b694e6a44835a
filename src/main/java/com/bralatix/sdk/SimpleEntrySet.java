/*
 * Immutable, in-memory entry set backed by a Guava ImmutableSet, with an optional custom URL and
 * entries type. Every static factory, and Builder.build, ends in the private constructor. The
 * Builder gathers entries one at a time, by id through the request's journal, or from an
 * EntryIterator. getAllEntries returns a fresh iterator over the fixed set on each call, so the
 * set can be walked more than once.
 */
package com.bralatix.sdk;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.util.SdkServiceUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Generic entry set that constructs EntryIterator from simple set of entries. Entry set is immutable.
 *
 * Use createEmptyInstance and createInstance methods to construct instance
 *
 */
public final class SimpleEntrySet extends AbstractEntrySet {
	
	/**
	 * Entries are kept in insertion order, and an entry equal to one already added is kept once.
	 * Guava rejects null entries. build may be called again after more adds, and it uses the
	 * custom URL and type set at that moment.
	 */
	public static final class Builder {
		private final ImmutableSet.Builder<Entry> entriesSetBuilder = ImmutableSet.builder();
		private final CJournalRequest jrequest;
		private String customUrl;
		private String customEntriesType;
		
		private Builder(CJournalRequest jrequest) {
			this.jrequest = jrequest;
		}
		
		public final EntrySet build() {
			return SimpleEntrySet.createInstance(jrequest, entriesSetBuilder.build(), customUrl, customEntriesType);
		}
		
		public final Builder setCustomUrl(String customUrl) {
			this.customUrl = customUrl;
			return this;
		}
		
		public final Builder setCustomEntriesType(String customEntriesType) {
			this.customEntriesType = customEntriesType;
			return this;
		}
		
		/**
		 * Looks up a single entry through the request's journal, so lookup failures surface as the
		 * declared exceptions.
		 */
		public final Builder add(TractionId entryId) throws AuthenticationException, JournalException {
			add(jrequest.getContext().getJournal().getEntry(entryId, jrequest));
			return this;
		}
		
		/**
		 * Overloads are chosen by static type: a Set reaches the Set overload below only when its
		 * declared type is Set. Any other collection, even a Set held in a Collection variable,
		 * lands here and goes to getEntries without filtering.
		 */
		public final Builder add(Collection<? extends TractionId> entryIds) {
			add(jrequest.getContext().getJournal().getEntries(entryIds, jrequest));
			return this;
		}
		
		public final Builder add(Set<? extends TractionId> entryIds) {
			// Ids first go through validUniqueEntryIds, and the journal is queried only if some
			// remain, so an empty result adds nothing.
			Collection<? extends TractionId> uniqueEntryIds = SdkServiceUtil.validUniqueEntryIds(entryIds).collect(Collectors.toList());
			if (!uniqueEntryIds.isEmpty()) {
				add(jrequest.getContext().getJournal().getEntries(uniqueEntryIds, jrequest));
			}
			return this;
		}
		
		public final Builder add(EntryIterator entries) {
			// Each element goes to add(Entry), and the iterator is exhausted afterwards.
			entries.forEachRemaining(this::add);
			return this;
		}
		
		public final Builder add(Entry entry) {
			entriesSetBuilder.add(entry);
			return this;
		}
	}
	
	public static final Builder builder(CJournalRequest jrequest) {
		return new Builder(jrequest);
	}

	public static final SimpleEntrySet createEmptyInstance(CJournalRequest jrequest) {
		return createEmptyInstance(jrequest, null);
	}
	
	public static final SimpleEntrySet createEmptyInstance(CJournalRequest jrequest, String customUrl) {
		return createEmptyInstance(jrequest, customUrl, null);
	}
	
	public static final SimpleEntrySet createEmptyInstance(CJournalRequest jrequest, String customUrl, String customEntriesType) {
		// An empty ImmutableSet makes isEmpty true and getAllEntries yield nothing.
		return createInstance(jrequest, ImmutableSet.of(), customUrl, customEntriesType);
	}
	
	public static final SimpleEntrySet createInstance(CJournalRequest jrequest, Iterator<? extends Entry> entries) {
		return createInstance(jrequest, entries, null);
	}

	public static final SimpleEntrySet createInstance(CJournalRequest jrequest, Iterator<? extends Entry> entries, String customUrl) {
		// copyOf consumes the iterator and drops repeated entries, and the entries type is left
		// null.
		return createInstance(jrequest, ImmutableSet.copyOf(entries), customUrl, null);
	}
	
	public static final SimpleEntrySet createInstance(CJournalRequest jrequest, Iterator<? extends Entry> entries, String customUrl, String customEntriesType) {	
		return new SimpleEntrySet(jrequest, ImmutableSet.copyOf(entries), customUrl, customEntriesType);
	}
	
	public static final SimpleEntrySet createInstance(CJournalRequest jrequest, ImmutableSet<Entry> entries) {
		return createInstance(jrequest, entries, null);
	}

	public static final SimpleEntrySet createInstance(CJournalRequest jrequest, ImmutableSet<Entry> entries, String customUrl) {
		return createInstance(jrequest, entries, customUrl, null);
	}
	
	public static final SimpleEntrySet createInstance(CJournalRequest jrequest, ImmutableSet<Entry> entries, String customUrl, String customEntriesType) {	
		return new SimpleEntrySet(jrequest, entries, customUrl, customEntriesType);
	}
	
	private final ImmutableSet<Entry> entries;
	private final String customUrl;
	private final String customEntriesType;
	
	private SimpleEntrySet(CJournalRequest jrequest, ImmutableSet<Entry> entries, String customUrl, String customEntriesType) {
		super(jrequest);
		this.entries = entries;
		this.customUrl = customUrl;
		this.customEntriesType = customEntriesType;
	}
	
	@Override
	public final EntryIterator getAllEntries() {
		return new CollectionEntryIterator(entries, 100);
	}

	@Override
	public final boolean isEmpty() {
		if (entries.isEmpty()) {
			return true;
		}
		return false;
	}

	@Override
	protected final String getCustomUrl(TractionUrlGenerator urlgen) {
		// Without a custom URL this returns null; otherwise urlgen.fullyQualify expands the stored
		// value.
		if (customUrl == null) {
			return null;
		}
		return urlgen.fullyQualify(customUrl);
	}

	@Override
	protected final String getCustomEntriesType() {
		return customEntriesType;
	}

}
