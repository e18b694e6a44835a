package core.traction.db.record.processor;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.DbEngine;
import core.traction.db.admin.DbJournalInfo;
import core.traction.db.atom.DbTractionId;
import core.traction.db.jpa.JpaEntry;
import core.traction.db.jpa.JpaProject;
import core.traction.db.jpa.JpaTractionId;
import core.traction.db.jpa.JpaUser;
import core.traction.db.manager.RepositoryManager;
import core.traction.db.parser.DbParser;
import core.traction.db.parser.DbRawEntry;
import core.traction.journal.content.token.TokenizedItem;
import core.traction.journal.record.EntryRecord;
import core.traction.journal.record.NewContentEntryRecord;
import core.traction.journal.record.processor.EntryRecordProcessor;

import java.util.Date;
import java.util.List;

import tsi.sdk.JournalRequest_;

/**
 * Runs the steps for storing one entry record: create the candidate version, set its fields, store
 * it, parse its items, then update it within one repository transaction.
 */
public abstract class DbEntryRecordProcessor<E extends EntryRecord> extends EntryRecordProcessor<E, DbJournalInfo> {

	protected final RepositoryManager rm;
	
	private String debugConfirm;
	
	private JpaEntry jpaEntry;
	
	/**
	 * The new (not yet committed) version of the entry.
	 * <p>
	 * For new content, like a {@link NewContentEntryRecord}, this is a 
	 * new {@link JpaEntry}. For edits, like a 
	 * {@link core.traction.journal.record.ContentEntryEditRecord}, this is a new version of an 
	 * existing {@link JpaEntry}.
	 * 
	 */
	protected JpaEntry candidateEntry;

	public DbEntryRecordProcessor(E record, DbJournalInfo journalInfo, JournalRequest_ jreq) {
		super(record, journalInfo, jreq);
		
		// The repository manager is bound to this journal's transaction.
		this.rm = DbEngine.getRepositoryTransactionManager(journalInfo);
	}
	
	/*
	 * (non-Javadoc)
	 * @see core.traction.journal.record.processor.EntryRecordProcessor#preProcess()
	 */
	@Override
	protected void preProcess() throws Exception {
		// No pre-processing necessary
	}

	/*
	 * (non-Javadoc)
	 * @see core.traction.journal.record.processor.EntryRecordProcessor#beginTransaction()
	 */
	@Override
	protected void beginTransaction() {
		rm.startTransaction();
	}

	/*
	 * (non-Javadoc)
	 * @see core.traction.journal.record.processor.EntryRecordProcessor#processRecord()
	 */
	@Override
	protected final void processRecord() throws SubmitException {
		// Operations are set up before the candidate exists, so setupOperations must not touch
		// candidateEntry.
		setupOperations();
		// Always create a new JpaEntry version
		candidateEntry = createJpaEntry();
		
		storeJpaEntry();
	}
	
