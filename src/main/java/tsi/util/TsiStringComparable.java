/*
 * Holds a value plus a separate compare key, and only the key is used for ordering and equality,
 * so "abc" and "ABC" with the same upper-case key count as equal.
 */
package tsi.util;

class TsiStringComparable extends TsiComparable<TsiStringComparable> {
	public String value = null;
	protected String compare = null;

	public TsiStringComparable(String value, String compare) {
		this.value = value;
		this.compare = compare;
	}

	@Override
	public int compareTo(TsiStringComparable other) {
		return compare.compareTo(other.compare);
	}
	
	
	@Override
	public String toString() {
		return value;
	}
}
