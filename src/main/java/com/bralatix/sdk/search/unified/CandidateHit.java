package com.bralatix.sdk.search.unified;

import java.util.function.ToIntBiFunction;

/**
 * The score and field for a single candidate result.
 *
 * @param <T> The object type that was found
 * @param score The score for this object
 * @param propertyName The name of the property that was matched
 * @param propertyValue The value of the property that was matched
 */
public record CandidateHit<T>(int score, String propertyName, String propertyValue) implements Comparable<CandidateHit<T>> {

  /**
   * Create an instance with standard field scoring.  If each source has other scoring criteria,
   * instances should be created directly.
   *
   * @param scorer The scorer to use
   * @param result The object that was found
   * @param fieldName The name of the field containing the match
   * @param fieldValue The value of the field containing the match
   * @return A result instance for sorting related objects
   * @param <T> The type of the object that was found
   */
  public static <T> CandidateHit<T> createStandardScoredInstance(SearchResultScorer<? super T> scorer, T result, String fieldName, String fieldValue) {
    // Same as createInstance using CommonScoring.STANDARD_SCORING_SCALE.
    return createInstance(scorer, result, fieldName, fieldValue, CommonScoring.STANDARD_SCORING_SCALE);
  }

  /**
   * Create an instance with a scoring scale
   *
   * @param scorer The scorer to use
   * @param result The object that was found
   * @param fieldName The name of the field containing the match
   * @param fieldValue The value of the field containing the match
   * @param scoring The algorithm for determining a score and boost for the result
   * @return A result instance for sorting related objects
   * @param <T> The type of the object that was found
   */
  public static <T> CandidateHit<T> createInstance(SearchResultScorer<? super T> scorer, T result, String fieldName, String fieldValue, ScoringScale scoring) {
    // The score is computed once here, from the field value, and is not recalculated later.
    return new CandidateHit<T>(scorer.getMatchScore(result, fieldValue, scoring), fieldName, fieldValue);
  }

  /**
   * Formats as propertyName=propertyValue=>score, for example pagename1=Home=>75.
   */
  @Override
  public final String toString() {
    StringBuilder ret = new StringBuilder();

    ret.append(propertyName);
    ret.append("=");
    ret.append(propertyValue);
    ret.append("=>");
    ret.append(score);

    return ret.toString();
  }

  @Override
  public final int compareTo(CandidateHit other) {
    // Orders by score only, ascending. Hits with equal scores but different properties compare as
    // 0, which does not match the record's equals.
    return Integer.compare(this.score, other.score);
  }

  /**
   * Convert this instance into a {@link ScoredHit}.
   *
   * @param object The object found
   * @param booster A function to determine the boost to give for the hit
   * @return A {@link ScoredHit} instance to gather with the other hits for the object
   */
  public final ScoredHit toScoredHit(T object, ToIntBiFunction<? super T, Integer> booster) {
    // The booster receives the object and the raw score and returns the final score. For example,
    // a booster of (o, s) -> s * 2 turns a score of 40 into 80.
    return new ScoredHit(booster.applyAsInt(object, score), propertyName, propertyValue);
  }

}
