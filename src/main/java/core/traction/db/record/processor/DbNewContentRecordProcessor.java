package core.traction.db.record.processor;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.admin.DbJournalInfo;
import core.traction.db.jpa.JpaEmailHeader;
import core.traction.db.jpa.JpaEntry;
import core.traction.journal.content.token.IntermediateLabel;
import core.traction.journal.content.token.IntermediateRelationship;
import core.traction.journal.content.token.IntermediateTractionId;
import core.traction.journal.content.token.Token;
import core.traction.journal.content.token.TokenizedItem;
import core.traction.journal.record.EmailHeaderField;
import core.traction.journal.record.NewContentEntryRecord;

import java.util.ArrayList;
import java.util.List;

import tsi.rs.RsProjectEntryID;
import tsi.rs.RsProjectTypeValue;
import tsi.sdk.JournalRequest_;

/**
 * 
 * A specific EntryRecordProcessor that is used for new content entry records.
 * It also stores the e-mail headers of the record and, if a parent message
 * can be found, adds a Replies relationship to it.
 *
 */
public class DbNewContentRecordProcessor extends DbContentEntryRecordProcessor<NewContentEntryRecord>
{
	/**
	 * Set by createRepliesReference() during setOther(); stays null when no reply target was
	 * found, which makes getTokenizedItems() fall back to the superclass.
	 */
	private IntermediateRelationship repliesReference;	
		
	public DbNewContentRecordProcessor(NewContentEntryRecord record, DbJournalInfo journalInfo, JournalRequest_ jreq)
	{
		super(record, journalInfo, jreq);
	}

	@Override
	protected void setOther() throws SubmitException
	{
		super.setOther();
		setEmailHeaders();
		// Runs after the superclass and header steps so the reply lookup happens while the record
		// is processed; getTokenizedItems() only sees the reference if this has already run.
		createRepliesReference();
	}
	
	protected void setEmailHeaders()
	{
		if(record.emailHeaders != null)
		{
			int nextHeaderIndex = 0;
			// Header indexes start at 0 and follow the record's header order, so the stored
			// headers keep their original sequence, e.g. three headers get 0, 1 and 2.
			for(EmailHeaderField h : record.emailHeaders)
				addEmailHeader(h, nextHeaderIndex++);
		}
	}
	
	/**
	 * We have enough info to find a associated parent article if whether 
	 * a) In-Reply-To exists, or b) one of the References headers exist.
	 */
	protected void createRepliesReference()
	{
		// Without headers there is nothing to match against a Message-ID, and both finder methods
		// iterate the header list without a null check.
		if(record.emailHeaders == null)
			return;
		
		JpaEntry targetEntry = findReplyTargetByInReplyToHeader();
		// In-Reply-To wins; References are consulted only when it is absent or names no known
		// message.
		if(targetEntry == null)
			targetEntry = findReplyTargetByReferencesHeaders();
		
		if(targetEntry == null)
		{
			Debug.records.println("[DbArticleRecordProcessor] No reply target found.");
			return;
		}
		else if(!targetEntry.isOriginal())
			targetEntry = rm.getVersionManager().getOriginal(targetEntry, JpaEntry.class);
		
		TractionId targetId = targetEntry.getTractionId().toTractionId();
		Debug.records.println("[DbArticleRecordProcessor] Replies reference will be created to ", targetId);
				
		RsProjectTypeValue ptv = RsProjectTypeValue.createInstance(getProject(journalInfo.atoms()), LabelType.RESPONSE, "replies", true);
		IntermediateLabel type = new IntermediateLabel(ptv);
		// The target is built from the project name and entry number of the original entry's id.
		IntermediateTractionId target = new IntermediateTractionId(new RsProjectEntryID(targetId.getProject().getName(), targetId.getEntry()));	
	
		repliesReference = new IntermediateRelationship(type, target);
	}
	
	protected JpaEntry findReplyTargetByInReplyToHeader()
	{
		// find only a single In-Reply-To header, if it exists
		EmailHeaderField inReplyTo = null;
		// Header names are compared case-insensitively, and only the first matching In-Reply-To
		// header is used.
		for(EmailHeaderField h : record.emailHeaders)
			if(h.name != null && h.name.toLowerCase().equals("in-reply-to"))
			{
				inReplyTo = h;
				break;
			}
		
		if(inReplyTo == null)
			return null;
		
		// Find the entry in the meta cache by the provided Message-ID
		JpaEntry targetEntry = journalInfo.meta().getMessageJpaEntry(inReplyTo.value, rm);		
		Debug.records.println("[DbArticleRecordProcessor] In-Reply-To: ", inReplyTo.value, " -> ", targetEntry);
		return targetEntry;
	}
	
	/**
	 * 
	 * @return the target entry if any; returns null if none found
	 */
	protected JpaEntry findReplyTargetByReferencesHeaders()
	{
		// collect the values of all References headers
		StringBuilder references = new StringBuilder();
		// Every References header is concatenated with a trailing space, so ids spread over
		// several headers end up in a single whitespace-separated list.
		for(EmailHeaderField h : record.emailHeaders)
			if(h.name != null && h.name.toLowerCase().equals("references"))
			{
				references.append(h.value);
				references.append(' ');
			}
		
		if(references.length() == 0)
			return null;
		
		// Find the last entry in the meta cache that corresponds to a known Message-ID
		JpaEntry targetEntry = null;
		// Splitting on single whitespace characters can yield empty strings when separators
		// repeat, which the loop skips.
		String[] refIds = references.toString().trim().split("\\s");
		int sz = refIds.length;
		// Walks from the last id backwards so the most recent ancestor known to the meta cache
		// wins; for example, with "a b c" where only a and b are known, b is returned.
		for(int i = sz -1; i >= 0; i--)
			if(refIds[i] != null && !refIds[i].trim().equals(""))
			{
				targetEntry = journalInfo.meta().getMessageJpaEntry(refIds[i], rm);
				Debug.records.println("[DbArticleRecordProcessor] References: ", refIds[i], " -> ", targetEntry);
				if(targetEntry != null)
					return targetEntry;
				
			}
		
		// Reached only when no id matched, so this is always null.
		return targetEntry;
	}
	
	
	
	
	private void addEmailHeader(EmailHeaderField h, int headerIndex)
	{
		JpaEmailHeader header = new JpaEmailHeader(candidateEntry.getBase(), h.name, h.value, headerIndex);
		if(Debug.mailheader.enabled())
			Debug.mailheader.println("add: ", h.name, " -> ", h.value);
		candidateEntry.getBase().addEmailHeader(header);
	}
	
	
	
	
	/**
	 * We need to insert a Replies relationship if we already figured out that
	 * we needed it in setOther().  Override getTokenizedItems() and insert the
	 * stored Replies IntermediateRelationship into the title TokenizedItem.
	 */
	@Override	
	protected List<TokenizedItem> getTokenizedItems()
	{
		if(repliesReference == null)
			return super.getTokenizedItems();
		
		// The relationship is appended to the first tokenized item, taken as the title; the list
		// must therefore be non-empty whenever a reply target exists.
		ArrayList<TokenizedItem> myCopyOfTokenizedItems = record.tokenizedItemList.getTokenizedItems();
		ArrayList<Token> myTitleItemTokens = myCopyOfTokenizedItems.get(0).getTokens();		
		((ArrayList) myTitleItemTokens).add(repliesReference);
				
		return myCopyOfTokenizedItems;
	}
}
