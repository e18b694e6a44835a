package core.traction.sdk.search;

import com.bralatix.sdk.search.unified.CommonScoring;
import com.bralatix.sdk.search.unified.ScoringScale;

import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.function.UnaryOperator;

import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;

/**
 * This interface is designed to encapsulate a fulltext query in a search engine specific database. This is used for queries
 * on fields from the primary database which are indexed in a separate fulltext database.
 */
public interface NativeFulltextQuery extends Predicate<String> {

    /** Default prefix search format */
    UnaryOperator<String> WORD_PREFIX_SEARCH_FORMAT_PROVIDER = new UnaryOperator<String>() {
        @Override
        public final String apply(String rawText) {
            // "run" becomes "run*".
            return rawText + "*";
        }
    };

    /** Default suffix search format */
    UnaryOperator<String> WORD_SUFFIX_SEARCH_FORMAT_PROVIDER = new UnaryOperator<String>() {
        @Override
        public final String apply(String rawText) {
            // "run" becomes "*run".
            return "*" + rawText;
        }
    };

    /** Default phrase (word set match) format */
    UnaryOperator<String> PHRASE_SEARCH_FORMAT_PROVIDER = new UnaryOperator<String>() {
        @Override
        public final String apply(String rawText) {
            // "run fast" becomes "\"run fast\""; quotes inside rawText are passed through
            // unchanged.
            return "\"" + rawText + "\"";
        }
    };

    /** Default literal (exact match) format */
    UnaryOperator<String> LITERAL_SEARCH_FORMAT_PROVIDER = new UnaryOperator<String>() {
        @Override
        public final String apply(String rawText) {
            // "run" becomes "=run".
            return "=" + rawText;
        }
    };

    /**
     * Scoring scale used for this query
     * @return the scoring scale
     */
    default ScoringScale getScoringScale() {
        // The standard scale unless an implementation overrides this.
        return CommonScoring.STANDARD_SCORING_SCALE;
    }

    /**
     * Match score computed from a base score minus an adjustment, capped at a given value.
     */
    public final class MinimumAdjustedMatchScore implements ToIntFunction<ScoringScale> {

        private final ToIntFunction<ScoringScale> getBaseScore;
        private final int adjustment;
        private final int min;

        /**
         * Create new match score.
         *
         * @param getBaseScore retrieves the base score
         * @param adjustment amount subtracted from the base score
         * @param min cap on the adjusted score
         */
        public MinimumAdjustedMatchScore(ToIntFunction<ScoringScale> getBaseScore, int adjustment, int min) {
            this.getBaseScore = getBaseScore;
            this.adjustment = adjustment;
            this.min = min;
        }

        /**
         * The result never exceeds min: base 100, adjustment 20, min 50 gives 50; base 60 gives
         * 40. The base score is fetched again on every call.
         */
        @Override
        public final int applyAsInt(ScoringScale scoringScale) {

            // Adjust the base score and cap it.
            return Math.min(getBaseScore.applyAsInt(scoringScale) - adjustment, min);
        }
    }

    /**
     * Possible filters for this object.
     */
    public enum MatchType {

        /**
         * Exact word match.
         */
        WORD_EXACT(UnaryOperator.identity()),
        /**
         * Prefix, whether matches should match the prefix
         */
        WORD_PREFIX(WORD_PREFIX_SEARCH_FORMAT_PROVIDER),
        /**
         * Suffix, whether matches should match the suffix
         */
        WORD_SUFFIX(WORD_SUFFIX_SEARCH_FORMAT_PROVIDER),
        /**
         * Phrase, whether matches should be phrases
         */
        PHRASE(PHRASE_SEARCH_FORMAT_PROVIDER),
        /**
         * Literal, whether the search should be interpreted as a literal
         */
        LITERAL(LITERAL_SEARCH_FORMAT_PROVIDER),;

        // Search format provider
        private final UnaryOperator<String> searchFormatProvider;

        // Set the format provider
        MatchType(UnaryOperator<String> searchFormProvider) {
            this.searchFormatProvider = searchFormProvider;
        }

        /**
         * Get the formatted query for this fulltext search
         */
        public final String getFormattedQuery(String rawText) {
            // WORD_EXACT returns rawText unchanged; the other types add their search operator
            // around it.
            return searchFormatProvider.apply(rawText);
        }
    }

    // Get the search text
    String getSearch();

    /**
     * Key which uniquely represents this query. A Search engine specific database should map this key to the underlying search expression.
     * @return the key
     */
    String toKeyString();

    /**
     * The journal request associated with this query
     * @return the request object
     */
    JournalRequest_ getJournalRequest();

    /**
     * Get the context from the journal request.  Default implementation to avoid
     * the need to override
     * @return the context
     */
    default Context_ getContext() {
        // getJournalRequest must not return null here.
        return getJournalRequest().ctx;
    }

    /**
     * Whether or not this criteria is in a literal form.
     * That is, the query should not be interpreted but rather used literally.
     *
     * @return whether literal
     */
    boolean isLiteral();


    /**
     * The match type for this search.
     *
     * @return the match type for this search
     */
    MatchType getMatchType();

    /**
     * Whether this search is case sensitive.
     * @return whether this search should be case sensitive
     */
    boolean isCaseSensitive();

    int getMatchScore(int baseScore, String field);
}
