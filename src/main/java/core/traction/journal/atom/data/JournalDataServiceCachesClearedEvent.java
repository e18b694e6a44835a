package core.traction.journal.atom.data;

/**
 * Marker event indicating that journal data service caches were cleared.
 */
public class JournalDataServiceCachesClearedEvent
{
}
