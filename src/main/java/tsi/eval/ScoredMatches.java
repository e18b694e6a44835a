/*
 * Keeps a set of item matches together with the highest score recorded for each item across
 * combined results, and turns them into one overall relevance score. The factory builds every
 * instance: shared empty and identity singletons, entry-level instances that carry only an entry
 * score, and instances made from item lists or from one or two earlier results, whose per-item
 * maxima are merged by the compileMaxScores helpers. getScore computes the overall score on its
 * first call and caches it. That score counts the positive item scores plus any positive entry
 * score, and boosts the highest one when more than one contributes.
 */
package tsi.eval;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.search.unified.CommonScoring;
import com.bralatix.sdk.search.unified.ScoringScale;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ScoredMatches extends Matches<ScoredMatches>{
	public static final Matches.Factory<ScoredMatches> FACTORY = new Matches.Factory<ScoredMatches>(){

		// Shared singletons with entry score -1, meaning unscored, so the identity and empty
		// getters never allocate.
		private static final ScoredMatches 
				UNSCORED_EMPTY 	 = new ScoredMatches(ImmutableMap.of(), Mode.EMPTY, ImmutableMap.of(), -1)
				, UNSCORED_IDENTITY = new ScoredMatches(ImmutableMap.of(), Mode.IDENTITY, ImmutableMap.of(), -1)
				;	
		@Override
		public final boolean isScoring(){
			return true;
		}

		@Override
		public final ScoredMatches getEntryLevelInstance(int entryScore){
			final ScoredMatches ret;
			// -1 means there is no entry score and gives the identity instance, and 0 gives the
			// empty instance. Any other value, for example 70, gives a new identity-mode instance
			// whose entry score of 70 later takes part in computeScore.
			if (entryScore == -1){
				ret = this.getIdentityInstance();
			}else if (entryScore == 0){
				ret = this.getEmptyInstance();
			}else{
				ret = new ScoredMatches(ImmutableMap.of(), Mode.IDENTITY, ImmutableMap.of(), entryScore);
			}
			return ret;
		}

		@Override
		public final ScoredMatches getEntryLevelInstance(boolean matches){
			return matches ? this.getIdentityInstance() : this.getEmptyInstance();
		}

		@Override
		public final ScoredMatches getIdentityInstance(){
			return UNSCORED_IDENTITY;
		}

		@Override
		public final ScoredMatches getEmptyInstance(){
			return UNSCORED_EMPTY;
		}

		@Override
		protected final ScoredMatches createInstance(ScoredMatches current, ImmutableMap<Integer, MatchItem> id2match){
			// The entry score is carried over from current. The maxima merge what current already
			// recorded with the scored items of the new map, so a score seen earlier survives even
			// if the new item for that id is unscored.
			return new ScoredMatches(id2match, id2match.isEmpty() ? Mode.EMPTY : Mode.ITEMS, compileMaxScores(id2match, current), current.entryScore);
		}

		@Override
		protected final ScoredMatches getInstanceForSingleItemImpl(MatchItem single){
			final int itemId = single.getItemId();
			final ImmutableMap<Integer, MatchItem> id2match = ImmutableMap.of(itemId, single);
			// With no previous instance, only a scored item gets a max-score entry.
			return new ScoredMatches(id2match, Mode.ITEMS, compileMaxScores(id2match, null), /*pre-score*/-1);
		}

		@Override
		protected final ScoredMatches getInstanceImpl(List<MatchItem> list){
			final ImmutableMap<Integer, MatchItem> id2match = Matches.list2map(list);
			return new ScoredMatches(id2match, Mode.ITEMS, compileMaxScores(id2match, null), /*pre-score*/-1);
		}

		// The maxima are the union of both operands' maxima, whichever items id2match keeps.
		@Override
		protected final ScoredMatches createBinaryInstance(ScoredMatches a, ScoredMatches b, ImmutableMap<Integer, MatchItem> id2match){
			/*entry value is always unscored in this case*/
			return new ScoredMatches(id2match, Mode.ITEMS, compileMaxScores(a, b), -1);
		}
	};

	/**
	 * Takes the union of both maps and keeps the larger score where an id appears in both. For
	 * example, {1:40, 2:70} and {2:90, 3:20} give {1:40, 2:90, 3:20}. The added set makes the
	 * second loop skip ids already put, because Guava's ImmutableMap.Builder rejects duplicate
	 * keys on build.
	 */
	private final static ImmutableMap<Integer, Integer> compileMaxScores(final ScoredMatches previousA, final ScoredMatches previousB){
		final Set<Integer> added = new HashSet<Integer>();
		final ImmutableMap.Builder<Integer,Integer> builder = ImmutableMap.builder();
		{
			Integer score;
			for (Map.Entry<Integer,Integer> e : previousA.id2scoreMax.entrySet()){
				// store it so we don't have to get and check both later
				final Integer itemId = e.getKey();
				added.add(itemId);
				score = e.getValue();
				final Integer otherScore;
				if ((otherScore = previousB.id2scoreMax.get(itemId)) != null){
					builder.put(itemId, Math.max(score, otherScore));
				}else{
					builder.put(itemId, score);
				}
			}
		}
		{
			for (Map.Entry<Integer,Integer> e : previousB.id2scoreMax.entrySet()){
				final Integer itemId = e.getKey();
				if (!added.contains(itemId)){
					builder.put(itemId, e.getValue());
				}
			}
		}
		return builder.build();
	}

	/**
	 * With a null previous, only the scored items of id2match are recorded. Otherwise they are
	 * merged with the previous maxima, the same way as the two-instance overload.
	 */
	private final static ImmutableMap<Integer, Integer> compileMaxScores(final ImmutableMap<Integer, MatchItem> id2match, final ScoredMatches previous){
		final ImmutableMap.Builder<Integer,Integer> builder = ImmutableMap.builder();

		if (previous == null){
			/* first and only previous, therefore all scored matches must be stored */
			for (Iterator<Map.Entry<Integer,MatchItem>> it = id2match.entrySet().iterator(); it.hasNext();){
				final Map.Entry<Integer,MatchItem> e = it.next();
				final Integer itemId = e.getKey();
				final MatchItem item = e.getValue();
				if (item.isScored()){
					builder.put(itemId, item.getScore());
				}
			}
		}else{
			final Set<Integer> added = new HashSet<Integer>();
			{
				Integer score;
				for (Iterator<Map.Entry<Integer,MatchItem>> it = id2match.entrySet().iterator(); it.hasNext();){
					final Map.Entry<Integer,MatchItem> e = it.next();
					final Integer itemId = e.getKey();
					final MatchItem item = e.getValue();
					if (item.isScored()){
						// store it so we don't have to get and check both later
						added.add(itemId);
						// For example, an item scored 50 with a previous max of 80 is stored as
						// 80.
						if ((score = previous.id2scoreMax.get(itemId)) != null){
							builder.put(itemId, Math.max(item.getScore(), score));
						}else{
							builder.put(itemId, item.getScore());
						}
					}
				}
			}
			{
				// Keeps previous maxima for ids that are unscored or absent in id2match.
				for (Iterator<Map.Entry<Integer,Integer>> it = previous.id2scoreMax.entrySet().iterator(); it.hasNext();){
					final Map.Entry<Integer,Integer> e = it.next();
					final Integer itemId = e.getKey();
					if (!added.contains(itemId)){
						builder.put(itemId, e.getValue());
					}
				}
			}
		}

		return builder.build();
	}

	/**
	 * Highest score per item id; unscored items have no entry.
	 */
	private final ImmutableMap<Integer, Integer> id2scoreMax;
	/**
	 * Entry-level score, or -1 when there is none; it is not part of equals or hashCode.
	 */
	private final int entryScore;
	private ScoredMatches(final ImmutableMap<Integer, MatchItem> id2match, final Mode mode, final ImmutableMap<Integer, Integer> id2scoreMax /*highest score found*/, final int entryScore /*only entry-level scores */){
		super(id2match, mode);
		this.id2scoreMax = id2scoreMax;
		this.entryScore = entryScore;
	}

	@Override
	public final boolean equals(Object other){
		final ScoredMatches otherMatches;
		if (other instanceof ScoredMatches){
			otherMatches = (ScoredMatches)other;
			if (this.baseEquals(otherMatches)
					&& this.id2scoreMax.equals(otherMatches.id2scoreMax)
			){
				return true;
			}
		}
		return false;
	}

	@Override
	public final int hashCode(){
		return ObjectsUtil.getCombinedHash(this.baseHashCode(), this.id2scoreMax);
	}

	/**
	 * Lazy cache of computeScore on the standard scale, where -1 means not yet computed.
	 */
	private int score = -1;
	@Override
	public final int getScore(ScoringScale scale){
		if (this.score == -1){
			this.score = this.computeScore();
		}
		final int ret;
		// Other scales are reached by proportion from the standard result. For example, 80 with an
		// exactMatch of 10 gives round(0.8 * 10) = 8, and 0 stays 0.
		if (CommonScoring.STANDARD_SCORING_SCALE.equals(scale)){
			ret = this.score;
		}else if (this.score == 0){
			ret = 0;
		}else{
			ret = Math.round((score/100f)*scale.exactMatch());
		}
		return ret;
	}

	@Override
	protected final ScoredMatches thisInstance(){
		return this;
	}

	@Override
	protected final Factory<ScoredMatches> matchFactory(){
		return FACTORY;
	}

	/**
	 * Rebuilds an item from the recorded maxima, unscored when no score was ever recorded for that
	 * id.
	 */
	@Override
	protected final MatchItem getInvertedMatchItem(Integer itemId){
		final Integer score = this.id2scoreMax.get(itemId);
		return (score == null) ?  MatchItem.getUnscored(itemId) :  MatchItem.getScored(itemId, score);
	}

	/**
	 * Reads the item scores in id2match, not id2scoreMax.
	 */
	private final int computeScore(){
		int count = 0;
		int totalScore = 0;
		int maxScore = 0;
		int itemScore;
		for (Iterator<MatchItem> it = id2match.values().iterator(); it.hasNext();){
			MatchItem item = it.next();
			itemScore = item.getScore();
			// simplifying assumption: assume check for > 0
			// also skips the unscored value -1
			if (itemScore > 0){
				++count;
				totalScore += itemScore;
				if (itemScore > maxScore){
					maxScore = itemScore;
				}
			}
		}
		// unlikely, but worth handling for completeness
		if (this.entryScore > 0){
			++count;
			totalScore += this.entryScore;
			if (this.entryScore > maxScore){
				maxScore = this.entryScore;
			}
		}

		// this will handle count==0 and invalid combinations of count, totalScore and maxScore
		final int ret;
		// A single contributor returns its own score, so one item scored 65 gives 65.
		switch(count){
		case 0: 
			ret = 0;
			break;
		case 1: // no need to adjust the score - maxScore and totalScore would be the same value
			ret = totalScore;
			break;
		default:
			ret = getBoostedScore(count, totalScore, maxScore);
			break;
		}
		return ret;
	}

	private final int getBoostedScore(final int count, final int totalScore, final int maxScore){
		// A top score of 100 is returned as is, with no boost.
		if (maxScore == 100){
			return 100;
		}

		return CommonScoring.getBoostedScore(maxScore, this.getBoost(count, totalScore, maxScore));
	}

	private final int getBoost(final int count, final int totalScore, final int maxScore){
		// Averages the scores other than the maximum, and the boost is never below 10. For
		// example, scores of 90, 60 and 40 give (190 - 90) / 2 = 50, and 50 / 10 = 5 is raised to
		// 10, so the boosted score is CommonScoring.getBoostedScore(90, 10).
		final int average = (totalScore-maxScore)/(count-1 /*max, whose contribution to the average is zero and is already counted in full*/);
		return Math.max(average/10, 10);
	}
}
