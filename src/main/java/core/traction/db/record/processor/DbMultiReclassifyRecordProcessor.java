/*
 * Stores multi-reclassify details on a new entry of the multi-reclassification type, using the
 * single-reclassify processor's helpers to read and write them as serialized text. setOther copies
 * the record's details onto the candidate entry; setupOperations and postProcess add no work.
 */
package core.traction.db.record.processor;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.edit.SubmitException;

import core.traction.db.admin.DbJournalInfo;
import core.traction.db.jpa.JpaEntry;
import core.traction.journal.record.MultiReclassifyDetails;
import core.traction.journal.record.MultiReclassifyRecord;

import java.io.StringWriter;

import tsi.sdk.JournalRequest_;

public final class DbMultiReclassifyRecordProcessor extends DbEntryRecordProcessor<MultiReclassifyRecord>
{
	/**
	 * Returns null when the entry holds no reclassify details.
	 */
	public static final MultiReclassifyDetails getReclassifyDetails(JpaEntry jpaEntry)
	{
		// Reading goes through the single-reclassify accessor, so the text must match what
		// setReclassifyDetails below writes.
		String serialization = DbSingleReclassifyRecordProcessor.getReclassifyDetailsSerialization(jpaEntry);
		
		if (serialization != null)
		{
			return MultiReclassifyDetails.xml.load(serialization);	
		}
		
		return null;
	}

	
	/**
	 * Null details leave any existing serialization unchanged.
	 */
	public static final void setReclassifyDetails(JpaEntry jpaEntry, MultiReclassifyDetails details)
	{
		if (details == null) return;
		
		// Details are saved into a string buffer first, because the shared setter takes the
		// serialization as a String.
		StringWriter detailsSerialization = new StringWriter();
		details.save(detailsSerialization);
		DbSingleReclassifyRecordProcessor.setReclassifyDetailsSerialization(jpaEntry, detailsSerialization.toString());
	}
	

	public DbMultiReclassifyRecordProcessor(MultiReclassifyRecord record, DbJournalInfo jInfo, JournalRequest_ jreq) 
	{
		super(record, jInfo, jreq);
	}

	
	/**
	 * Deliberately empty: this record type only stores reclassify details on the new entry,
	 * through setOther.
	 */
	@Override	
	protected final void setupOperations() throws SubmitException 
	{
	}
	

	@Override
	protected final void postProcess() 
	{
	}
	
	
	@Override 
	protected final JpaEntry createJpaEntry() 
	{
		JpaEntry ret;
		
		// Built with JpaEntry.newEntry rather than the superclass factory.
		ret = JpaEntry.newEntry();
		ret.setEntryType(Entry.Type.MULTI_RECLASSIFICATION);
		
		return ret;
	}
	

	@Override
	protected final void setOther() throws SubmitException
	{
		// When the record has no details, the candidate entry gets no serialization.
		setReclassifyDetails(candidateEntry, record.details);
	}
}
