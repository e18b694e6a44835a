package com.bralatix.sdk.search.unified;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.util.SearchResultHighlightingHelper;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.PrimitiveIterator;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Text-matching scorers used to filter and rank search results against the
 * query text entered by the user.
 */
public final class CommonScoring {

	private CommonScoring() {
	}

	public static final int NO_MATCH_SCORE_FOR_SEARCH_HIT_IN_FIELD = 25;

	/**
	 * Specifies the minimum score that filtering returns when the query text
	 * is empty.
	 * <p>
	 * The score is <strong>1</strong> rather than zero, because a score of
	 * zero is treated as no match, so every item stays in the results.
	 */
	public static final int NO_QUERY_TEXT_MINIMUM_SCORE = 1;

	/**
	 * This scale gives a non-zero score even for no match, so an item already known to match is
	 * never scored out.
	 */
	public static final ScoringScale SCORING_SCALE_FOR_ALREADY_KNOWN_MATCH = new ScoringScale(100, 75, 50, 25);

	/**
	 * ScoringScale arguments are exact, prefix, containment and no-match scores, in the order the
	 * scorers read them.
	 */
	public static final ScoringScale EXACT_ALL_OR_NOTHING = new ScoringScale(100, 0, 0, 0);

	public static final ScoringScale EXACT_PREFIX_OR_NOTHING_SCORING_SCALE = new ScoringScale(100, 50, 0, 0);

	public static final ScoringScale STANDARD_SCORING_SCALE = new ScoringScale(100, 50, 25, 0);

	public static final ScoringScale SUGGESTION_OTHER_FIELD_SCORING_SCALE = new ScoringScale(90, 40, 5, 0);

	public static final ScoringScale OTHER_FIELD_SMALL_SCORING_SCALE = new ScoringScale(100, 40, 5, 0);

	public static final ScoringScale OTHER_EMAIL_SCORING_SCALE = new ScoringScale(100, 40, 20, 0);

	public static final ScoringScale DESCRIPTION_SCORING_SCALE = new ScoringScale(100, 25, 12, 0);

	public static final ScoringScale ADMIN_OBJECT_TIP_SCORING_SCALE = new ScoringScale(100, 22, 11, 0);

	public static final ScoringScale USER_ORG_SCORING_SCALE = new ScoringScale(100, 41, 21, 0);

	public static final ScoringScale SUGGESTION_USER_ORG_SCORING_SCALE = new ScoringScale(90, 41, 21, 0);

	public static final ScoringScale USER_DESCRIPTION_SCORING_SCALE = new ScoringScale(100, 30, 15, 0);

	public static final ScoringScale USER_PRINCIPAL_ENCODING_SCORING_SCALE = new ScoringScale(100, 25, 12, 0);

	/** See {@link CommonScoring#getPenalizedScore(int, int, int)}. */
	public static final int NON_INITIAL_TOKEN_DEFAULT_PENALTY = 3;

	/**
	 * The id becomes part of the scorer cache key, and the creator builds the scorer on a cache
	 * miss.
	 */
	private enum StandardFilteringScorerMode {

		SIMPLE('s', CommonScoring::getSimpleFilteringScorer),

		ADVANCED('a', CommonScoring::getAdvancedFilteringScorer);

		private final char id;
		private final Function<String, SearchResultTextScorer> creator;

		StandardFilteringScorerMode(char id, Function<String, SearchResultTextScorer> creator) {
			this.id = id;
			this.creator = creator;
		}

	}

	/**
	 * Describes the salient information about an initial match in some
	 * candidate text.
	 *
	 * @param token  the index of the token with respect to the candidate text
	 * @param index  the zero-based index of the first match
	 * @param exact  if an exact match (token equals query text)
	 * @param tokenLength the length of the matched token or text
	 */
	private record MatchInfo(int token, int index, boolean exact, int tokenLength) {

		public final boolean firstToken() {
			return (this.token == 0);
		}

		/**
		 * Indicates whether the match starts at the beginning of the candidate text.
		 */
		public final boolean prefix() {
			return (this.index == 0);
		}

	}

	private abstract static class SingleCharacterFilteringScorer<T> implements SearchResultTextScorer {

		protected final boolean advanced;
		protected final SearchResultHighlightingHelper helper;

		SingleCharacterFilteringScorer(boolean advanced) {
			this.advanced = advanced;
			this.helper = CommonScoring.highlightingHelper();
		}

