package com.bralatix.kanban.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.SimpleCustomEntryRelatedEntries;
import com.bralatix.sdk.util.SdkServiceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * All Kanban Boards owned by the current scope entry.
 * <p>
 * This is only available efficiently if the volume is 'c' and no search is active.
 * Otherwise, the entries are fetched from the journal by their TractionIds and filtered.
 * However, this uses a shared scope global variable to ensure that the list of relevant board entries is only ever dynamically fetched once.
 */
public final class EntryAllOwnedBoards extends SimpleCustomEntryRelatedEntries {
	public EntryAllOwnedBoards(Configuration config) {
		super(config);
	}

	
	/**
	 * Immutable wrapper for a list of boards for an entry.
	 * This used the shared scope-global variable approach.
	 */
	public static final class AllOwnedBoards {
		
		/**
		 * Cached per scope global and per entry, so the tagged-entry lookup runs once however many
		 * tags ask; the check then set is not atomic.
		 */
		public static final AllOwnedBoards get(Scope scope, Entry entry) {
			final String variableName = getVariableName(entry);
			final AllOwnedBoards boards = scope.getGlobalVariable(variableName, AllOwnedBoards.class);
			if (boards == null) {
				final AllOwnedBoards createdBoards = createInstance(entry);
				scope.setGlobalVariable(variableName, createdBoards);
				return createdBoards;
			}
			return boards;
		}
		
		private static final String getVariableName(Entry entry) {
			// The original id is used so all versions of one entry share one cache slot.
			return "__AllOwnedBoards_" + entry.getOriginalId().getFqid();
		}
		
		private static final AllOwnedBoards createInstance(Entry entry) {
			// A clean journal request is used, so the cached set ignores the current search and
			// filters.
			return new AllOwnedBoards(ImmutableList.copyOf(SdkServiceUtil.getEntryTaggedEntries(entry, entry.getContext().createCleanJournalRequest(), ImmutableSet.of("kanban_board"))));
		}
		
	    // ===== Implementation =====
		
		private final ImmutableList<Entry> boardEntries;
		
		private AllOwnedBoards(ImmutableList<Entry> boardEntries) {
			this.boardEntries = boardEntries;
		}
		
		public final boolean hasAny() {
			return !this.boardEntries.isEmpty();
		}
		
		public final int getCount() {
			return this.boardEntries.size();
		}
		
		public final List<Entry> getEntries() {
			// Returns a copy, so callers can change it without touching the cached list.
			return new ArrayList<>(boardEntries);
		}
		
	}

	// ===== Internal =====
	
	private static final boolean isCompatible(CJournalRequest localJreq) {
		// If the search is active, the entries have to be filtered by the journal.
		return ('c' == localJreq.getVolume() && !localJreq.getSearchActive());
	}
	
	// ===== Implementation (CustomEntryRelatedEntries/SimpleCustomEntryRelatedEntries) =====

	@Override
	public final String getVolume(Scope scope) {
		// Reports volume 'f'; the fast path in isCompatible requires volume 'c'.
		return String.valueOf('f'); // only boards you need to know about
	}
	
	@Override
	protected final EntryIterator getRelatedEntryIterator(Scope scope, Entry currentEntry, CJournalRequest localJreq) {
		final List<Entry> results = AllOwnedBoards.get(scope, currentEntry).getEntries();
		if (results.isEmpty()) {
			// Keeps the request's sort order even when empty.
			return EntryIterator.EmptyEntryIterator.withSortOrder(localJreq.getSortOrder());
		}
		
		final Context context = scope.getContext();
		// Only with volume 'c' and no search can the cached entries be wrapped directly; otherwise
		// the journal refetches them by id so its search and volume filters apply.
		if (isCompatible(localJreq)) {
			return context.getJournal().wrapEntryIterator(new CollectionEntryIterator(results, 0), localJreq);
		}
		
		// Perform journalIterator against the TractionIds.
		return context.getJournal().getEntries(results.stream().map(Entry::getTractionId).toList(), localJreq);
	}

}
