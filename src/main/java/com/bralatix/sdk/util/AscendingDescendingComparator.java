package com.bralatix.sdk.util;

import java.util.Comparator;

/**
 * simple base class for building the standard set of ascending/descending compare
 * operations.  
 *
 * @param <T> type of object to be compared
 */
public abstract class AscendingDescendingComparator<T> implements Comparator<T>
{
    private static final int MODE_ASCENDING = 1;
    private static final int MODE_DESCENDING = -1;
    
    /**
     * Either 1 or -1; multiplying by it flips the sign of every result in descending mode.
     */
    protected final int mode;
    
    public AscendingDescendingComparator(boolean ascending)
    {
        mode = ascending ? MODE_ASCENDING : MODE_DESCENDING;
    }
    
    public final boolean isAscending()
    {
        return mode == MODE_ASCENDING;
    }
    
    /**
     * @return value to return when a is first relative to b
     */
    protected final int aFirst()
    {
        // Ascending gives -1 so a sorts first; descending gives 1 so a sorts after b.
        return -mode;
    }
    
    /**
     * @return value to return when b is first relative to a
     */
    protected final int bFirst()
    {
        return mode;
    }
    
    /**
     * compare two long values where a smaller value is considered smaller and thus
     * should come first in an ascending direction (and second in a descending direction). 
     * 
     * @param l1 first long value
     * @param l2 second long value
     * @return -1, 0, or 1 depending on a smaller/equal value rule.
     */
    protected final int compareLongs(long l1, long l2)
    {
        return compareLongs(l1, l2, 0);
    }
    
    /**
     * compare two long values where a smaller value is considered smaller and thus
     * should come first in an ascending direction (and second in a descending direction). 
     * 
     * @param l1 first long value
     * @param l2 second long value
     * @param tiedValue value to be returned in the event both are the same
     * @return -1, tiedValue, or 1 depending on a smaller/equal value rule.
     */
    protected final int compareLongs(long l1, long l2, int tiedValue)
    {
        // Explicit comparisons instead of subtraction avoid overflow, e.g. Long.MIN_VALUE minus 1
        // would wrap around and give the wrong sign.
        if (l1 < l2)
        {
            return aFirst();
        }
        else if (l2 < l1)
        {
            return bFirst();
        }
        else
        {
            // tiedValue is returned unchanged, not multiplied by mode, so a tie-breaker passed in
            // keeps its own direction.
            return tiedValue;
        }
    }

    /**
     * compare two int values where a smaller value is considered smaller and thus
     * should come first in an ascending direction (and second in a descending direction). 
     * 
     * @param i1 first int value
     * @param i2 second int value
     * @return -1, 0, or 1 depending on a smaller/equal value rule.
     */
    protected final int compareInts(int i1, int i2)
    {
        return compareInts(i1, i2, 0);
    }
    
    /**
     * compare two int values where a smaller value is considered smaller and thus
     * should come first in an ascending direction (and second in a descending direction). 
     * 
     * @param i1 first int value
     * @param i2 second int value
     * @param tiedValue value to be returned in the event both are the same
     * @return -1, tiedValue, or 1 depending on a smaller/equal value rule.
     */
    protected final int compareInts(int i1, int i2, int tiedValue)
    {
        // Same overflow-free comparison as compareLongs, for ints.
        if (i1 < i2)
        {
            return aFirst();
        }
        else if (i2 < i1)
        {
            return bFirst();
        }
        else
        {
            return tiedValue;
        }
    }

}