		@Override
		public final int getMatchScore(String candidateText, ScoringScale scale) {
			// An empty candidate never matches. The single query character is already normalized,
			// so only the candidate needs normalizing here.
			if (StringUtils.isEmpty(candidateText))
				return scale.noMatch();

			MatchInfo match = getMatch(candidateText);
			if (match != null) {
				if (match.exact()) {
					return getScore(scale.exactMatch(), match.firstToken(), match.tokenLength());
				} else if (match.prefix()) {
					return getScore(scale.prefixMatch(), match.firstToken(), match.tokenLength());
				} else {
					return getScore(scale.containmentMatch(), match.firstToken(), match.tokenLength());
				}
			} else {
				return scale.noMatch();
			}
		}

		private final MatchInfo getMatch(String candidateText) {
			String normalizedCandidateText = normalizeText(candidateText);

			PrimitiveIterator.OfInt codePoints = normalizedCandidateText.codePoints().iterator();
			if (codePoints.hasNext()) {
				int codePoint = codePoints.nextInt();
				if (matches(codePoint)) {
					// The match is exact only when the text has a single code point. tokenLength
					// is the whole text's length, so getScore penalizes a one-character text that
					// is only a prefix.
					return new MatchInfo(0, 0, !codePoints.hasNext(), normalizedCandidateText.length());
				} else if (codePoints.hasNext()) {
					/*
					 * Candidate text has at least two code points at this point.
					 */
					if (this.advanced) {
						// Tokenized matching runs only in advanced mode and only when there are at
						// least two distinct tokens; otherwise the plain left-to-right scan below
						// is used.
						Set<String> tokens = tokenizeText(normalizedCandidateText, this.helper);
						if (tokens.size() > 1)
							return getBestTokenizedMatch(tokens);
					}

					// The first code point has already been consumed and failed to match, so the
					// scan starts at index 1. The index counts code points, not chars.
					int index = 1;
					while (codePoints.hasNext()) {
						if (matches(codePoints.next()))
							return new MatchInfo(0, index, false, normalizedCandidateText.length());

						index++;
					}
				}
			}

			return null;
		}

		private final MatchInfo getBestTokenizedMatch(Set<String> tokens) {
			int tokenCount = 0;
			MatchInfo bestMatch = null;
			for (String token : tokens) {
				PrimitiveIterator.OfInt codePoints = token.codePoints().iterator();
				int index = 0;

				while (codePoints.hasNext()) {
					if (matches(codePoints.next())) {
						// The first token that contains the character is recorded unless a later
						// token matches exactly, and the recorded token's position decides the
						// penalty. The loop returns early only when that match is exact, meaning
						// the token is the character alone.
						boolean exact = (index == 0 && !codePoints.hasNext());
						if (bestMatch == null || exact)
							bestMatch = new MatchInfo(tokenCount, index, exact, token.length());
						break;
					}
					index++;
				}

				if (bestMatch != null && bestMatch.exact())
					return bestMatch;

				tokenCount++;
			}

			return bestMatch;
		}

		private final int getScore(int baseScore, boolean firstToken, int tokenLength) {
			if (firstToken) {
				/*
				 * A match against a single-character token is weak.
				 */
				if (tokenLength == 1)
					return getPenalizedScore(baseScore, NON_INITIAL_TOKEN_DEFAULT_PENALTY, 1);
				else
					return baseScore;
			} else {
				// Any match past the first token loses NON_INITIAL_TOKEN_DEFAULT_PENALTY points
				// but never falls below 1, so it still counts as a match.
				return getPenalizedScore(baseScore, NON_INITIAL_TOKEN_DEFAULT_PENALTY, 1);
			}
		}

		protected abstract boolean matches(int codePoint);

	}

	private static final class SingleCodePointFilteringScorer<T> extends SingleCharacterFilteringScorer<T> {

		/**
		 * The normalized uppercase form of the code point.
		 */
		private final int singleNormalizedCodePoint;

		private SingleCodePointFilteringScorer(boolean advanced, int singleNormalizedCodePoint) {
			super(advanced);

			this.singleNormalizedCodePoint = singleNormalizedCodePoint;
		}

		@Override
		protected final boolean matches(int codePoint) {
			if (this.singleNormalizedCodePoint == codePoint)
				return true;

			return false;
		}

	}

	private static final class SingleBiCaseCodePointFilteringScorer<T> extends SingleCharacterFilteringScorer<T> {

