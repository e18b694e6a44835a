/*
 * Per-entry metadata lookups keyed by fqid for split-XML journals, built only by createInstance
 * around a SplitXmlJournalInfo given to AbstractMeta. Lookups return fixed defaults: 0 from the
 * getLatest/getOriginal family, getAuthorId and getStatusFlags, null for dates, entry infos,
 * histories and message values, and false from the boolean checks. initializeRapidSelector,
 * updateRapidSelector, clearCaches and rebuildNameHistory have empty bodies, so calling them in
 * any order changes nothing.
 */
package tsi.journal.splitxml;

import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;

import core.traction.journal.AbstractMeta;
import core.traction.journal.RequestModerationParameters;

import java.util.Date;
import java.util.List;

import tsi.journal.splitxml.admin.SplitXmlJournalInfo;
import tsi.journal.splitxml.atom.SplitXmlAtomFactory;
import tsi.journal.splitxml.atom.SplitXmlPageName;
import tsi.journal.splitxml.atom.SplitXmlTractionId;
import tsi.journal.splitxml.data.SplitXmlEntryData;
import tsi.journal.splitxml.sdk.SplitXmlEntry;

public final class SplitXmlMeta extends AbstractMeta<SplitXmlJournalInfo, SplitXmlEntry, SplitXmlEntryData, SplitXmlTractionId, SplitXmlPageName, SplitXmlAtomFactory> {

	public static final SplitXmlMeta createInstance(SplitXmlJournalInfo journalInfo) {
		return (new SplitXmlMeta(journalInfo));
	}

	private SplitXmlMeta(SplitXmlJournalInfo journalInfo) {
		super(journalInfo);
	}

	@Override
	public long getLatestVisible(long fqid, TractionSecurityManager security) {
		// The getLatest and getOriginal methods all return 0 for any fqid, so they never give back
		// the fqid they were passed.
		return (0); // FIXME
	}

	@Override
	public long getLatestInMode(long fqid, RequestModerationParameters rctx) {
		return (0); // FIXME
	}

	@Override
	public long getLatest(long fqid) {
		return (0); // FIXME
	}

	@Override
	public long getOriginal(long fqid) {
		return (0); // FIXME
	}

	@Override
	public long getLatestPublished(long fqid) {
		return (0); // FIXME
	}

	@Override
	public long getLatestDraft(long fqid) {
		return (0); // FIXME
	}

	/**
	 * Declares EntryOutOfRangeException but returns 0 for every fqid without throwing.
	 */
	@Override
	public int getAuthorId(long fqid) throws EntryOutOfRangeException {
		return (0); // FIXME
	}

	@Override
	public Date getPostDate(long fqid) {
		return null; // FIXME
	}

	@Override
	public int getStatusFlags(long fqid) {
		return (0); // FIXME
	}

	@Override
	public boolean hasPublishedVersion(long fqid) {
		return (false); // FIXME
	}

	@Override
	public boolean isLocked(long fqid) {
		return (false); // FIXME
	}

	@Override
	public boolean isValid(long fqid) {
		return (false); // FIXME
	}

	@Override
	public SplitXmlEntryInfo getEntryInfo(long fqid) throws EntryOutOfRangeException {
		// Passes useLatestWhenFqidIsLatestJournal as true, so getEntryInfo(fqid) and
		// getEntryInfo(fqid, true) always give the same result.
		return (getEntryInfo(fqid, true));
	}

	@Override
	public SplitXmlEntryInfo getEntryInfo(long fqid, boolean useLatestWhenFqidIsLatestJournal) throws EntryOutOfRangeException {
		return (null); // FIXME
	}

	@Override
	public SplitXmlEntryInfo getEntryInfoForEdit(long fqid, boolean useLatestWhenFqidIsLatestJournal) throws EntryOutOfRangeException {
		return (null); // FIXME
	}

	@Override
	public List<SplitXmlEntryInfo> getHistory(long fqid) throws EntryOutOfRangeException {
		return null; // FIXME
	}

	@Override
	public List<Long> getHistoryFqids(long fqid) throws EntryOutOfRangeException {
		return null; // FIXME
	}

	@Override
	public void initializeRapidSelector() {
		// TODO
	}

	@Override
	public void updateRapidSelector() {
		// TODO
	}

	@Override
	public void clearCaches() {
		// TODO
	}

	@Override
	public String getMessageId(long fqid, int userId) throws EntryOutOfRangeException {
		return null; // FIXME
	}

	@Override
	public SplitXmlTractionId getMessageEntry(String messageId) {
		return null; // FIXME
	}

	@Override
	public boolean requiresExplicitEmailRepliesReference() {
		return (false); // FIXME
	}

	@Override
	public void rebuildNameHistory(TractionId entry) {
		// TODO
	}

}
