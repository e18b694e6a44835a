package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Function;

/**
 * An {@code Iterator<Integer>} that works with bit masks expressed
 * as strings of '0' and '1' where this iterator iterates over the
 * indexes of the bit-mask positions that are set to '1' starting
 * from first index. The bit-mask string must be in big-endian order
 * (first bit read as binary is the first char in the string).
 * 
 */
@Beta
public final class MaskEncodingString2IndexIterator implements Iterator<Integer> {

  /**
   * Maps each index from the wrapped iterator through the function lazily, one call per next().
   */
  private final static class Index2ValueIterator<T> implements Iterator<T> {
    private final Iterator<Integer> indexIter;
    private final Function<Integer, T> index2value;

    private Index2ValueIterator(
      Iterator<Integer> indexIter, Function<Integer, T> index2value)
    {
      this.indexIter = indexIter;
      this.index2value = index2value;
    }

    @Override
    public final boolean hasNext() {
      return this.indexIter.hasNext();
    }

    @Override
    public final T next() {
      if (hasNext()) {
        return this.index2value.apply(this.indexIter.next());
      } else {
        throw new NoSuchElementException();
      }
    }
  }

  /**
   * <p>Create an iterator of values of a {@code List} corresponding to
   * 1-bit index values of a bit-mask string.  See
   * {@link #createIteratorForIndexedValues(String,Function)} for more details and exceptions.
   * </p>
   * 
   * @param <T> The type of all values in the given list and the type
   * of all values that will be given by the returned iterator
   * 
   * @param bitMaskStr A bit-mask encoded using big-endian bit ordering with '0' meaning the
   * bit is not set and '1' meaning the bit is set.
   * 
   * @param values List of at least as many values as there are bits in the bit-mask string.
   * 
   * @return Iterator over any of the values in the given list corresponding to positions in the
   * bit-mask string that are set to '1'.
   * 
   * @see #createIteratorForIndexedValues(String,Function)
   * @throws NullPointerException If {@code bitMaskStr} or {@code values} is null.
   * @throws IllegalArgumentException If {@code bitMaskStr.length() > values.size()}
   */
  public final static <T> Iterator<T> createIteratorForIndexedValues(
    final String bitMaskStr, final List<T> values)
  {
    Objects.requireNonNull(bitMaskStr, "bitmask string");
    Objects.requireNonNull(values, "values");

    // A mask longer than the list would ask for an index past its end, so this is rejected up
    // front; a shorter mask just leaves the trailing values unused.
    if (bitMaskStr.length() > values.size()) {
      throw new IllegalArgumentException("Bit mask length "
        + bitMaskStr.length() + " > values length " + values.size() + ".");
    }

    return createIteratorForIndexedValues(
      bitMaskStr, CollectionsUtil.getListIndex2ListValueFunction(values));
  }

  /**
   * <p>Create an iterator of values of any type indexes by int by using a values-from-index
   * function for 1-bit index values of a bit-mask string. The iterator returned from this
   * method is a thin wrapper around the iterator returned by
   * {@link #createInstance(String)}.</p>
   * 
   * @param <T> The type values that will be given by the returned iterator
   * 
   * @param bitMaskStr A bit-mask encoded using big-endian bit ordering with '0' meaning the
   * bit is not set and '1' meaning the bit is set.
   * 
   * @param index2value A function that given an int value will return the value to occur in the
   * iterator corresponding to that index in the bit-mask.
   * 
   * @return Iterator over the values for the positions in the
   * bit-mask string that are set to '1'.
   *
   * @see #createInstance(String)
   * @throws NullPointerException If any argument is null.
   */
  public final static <T> Iterator<T> createIteratorForIndexedValues(
    String bitMaskStr, Function<Integer, T> index2value)
  {
    Objects.requireNonNull(bitMaskStr, "bitmask string");
    Objects.requireNonNull(index2value, "index-to-value function");

    return new Index2ValueIterator<>(
      createInstance(bitMaskStr), index2value);
  }

  /**
   * <p>Return an iterator of indexes into a bit-mask string where
   * the '1' chars correspond to iteration values of this object, with iteration
   * proceeding from the first value to the last, could be none. See
   * {@link #MaskEncodingString2IndexIterator(String)} for more information.</p>
   * 
   * @param bitMaskStr A bit-mask encoded using big-endian bit ordering with '0' meaning the
   * bit is not set and '1' meaning the bit is set.
   * 
   * @return Iterator over indexes of '1' bits in the given mask.
   *
   * @see #MaskEncodingString2IndexIterator(String)
   * @throws NullPointerException If the bit-mask string is null
   */
  public final static MaskEncodingString2IndexIterator createInstance(
    final String bitMaskStr)
  {
    Objects.requireNonNull(bitMaskStr, "bitmask string");
    return new MaskEncodingString2IndexIterator(bitMaskStr);
  }

  /**
   * The given string with '0' meaning not a bit-mask index and '1' meaning
   * a bit-mask index.
   */
  private final String bitMaskString;

  /**
   * The last index this object has iterated.
   */
  private int lastIndex;

  /**
   * The cached index of the next '1' bit in the bit-mask starting
   * from {@link #lastIndex}, or null if unset.
   */
  private Integer nextIndex;

  /**
   * <p>Create a new iterator for this string as a bit mask, meaning
   * an iteration of Integer objects that correspond to indexes
   * within the string that have an index-valued '1' character.</p>
   * 
   * @param bitMaskString '0' for not set, '1' for set index, and big-endian ordering
   * (first bit read as binary is first char in string).
   */
  public MaskEncodingString2IndexIterator(final String bitMaskString) {
    // Starting at -1 makes the first scan begin at index 0.
    this.lastIndex = -1;
    this.nextIndex = null;
    this.bitMaskString = bitMaskString;
  }

  @Override
  public final boolean hasNext() {
    ensureNext();
    // MIN_VALUE is the "no more '1' bits" marker from findNext, since null already means "not yet
    // searched".
    if (this.nextIndex == Integer.MIN_VALUE) {
      return false;
    } else {
      return true;
    }
  }

  @Override
  public final Integer next() {
    // Calling hasNext first fills the cache, so next() works without a prior hasNext() call.
    if (hasNext()) {
      return consumeNext();
    } else {
      throw new NoSuchElementException();
    }
  }

  private final Integer consumeNext() {
    Integer ret = this.nextIndex;
    // Unboxes the cached index; after this nextIndex is reset so the following call scans on from
    // here.
    this.lastIndex = this.nextIndex;
    this.nextIndex = null;
    return ret;
  }

  /**
   * Caches the result so repeated hasNext() calls do not rescan the string.
   */
  private final void ensureNext() {
    if (this.nextIndex == null) {
      this.nextIndex = findNext();
    }
  }

  private final int findNext() {
    // Any character other than '1' counts as an unset bit; an empty string yields no indexes.
    for (int i = this.lastIndex + 1; i < this.bitMaskString.length(); i++) {
      if (this.bitMaskString.charAt(i) == '1') {
        return i;
      }
    }
    return Integer.MIN_VALUE;
  }
}