	/*
	 * (non-Javadoc)
	 * @see core.traction.journal.record.processor.EntryRecordProcessor#endTransaction()
	 */
	@Override
	protected void endTransaction() {
		long start = Stats.append.enter();
		try {
			rm.commitTransaction();
		} finally {
			Stats.append.exit(start);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see core.traction.journal.record.processor.EntryRecordProcessor#onEndTransaction()
	 */
	@Override
	protected void onEndTransaction() {
		// Set only after commit, so the getters below that read jpaEntry are valid only after a
		// successful commit.
		jpaEntry = candidateEntry;
		
		if (debugConfirm != null) {
			Debug.edit.println(debugConfirm);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see core.traction.journal.record.processor.EntryRecordProcessor#cancelTransaction()
	 */
	@Override
	protected void cancelTransaction() {
		rm.cancelTransaction();
	}
	
	/**
	 * Gives a subclass a last chance to do work after the entry has been
	 * committed. 
	 */
	@Override
	protected abstract void postProcess();
	
	/*
	 * (non-Javadoc)
	 * @see core.traction.journal.record.processor.EntryRecordProcessor#getSuccessfulProcessingDate()
	 */
	@Override
	protected Date getSuccessfulProcessingDate() {
		return jpaEntry.getRecordTime();
	}

	/*
	 * (non-Javadoc)
	 * @see core.traction.journal.record.processor.EntryRecordProcessor#getNewEntryId()
	 */
	@Override
	protected TractionId getNewEntryId() {
		return jpaEntry.getTractionId().toTractionId();
	}

	/*
	 * (non-Javadoc)
	 * @see core.traction.journal.record.processor.EntryRecordProcessor#getNewEntryUuid()
	 */
	@Override
	protected String getNewEntryUuid() {
		return jpaEntry.getObjectId();
	}

	protected abstract void setupOperations() throws SubmitException;
	
	protected abstract JpaEntry createJpaEntry();
	
	/**
	 * Order matters: setId uses the project set by setBasic, the entry is stored before the parser
	 * adds items to it, and the final update saves what the parser and setOtherAfterParser
	 * changed.
	 */
	private final void storeJpaEntry() throws SubmitException {
		setBasic();
		setId();
		setStatus();
		setOther();
		rm.storeObject(candidateEntry);
		setItems();
		setOtherAfterParser();
		rm.updateObject(candidateEntry);
		debugConfirm = "Successfully persisted JpaEntry " + candidateEntry.getObjectId();
	}
	
	/**
	 * Sets the author, project and times of the candidate entry.
	 */
	private final void setBasic() {
		JpaUser author = rm.getUserManager().getUserById(record.user.id);
		// An unknown user whose name is not "Visitor" leaves the author null.
		if (author == null && this.record.user.name.equals("Visitor")) {
			// An unknown "Visitor" user is mapped to the user with id -1
			author = rm.getUserManager().getUserById(-1);
		}
		candidateEntry.setAuthor(author);
		
		JpaProject project = rm.getProjectManager().getProjectById(record.tractionId.project.id);
		if (project == null) {
			throw new IllegalArgumentException("No project could be found with the ID " + record.tractionId.project.id);
		}
		candidateEntry.setProject(project);
		
		Date recordDate;
		if (null == record.date) {
			// A record without a date takes the repository's system date.
			recordDate = rm.getSystemDate();
		} else {
			recordDate = record.date;
		}
		candidateEntry.setRecordTime(recordDate);
		candidateEntry.setDisplayTime(recordDate);
		// Only the first version sets the base's record time; later versions leave it unchanged.
		if (candidateEntry.getBase().getRecordTime() == null) {
			// The base keeps the record time of its first version
			candidateEntry.getBase().setRecordTime(recordDate);
		}
	}

	/**
	 * Sets the published, hidden and erased status of the entry from the
	 * record. If a subclass has different requirements, it can override
	 * this method.
	 */
	protected void setStatus() {
		candidateEntry.setPublished(record.published);
		candidateEntry.setHidden(record.hidden);
		candidateEntry.setErased(record.erased);
	}

	/**
	 * Subclasses override this method to set any further attributes of the
	 * entry before it is first stored.
	 */
	protected abstract void setOther() throws SubmitException;

	/**
	 * Sets the Traction ID of the entry: a newly generated one if the record
	 * gives no entry number, otherwise the one given by the record.
	 */
	private final void setId() {
		DbTractionId newRecordId;
		// An entry number of -1 means no Traction ID was given by the record
		if (record.tractionId.entry == -1) {
			// Get a default id and update the project
			DbTractionId nextAvailableId = rm.getIdManager().newTractionId(
					candidateEntry.getProject(), candidateEntry.getPreviewInfo());
			Debug.records.println(
					"[DbEntryRecordProcessor] The next available Traction ID in the ", nextAvailableId.getProject().getName(),
					" project was reported to be ", nextAvailableId.toString());
			newRecordId = nextAvailableId;
		} else {
			// Update the project's current entry id and use the record's id
			rm.getIdManager().setCurrentEntryId(candidateEntry.getProject(), record.tractionId.entry);
			
			DbTractionId specificId = getEntryId(
					journalInfo.atoms());
			Debug.records.println(
					"[DbEntryRecordProcessor] Using specific ID from Record ", specificId);
			newRecordId = specificId;
		}
		
		candidateEntry.setTractionId(JpaTractionId.fromTractionId(newRecordId, candidateEntry));
	}

	private final void setItems() {
		DbParser parser = new DbParser();
		DbRawEntry rawEntry = new DbRawEntry(candidateEntry);
		
		parser.parse(getTokenizedItems(), rawEntry);
		
		if(record.operationTokens != null) {
			parser.processOperations(this.record.operationTokens, rawEntry);
		}
		
		// Update the JPA representation of the Operations in the Entry layer
		candidateEntry.storeOperationTokens();
	}

	protected void persistJpaEntry() {
		rm.storeObject(candidateEntry);
	}

	protected List<TokenizedItem> getTokenizedItems() {
		return record.tokenizedItemList.getTokenizedItems();
	}

	/**
	 * Allows a subclass to make any last changes to the JpaEntry. By default,
	 * nothing is done.
	 */
	protected void setOtherAfterParser() throws SubmitException {
	}

	/**
	 * Returns true if the entry being processed is a
	 * {@link NewContentEntryRecord} with a custom entry type.
	 * 
	 */
	protected final boolean canSetCustomEntryType() {
		// Edits never set a custom entry type; only new content can.
		if (!(this.record instanceof NewContentEntryRecord)) {
			return false;
		}
		
		return hasCustomEntryType((NewContentEntryRecord) this.record);
	}



}
