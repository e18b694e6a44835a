package com.bralatix.sdk.util.cache;

import java.util.Date;

/** An object loaded from a store, which knows when it was last refreshed. */
public interface PersistedObject {

    /** When this object was last loaded or refreshed; null if never. */
    Date getLastRefreshed();

    /** The earliest last-refreshed date of the objects (null ones and null dates are skipped); null if there is none. */
    static Date getOldest(final PersistedObject... objects) {
        Date oldest = null;
        for (final PersistedObject o : objects) {
            final Date d = o == null ? null : o.getLastRefreshed();
            if (d != null && (oldest == null || d.before(oldest))) oldest = d;
        }
        return oldest;
    }
}
