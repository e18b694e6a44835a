package tsi.util;

/**
 * Compares two elements of the same type while searching
 */
public interface TsiSearchComparator<T> {
	/**
	 * 
	 * returns: < 0 : &lt; ; > 0 : > ;; 0 : =
	 */
	public int compare(T first, T second);
}
