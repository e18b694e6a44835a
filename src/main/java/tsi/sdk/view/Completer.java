package tsi.sdk.view;

import com.google.common.net.MediaType;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.unified.CommonScoring;
import com.bralatix.sdk.search.unified.SearchResultScorer;
import com.bralatix.sdk.util.Completion;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import tsi.http.TsiServletRequest;
import tsi.sdk.Context_;

/**
 * Serves Javascript autocompletion data.  Subclasses provide
 * the repertoire of hits and the results are cleaned up
 * &amp; scored.
 */
public abstract class Completer<C extends Completion<C>>
	extends TractionView
{
	public static final String PARAM_Q = "q";
	public static final String PARAM_INACTIVE = "inactive";

	
	/**
	 * One completion candidate with its accumulated score; equality covers both score and match.
	 */
	public static final class Hit<C extends Completion<C>>
		implements Comparable<Hit<C>>
	{
		public final C match;
		public int score;
		
		public Hit(C match, int score)
		{
			this.match = match;
			this.score = score;
		}

		@Override
		public final boolean equals(Object o)
		{
			if (o instanceof Hit<?>)
			{
				Hit<?> r = (Hit<?>)o;
				if (score != r.score) return false;
				if (!match.equals(r.match)) return false;
			}
			else
				return false;
			return true;
		}
		
		@Override
		public final int hashCode()
		{
			return Objects.hash(Integer.valueOf(score),match);
		}
		
		@Override
		public final String toString()
		{
	        return match + " (" + score + ")";
		}

		/**
		 * Higher scores sort first; equal scores fall back to the match's own ordering.
		 */
		@Override
		public final int compareTo(Hit<C> hit)
		{
			/**
			 * Order by descending score, and then by matches' preferences.
			 */
			int comp = Integer.compare(score, hit.score);
			comp = -comp;
			if (0==comp) {
				return match.compareTo(hit.match);
			}
			return comp;
		}

	
		public final String toDebugString()
		{
			return match.toDebugString() + " (" + score + ")";
		}

		public final Hit<C> withAddedScore(Hit<C> repeatedHit)
		{
			return new Hit<C>(this.match, this.score + repeatedHit.score);
		}

	}


	/**
	 * Returns the sorted Hits of the matches that score above 0 against the query,
	 * with hits sharing a match value merged.
	 * 
	 * @param query
	 * @param matches
	 * @return
	 */
	public static final <C extends Completion<C>> List<Hit<C>> search(Context context, String query, Iterable<C> matches)
	{
		SearchResultScorer<Object> scorer = CommonScoring.getSimpleFilteringScorer(query);
		return search(context, scorer, matches);
	}

	/**
	 * See {@link #search(Context, String, Iterable)}
	 */
	public static final <C extends Completion<C>> List<Hit<C>> search(Context context, SearchResultScorer<Object> scorer, Iterable<C> matches)
	{
		ArrayList<Hit<C>> ret = new ArrayList<Hit<C>>();
		for (C cur : matches)
		{
			int score = 0;
			// Text that was already matched is scored alone; otherwise match value and display
			// text are both scored and summed.
			if (cur.hasMatchedText())
			{
				score += score(cur.getMatchedText(), cur, scorer);
			}
			else
			{
				score += score(cur.getMatchValue(), cur, scorer);
				score += score(cur.getDisplayText(), cur, scorer);
			}
			// Candidates that score zero or less are discarded before duplicates are merged.
			if (score > 0)
			{
				ret.add(new Hit<C>(cur, score));
			}
		}
		// Merging comes before sorting because HashMap values have no order, and merged scores can
		// change the ranking.
		ret = filterDuplicates(ret);
		Collections.sort(ret);
		return ret;
	}

	public static final <C extends Completion<C>> List<Hit<C>> searchOnly(Context context, Map.Entry<String, ArrayList<C>> only)
	{
		return search(context, only.getKey(), only.getValue());
	}

	public static final <C extends Completion<C>> List<Hit<C>> mergeSearch(Context context, Map<String, ArrayList<C>> query2matches)
	{
		ArrayList<Hit<C>> ret = new ArrayList<>();
		for (Map.Entry<String, ArrayList<C>> e : query2matches.entrySet())
		{
			// Each query is lower-cased and gets its own scorer; hits from every query are pooled
			// and merged by match value.
			String q = e.getKey().toLowerCase();
			SearchResultScorer<Object> scorer = CommonScoring.getSimpleFilteringScorer(q);
			for (C cur : e.getValue())
			{
				int score = 0;
				if (cur.hasMatchedText())
				{
					score += score(cur.getMatchedText(), cur, scorer);
				}
				else
				{
					score += score(cur.getMatchValue(), cur, scorer);
					score += score(cur.getDisplayText(), cur, scorer);
				}
				if (score > 0)
				{
					ret.add(new Hit<C>(cur, score));
				}
			}		
		}
		ret = filterDuplicates(ret);
		Collections.sort(ret);
		return ret;
	}


	private static final <C extends Completion<C>> int score(String matchedText, C match, SearchResultScorer<? super C> scorer)
	{
		// Blank text never scores, so it adds no bonus either.
		if (StringUtils.isBlank(matchedText))
		{
			return 0;
		}
		
		int score = scorer.getMatchScore(match, matchedText, CommonScoring.STANDARD_SCORING_SCALE);
		// A raw score of exactly 50 receives BONUS_PREFIX, so it becomes 60 before the match's own
		// bonus is added.
		if (score == 50)
		{
			/**
			 * In case of a tie between prefix - substring, give the
			 * prefix an edge.
			 */
			score += Completer.BONUS_PREFIX;
		}
		score += match.getScoringBonus();
		return score;
	}

	public static final int BONUS_PREFIX = 10;

	
	/**
	 * Merges hits that have the same match value into one
	 * hit whose score is the sum of their scores.
	 * 
	 * @param hits
	 * @return
	 */
	protected static final <C extends Completion<C>> ArrayList<Hit<C>> filterDuplicates(ArrayList<Hit<C>> hits)
	{
		HashMap<String, Completer.Hit<C>> keep = new HashMap<>();
		for (Hit<C> cur : hits)
		{
			// Hits sharing a match value are combined by summing scores; the first hit's match
			// object is the one kept.
			keep.merge(cur.match.getMatchValue(),cur, Completer.Hit<C>::withAddedScore);
		}
		return new ArrayList<Completer.Hit<C>>(keep.values());
	}

	
	
	public Completer(ViewAssembly assembly)
	{
		super(assembly);
	}

	@Override
	public final int getVolumeIndex()
	{
		return 0;
	}
	
	@Override
	public final void generate() throws IOException
	{
		TractionOutputStream out = context.getOutputStream();
		/**
		 * Request logging is switched off for this view.
		 */
		TsiServletRequest req = ((Context_)context).req;
		// Logging is disabled for this view's requests.
		req.setLogLevel(TsiServletRequest.LogLevel.NONE);

		
		// Fast mode is held only while hits are gathered and printed, and is closed by
		// try-with-resources.
		try (Resource fastMode = ThreadLocalData.startFastMode();)
		{
			Collection<Hit<C>> hits = getHits(
				SimpleProperties.loadString(context.getUrl(), PARAM_Q, ""),
				SimpleProperties.loadBoolean(context.getUrl(), PARAM_INACTIVE,false));
			print(out, hits);
			
		}
	}

	/**
	 * Generates the results, expressed in JSON.
	 * 
	 * @param out
	 * @param hits
	 * @throws IOException
	 */
	protected final void print(TractionOutputStream out, Collection<Hit<C>> hits) throws IOException
	{
		context.getResponse().setContentType(MediaType.JSON_UTF_8.toString());
		out.print("[");
		// Each hit becomes a script array; nulls are skipped so no empty elements appear between
		// commas.
		StringUtil.getNullSkippingJoiner(',').appendTo
			(out
			,hits.stream().map(h -> h.match).map(C::toJavascriptArray).iterator()
			);
		out.print("]");
		out.flush();
	}

	/**
	 * Retrieves the hits matching a particular query to be
	 * displayed in an autocomplete, or similar.
	 * 
	 * @return a collection of Hits matching the search term, usually the
	 * results of search(...).
	 */
	protected abstract Collection<Hit<C>> getHits(String rawQuery, boolean inactive);

	
	protected int getMaximumResults()
	{
		// Uses the user's max_lookup_hits preference, defaulting to 10.
		return SimpleProperties.loadInt(context.getUser().getUserPreferences(context).getProperties(), "max_lookup_hits", 10);
	}
}
