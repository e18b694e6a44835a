package tsi.sdk;

import core.traction.sdk.EntryResult;

import java.util.Date;

/**
 * Represents an entry result carrying an TractionId that is in the forum history tree.
 */
public interface TsiDbActiveThreadsEntryResult extends EntryResult
	{
	/**
	 * @return The fqid of the thread member in the forum history tree.
	 */
	long getThreadMemberFqid();
	
	@Override
	Date getSortDate();
	
	/**
	 * This flags a result that is the root of an inactive thread.
	 */
	boolean isInactiveThreadRoot();
	}
