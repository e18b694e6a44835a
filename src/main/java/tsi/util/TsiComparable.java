/*
 * Base class whose subclasses define ordering through compareTo; equals means compareTo returns 0,
 * while hashCode stays the identity-based default.
 */
package tsi.util;

/**
 * 
 * Optimized comparator replacement for Comparable<T>
 */
public abstract class TsiComparable<T extends TsiComparable<T>> {
	/**
	 * 
	 * returns: < 0 : &lt; ; > 0 : > ;; 0 : =
	 */
	abstract public int compareTo(T other);

	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object other) {
		return compareTo((T) other) == 0;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