		private final int singleUpperCodePoint;
		private final int singleLowerCodePoint;

		private SingleBiCaseCodePointFilteringScorer(boolean advanced, int singleUpperCodePoint, int singleLowerCodePoint) {
			super(advanced);

			this.singleUpperCodePoint = singleUpperCodePoint;
			this.singleLowerCodePoint = singleLowerCodePoint;
		}

		@Override
		protected final boolean matches(int codePoint) {
			if ((codePoint == this.singleUpperCodePoint) || (codePoint == this.singleLowerCodePoint))
				return true;
			else
				return false;
		}

	}

	private static final SearchResultTextScorer NO_QUERY_TEXT_SCORER = new SearchResultTextScorer() {

		@Override
		public final int getMatchScore(String candidateText, ScoringScale scale) {
			return NO_QUERY_TEXT_MINIMUM_SCORE;
		}

	};

	private static final class KnownHitScorer implements SearchResultTextScorer {

		@Override
		public final int getMatchScore(String candidateText, ScoringScale scale) {
			return scale.exactMatch();
		}

	}

	private static abstract class SimpleAbstractTextMatchingSearchResultScorer implements SearchResultTextScorer {

		protected final String normalizedQueryText;
		protected final SearchResultHighlightingHelper helper;

		protected SimpleAbstractTextMatchingSearchResultScorer(String normalizedQueryText) {
			this.normalizedQueryText = normalizedQueryText;
			this.helper = highlightingHelper();
		}

		@Override
		public final int getMatchScore(String candidateText, ScoringScale scale) {
			// A blank candidate scores the scale's no-match value, so subclasses can assume
			// non-blank input.
			if (StringUtils.isBlank(candidateText))
				return scale.noMatch();

			// The lengths are compared after normalization, so a candidate shorter than the
			// normalized query is rejected cheaply. Such a candidate could not contain the query
			// anyway.
			String normalizedCandidateText = normalizeText(candidateText);
			if (normalizedCandidateText.length() < normalizedQueryText.length())
				return scale.noMatch();

			return this.getMatchScoreImpl(normalizedCandidateText, scale);
		}

		protected abstract int getMatchScoreImpl(String normalizedCandidateText, ScoringScale scale);

		protected final boolean isPotentialSeparator(char c) {
			return helper.isSeparator(c);
		}

	}

	private static final class SimplestTextMatchingScorer extends SimpleAbstractTextMatchingSearchResultScorer {

		private SimplestTextMatchingScorer(String normalizedQueryText) {
			super(normalizedQueryText);
		}

		@Override
		protected final int getMatchScoreImpl(String normalizedCandidateText, ScoringScale scale) {
			// The comparison ignores case, so texts that differ only in case still count as exact
			// or prefix matches.
			int index = Strings.CI.indexOf(normalizedCandidateText, this.normalizedQueryText);
			if (index != -1) {
				// When the lengths are equal and the query was found, the candidate equals the
				// query apart from case, so this is an exact match.
				if (normalizedCandidateText.length() == this.normalizedQueryText.length()) {
					return scale.exactMatch();
				} else if (index == 0) {
					return scale.prefixMatch();
				} else if (isPotentialSeparator(normalizedCandidateText.charAt(index - 1))) {
					/*
					 * The query starts a token inside the candidate text:
					 * scored slightly below a prefix match.
					 */
					return scale.prefixMatch() - NON_INITIAL_TOKEN_DEFAULT_PENALTY;
				} else {
					return scale.containmentMatch();
				}
			} else {
				return scale.noMatch();
			}
		}

	}

	private static final class SimpleTokenizedTextMatcher extends SimpleAbstractTextMatchingSearchResultScorer {

		/** All tokens are checked to see which matching score is highest. */
		private final List<SimplestTextMatchingScorer> queryTokenMatchers;

		private SimpleTokenizedTextMatcher(String normalizedQueryText) {
			super(normalizedQueryText);
			// Each distinct, non-blank query token gets its own plain matcher, and a candidate
			// token scores the best of them.
			this.queryTokenMatchers = tokenizeText(normalizedQueryText, this.helper)
					.stream()
					.map(SimplestTextMatchingScorer::new)
					.toList();
		}

