package core.traction.event;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.config.CacheType;

import core.traction.Engine;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Supplier;

/**
 * An event that broadcasts a cache clear request. Can be used
 * to create a suppliers that listens for these and cause the
 * data to be reloaded without server restart. These can 
 * optionally be restricted to particular types of events.
 */
public final class CachesClearedEvent {

  /**
   * Caches the loader result until a matching CachesClearedEvent arrives, then reloads on the next
   * get.
   */
  @Beta
  private static final class ExpiringSupplier<T> implements Supplier<T> {

    private final Supplier<T> loader;
    private final ImmutableSet<CacheType> clearOnTypes;

    private T value;
    private boolean ready = false;
    private boolean firstLoad = true;

    private ExpiringSupplier(final Supplier<T> loader, final ImmutableSet<CacheType> clearOnTypes) {
      this.loader = loader;
      this.clearOnTypes = clearOnTypes;
    }

    @Override
    public final synchronized T get() {
      // A null result from the loader is not cached, so the loader runs again on every call.
      if (this.value == null) {
        // Registers on the event bus only on the first load, so a supplier that is never read
        // never listens.
        if (this.firstLoad) {
          Engine.events.register(this);
          this.firstLoad = false;
        }
        final T v = this.loader.get();
        this.value = v;
      }
      return this.value;
    }

    @Subscribe
    public final void onCachesCleared(final CachesClearedEvent event) {
      // An empty type set means any cache clear event resets the value.
      if (this.clearOnTypes.isEmpty()) {
        clear();
      } else {
        // One matching type is enough; clear runs at most once per event.
        for (CacheType t : event.types) {
          if (clearOnTypes.contains(t)) {
            clear();
            return;
          }
        }
      }
    }

    private final synchronized void clear() {
      this.ready = false;
      this.value = null;
    }
  }
  
  /**
   * A convenience method for constructing a supplier that listens
   * for messages that clear caches and reloads them on command.
   * 
   * @param loader function that loads data
   * @param clearOnTypes optional set of cache types that will cause the
   *          loader to be invoked again next time. Use an empty list (or
   *          let varargs autocreate it for you) to listen for all CacheType 
   *          events) 
   */
  @Beta
  public static final <T> Supplier<T> createExpiringSupplier(Supplier<T> loader,
      CacheType... clearOnTypes) {
    // copyOf rejects null elements, so every listed type must be non-null.
    return new ExpiringSupplier<T>(loader, ImmutableSet.copyOf(clearOnTypes));
  }

  private final Set<CacheType> types;

  public CachesClearedEvent() {
    // With no arguments the event covers every CacheType.
    this(EnumSet.allOf(CacheType.class));
  }

  public CachesClearedEvent(final Set<CacheType> types) {
    this.types = types;
  }

  public final Set<CacheType> getTypes() {
    // A read-only view; later changes to the set given to the constructor still show through it.
    return Collections.unmodifiableSet(types);
  }
}
