package com.bralatix.sdk.edit;

import com.bralatix.sdk.JournalOperation;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.live.Operation;
import com.bralatix.sdk.live.Target;

import java.util.Date;

/**
 * There are two interfaces for creating new records (that is, records) for a CJournal: NewRecord and JournalOperation.
 * <p>
 * NewRecord objects can only be submitted once, and return the new (record) id via getNewRecordId(). JournalOperation
 * objects can be reused, and return TractionId (record ids as well) for reclassification actions and TractionId[] for
 * status change actions.
 *
 */
public interface NewRecord extends JournalOperation<TractionId, SubmitException> {

	/**
	 * Submits the record to the Context. The NewRecord object can only be successfully submitted once.
	 */
	@Override
	public TractionId submit() throws AlreadySubmittedException, SubmitCancelledException, SubmitAuthenticationException, SubmitException;

	/**
	 * Returns the Id of the record, if the NewRecord has been successfully
	 * submitted; else returns null. The record Id is used to uniquely identify
	 * records.
	 */
	public TractionId getNewRecordId();

	/**
	 * @return date of the record
	 */
	public Date getNewRecordDate();

	/**
	 * Target and operation describe this record for activity reporting.
	 */
	public Target getActivityTarget();

	public Operation getActivityOperation();
}