		@Override
		protected final int getMatchScoreImpl(String normalizedCandidateText, ScoringScale scale) {
			int bestTokenScore = tokenizeText(normalizedCandidateText, this.helper)
					.stream()
					.mapToInt(token -> this.getMatchScoreForToken(token, scale))
					.max()
					.orElse(-1);

			// A candidate with no matching token, or with no tokens, scores the scale's no-match
			// value. Otherwise the penalty applies even to the best token, with a floor of 1.
			if (bestTokenScore <= scale.noMatch())
				return scale.noMatch();

			return Math.max(bestTokenScore - NON_INITIAL_TOKEN_DEFAULT_PENALTY, 1);
		}

		private final int getMatchScoreForToken(String candidateTextToken, ScoringScale scale) {
			return this.queryTokenMatchers.stream()
					.mapToInt(queryTokenMatcher -> queryTokenMatcher.getMatchScore(candidateTextToken, scale))
					.max()
					.orElse(-1);
		}

	}

	/**
	 * Gets a simple {@link SearchResultTextScorer} used to calculate the match
	 * score of a query by the user. If the query text is empty, a default
	 * minimum score will be returned.
	 *
	 * @param findContext the context the find search is being performed in
	 * @param queryText the query text
	 * @return a hit scorer
	 */
	public static final SearchResultTextScorer getOrLoadSimpleFilteringScorer(UnifiedSearchFindContext<?> findContext, String queryText) {
		return getOrLoadFilteringScorer(findContext, queryText, StandardFilteringScorerMode.SIMPLE);
	}

	/**
	 * Gets an advanced {@link SearchResultTextScorer} for calculating the match
	 * score for a query given by the user. If the query text is empty, a
	 * default minimum score will be returned.
	 *
	 * @param findContext the context the find search is being performed in
	 * @param queryText the query text
	 * @return a hit scorer
	 */
	public static final SearchResultTextScorer getOrLoadAdvancedFilteringScorer(UnifiedSearchFindContext<?> findContext, String queryText) {
		return getOrLoadFilteringScorer(findContext, queryText, StandardFilteringScorerMode.ADVANCED);
	}

	/**
	 * Gets a simple {@link SearchResultTextScorer} used to calculate the match
	 * score of a query by the user. If the query text is empty, a default
	 * minimum score will be returned.
	 *
	 * @param context the context the find search is being performed in
	 * @param queryText the query text
	 * @return a hit scorer
	 */
	@SuppressWarnings("squid:S1452")
	public static final SearchResultTextScorer getOrLoadSimpleFilteringScorer(Context context, String queryText) {
		return getOrLoadFilteringScorer(context, queryText, StandardFilteringScorerMode.SIMPLE);
	}

	/**
	 * Gets an advanced {@link SearchResultTextScorer} for calculating the match
	 * score for a query given by the user. If the query text is empty, a
	 * default minimum score will be returned.
	 *
	 * @param context the context the find search is being performed in
	 * @param queryText the query text
	 * @return a hit scorer
	 */
	@SuppressWarnings("squid:S1452")
	public static final SearchResultTextScorer getOrLoadAdvancedFilteringScorer(Context context, String queryText) {
		return getOrLoadFilteringScorer(context, queryText, StandardFilteringScorerMode.ADVANCED);
	}

	/**
	 * Gets the scorer used as the basis of filtering. For a candidate text it
	 * returns the scale's exact, prefix or containment score, or the scale's
	 * no-match score. A single-character query gets a single-character scorer;
	 * a blank query gets a scorer that always returns
	 * {@link #NO_QUERY_TEXT_MINIMUM_SCORE}.
	 *
	 * @param queryText the query text
	 * @return a filtering scorer {@link SearchResultTextScorer}
	 */
	@SuppressWarnings("javadoc")
	public static final SearchResultTextScorer getSimpleFilteringScorer(String queryText) {
		if (StringUtils.isBlank(queryText))
			return NO_QUERY_TEXT_SCORER;

		String normalizedQueryText = normalizeText(queryText);
		int[] queryCodePoints = normalizedQueryText.codePoints().toArray();

		if (queryCodePoints.length == 1) {
			return CommonScoring.getSingleCharacterFilteringScorer(queryCodePoints[0], false);
		} else {
			return new SimplestTextMatchingScorer(normalizedQueryText);
		}
	}

