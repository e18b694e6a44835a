/*
 * Provides the non-scoring variant of match results, where a result is empty, the identity (every
 * item of a matching entry), or an explicit map of item ids to unscored items. Its factory reuses
 * one shared empty instance and one shared identity instance and creates item-mode instances
 * otherwise. Every instance reports a score of -1, and inverting a match produces unscored items.
 */
package tsi.eval;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.search.unified.ScoringScale;

import java.util.List;
import java.util.Objects;

public final class UnscoredMatches extends Matches<UnscoredMatches> {
		
	public static final Factory<UnscoredMatches> FACTORY = new Factory<>() {

		// Shared across all callers, which is possible only because both are built from immutable
		// empty maps.
		private final static UnscoredMatches EMPTY = new UnscoredMatches(ImmutableMap.of(), Mode.EMPTY);
		private final static UnscoredMatches IDENTITY = new UnscoredMatches(ImmutableMap.of(), Mode.IDENTITY);
		
		@Override
		public final boolean isScoring() {
			return false;
		}
		
		
		@Override
		public final UnscoredMatches getEntryLevelInstance(boolean matches) {
			return matches ? IDENTITY : EMPTY;
		}
		
		@Override
		public final UnscoredMatches getEntryLevelInstance(int entryScore) {
			// Only zero counts as no match; any other value, negative included, maps to the
			// identity instance.
			if (entryScore==0) {
				return getEmptyInstance();
			} else {
				return getIdentityInstance();
			}
		}
		
		@Override
		public final UnscoredMatches getIdentityInstance() {
			return IDENTITY;
		}
		
		@Override
		public final UnscoredMatches getEmptyInstance() {
			return EMPTY;
		}
		
		@Override
		public final UnscoredMatches createInstance(
				UnscoredMatches current, 
				ImmutableMap<Integer, MatchItem> id2match) 
		{
			// An empty map is given EMPTY mode rather than ITEMS, so an empty result is never
			// reported as holding items.
			return new UnscoredMatches(id2match, id2match.isEmpty() ? Mode.EMPTY : Mode.ITEMS);
		}
		
		@Override
		protected final UnscoredMatches getInstanceForSingleItemImpl(MatchItem single) {
			// Fails fast with a named message instead of failing later when the item id is read.
			Objects.requireNonNull(single, "single MatchItem");
			ImmutableMap<Integer, MatchItem> id2match = 
					ImmutableMap.of(Integer.valueOf(single.getItemId()), single);
			return new UnscoredMatches(id2match, Mode.ITEMS);
		}
		
		@Override
		protected final UnscoredMatches getInstanceImpl(List<MatchItem> list) {
			return new UnscoredMatches(list2map(list), Mode.ITEMS);
		}

		@Override
		protected UnscoredMatches createBinaryInstance(
				UnscoredMatches left, 
				UnscoredMatches right,
				ImmutableMap<Integer, MatchItem> id2match) 
		{
			// The two operands are not consulted; the mode comes only from whether the combined
			// map is empty.
			return new UnscoredMatches(id2match, id2match.isEmpty() ? Mode.EMPTY : Mode.ITEMS);
		}
	};

	
	UnscoredMatches(ImmutableMap<Integer, MatchItem> id2match, Mode mode) {
		super(id2match, mode);
	}
	
	@Override
	public final boolean equals(Object o) {
		if (o instanceof UnscoredMatches other) {
			if (baseEquals(other)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	
	@Override
	public final int hashCode() {
		return baseHashCode();
	}
	
	@Override
	public final int getScore(ScoringScale scale) {
		// This fixed -1 applies regardless of the scale, marking results from this class as
		// unscored.
		return -1;
	}
	
	@Override
	protected final UnscoredMatches thisInstance() {
		return this;
	}
	
	@Override
	protected final Factory<UnscoredMatches> matchFactory() {
		return FACTORY;
	}
	
	
	@Override
	protected final MatchItem getInvertedMatchItem(Integer itemId) {
		return MatchItem.getUnscored(itemId);
	}
}
