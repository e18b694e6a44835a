package core.traction.journal;

import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.util.cache.CacheStats;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.PageName_;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.AbstractEntry;

import java.io.IOException;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * A storage for Traction entry metadata.
 */
public interface Meta<J extends JournalInfo<J>,
        E extends AbstractEntry<J, R, ?, ?, ?, T, N, A>,
        R, T extends TractionId_, N extends PageName_,
        A extends AtomFactory<?, ?, T, ?, ?, N>> {

    /**
     * Return the most recent version of the given entry which is visible to the given security token.
     */
    long getLatestVisible(long fqid, TractionSecurityManager security);

    /**
     * Return the most recent version of the given entry which is in the given moderation mode.
     */
    long getLatestInMode(long fqid, RequestModerationParameters moderationParams);

    /**
     * Return the most recent version of the given entry.
     */
    long getLatest(long fqid);

    /**
     * Return the original version of the given entry.
     */
    long getOriginal(long fqid);

    /**
     * Return the latest published version of the given entry.
     */
    long getLatestPublished(long fqid);

    /**
     * Return the latest draft version of the given entry.
     */
    long getLatestDraft(long fqid);

    /**
     * Get the author of this entry.
     *
     * @throws EntryOutOfRangeException if fqid does not correspond to an entry.
     */
    int getAuthorId(long fqid) throws EntryOutOfRangeException;

    /**
     * Return the post date of this entry.
     */
    Date getPostDate(long fqid);

    /**
     * Get the entry status flags of this entry.
     */
    int getStatusFlags(long fqid);

    /**
     * Check if the entry has a published version.
     */
    boolean hasPublishedVersion(long fqid);

    /**
     * Check if an entry is locked.
     */
    boolean isLocked(long fqid);

    /**
     * Check if an fqid is valid (i.e., it points to a non-erased entry).
     */
    boolean isValid(long fqid);

    /**
     * Check if a history contains any non-erased entries.
     */
    default boolean hasNonErasedVersions(long fqid) {
        try {
            for (EntryInfo<J, E, R, ?, T, N, A> version : this.getHistory(fqid)) {
                if (!version.isErased()) {
                    return true;
                }
            }
        }
        catch (EntryOutOfRangeException e) {
            Debug.logWarning(Debug.journal, e, "No such entry " + fqid);
            return false;
        }

        return false;
    }

    /**
     * Check if a history only contains erased entries.
     */
    default boolean areAllVersionsErased(long fqid) {
        return !this.hasNonErasedVersions(fqid);
    }

    /**
     * Checks if an entry exists, by attempting to get it
     */
    default boolean entryExists(long fqid) {
        try {
            getBasicEntryMetadata(fqid,
                                  false,
                                  RequestModerationParameters.SHOW_ALL);
            return true;
        }
        catch (EntryOutOfRangeException oorx) {
            return false;
        }
    }

    /**
     * Return basic metadata for an entry, possibly warped to the latest version.
     *
     * @param fqid         the fqid to retrieve
     * @param warpToLatest if true, the returned entry will be the latest version.
     *
     * @throws EntryOutOfRangeException If this fqid does not correspond an entry in the range of this Journal
     *                                  or if no entry currently exists at this fqid.
     */
    BasicEntryMetadata getBasicEntryMetadata(long fqid, boolean warpToLatest, RequestModerationParameters moderationParams)
            throws EntryOutOfRangeException;

    /**
     * Returns the E entry corresponding to the given fqid, warped to the latest version.
     * <p>
     * Equivalent to {@link #getEntryInfo(long, boolean)} with warpToLatest set to true.
     *
     * @param fqid The fully qualified id of the entry to be retrieved.
     *
     * @throws EntryOutOfRangeException If this fqid does not correspond an entry in the range of this Journal
     *                                  or if no entry currently exists at this fqid.
     */
    default EntryInfo<J, E, R, ?, T, N, A> getEntryInfo(long fqid)
            throws EntryOutOfRangeException {
        return getEntryInfo(fqid, true);
    }

    /**
     * Returns the E entry corresponding to the given fqid.
     *
     * @param fqid         The fully qualified id of the entry to be retrieved.
     * @param warpToLatest If true, the returned EntryInfo be the latest visible entry for this fqid.
     *
     * @throws EntryOutOfRangeException If this fqid does not correspond an entry in the range of this Journal
     *                                  or if no entry currently exists at this fqid.
     */
    EntryInfo<J, E, R, ?, T, N, A> getEntryInfo(long fqid, boolean warpToLatest)
            throws EntryOutOfRangeException;

    /**
     * The visible version is looked up first and returned as is, without warping to the latest,
     * so the result is the latest version visible to the given security token.
     */
    default EntryInfo<J, E, R, ?, T, N, A> getLatestVisibleEntryInfo(long fqid, TractionSecurityManager security)
            throws EntryOutOfRangeException {
        return getEntryInfo(getLatestVisible(fqid, security),
                            false);
    }

    /**
     * Returns an EntryInfo suitable for use as the head of a ModificationRequest.
     *
     * @throws EntryOutOfRangeException if fqid does not correspond an entry in the range of this Journal
     *                                  or if no entry currently exists at this fqid.
     */
    EntryInfo<J, E, R, ?, T, N, A> getEntryInfoForEdit(long fqid, boolean warpToLatest)
            throws EntryOutOfRangeException;

    /**
     * @return a List of EntryInfo objects representing the history of this entry.  The first element will be the original
     * version in the journal.  The last element will be the most recent version.  If there is only one version for
     * this entry (it has never been modified or moderated), then this list will have only one element.
     * @throws EntryOutOfRangeException If this fqid does not correspond an entry in the range of this Journal
     *                                  or if no entry currently exists at this fqid.
     */
    List<? extends EntryInfo<J, E, R, ?, T, N, A>> getHistory(long fqid) throws EntryOutOfRangeException;

    /**
     * Locate an entry's history fqids.
     */
    List<Long> getHistoryFqids(long fqid) throws EntryOutOfRangeException;

    /**
     * Locate an entry's history fqids.
     *
     * @param fqid the fqid of the entry to get.
     * @param sort if non-null, an order by which to sort the resulting list.
     */
    default List<Long> getHistoryFqids(long fqid, Comparator<? super Long> sort) throws EntryOutOfRangeException {
        List<Long> history = getHistoryFqids(fqid);
        if (sort != null) {
            history.sort(sort);
        }
        return history;
    }

    /**
     * Get the previous modified version of an entry.
     * <p>
     * Returns -1 if there is no previous version, or throws otherwise.
     *
     * @param fqid the fqid of the entry to get.
     */
    long getPreviousVersion(long fqid) throws EntryOutOfRangeException;

    /**
     * Set up the rapid selector data structures.
     */
    void initializeRapidSelector();

    /**
     * Update the rapid selector data structures.
     */
    void updateRapidSelector();

    void clearCaches();

    /**
     * Get the message id of an entry.
     */
    String getMessageId(long fqid, int number) throws EntryOutOfRangeException, IOException;

    /**
     * Get an entry by its message id.
     */
    T getMessageEntry(String messageId);

    /**
     * Whether email replies must be referenced explicitly for this meta implementation.
     */
    boolean requiresExplicitEmailRepliesReference();

    void rebuildNameHistory(TractionId tractionId);

    CacheStats getEntryDataCacheStats();

}