	/**
	 * Like {@link #getSimpleFilteringScorer(String)}, but also considers the
	 * tokens of the texts and, for BMP-only queries, in-order matches of the
	 * query characters.
	 *
	 * @param queryText the query text
	 * @return a filtering scorer {@link SearchResultTextScorer}
	 */
	public static final SearchResultTextScorer getAdvancedFilteringScorer(String queryText) {
		if (StringUtils.isBlank(queryText))
			return NO_QUERY_TEXT_SCORER;

		String normalizedQueryText = normalizeText(queryText);
		int[] queryCodePoints = normalizedQueryText.codePoints().toArray();

		if (queryCodePoints.length == 1) {
			return CommonScoring.getSingleCharacterFilteringScorer(queryCodePoints[0], true);
		} else {
			for (int cp : queryCodePoints) {
				// Any code point outside the BMP sends the query to the tokenized matcher, because
				// DefaultAdvancedBMPMatcher works on single chars and would split surrogate pairs.
				if (!Character.isBmpCodePoint(cp)) {
					return new SimpleTokenizedTextMatcher(normalizedQueryText);
				}
			}

			return new DefaultAdvancedBMPMatcher(normalizedQueryText);
		}
	}

	private static final class DefaultAdvancedBMPMatcher extends SimpleAbstractTextMatchingSearchResultScorer {

		private final SimplestTextMatchingScorer simple;

		private final char[][] queryChars;

		/**
		 * Takes a normalized query string and converts it to an array of
		 * matching character sets. If both the lowercase and uppercase forms of
		 * a character are the same, an array with only a single character will
		 * be part of the returned array. If they differ, a two-character array
		 * is added to the returned array:
		 * <code>[{'1'}, {'a', 'A'},]</code>.
		 *
		 * @param normalizedQueryText the normalized query text
		 * @return an array with a character set for each query character
		 */
		private static final char[][] expandChars(String normalizedQueryText) {
			char[] chars = normalizedQueryText.toCharArray();
			int len = chars.length;

			char c;
			char lower;
			char upper;
			char[][] queryChars = new char[len][];
			for (int i = 0; i < len; i++) {
				c = chars[i];
				// Case is folded one char at a time, so each expanded position stays aligned with
				// one char of the normalized text.
				lower = Character.toLowerCase(c);
				upper = Character.toUpperCase(c);
				if (lower == upper) {
					queryChars[i] = new char[]{c};
				} else {
					queryChars[i] = new char[]{lower, upper};
				}
			}

			return queryChars;
		}

		public DefaultAdvancedBMPMatcher(String normalizedQueryText) {
			super(normalizedQueryText);
			this.simple = new SimplestTextMatchingScorer(normalizedQueryText);
			this.queryChars = expandChars(normalizedQueryText);
		}

		@Override
		protected final int getMatchScoreImpl(String normalizedCandidateText, ScoringScale scale) {
			// An exact, prefix, token-start or containment match of the whole query is tried
			// first. The in-order character match is a fallback used only when that finds nothing
			// and the scale rewards prefixes at all.
			int score = this.simple.getMatchScoreImpl(normalizedCandidateText, scale);
			if (score > 0)
				return score;
			else if (scale.prefixMatch() > 0)
				return getBoundaryAwarePrefixOrInOrderMatchScore(normalizedCandidateText, scale);
			else
				return 0;
		}

		private final int getBoundaryAwarePrefixOrInOrderMatchScore(String normalizedCandidateText, ScoringScale scale) {
			List<ScoredMatchInfo> matches = getBoundaryAwarePrefixOrInOrderScoredMatches(normalizedCandidateText, scale);
			int matchScore = switch (matches.size()) {
				case 0 -> scale.noMatch();
				case 1 -> matches.getFirst().score();
				default -> getMultiMatchScore(matches);
			};

			return matchScore;
		}

		private final List<ScoredMatchInfo> getBoundaryAwarePrefixOrInOrderScoredMatches(String normalizedCandidateText, ScoringScale scale) {
			List<ScoredMatchInfo> matches = new ArrayList<>();
			ScoredMatchInfo match = null;
			// The query holds at least two characters here, so queryChars[0] always exists. Every
			// occurrence of the first query character is tried as a starting point, and each start
			// that survives adds one scored match.
			int firstCharMatch = indexOf(normalizedCandidateText, this.queryChars[0], 0);
			int nextStartSearch;

			while (firstCharMatch != -1) {
				match = getBoundaryAwarePrefixOrInOrderScoredMatch(normalizedCandidateText, scale, firstCharMatch);
				CollectionsUtil.addIfNotNull(match, matches);

				nextStartSearch = (firstCharMatch + 1);
				// Searching stops once fewer characters remain after the next start position than
				// the query has, because no later start could hold the whole query.
				if ((normalizedCandidateText.length() - nextStartSearch) < this.queryChars.length)
					break;

				firstCharMatch = indexOf(normalizedCandidateText, this.queryChars[0], nextStartSearch);
			}

			return matches;
		}

