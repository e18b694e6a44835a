/*
 * Holds a cacheable object through a SoftReference, so the garbage collector may clear it under
 * memory pressure and get then returns null.
 */
package tsi.cache;

import com.bralatix.sdk.util.cache.CacheableObject;

import java.lang.ref.SoftReference;

final class SoftRef<C extends CacheableObject> implements IndirectRef<C> {
  private final SoftReference<C> ref;
  public SoftRef(C obj) {
    this.ref = new SoftReference<C>(obj);
  }
  @Override
  public final C get() {
    return ref.get();
  }
}
