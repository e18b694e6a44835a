/*
 * Builds a cache key for a URL connection from its URL, request headers and recipe, folding all
 * three into one string that alone drives equality, hashing and toString. The parts are kept so a
 * loader can rebuild the request.
 */
package tsi.cache;

import com.bralatix.sdk.util.cache.CacheKey;

import java.util.HashMap;
import java.util.Map;

public class URLConnectionKey<T> implements CacheKey {

  private final String urlSpec;
  private final Map<String, String> headers;
  private final CacheableURLConnection.Recipe<T> recipe;

  private final String key;
  public URLConnectionKey(
      String urlSpec,
      Map<String, String> headers,
      CacheableURLConnection.Recipe<T> recipe) {
    this.urlSpec = urlSpec;
    // Copied so later changes by the caller don't affect this key.
    this.headers = new HashMap<>(headers);
    this.recipe = recipe;
    // Example: URL "u", headers {"A": "b"} and recipe key "r" give "uA:br"; headers are appended
    // in the iteration order of the map passed in.
    StringBuilder keySpec = new StringBuilder(urlSpec);
    for (Map.Entry<String, String> h : headers.entrySet()) {
      keySpec.append(h.getKey());
      keySpec.append(":");
      keySpec.append(h.getValue());
    }
    keySpec.append(recipe.getKey());
    this.key = keySpec.toString();
  }

  @Override
  public final int hashCode() {
    return key.hashCode();
  }

  @Override
  public final boolean equals(Object other) {
    if (!(other instanceof URLConnectionKey<?>)) return false;
    URLConnectionKey<?> otherKey = (URLConnectionKey<?>) other;
    if (key.equals(otherKey.key)) return true;
    return false;
  }

  @Override
  public final String toString() {
    return key;
  }

  public final String getURLString() {
    return urlSpec;
  }

  /**
   * Returns a copy so callers cannot change the headers held by this key.
   */
  public final Map<String, String> getHeaders() {
    return new HashMap<String, String>(headers);
  }

  public final CacheableURLConnection.Recipe<T> getRecipe() {
    return recipe;
  }
}
