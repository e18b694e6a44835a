/*
 * Keeps scored entries highest score first, storing equal scores side by side, and reports a
 * single best score.
 */
package tsi.util;

public class TsiScoredVector<T>
    extends TsiSortedVector<TsiScoredEntry<T>> {

	public TsiScoredVector(int capacity) {
		super(true, capacity);
	}

	public void removeAllElements() {
		super.removeAllElements();
	}

	/**
	 * Returns -1 when empty or when the top two tie; scores 80, 80, 50 give -1, while 80, 60 give
	 * 80.
	 */
	public int getBestScore() {
		if (size() == 0)
			return -1;
		TsiScoredEntry<T> top = data.getFirst();
		int topscore = top.getScore();
		if (size() == 1)
			return topscore;

		TsiScoredEntry<T> next = data.get(1);
		if (next.getScore() == topscore) {
			// tough luck: 2 equivalent
			return -1;
		} else {
			return topscore;
		}
	}
	
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("{ [").append(size()).append("]: ");
		Iterator i = begin();
		if (i.isValid()) { b.append("\n");
			while (i.isValid()) {
				TsiScoredEntry<T> cur = i.current();
				b.append(cur.getItem()).append(" (").append(cur.getScore()).append(")\n");
				i.next();
			}
		} else {
			b.append("<empty>");
		}
		b.append(" }");
		return b.toString();
	}
	
	
}
