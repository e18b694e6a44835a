/*
 * Declares the size, container, maximum lifetime, journal and project validity, soft-reference and
 * permanence settings an implementation reports.
 */
package tsi.cache;

public interface CacheableProfile {
    public long bytesize();
    public int getContainer();
    public long getMaxLifetimeMilliseconds();
    public boolean getValidAfterEntryAddedToJournal();
    public boolean getValidAfterEntryAddedToProject();
    public boolean getUseSoftReferences();
    public boolean isPermanent();
}
