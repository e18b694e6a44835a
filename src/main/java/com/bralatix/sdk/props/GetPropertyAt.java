package com.bralatix.sdk.props;

/**
 * Sometimes we need a list, sometimes we don't and sometimes a value might
 * be a list of one depending on context ... so we throw this into the mix.
 * 
 */

public interface GetPropertyAt {
  
  /**
   * A single value may be read as index zero of a list of one.
   */
  public Object getPropertyAt(int index);

  /** The indexes that hold values. */
  public java.util.Set<Integer> getPropertyNumbers();

  default int size() {
    return getPropertyNumbers().size();
  }

  default boolean isEmpty() {
    return size() == 0;
  }

  /** Whether a value at one of the indexes equals the object. */
  default boolean contains(Object object) {
    for (Integer index : getPropertyNumbers()) {
      if (java.util.Objects.equals(getPropertyAt(index), object)) return true;
    }
    return false;
  }

  /** A view reading element i under the name "i". */
  default GetProperty asGetProperty() {
    return PropertyAdapters.fromGetPropertyAt(this);
  }

}
