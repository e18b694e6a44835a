/*
 * Erases the entry versions named by an erasure record. setupOperations first resolves each target
 * ID to a stored entry and groups the entries by base ID in baseId2targets. It then walks each
 * base's history and picks the versions not yet erased. Each picked version loses its items,
 * properties, outgoing references, assigned names and attachments, gets a parsed erased-title
 * token as content, and is flagged erased and rejected; its stored record log is rewritten with
 * the same tokens. The base is flagged erased and loses its email headers only when every
 * non-erased version in its history is targeted, and postProcess then removes orphaned items in
 * its own transaction.
 */
package core.traction.db.record.processor;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.util.JAXBCodec;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.admin.DbJournalInfo;
import core.traction.db.atom.DbAtomFactory;
import core.traction.db.atom.DbProject;
import core.traction.db.atom.DbTractionId;
import core.traction.db.jpa.JpaAssignedName;
import core.traction.db.jpa.JpaAttachment;
import core.traction.db.jpa.JpaBase;
import core.traction.db.jpa.JpaEmailHeader;
import core.traction.db.jpa.JpaEntry;
import core.traction.db.jpa.JpaEntryItem;
import core.traction.db.jpa.JpaObjectProperty;
import core.traction.db.jpa.JpaRecordLog;
import core.traction.db.jpa.JpaReference;
import core.traction.db.manager.EntryManager;
import core.traction.db.manager.VersionManager;
import core.traction.db.parser.DbParser;
import core.traction.db.parser.DbRawEntry;
import core.traction.journal.content.token.TokenizedItem;
import core.traction.journal.content.token.TokenizedItemList;
import core.traction.journal.content.token.Tokenizer;
import core.traction.journal.content.token.TokenizerContext;
import core.traction.journal.record.ContentEntryEditRecord;
import core.traction.journal.record.EntryRecord;
import core.traction.journal.record.ErasureRecord;
import core.traction.journal.record.RecordUtil;
import core.traction.journal.record.TractionIdField;
import core.traction.sdk.event.BeforeEraseEntryEventDispatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.NoResultException;
import javax.persistence.Query;

import tsi.sdk.JournalRequest_;

public class DbErasureRecordProcessor extends DbContentEntryRecordProcessor<ErasureRecord>
{

	public DbErasureRecordProcessor(ErasureRecord record, DbJournalInfo journalInfo, JournalRequest_ jreq)
    {
		super(record, journalInfo, jreq);
	}
	

	/**
	 * Shared codec for the XML record content kept in record logs; eraseRecordLogEntry uses it to
	 * decode a stored record, swap its tokens and encode it back.
	 */
	static final JAXBCodec<EntryRecord> xml = JAXBCodec.forPackagesAndSchema("core.traction.journal.record:core.traction.journal.content.token", null);

	
	/**
	 * Maps a base ID to the exact entries targeted for that base; setupErase fills it and
	 * setupOperations consumes it, and a list is only created together with its first target.
	 */
	private final HashMap<String, ArrayList<JpaEntry>> baseId2targets = new HashMap<String, ArrayList<JpaEntry>>();
	
	
	
