package core.traction.db.sdk;

import core.traction.db.jpa.JpaEntry;

import tsi.sdk.JournalRequest_;

/**
 * Adapts a JpaEntry to a DbEntry.
 * 
 * @see DbEntry
 */
public interface JpaEntry2DbEntry
{
    /**
     * Returns the DbEntry that wraps jpaEntry for the given request.
     */
    public DbEntry getDbEntry (final JpaEntry jpaEntry, final JournalRequest_ request);

}
