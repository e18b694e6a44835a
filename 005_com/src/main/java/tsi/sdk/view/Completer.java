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
 * Base view class for producing JSON results for match searches.
 */
public abstract class Completer<C extends Completion<C>>
extends TractionView
{
    //
    // CONSTANTS

    /**
     * The parameter from which the query string is gotten.
     */
    public static final String PARAM_Q = "q";

    /**
     * The parameter from which the "return inactive matches" parameter is taken.
     */
    public static final String PARAM_INACTIVE = "inactive";

    /**
     * Bonus score for completions.
     */
    public static final int BONUS_PREFIX = 10;
    //

    
    //
    // INNER CLASSES

    /**
     * Pair class just so we can treat both the matched completion and its score as one item for sorting purposes.
     */
    public static final class Hit<C extends Completion<C>> implements Comparable<Hit<C>>
    {
        /**
         * The score is mutable, but the merged hit in filterDuplicates is always a new instance.
         */
        public final C match;
        public int score;
        
        
        public Hit(final C match,
                   final int score)
        {
            this.match = match;
            this.score = score;
        }
        
        
        @Override
        public final boolean equals(final Object o)
        {
            if(o instanceof Hit) {
                Hit<?> h = (Hit<?>)o;
                // Equal only when both score and completion match, which fits compareTo falling
                // back to the completion order.
                if((score == h.score) && match.equals(h.match)) {
                    return true;
                }
            }
            return false;
        }
        
        @Override
        public final int hashCode()
        {
            return Objects.hash(score, match);
        }


        @Override
        public final String toString()
        {
            return match + " (" + score + ")";
        }
        
        
        @Override
        public final int compareTo(final Hit<C> o)
        {
            //
            // We want the higher-scoring hits to sort first, so we reverse the scores. For hits on equal levels, sort on the
            // wrapped completions.
            //
            final int ret = -Integer.compare(score, o.score);
            if(ret == 0)
            {
                // Ties are broken by the completion's own ordering, so the result order is stable
                // for equal scores.
                return match.compareTo(o.match);
            }
            return ret;
        }
        
        public final String toDebugString()
        {
            return match.toDebugString() + " (" + score + ")";
        }
        
        public final Hit<C> withAddedScore(final Hit<C> h)
        {
            // Keeps this hit's completion and adds the scores, e.g. 60 and 25 give 85.
            return new Hit<>(match, score + h.score);
        }        
    }
    //

    
    //
    // STATIC METHODS

    /**
     * Performs a simple filtering search and applies the simple filtering scores to all matched items to the query.
     * 
     * @param context local context
     * @param query query to run
     * @param matches set of potential matches to query
     * @return a list of C, in descending-score (best match) order
     */
    public static final <C extends Completion<C>> List<Hit<C>> search(final Context context,
                                                                      final String query,
                                                                      final Iterable<C> matches)
    {
        return search(context, CommonScoring.getSimpleFilteringScorer(query), matches);
    }


    /**
     * This form of the search method applies the scorer to the match, and leaves out matches that score zero (0) or less.
     * 
     * @param context local context
     * @param scorer scorer to use to score matches
     * @param matches set of potential matches to query
     * @return a list of C, in descending-score (best match) order
     */
    public static final <C extends Completion<C>> List<Hit<C>> search(final Context context,
                                                                      final SearchResultScorer<Object> scorer,
                                                                      final Iterable<C> matches)
    {
        // Hits scoring zero or less are left out, so non-matches never show up.
        ArrayList<Hit<C>> ret = new ArrayList<>();
        for(C cur: matches)
        {
            int score = 0;
            // With matched text only that text is scored; otherwise the match value and display
            // text scores are added together.
            if(cur.hasMatchedText())
            {
                // Only use the "matched text":
                score += Completer.score(cur.getMatchedText(), cur, scorer);
            }
            else
            {
                // Use both:
                score += Completer.score(cur.getMatchValue(), cur, scorer);
                score += Completer.score(cur.getDisplayText(), cur, scorer);
            }
            if(score > 0)
            {
                ret.add(new Hit<>(cur, score));
            }
        }

        // Duplicates are merged before sorting, because the merge returns hash-map order.
        ret = filterDuplicates(ret);
        ret.sort(null);

        return ret;
    }


    /**
     * Like {@link #search(Context, String, Iterable)}, but operates over a single row of a "simple query" map-of-lists
     * result.
     */
    public static final <C extends Completion<C>> List<Hit<C>> searchOnly(final Context context,
                                                                          final Map.Entry<String,ArrayList<C>> only)
    {
        return search(context, only.getKey(), only.getValue());
    }


    /**
     * For use with a map-of-lists search for multiple filtering queries on the same result list.
     * 
     * @param context local context
     * @param query2matches map of the query text in question, and that text's corresponding list of matches
     * @return a list of C, in descending-score (best match) order
     */
    public static final <C extends Completion<C>> List<Hit<C>> mergeSearch(final Context context,
                                                                           final Map<String,ArrayList<C>> query2matches)
    {
        ArrayList<Hit<C>> ret = new ArrayList<>();
        for(Map.Entry<String,ArrayList<C>> e: query2matches.entrySet())
        {
            // The query is lowercased here but not in the single-query search.
            String q = e.getKey().toLowerCase();
            SearchResultScorer<Object> scorer = CommonScoring.getSimpleFilteringScorer(q);

            for(C cur: e.getValue())
            {
                int score = 0;
                if(cur.hasMatchedText())
                {
                    score += Completer.score(cur.getMatchedText(), cur, scorer);
                }
                else
                {
                    score += Completer.score(cur.getMatchValue(), cur, scorer);
                    score += Completer.score(cur.getDisplayText(), cur, scorer);
                }

                if(score > 0)
                {
                    ret.add(new Hit<>(cur, score));
                }
            }
        }

        // A completion that matches under several queries ends up as a single hit with the summed
        // score.
        ret = filterDuplicates(ret);
        Collections.sort(ret);

        return ret;
    }

    
    /**
     * Scores the match text for the given completion.
     * 
     * @param matchedText text that matched
     * @param match completion that matched
     * @param scorer scoring instance to use to score the match
     * @return points the match earned
     */
    private static final <C extends Completion<C>> int score(String matchedText,
                                                            C match,
                                                            SearchResultScorer<? super C> scorer)
    {
        // Blank text scores zero and earns no bonus.
        if(StringUtils.isBlank(matchedText))
        {
            return 0;
        }

        int score = scorer.getMatchScore(match, matchedText, CommonScoring.STANDARD_SCORING_SCALE);
        
        //
        // For a score of 50 add ten just to give standard matches a little more weight.
        //
        if(score == 50)
        {
            score += 10;
        }
        score += match.getScoringBonus();
        return score;
    }
    
    
    /**
     * Merges duplicate matches, summing the scores of hits that share the same {@link Completion#getMatchValue()}.
     * 
     * @param hits possibly-cluttered source list of hits
     * @return a new list of only unique matches
     */
    protected static final <C extends Completion<C>> ArrayList<Hit<C>> filterDuplicates(final ArrayList<Hit<C>> hits)
    {
        final HashMap<String,Hit<C>> keep = new HashMap<>();
        for(Hit<C> cur: hits)
        {
            // Hits are keyed by match value, so different completions that share a value merge
            // into one hit.
            keep.merge(cur.match.getMatchValue(), cur, Hit::withAddedScore);
        }
        return new ArrayList<>(keep.values());
    }
    //

    
    //
    // METHODS

    @Override
    protected void init(final Context context)
    {
        super.init(context);
    }

    @Override
    public final int getVolumeIndex()
    {
        return 0;
    }

    /**
     * Generates the view, sending the JSON results of the match. The parameter {@link #PARAM_Q} is grabbed from the URL, and
     * {@link #getHits(String, boolean)} is called for a collection of the matched completions to these items.
     * 
     * @see com.bralatix.sdk.view.TractionView#generate()
     */
    @Override
    public final void generate() throws IOException
    {
        final TractionOutputStream out = context.getOutputStream();
        final TsiServletRequest req = ((Context_)context).req;
        
        //
        // Don't log this request.
        //
        req.setLogLevel(TsiServletRequest.LogLevel.NONE);
        
        // The fast-mode resource stays open for the whole lookup and output and is closed even on
        // failure.
        try(Resource fastMode = ThreadLocalData.startFastMode())
        {
            // A missing query becomes an empty string and a missing inactive flag becomes false.
            print(out, getHits(SimpleProperties.loadString(context.getUrl(), PARAM_Q, ""),
                               SimpleProperties.loadBoolean(context.getUrl(), PARAM_INACTIVE, false)));
        }
    }
    
    
    /**
     * Writes a given collection of completions out as a JS-Array, based on the {@link Completion#toJavascriptArray()} for each
     * instance in the collection.
     * 
     * @param out output stream to receive the JSON   
     * @param hits collection of hits to print out
     */
    protected final void print(final TractionOutputStream out,
                               final Collection<Hit<C>> hits) throws IOException
    {
        context.getResponse().setContentType(MediaType.JSON_UTF_8.toString());
        out.print("[");
        // Writes the JSON array; null entries are skipped and no stray commas are left behind.
        StringUtil.getNullSkippingJoiner(',').appendTo(out, hits.stream()
                                                                .map(h -> h.match)
                                                                .map(Completion::toJavascriptArray)
                                                                .iterator());
        out.print("]");
        out.flush();
    }
    
    
    /**
     * Returns a collection of matches against the provided query.
     * 
     * @param query query passed in
     * @param inactive flag to return inactive matches
     * @return completions scored and ordered by that score in descending relevance
     */
    protected abstract Collection<Hit<C>> getHits(String query,
                                                  boolean inactive);

    /**
     * Determines the maximum number of results to return (defaults to 10).
     * 
     * @return maximum number of results to return
     */
    protected int getMaximumResults()
    {
        // The limit comes from the user's max_lookup_hits preference, with 10 as the default.
        return SimpleProperties.loadInt(context.getUser().getUserPreferences(context).getProperties(), "max_lookup_hits", 10);
    }
    //
}