		/**
		 * Returns the smallest (leftmost) index of any of the specified characters.
		 *
		 * @param normalizedCandidateText the normalized candidate text
		 * @param chars an array of length 1 if the character has a single case form, 2 if it has two
		 * @param fromIndex the starting index
		 * @return the smallest (leftmost) index of any of the specified characters, or -1
		 */
		private final int indexOf(String normalizedCandidateText, char[] chars, int fromIndex) {
			int min = Integer.MAX_VALUE;
			for (char c : chars) {
				int index = normalizedCandidateText.indexOf(c, fromIndex);
				if (index != -1) {
					if (index < min)
						min = index;
				}
			}

			if (min == Integer.MAX_VALUE) {
				return -1;
			} else {
				return min;
			}
		}

		private final ScoredMatchInfo getBoundaryAwarePrefixOrInOrderScoredMatch(String normalizedCandidateText, ScoringScale scale, int firstCharMatchIndex) {
			int maxBaseScore = getMaxBaseScore(normalizedCandidateText, scale, firstCharMatchIndex);
			if (maxBaseScore == 0)
				return null;

			int score = maxBaseScore;
			int noMatchScore = scale.noMatch();
			int nextIndexOfFromIndex = (firstCharMatchIndex + 1);
			/*
			 * The first query character has been matched; the remaining query
			 * characters must follow in order, each gap costing a penalty.
			 */
			int matchIndex;
			// Each later query character is searched only after the previous match, so the
			// characters must appear in order. Once the running score drops to the no-match score
			// or below, the start position yields no match. Example: a base of 50 and gaps of 1
			// and 2 leave 50 - 4 - 10 = 36.
			for (int i = 1; i < this.queryChars.length; i++) {
				matchIndex = indexOf(normalizedCandidateText, this.queryChars[i], nextIndexOfFromIndex);
				if (matchIndex == -1)
					return null;

				score -= getInOrderPenalty((matchIndex - nextIndexOfFromIndex), maxBaseScore);
				if (score <= noMatchScore)
					return null;

				nextIndexOfFromIndex = (matchIndex + 1);
			}

			return new ScoredMatchInfo(new MatchInfo(0, firstCharMatchIndex, false, normalizedCandidateText.length()), score);
		}

		private final int getMultiMatchScore(List<ScoredMatchInfo> matches) {
			int total = 0;
			int max = 0;
			int score;
			for (ScoredMatchInfo match : matches) {
				score = match.score();
				total += score;
				if (score > max)
					max = score;
			}

			// The best single match is the base score, and the bonus from the number of matches is
			// added to it, capped at 100.
			return getBoostedScore(max, getBonus(matches.size(), total));
		}

		private final int getBonus(int matchCount, int total) {
			// Math.min caps the average at 1 or below, so for positive scores the bonus is 0 or 1;
			// dividing by (10 - matchCount) keeps it at 0 for fewer than nine matches. Example:
			// nine matches give 1 / 1 = 1, and three matches give 1 / 7 = 0.
			int average = Math.min(1, (total / matchCount));
			int scale;
			if (matchCount < 10) {
				scale = (10 - matchCount);
			} else {
				scale = 1;
			}

			return (average / scale);
		}

		private final int getMaxBaseScore(String normalizedCandidateText, ScoringScale scale, int firstCharMatchIndex) {
			if (firstCharMatchIndex == 0) {
				return scale.prefixMatch();
			} else if (isPotentialSeparator(normalizedCandidateText.charAt(firstCharMatchIndex - 1))) {
				// The first query character starts a token after a separator
				return Math.max((scale.prefixMatch() - 3), 1);
			} else {
				return scale.containmentMatch();
			}
		}

	}

	private static final SearchResultTextScorer getSingleCharacterFilteringScorer(int singleNormalizedCodePoint, boolean advanced) {
		int upperCase = Character.toUpperCase(singleNormalizedCodePoint);
		int lowerCase = Character.toLowerCase(singleNormalizedCodePoint);

		// Code points without distinct case forms need only one comparison; the others match
		// either their upper or lower form.
		if (upperCase == lowerCase) {
			return new SingleCodePointFilteringScorer<>(advanced, upperCase);
		} else {
			return new SingleBiCaseCodePointFilteringScorer<>(advanced, upperCase, lowerCase);
		}
	}

