package core.traction.db.record.processor;

import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.admin.DbJournalInfo;
import core.traction.db.jpa.JpaAttachment;
import core.traction.db.jpa.JpaEntry;
import core.traction.db.listener.AddFulltextContent;
import core.traction.db.manager.EntryManager;
import core.traction.journal.record.AttachmentField;
import core.traction.journal.record.ContentEntryEditRecord;
import core.traction.journal.record.ContentEntryRecord;

import java.util.List;
import java.util.Map;

import tsi.sdk.JournalRequest_;

/**
 * Base for processors of content entries; sets the status, custom type, attachments, properties
 * and fulltext update of the candidate entry.
 */
public abstract class DbContentEntryRecordProcessor<C extends ContentEntryRecord> extends DbEntryRecordProcessor<C> {

		public static final String BASE_PROPERTY_NAME_CUSTOM_ENTRY_TYPE = "custom_entry_type";

		public DbContentEntryRecordProcessor(C record, DbJournalInfo journalInfo, JournalRequest_ jreq) {
			super(record, journalInfo, jreq);
		}

		
		/*
		 * (non-Javadoc)
		 * @see core.traction.db.record.processor.DbEntryRecordProcessor#createJpaEntry()
		 */
		@Override
		protected JpaEntry createJpaEntry() {
			JpaEntry jpaEntry = JpaEntry.newEntry();
			jpaEntry.setEntryType(record.entryType);
			return jpaEntry;
		}

		@Override
		protected void setStatus() {
			// Published is set before hidden and erased, so a hidden entry is first unpublished
			// and then rejected.
			EntryManager entryMan = rm.getEntryManager();
			
			setPublishedStatus(entryMan);
			setHiddenStatus(entryMan);
			setErasedStatus(entryMan);
		}
		
		private final void setPublishedStatus(EntryManager entryMan) {
			if (record.published && !record.hidden) {
				// Hidden entries stay unpublished even if marked as published.
				entryMan.publish(this.candidateEntry, this.candidateEntry);
			} else {
				entryMan.unPublish(this.candidateEntry, this.candidateEntry);
			}
		}
		
		private final void setHiddenStatus(EntryManager entryMan) {
			if (record.hidden) {
				entryMan.reject(candidateEntry, null);
			}
		}
		
		private final void setErasedStatus(EntryManager entryMan) {
			// Ensure we get both these values, and we don't collapse
			// them below just because base is already erased
			candidateEntry.setErased(record.erased);

			boolean hasUnerased = !record.erased;
			// Only edits can have other versions; a new erased entry always erases its base.
			if (!hasUnerased && (this.record instanceof ContentEntryEditRecord)) {
				// base is erased, but check for any unerased versions below
				List<JpaEntry> editHistory = rm.getVersionManager().getHistory(
						candidateEntry, JpaEntry.class);
				for (JpaEntry version : editHistory) {
					if (!version.isErased()) {
						hasUnerased = true;
						break;
					}
				}
			}
			
			// Base is erased if it was erased explicitly, or if no edit
			// is unerased
			candidateEntry.getBase().setErased(!hasUnerased);
		}
		
		/*
		 * (non-Javadoc)
		 * @see core.traction.db.record.processor.DbEntryRecordProcessor#setOther()
		 */
		@Override
		protected void setOther() throws SubmitException {

			if (canSetCustomEntryType()) {
				candidateEntry.getBase().putProperty(BASE_PROPERTY_NAME_CUSTOM_ENTRY_TYPE, 
						record.customEntryType);
			}
			
			// Copied from the record without checks; attachment numbers below come from the same
			// record.
			candidateEntry.setNextAttachmentId(record.nextAttachmentNumber);
			
			// Copy the record's properties, if any, onto the entry
			setEntryProperties();
			
			if (null == jreq) {
				Debug.records.println("[DbContentEntryRecordProcessor] " +
					"Cannot set up a fulltext update after this entry is posted without a JournalRequest.");
			} else {
				Debug.records.println("[DbContentEntryRecordProcessor] " +
						"Setting up a fulltext update after this entry is posted.");
				// Fulltext indexing runs as a transaction listener, so it depends on the commit of
				// this entry.
				rm.addTransactionListener(new AddFulltextContent(candidateEntry, jreq));
			}
			
			if (this.record.attachments != null) {
				for (AttachmentField attachment : this.record.attachments) {
					// Each attachment is tied to the candidate entry, so the attachments are new
					// rows for every version.
					JpaAttachment jpaAttachment = new JpaAttachment(candidateEntry, attachment.number, attachment.fileName);

					candidateEntry.addAttachment(jpaAttachment);
				}
			}
		}

		/* (non-Javadoc)
		 * @see core.traction.db.record.processor.DbEntryRecordProcessor#setupOperations()
		 */
		@Override
		protected void setupOperations() throws SubmitException {
			// Not necessary in this class
		}
		
		/* (non-Javadoc)
		 * @see core.traction.db.record.processor.DbEntryRecordProcessor#postProcess()
		 */
		@Override
		protected void postProcess() {
			// Not necessary in this class
		}

		/**
		 * Sets the entry properties from the record's properties, if any.
		 * Subclasses may override this method to set properties they want. 
		 */
		protected void setEntryProperties() {
			if (this.record.props == null) {
				return;
			}
			
			for (Map.Entry<String, String> prop: this.record.props.entrySet()) {
				candidateEntry.setProperty(prop.getKey(), prop.getValue());
			}
		}

}
