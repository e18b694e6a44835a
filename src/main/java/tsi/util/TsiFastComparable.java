package tsi.util;

/**
 * 
 * Optimized comparator replacement for Comparable<T>
 */
public abstract class TsiFastComparable<T extends TsiFastComparable<T>>
    extends TsiComparable<T> {
	/**
	 * 
	 * returns: the key under which the element is stored in the hash index
	 */
	abstract public String getIndexKey();
}