	/**
	 * Calculates the match score of a query by the user. If the query text is empty, a default minimum score will be returned.
	 *
	 * @param <T>        the result type
	 * @param result     the result being scored
	 * @param queryText  the query text
	 * @param candidateText the text to match against
	 * @param scale      the scoring scale
	 *
	 * @return the match score
	 */
	public static final <T> int getScore(T result, String queryText, String candidateText, ScoringScale scale) {
		// A blank query skips scoring entirely, so the candidate text and the scale are ignored.
		if (StringUtils.isBlank(queryText)) {
			return NO_QUERY_TEXT_MINIMUM_SCORE;
		} else {
			return getSimpleFilteringScorer(queryText).getMatchScore(result, candidateText, scale);
		}
	}

	/**
	 * Boosts a match score by some amount. A score of zero stays zero.
	 *
	 * @param score the score
	 * @param boost the boost
	 *
	 * @return the boosted score (at most, 100)
	 */
	public static final int getBoostedScore(int score, int boost) {
		// Zero stays zero, so boosting never turns a non-match into a match.
		if (score == 0) {
			return 0;
		} else {
			return Math.min((score + boost), 100);
		}
	}

	/**
	 * Reduces a match score by some amount. A score of zero stays zero.
	 *
	 * @param score   the score
	 * @param penalty the penalty
	 * @param min     the minimum score returned for a non-zero score
	 *
	 * @return the reduced score (not below {@code min})
	 */
	public static final int getPenalizedScore(int score, int penalty, int min) {
		// Zero stays zero, and any non-zero score is floored at min, so a penalty never turns a
		// match into a non-match.
		if (score == 0) {
			return 0;
		} else {
			return Math.max(score - penalty, min);
		}
	}

	/**
	 * Gets a {@link SearchResultTextScorer} for the specified text, cached as an attribute of the find context.
	 *
	 * @param findContext the search find context to cache the filtering scorer in
	 * @param queryText  the query text
	 * @param mode       the functional mode of scorer
	 *
	 * @return a cached filtering scorer
	 */
	@SuppressWarnings("javadoc")
	private static final SearchResultTextScorer getOrLoadFilteringScorer(UnifiedSearchFindContext<?> findContext, String queryText, StandardFilteringScorerMode mode) {
		// A blank but non-empty query still reaches the cache. The creator then returns
		// NO_QUERY_TEXT_SCORER because it checks isBlank.
		if (queryText == null || queryText.isEmpty()) {
			return NO_QUERY_TEXT_SCORER;
		}

		return getOrLoadFilteringScorerImpl(findContext, queryText, mode);
	}

	/**
	 * Gets a {@link SearchResultTextScorer} for the specified text, cached in the request's find context
	 * if there is one, otherwise in the context's shared data.
	 *
	 * @param context    the context
	 * @param queryText  the query text
	 * @param mode       the functional mode of scorer
	 *
	 * @return a cached filtering scorer
	 */
	@SuppressWarnings("javadoc")
	private static final SearchResultTextScorer getOrLoadFilteringScorer(Context context, String queryText, StandardFilteringScorerMode mode) {
		if (queryText == null || queryText.isEmpty()) {
			return NO_QUERY_TEXT_SCORER;
		}

		// A scorer cached in the request's find context is preferred. The soft shared-data cache
		// is used only when the request has no find context.
		UnifiedSearchFindContext<?> findContext = context.getDefaultJournalRequest().getUnifiedSearchContext();

		if (findContext != null) {
			return getOrLoadFilteringScorerImpl(findContext, queryText, mode);
		} else {
			return getOrLoadFilteringScorerImpl(context, queryText, mode);
		}
	}

	/**
	 * Gets a {@link SearchResultTextScorer} for the specified text, caching via
	 * {@link UnifiedSearchFindContext#getOrLoadAttribute}.
	 *
	 * @param findContext the search find context
	 * @param queryText   the query text
	 * @param mode        the functional mode of scorer
	 *
	 * @return a cached filtering scorer
	 */
	@SuppressWarnings("javadoc")
	private static final SearchResultTextScorer getOrLoadFilteringScorerImpl(UnifiedSearchFindContext<?> findContext,
			String queryText,
			StandardFilteringScorerMode mode) {
		return findContext.getOrLoadAttribute(
				getMatchingScorerCacheKey(mode, queryText),
				SearchResultTextScorer.class,
				() -> mode.creator.apply(queryText));
	}