	/**
	 * Returns null for a null or invalid ID without querying, so setupErase needs just one null
	 * check.
	 */
	private JpaEntry getTargetJpaEntry(DbTractionId id)
	{
		if (id != null && id.isValid())
		{
			return rm.getEntryManager().getExactEntry(id);
		}
		
		return null;
	}
	
	
	private void setupErase(DbTractionId id)
	{
		// The lookup uses the ID returned by removeItem, not the ID as passed in.
		id = (DbTractionId) id.removeItem();
		
		JpaEntry exactTarget = getTargetJpaEntry(id);
		
		// A target that cannot be resolved is logged and skipped rather than failing the whole
		// erasure.
		if (exactTarget == null)
		{
			Debug.records.println("[DbErasureRecordProcessor] Could not retrieve erasure target ", id, ".");
			return;
		}
		
		String baseId = exactTarget.getBase().getBaseId();
		
		ArrayList<JpaEntry> targets4base = baseId2targets.get(baseId);
		
		// The first target for a base is added without the isErased check that later targets get;
		// already erased versions are dropped later by the isErased check in the history loop.
		if (targets4base == null)
		{
			targets4base = new ArrayList<JpaEntry>();
			targets4base.add(exactTarget);
			baseId2targets.put(baseId, targets4base);
			Debug.records.println("[DbErasureRecordProcessor] Adding the exact entry ", id,
					 " to the list of entries to be erased, and initializing the targets for the base ", baseId );
		}
		else
		{
			// We can get multiple EntryRecord IDs that point to the
			// same base ID in order to erase multiple versions, but
			// obviously the same ID is never going to be in twice.
			if (targets4base.contains(exactTarget))
			{
				Debug.records.println("[DbErasureRecordProcessor] ", id, " has already been added to the list of erase targets for the base ", baseId);
			}
			else if (exactTarget.isErased())
			{
				Debug.records.println("[DbErasureRecordProcessor] ", id, " is already marked as erased!");
			}
			else
			{
				targets4base.add(exactTarget);
				Debug.records.println("[DbErasureRecordProcessor] Adding the exact entry ", id, " to the list of entries to be erased for the base ", baseId);
			}
		}
	}
	
	
	@Override
	protected void setupOperations() throws SubmitException
	{
		super.setupOperations();
		
		DbAtomFactory atoms = journalInfo.atoms();
		// Each target field is turned into an entry ID through its project atom before setupErase
		// groups it by base.
		for (TractionIdField t : record.target)
		{
			setupErase(atoms.getEntryId(atoms.getProject(t.project.id), t.entry));
		}

		VersionManager versionManager = rm.getVersionManager();
		
		EntryManager entryMan = rm.getEntryManager();
		
		for (Map.Entry<String, ArrayList<JpaEntry>> cur : baseId2targets.entrySet())
		{
			ArrayList<JpaEntry> targets4base = cur.getValue();
			
			if (targets4base.isEmpty())
			{
				Debug.records.println("[DbErasureRecordProcessor] There were no versions for base ID ", cur.getKey(), " marked for erasure.");
				continue;
			}
			
			// The base's history is looked up from the first target in its list.
			List<JpaEntry> currentHistory = versionManager.getHistory(targets4base.getFirst(), JpaEntry.class);
	
			ArrayList<JpaEntry> realTargets = new ArrayList<JpaEntry>();
			
			// Is the user going to delete all old versions of an entry?
			boolean erasingAllVersions = true;
			// Example: history v1, v2 (erased), v3 with targets v1 and v3 gives realTargets [v1,
			// v3] and erasingAllVersions stays true; with only v1 targeted, v3 sets it to false.
			for (JpaEntry extantVersion : currentHistory)
			{
				if (extantVersion.isErased()) continue;
				// Is the current version marked for erasure?
				if (targets4base.contains(extantVersion))
				{
					// The result of mergeObject, not the history instance, is collected and
					// changed below.
					realTargets.add(rm.mergeObject(extantVersion));
				}
				else
				{
					erasingAllVersions = false;
				}
			}
			
			// If there are no versions that are not already erased, there is nothing to erase for this base.
			if (realTargets.isEmpty())
			{
				Debug.records.println("There were no versions for base ID ", cur.getKey()," marked for erasure that were not already erased.");
				continue;
			}
			
			JpaBase base = realTargets.getFirst().getBase();

			// For a full erasure one before-erase event is sent for the first target with false;
			// otherwise one event per version is sent inside the loop with true.
			if (erasingAllVersions)
			{
				BeforeEraseEntryEventDispatcher.BEFORE_ERASE.dispatch(jreq.ctx, realTargets.getFirst().getTractionId().toTractionId(), false);				
			}

			
			 DbProject entryProject = DbProject.forJpaProject(realTargets.getFirst().getProject());
			 
			 ArrayList<DbTractionId> targetIds = new ArrayList<DbTractionId>();
				
			// One parser is reused for every version of this base.
			DbParser parser = new DbParser();
			
			for (JpaEntry target : realTargets)
			{
				DbTractionId targetId = target.getTractionId().toTractionId();
				

				// Each child collection is emptied the same way: every element is passed to
				// removeObject, then the collection itself is cleared so the entry no longer holds
				// the removed objects.
				List<JpaEntryItem> entryItems = target.getEntryItems();
				for (JpaEntryItem entryItem : entryItems)
				{					
					rm.removeObject(entryItem);
					Debug.records.println("* Removing JpaEntryItem ", entryItem.getEntryItemId());
				}
				entryItems.clear();
				
				
				Map<String, JpaObjectProperty> eProps = target.getProperties();
				for (JpaObjectProperty propObj : eProps.values())
				{
					Debug.records.println("* Removing JpaObjectProperty ", propObj.getPropid());								
					rm.removeObject(propObj);					
				}
				eProps.clear();

				
				Collection<JpaReference> outgoingRefs = target.getLinksAsSource();
				for (JpaReference outgoingRef : outgoingRefs)
				{
					Debug.records.println("* Removing JpaReference ", outgoingRef.getObjectId());				
					rm.removeObject(outgoingRef);
				}
				outgoingRefs.clear();

				List<JpaAssignedName> names = target.getNames();
				for (JpaAssignedName assignedName : names)
				{
					Debug.records.println("* Removing JpaAssignedName ", assignedName.getAssignedId());					
					rm.removeObject(assignedName);
				}
				names.clear();

				List<JpaAttachment> attachments = target.getAttachments();
				for (JpaAttachment attachment : attachments)
				{
					Debug.records.println("* Removing JpaAttachment ", attachment.getObjectId());
					rm.removeObject(attachment);
				}
				attachments.clear();
				
				
				// Replace the content with the erased title token.
				ContentEntryEditRecord editRecord = new ContentEntryEditRecord();
				// The edit record takes the target's own project, ID and record time.
				RecordUtil.setBasicEntryRecordFields(editRecord, getUser(), entryProject, targetId, target.getRecordTime(), false, false);
				TokenizerContext tokenizerContext = new TokenizerContext(jreq.getContext(), editRecord);
				
				// This fixed markup yields the token list that is both parsed into the entry and
				// written into its record log.
				ArrayList<TokenizedItem> tokenizedItems = Tokenizer.tokenize("[[ /token erasedtitle ]]", tokenizerContext);
				
				DbRawEntry rawEntry = new DbRawEntry(target);
				parser.parse(tokenizedItems, rawEntry);

				// Save the operation tokens (inline HRefs, etc)
				target.storeOperationTokens();
				
				// The content is replaced and the operation tokens stored before the entry is
				// flagged erased and updated.
				target.setErased(true);
				
				rm.updateObject(target);
				
				eraseRecordLogEntry(target, tokenizedItems);
				
				// Mark the entry as rejected.
				entryMan.reject(target, candidateEntry);
								
				targetIds.add(targetId);

				// For a partial erasure each erased version gets its own event with true.
				if (!erasingAllVersions)
				{
					DbTractionId id = targetId;
					BeforeEraseEntryEventDispatcher.BEFORE_ERASE.dispatch(jreq.ctx, id, true);
				}
			}
			// The base is merged only after all of its versions have been processed.
			base = rm.mergeObject(base);
			
			JpaEntry latest = currentHistory.getLast();
			
			latest.getTractionId().toTractionId();
			
			// Only erase the base if we're erasing all versions.
			if (erasingAllVersions)
			{
				base.setErased(true);
								
				// Email headers belong to the base, so they are removed only when the whole entry
				// is erased.
				List<JpaEmailHeader> headers = base.getEmailHeaders();
				for (JpaEmailHeader header : headers)
				{
					Debug.records.println("* Removing JpaEmailHeader ", header.getHeaderId());
					rm.removeObject(header);
				}
				headers.clear();
			}
			
			// The base is updated in both cases.
			rm.updateObject(base);
		}
	}
	
	
	/**
	 * Finds the one record log row for the target's project and entry numbers, decodes its XML,
	 * replaces its token list with the erased tokens, and saves it back. A missing row is only
	 * logged, while getSingleResult throws NonUniqueResultException for several rows, which is not
	 * caught here.
	 */
	private void eraseRecordLogEntry(JpaEntry target, ArrayList<TokenizedItem> tokenizedItems)
	{
		String oql = "select R from JpaRecordLog R where R.projectId = :project and R.entryId = :entry ";
		Query query = rm.getEntityManager().createQuery(oql);
		
		int projId = target.getProject().getProjectId();
		int entryId = target.getTractionId().getEntryId();

		query.setParameter("project", projId);
		query.setParameter("entry", entryId);

		try
		{
			JpaRecordLog logrec = (JpaRecordLog) query.getSingleResult();
			EntryRecord record = xml.load(logrec.getRecordContent());
			record.tokenizedItemList = new TokenizedItemList(tokenizedItems);
			logrec.setRecordContent(xml.save(record));
			rm.updateObject(logrec);
		}
		catch (NoResultException ex) 
		{
			Debug.records.println("Could not find a record log for project id = " + projId + ", entry id = " + entryId);
		}

	}
	
	@Override
	protected void postProcess()
	{
		removeOrphanedItems();
	}

	
	/**
	 * Orphan cleanup runs in its own transaction; cancelTransaction in finally also runs when an
	 * exception escapes before the commit.
	 */
	private final void removeOrphanedItems() 
	{
		try
		{
			rm.startTransaction();
		
			rm.getEntryManager().removeOrphanedItems();
			
			rm.commitTransaction();
		}
		finally
		{
			rm.cancelTransaction();
		}
	}

	
	/**
	 * Entries created by this processor are typed EXCISE.
	 */
	@Override 
	protected JpaEntry createJpaEntry() 
	{
		JpaEntry jpaEntry = super.createJpaEntry();
		jpaEntry.setEntryType(Entry.Type.EXCISE); 
		return jpaEntry;
	}	
	
	/**
	 * The candidate entry's published, hidden and erased flags are copied straight from the
	 * record.
	 */
	@Override
	protected void setStatus()
	{
		candidateEntry.setPublished(record.published);
		candidateEntry.setHidden(record.hidden);
		candidateEntry.setErased(record.erased);
	}
}
