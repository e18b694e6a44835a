package core.traction.event;

import com.bralatix.sdk.config.CacheType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Fired when registered caches are cleared.
 */
public final class CachesClearedEvent {

    private final Set<CacheType> types;


    /**
     * Constructs a new instance.
     */
    public CachesClearedEvent() {
        // With no types given, every CacheType counts as cleared.
        this(EnumSet.allOf(CacheType.class));
    }

    /**
     * Constructs a new instance.
     *
     * @param types {@code CacheType}s cleared
     */
    public CachesClearedEvent(Set<CacheType> types) {
        // The set is kept as passed, so later changes by the caller show through getTypes.
        this.types = types;
    }

    /**
     * Returns the types of caches cleared.
     */
    public final Set<CacheType> getTypes() {
        // Callers get a read-only view; the backing set itself is not copied.
        return Collections.unmodifiableSet(types);
    }
}