	/**
	 * Gets a {@link SearchResultTextScorer} for the specified text, caching it softly in the
	 * context's shared data.
	 *
	 * @param context   the context
	 * @param queryText the query text
	 * @param mode      the functional mode of scorer
	 *
	 * @return a cached filtering scorer
	 */
	@SuppressWarnings("javadoc")
	private static final SearchResultTextScorer getOrLoadFilteringScorerImpl(Context context,
			String queryText,
			StandardFilteringScorerMode mode) {
		return context.getSharedData().getOrCreateAndPutSoft(
				getMatchingScorerCacheKey(mode, queryText),
				SearchResultTextScorer.class, () -> mode.creator.apply(queryText));
	}

	/**
	 * The cache key for the context attribute or the shared data object.
	 *
	 * @param mode functional mode of scorer
	 * @param queryText the query text
	 *
	 * @return the string used as the cache key for the cached filtering scorer
	 */
	@SuppressWarnings("javadoc")
	private static final String getMatchingScorerCacheKey(StandardFilteringScorerMode mode, String queryText) {
		// The key upper-cases the query text, so queries that differ only in case share one cached
		// scorer. Scorers match case-insensitively, so sharing them is consistent. The mode id
		// keeps simple and advanced scorers apart.
		return ("__" + mode.id + "_" + queryText.toUpperCase());
	}

	/**
	 * The normal form in which the search text and the candidate text are compared.
	 *
	 * @param text the text
	 * @return the NFD-normalized text
	 */
	private static final String normalizeText(CharSequence text) {
		// Both the query and the candidates go through NFD, so precomposed and decomposed accents
		// compare equal. A single accented letter can therefore become more than one code point
		// and will not take the single-character path.
		return Normalizer.normalize(text, Normalizer.Form.NFD);
	}

	/**
	 * Splits the text into its distinct non-blank tokens.
	 *
	 * @param normalizedText the normalized text
	 * @param helper the highlighting helper
	 */
	private static final Set<String> tokenizeText(String normalizedText, SearchResultHighlightingHelper helper) {
		var tokens = ImmutableSet.<String>builder();
		// Tokens come from the shared helper, and blank tokens are dropped. ImmutableSet removes
		// duplicates and keeps the first-seen order, which getBestTokenizedMatch relies on for the
		// token index.
		for (String token : highlightingHelper().getTokens(normalizedText)) {
			if (StringUtils.isNotBlank(token))
				tokens.add(token);
		}

		return tokens.build();
	}

	/**
	 * Indicates whether the text has more than one token.
	 *
	 * @param normalizedText the normalized text
	 * @param helper the highlighting helper
	 */
	private static final boolean hasMultipleTokens(String normalizedText, SearchResultHighlightingHelper helper) {
		Iterator<String> tokens = helper.getTokens(normalizedText).iterator();
		if (tokens.hasNext()) {
			tokens.next(); // consume hopeful first token
			return tokens.hasNext(); // is there a second one?
		} else {
			/*
			 * No tokens.
			 */
			return false;
		}
	}

	private static final SearchResultHighlightingHelper highlightingHelper() {
		return ServerConfiguration.getInstance().getSearchFactory().getSearchResultHighlightingHelper();
	}

	public static final int getInOrderPenalty(int gapBetweenMatchedCharacters, int maxBaseScore) {
		if (gapBetweenMatchedCharacters <= 0)
			return 0;

		// The factor scales penalties to the base score: with a base of 50 the factor is 2, so a
		// one-character gap costs 4 and a six-character gap costs 50. Bases below 25 give a factor
		// of 0, so gaps of up to six characters cost nothing; a gap of seven or more always costs
		// 100.
		int factor = (maxBaseScore / 25);
		int penalty = switch (gapBetweenMatchedCharacters) {
			case 1 -> (2 * factor);
			case 2 -> (5 * factor);
			case 3 -> (9 * factor);
			case 4 -> (14 * factor);
			case 5 -> (21 * factor);
			case 6 -> (25 * factor);
			default -> 100;
		};

		return penalty;
	}

	private static final int getScaledPenalty(int penalty, int factor) {
		return Math.min(penalty, (factor * penalty));
	}

	private record ScoredMatchInfo(MatchInfo match, int score) {
	}

}
