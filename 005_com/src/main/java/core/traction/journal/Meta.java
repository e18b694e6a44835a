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
import java.util.List;

/**
 * Per-journal lookup of entry metadata keyed by fqid, covering versions, status, history and
 * message ids.
 */
public interface Meta<
                      J extends JournalInfo<J>,
                      E extends AbstractEntry<J, R, ?, ?, ?, T, N, A>,
                      R,
                      T extends TractionId_,
                      N extends PageName_,
                      A extends AtomFactory<?, ?, T, ?, ?, N>
                     >
{

    public long getLatestVisible(
                                 long fqid,
                                 TractionSecurityManager tsm
                                );

    public long getLatestInMode(
                                long fqid,
                                RequestModerationParameters moderationParams
                               );

    public long getLatest(long fqid);
    public long getOriginal(long fqid);
    public long getLatestPublished(long fqid);
    public long getLatestDraft(long fqid);

    public int getAuthorId(long fqid)
    throws EntryOutOfRangeException;

    public Date getPostDate(long fqid);
    public int getStatusFlags(long fqid);


    public boolean hasPublishedVersion(long fqid);
    public boolean isLocked(long fqid);
    public boolean isValid(long fqid);

    /**
     * Checks whether any version of this entry is not erased
     *
     * @param fqid original entry name
     * @return - <b>true</b> if at least one version is not marked as erased
     * <br> - <b>false</b> if all versions are marked as erased or the entry does not exist
     */
    public default boolean hasNonErasedVersions(long fqid)
    {
        try {
            // Stops at the first version that is not erased; an empty history counts as all
            // erased.
            for(final EntryInfo<J, E, R, ?, T, N, A> entryInfo : getHistory(fqid)) {
                if(!entryInfo.isErased()) {
                    return true;
                }
            }
        } catch(EntryOutOfRangeException e) {
            // A missing entry is logged and reported as having no live versions, so
            // areAllVersionsErased returns true for it.
            Debug.logWarning(Debug.journal, e, "No such entry " + fqid);
            return false;
        }
        return false;
    }

    /**
     * Checks whether all version of this entry were erased
     *
     * @param fqid original entry name
     * @return - <b>true</b> if all versions are marked as erased
     * <br> - <b>false</b> if some versions are not marked as erased
     */
    public default boolean areAllVersionsErased(long fqid)
    {
        // Also true when the entry does not exist, because that is how hasNonErasedVersions treats
        // it.
        return !hasNonErasedVersions(fqid);
    }

    public default boolean entryExists(long fqid)
    {
        try {
        	// SHOW_ALL includes drafts and hidden entries, so any stored entry counts as existing
        	// whatever its moderation state.
        	getBasicEntryMetadata(fqid, false, RequestModerationParameters.SHOW_ALL);
            return true;
        } catch(EntryOutOfRangeException e) {
            return false;
        }
    }


    public BasicEntryMetadata getBasicEntryMetadata(
                                                     long fqid,
                                                     boolean latest,
                                                     RequestModerationParameters moderationParams
                                                   )
    throws EntryOutOfRangeException;


    public default EntryInfo<J, E, R, ?, T, N, A> getEntryInfo(long fqid)
    throws EntryOutOfRangeException
    {
        // Defaults to the latest version.
        return getEntryInfo(fqid, true);
    }

    public EntryInfo<J, E, R, ?, T, N, A> getEntryInfo(long fqid, boolean latest)
    throws EntryOutOfRangeException;

    public EntryInfo<J, E, R, ?, T, N, A> getEntryInfoForEdit(long originalFqid, boolean latest)
    throws EntryOutOfRangeException;

    public List<? extends EntryInfo<J, E, R, ?, T, N, A>> getHistory(long fqid)
    throws EntryOutOfRangeException;

    public List<Long> getHistoryIds(long fqid)
    throws EntryOutOfRangeException;
    public default List<Long> getHistoryIds(long fqid, Comparator<? super Long> sort)
    throws EntryOutOfRangeException
    {
        // Sorts the returned list in place, so getHistoryIds(long) must return a mutable list; a
        // null comparator keeps its order.
        final List<Long> all = getHistoryIds(fqid);
        if(sort != null) {
            all.sort(sort);
        }
        return all;
    }

    public long getPreviousVersion(long fqid)
    throws EntryOutOfRangeException;

    public void initializeRapidSelector();
    public void updateRapidSelector();

    public void clearCaches();

    public String getMessageId(
                                long fqid,
                                int entryItemId
                              )
    throws EntryOutOfRangeException, IOException;
    public T getMessageEntry(String messageId);

    /**
     * Does this meta journal require that emailed replies not be processed
     * unless the email includes a reference to the message they are replying to.
     * @return boolean
     */
    public boolean requiresExplicitEmailRepliesReference();

    public void rebuildNameHistory(TractionId entryId);

    public CacheStats getEntryDataCacheStats();
}
