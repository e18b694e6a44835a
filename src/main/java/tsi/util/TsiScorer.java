package tsi.util;

/**
 * Scores how well an element matches another element of the same type
 */
public interface TsiScorer<T> {
	/**
	 * A negative score ends the scan in genScoreList, zero skips the element, and a positive value
	 * records it.
	 */
	public int score(T a, T b);
}
