package core.traction.journal;

import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.util.cache.CacheStats;

import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.PageName_;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.AbstractEntry;

/**
 * Abstract super class for an implementation for the {@link Meta}
 * interface using entity implementation classes based on the
 * <code>core.traction.sdk</code> package.
 *
 * @param <J> the specific kind of {@link JournalInfo}
 * @param <E> the specific kind of {@link AbstractEntry}
 * @param <R> the root message type defining the entity
 * @param <T> the related subtype of {@link TractionId_}
 * @param <N> the related subtype of {@link PageName_}
 * @param <A> the related subtype of {@link AtomFactory}
 */
public abstract class AbstractMeta
<J extends JournalInfo<J>,
E extends AbstractEntry<J, R, ?, ?, ?, T, N, A>,
R,
T extends TractionId_,
N extends PageName_,
A extends AtomFactory<?, ?, T, ?, ?, N>>
implements Meta<J, E, R, T, N, A>{
	
	/** The journal info. */
	protected final J journalInfo;
	
	/**
	 * Instantiates a new journal entry meta data.
	 *
	 * @param journalInfo the associated journal info
	 */
	protected AbstractMeta(final J journalInfo){
		this.journalInfo = journalInfo;
	}
	
	@Override
	public BasicEntryMetadata getBasicEntryMetadata(
			final long fqid,
			final boolean warpToLatest,
			final RequestModerationParameters moderationParams)
					throws EntryOutOfRangeException {
		// The metadata is the entry info itself, and the moderation parameters are not used here.
		return getEntryInfo(fqid, warpToLatest);
	}
	
	@Override
	public long getPreviousVersion(final long fqid) throws EntryOutOfRangeException {
		boolean found = false;
		// Returns the id listed right after fqid in the history order. For history [9, 7, 4] and
		// fqid 7 the result is 4.
		for(final long historyFqid : getHistoryIds(fqid)){
			if(found){
				return historyFqid; 
			}
			if(historyFqid == fqid){
				found = true;
			}
		}
		// -1 means fqid is not in the history or is the last element.
		return -1;
	}
	
	@Override
	public CacheStats getEntryDataCacheStats() {
		// This base class reports no cache statistics.
		return null;
	}
	
}
