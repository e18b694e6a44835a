/*
 * Pairs an item with an integer score. compareTo reverses numeric order, so a score of 5 sorts
 * before 3, and equal scores compare equal whatever their items.
 */
package tsi.util;

public class TsiScoredEntry<T> extends TsiComparable<TsiScoredEntry<T>> {

	protected int score_ = 0;
	protected T item_ = null;

	public TsiScoredEntry(int score, T item) {
		score_ = score;
		item_ = item;
	}

	public T getItem() {
		return item_;
	}

	public int getScore() {
		return score_;
	}

	@Override
	public int compareTo(TsiScoredEntry<T> other) {
		if (score_ < other.score_) {
			return 1;
		} else if (score_ == other.score_) {
			return 0;
		} else {
			return -1;
		}
	}

	@Override
	public String toString() {
		return item_.toString();
	}
}
