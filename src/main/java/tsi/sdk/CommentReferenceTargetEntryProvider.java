/*
 * Supplies entries for references whose targets are comments. createInstance prepares a request
 * with max results -1 and offset 0, copying the caller's request only when those differ. That
 * request and the constant 7 go to the base provider. loadEntry builds a comment entry from the
 * reference's ID, its type and that request.
 */
package tsi.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.TractionId;

import tsi.admin.TsiDbJournalInfo;

final class CommentReferenceTargetEntryProvider extends TsiDbJournal.AbstractTsiDbEntryProvider<Reference>
{
	static final CommentReferenceTargetEntryProvider createInstance(TsiDbJournalInfo journalInfo,
																	CJournalRequest jrequest)
	{
		return new CommentReferenceTargetEntryProvider(journalInfo,
													   getJournalRequestForReferenceTargetIterator(jrequest));
	}
	/**
	 * The original object is returned when it already has max -1 and offset 0; otherwise a copy is
	 * changed so the caller's request stays as it was.
	 */
	private static final JournalRequest_ getJournalRequestForReferenceTargetIterator(CJournalRequest jreq)
	{
		if ((jreq.getMaxResults() == -1) && (jreq.getResultsOffset() == 0))
		{
			// The cast requires the CJournalRequest to be a JournalRequest_, or a
			// ClassCastException results.
			return (JournalRequest_) jreq;
		}
		JournalRequest_ modJreq = (JournalRequest_) jreq.copy();
		modJreq.setMaxResults(-1);
		modJreq.setResultsOffset(0);
		return modJreq;
	}
	private final JournalRequest_ jreq;
	private CommentReferenceTargetEntryProvider(TsiDbJournalInfo journalInfo,
												JournalRequest_ jreq)
	{
		super(journalInfo, jreq, 7);
		this.jreq = jreq;
	}
	@Override
	public final Entry_ loadEntry(Reference reference) throws EntryOutOfRangeException
	{
		TractionId id = reference.getTractionId();
		// The stored request, not the caller's original, goes to the comment entry, so its paging
		// values are the adjusted ones.
		return Entry_.forComment(journalInfo, id.getFqid(), msg(id), jreq, reference.getType());
	}
	@Override
	protected final String getTargetDebugString(Reference reference) {
		return "comment entry " + reference.getTractionId();
	}
}
