/*
 * Wraps a string as a cache key with equality and hash based on its value, so keys built from
 * equal strings find the same entry; a null string is accepted and equals another null-valued key.
 */
package tsi.cache;

import com.bralatix.sdk.util.cache.CacheKey;

import java.util.Objects;

public class StringKey implements CacheKey {

  private final String value;

  public StringKey(String str) {
    this.value = str;
  }
  @Override
  public final int hashCode() {
    return Objects.hash(value);
  }
  @Override
  public final boolean equals(Object other) {
    if (!(other instanceof StringKey)) return false;
    return Objects.equals(value, ((StringKey) other).value);
  }

  public final String str() {
    return value;
  }

  @Override
  public final String toString() {
    return value;
  }
}
