package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Const object interface that can only be retrieved once.
 *
 */
@Beta
public abstract class OneTimePublishedAccessProvider<T> {
  private final AtomicBoolean published = new AtomicBoolean(false);

  /**
   * Returns the published object; can only be called once.
   *
   * @throws IllegalStateException if the object has already been published.
   */
  public final T publish() {
    // compareAndSet lets only one caller win, even when threads race; every later call throws,
    // also after a getPublishedObject failure.
    if (!published.compareAndSet(false, true)) {
      throw new IllegalStateException("Configuration setter already published.");
    }

    return getPublishedObject();
  }

  /**
   * This method should return the const object from an accessor method.
   *
   * @return const object that is held by this provider.
   */
  protected abstract T getPublishedObject();
}
