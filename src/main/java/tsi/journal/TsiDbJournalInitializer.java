/*
 * Creates journals from a journal configuration by plugging TsiDb-specific pieces into
 * AbstractJournalInitializer. The base class supplies the creation flow, and this class supplies
 * the record processor for a creation record and the wrapper that runs that processor as a single
 * transaction. Creating a journal for rebuild is rejected.
 */
package tsi.journal;

import com.bralatix.sdk.admin.JournalCreationException;

import core.traction.journal.AbstractJournalInitializer;
import core.traction.journal.JournalInitializer;
import core.traction.journal.record.JournalCreationRecord;
import core.traction.journal.record.processor.SingleTransactionRecordProcessor;

import java.util.Collections;

import tsi.admin.TsiDbJournalInfo;
import tsi.config.AbstractTsiDbJournalConfig;
import tsi.sdk.Context_;
import tsi.sdk.record.processor.TsiDbJournalRecordProcessor;
import tsi.sdk.record.processor.TsiDbSingleTransactionRecordProcessor;

/**
 * Initializes the journal from a journal configuration.
 * Creating a journal for rebuild is not supported.
 *
 */
public final class TsiDbJournalInitializer extends AbstractJournalInitializer<TsiDbJournalInfo, AbstractTsiDbJournalConfig, TsiDbJournalRecordProcessor> implements
		JournalInitializer<TsiDbJournalInfo>
{

	/**
	 * The constructor is private, so this factory is the only way to obtain an instance.
	 */
	public final static TsiDbJournalInitializer createInstance(AbstractTsiDbJournalConfig journalConfig)
	{
		return new TsiDbJournalInitializer(journalConfig);
	}

	private TsiDbJournalInitializer(AbstractTsiDbJournalConfig journalConfig)
	{
		super(journalConfig);
	}

	@Override
	public final TsiDbJournalInfo createJournalForRebuild(Context_ currentProductionContext) throws JournalCreationException
	{
		// Throws an unchecked exception regardless of the context passed, never the declared
		// JournalCreationException.
		throw new UnsupportedOperationException();
	}

	@Override
	protected final TsiDbJournalRecordProcessor getJournalRecordProcessor(Context_ currentProductionContext, JournalCreationRecord journalRecord)
	{
		// journalConfig is the configuration the constructor handed to the superclass.
		return new TsiDbJournalRecordProcessor(currentProductionContext, journalRecord, journalConfig);
	}

	@Override
	protected final SingleTransactionRecordProcessor<JournalCreationRecord, TsiDbJournalInfo> getSingleTransactionWrapper(TsiDbJournalRecordProcessor proc)
	{
		// The wrapper receives a list holding exactly this one processor, and null as its second
		// argument.
		return new TsiDbSingleTransactionRecordProcessor<>(Collections.singletonList(proc), null);
	}

}
