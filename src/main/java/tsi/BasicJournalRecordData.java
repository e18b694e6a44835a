/*
 * Read-only view of one journal record. It exposes scalar header values such as ids, dates, masks
 * and counts, plus the record's items, grammars, email headers, wiki links and item-id mapping as
 * Guava ImmutableLists.
 */
package tsi;

import com.google.common.collect.ImmutableList;

interface BasicJournalRecordData {

	public abstract journal_entry getJournalEntry();

	public abstract long getMessageId();

	public abstract long getPosition();

	public abstract long getDateRaw();

	public abstract int getCorrection();

	public abstract int getGrammarMask();

	public abstract short getRequest();

	public abstract int getUserId();

	public abstract int getReferenceId();

	public abstract short getItemCount();

	public abstract short getProjectId();

	public abstract int getRequestedId();

	public abstract String getDistribution();

	public abstract String getPropertiesEncoding();

	public abstract short getItemMax();

	public abstract short getUiIdMax();

	public abstract ImmutableList<Short> getItemIdToItemNumber();

	public abstract ImmutableList<item> getItems();

	public abstract ImmutableList<grammar> getGrammars();

	public abstract ImmutableList<String> getEmailHeaders();

	public abstract String getEmailBody();

	public abstract int getReadFlags();

	public abstract String getCustomEntryType();

	public abstract ImmutableList<pagenamehistory> getWikiLinks();

	/**
	 * An estimate of the record's size in bytes rather than an exact serialized length.
	 */
	public abstract int getApproximateByteSize();

}
