/*
 * Builds, for each source record, a new destination entry with a fresh Traction ID and copies of
 * its items, operation tokens, properties and outgoing references to entries outside the source
 * project. All reads and writes go through one RepositoryManager taken when the object is built;
 * new entries and references are stored and marked for refresh on commit. Erasure records also get
 * their target-project list and cross-project flag recomputed without the source project, and
 * reclassifying references keep only labels outside it. A runtime failure on any record is logged
 * with its Traction ID and rethrown, ending the run.
 */
package core.traction.db.admin;

import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.DbEngine;
import core.traction.db.atom.DbProject;
import core.traction.db.atom.DbTractionId;
import core.traction.db.jpa.JpaBase;
import core.traction.db.jpa.JpaBaseProperty;
import core.traction.db.jpa.JpaEntry;
import core.traction.db.jpa.JpaEntryItem;
import core.traction.db.jpa.JpaItem;
import core.traction.db.jpa.JpaObjectProperty;
import core.traction.db.jpa.JpaProject;
import core.traction.db.jpa.JpaReference;
import core.traction.db.jpa.JpaTractionId;
import core.traction.db.manager.EntryManager;
import core.traction.db.manager.IdManager;
import core.traction.db.manager.RepositoryManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

/**
 * Copies the cross-project erasure and reclassification records of a source project into a destination project,
 * keeping their author and record times.
 */
public class DbCrossProjectEntryTransplanter {
	
	/**
	 * Property names in the "__erase" namespace: the cross-project flag, the target project list,
	 * and the comma-separated target ids read from each erasure record.
	 */
	private static final String PROP_NAME_ERASE_TARGETS_CROSS_PROJECT = SimplePropertyNameMapper.ns("__erase", "cross_project");
	private static final String PROP_NAME_ERASE_TARGET_PROJECTS = SimplePropertyNameMapper.ns("__erase", "projects");
	private static final String PROP_NAME_ERASE_TARGET_FQIDS = SimplePropertyNameMapper.ns("__erase", "targets");
	
	/**
	 * Field initializers run in textual order, so rm is set before entryMan reads its entry
	 * manager from it.
	 */
	private RepositoryManager rm = DbEngine.getRepositoryTransactionManager();
	private EntryManager entryMan = rm.getEntryManager();
	private DbProject source;
	private JpaProject sourceJpaProj;
	private JpaProject destinationJpaProj;
	
	public DbCrossProjectEntryTransplanter(DbProject source, DbProject destination) {
		this.source = source;
		this.destinationJpaProj = rm.getProjectManager().getProject(destination);
		this.sourceJpaProj = rm.getProjectManager().getProject(source);
		// The destination project is refreshed from the store before any new entries are attached
		// to it.
		rm.refreshObject(this.destinationJpaProj);
	}
	
	/**
	 * Erasures are moved before reclassifications; the first runtime failure stops the run, so
	 * later records are not moved.
	 */
	public void transplant() throws SubmitException {
		moveXPErasures();
		moveXPReclassifications();
	}
	
	/**
	 * Comma-joins values: appending 7 then 9 yields "7,9", with no comma before the first.
	 */
	private static final void includeInProperty(final StringBuilder property, final Object fqid) {
		if (property.length() != 0) property.append(',');
		property.append(fqid);
	}
	
	private void moveXPErasures() {
		
		 Debug.setup.println("Moving cross-project erasures from ",sourceJpaProj.getName()," to ",destinationJpaProj.getName());
		
		// Each erasure record becomes a new destination entry with type code 4; its target ids are
		// read from the original record, not the copy.
		for (JpaEntry eraseRec: this.entryMan.getCrossProjectErasureRecords(sourceJpaProj)) {
			try {
				JpaEntry movedEntry = getMovedEntry(eraseRec, 4);
				/*
				 * get the ids of the target projects other than the source project
				*/
				final HashSet<Integer> representedProjects = getRepresentedProjects(
						eraseRec.getProperties().get(PROP_NAME_ERASE_TARGET_FQIDS), 
						movedEntry);
				
				/*
				 * now for the moved version set the cross-project property based on each project ID in representedProjects
				 */
				movedEntry.setProperty(PROP_NAME_ERASE_TARGETS_CROSS_PROJECT, String.valueOf(isStillCrossProjectErasure(representedProjects)));
				/*
				 * also set the property PROP_NAME_ERASE_TARGET_PROJECTS to the represented projects
				 */
				if (representedProjects != null) {
					// getMovedEntry already copied every original property, so the values set here
					// overwrite the copied ones; with no target ids the flag becomes "false" and
					// the copied project list stays. HashSet order is not defined, so the list
					// order can vary.
					StringBuilder projsStr = new StringBuilder();
					for (Integer p: representedProjects) {
						includeInProperty(projsStr, p);
					}
					movedEntry.setProperty(PROP_NAME_ERASE_TARGET_PROJECTS, projsStr.toString());
				}
				rm.storeObject(movedEntry);
				rm.refreshObjectOnCommit(movedEntry);
			} catch (RuntimeException e) {
				// Logs which record failed, then rethrows the same exception unchanged.
				Debug.log.println("There was an unexpected exception attempting to transplant the erasure record "+eraseRec.getTractionId().toTractionId());
				throw e;
			}
		}
	}
	
	/**
	 * With source 5 and destination 7: targets in {5,7} leave {7}, which holds the destination and
	 * has size 1, giving false; targets in {5,7,9} leave {7,9}, giving true.
	 */
	private boolean isStillCrossProjectErasure(HashSet<Integer> representedProjects) {
		if (representedProjects == null) {
			return false;
		}
		if (representedProjects.contains(this.destinationJpaProj.getProjectId()) &&
				(representedProjects.size() <= 1)) {
			return false;
		}
		return true;
	}
	
	private void moveXPReclassifications() {
		
		Debug.setup.println("Moving cross-project reclassifications from ",sourceJpaProj.getName()," to ",destinationJpaProj.getName());
		
		// Only type codes 2 and 3 are moved, each keeping its code; any other type is logged and
		// skipped through continue.
		for (JpaEntry recatRec: this.entryMan.getCrossProjectReclassificationRecords(sourceJpaProj)) {
			try {
				JpaEntry movedEntry = null;
				int eType = recatRec.getEntryType();
				switch (eType) {
				case 2:
					movedEntry = getMovedEntry(recatRec, 2);
					break;
				case 3:
					movedEntry = getMovedEntry(recatRec, 3);
					break;
				default: 
					Debug.setup.println("getCrossProjectReclassificationRecords returned a JpaEntry of type ",Integer.valueOf(eType));
					continue;
				}
				if (movedEntry == null) {
					Debug.setup.println("Skipping recat record ",recatRec.getTractionId().toTractionId()," since it does not apply or remove labels in other projects.");
				} else {
					this.rm.storeObject(movedEntry);
					rm.refreshObjectOnCommit(movedEntry);
				}
			} catch (RuntimeException e) {
				Debug.log.println("There was an unexpected exception attempting to transplant the reclassification record "+recatRec.getTractionId().toTractionId());
				throw e;
			}
		}
	}
	
	/**
	 * Copies flags and times and attaches the entry to the destination before asking for a fresh
	 * Traction ID, because newTractionId is given movedEntry.getProject(). Content, operation
	 * tokens, references and properties are copied afterwards.
	 */
	private final JpaEntry getMovedEntry(JpaEntry originalEntry, int entryType) {
		JpaEntry movedEntry = JpaEntry.newEntry();
		movedEntry.setEntryType(entryType);
		movedEntry.setAuthor(originalEntry.getAuthor());
		movedEntry.setRecordTime(originalEntry.getRecordTime());
		movedEntry.setDisplayTime(originalEntry.getDisplayTime());
		movedEntry.setProject(destinationJpaProj);
		movedEntry.setErased(originalEntry.isErased());
		movedEntry.setHidden(originalEntry.isHidden());
		movedEntry.setPublished(originalEntry.isPublished());
		movedEntry.getBase().setLocked(originalEntry.isLocked());
		
		final DbTractionId nextAvailableID = rm.getIdManager().newTractionId(movedEntry.getProject(), null);
		
		Debug.setup.println("The next available Traction ID in the ",this.destinationJpaProj.getName()," project was reported to be ",nextAvailableID.toString());
		movedEntry.setTractionId(
				JpaTractionId.fromTractionId(nextAvailableID, movedEntry)
		);
		
		copyContentTokens(originalEntry, movedEntry);
		copyOperationTokens(originalEntry, movedEntry);
		copyLiveReferences(originalEntry, movedEntry);
		copyEntryProperties(originalEntry.getProperties(), movedEntry);
		return movedEntry;
	}
	
	private final void copyContentTokens(JpaEntry originalEntry, JpaEntry movedEntry) {
    	// copy the items from the original entry.
    	int itemNumber = 0;
    	// Items are renumbered from 0 in iteration order, while each new item keeps its original
    	// item id.
    	for(JpaEntryItem ei: originalEntry.getEntryItems()) {
    		// original item
    		JpaItem existingItem = ei.getItem();
    		// create a new item with the same item id for the moved entry
    		JpaItem newItem = JpaItem.newItem(movedEntry, existingItem.getItemId(), rm);
    		// copy tokens
    		newItem.copyContentTokens(existingItem);
    		movedEntry.addItem(newItem, itemNumber++, rm.getEntityManager());
    	}
    }
    
    private final void copyOperationTokens(JpaEntry originalEntry, JpaEntry movedEntry) {
    	movedEntry.copyOperationTokens(originalEntry);
    }
	
	private final void copyLiveReferences(JpaEntry originalEntry, JpaEntry movedEntry) {
		JpaReference ref;
		
		// Only outgoing references are copied; each keeps its type, type name, target, item id and
		// record time, and those targeting the source project are dropped.
		for (JpaReference outgoingRef: originalEntry.getLinksAsSource()) {
			
			// skip references whose target is in the source project
			final JpaEntry refTarget = outgoingRef.getTarget();
			if (refTarget.getProject().equals(this.sourceJpaProj)) {
				continue;
			}
			
			final long refType = outgoingRef.getReferenceType();
			final String referenceTypeName = outgoingRef.getReferenceTypeName();
			ref = JpaReference.create(movedEntry, refType, referenceTypeName, refTarget, outgoingRef.getItemId());
			
			// Reclassifying references keep only the added and removed label ids that lie outside
			// the source project.
			if (refType == ReferenceTypeCode.RECLASSIFIES.code) {
				final JpaBase originalBase = outgoingRef.getBase();
				saveRefBaseLabelIdsProperty(originalBase, ref, "labels_added");
				saveRefBaseLabelIdsProperty(originalBase, ref, "labels_removed");
			}
			ref.setRecordTime(outgoingRef.getRecordTime());
			
			// Both ends are marked to refresh on commit, and the new reference is stored through
			// the same repository manager.
			rm.refreshObjectOnCommit(refTarget);
			rm.refreshObjectOnCommit(movedEntry);
			rm.storeObject(ref);
		}
	}
	
	/**
	 * Copies the label ids of the named property of originalBase that are not in the source project
	 * into a property with the same name on the base of newRef.
	 */
	private void saveRefBaseLabelIdsProperty(final JpaBase originalBase, final JpaReference newRef, final String propName) {
		final JpaBaseProperty originalAddsProp = originalBase.getBaseProperty(propName);
		if (originalAddsProp != null) {
			ArrayList<Long> save = new ArrayList<>();
			for (String labelIdStr: originalAddsProp.getStringValues()) {
				// Values that fail to parse become -1 and are dropped, as are labels whose project
				// id is the source project's.
				long labelId = NativeTypeConversion.stringToLong(labelIdStr, -1L);
				if ((labelId != -1L) && (IdManager.projectId(labelId) != this.source.getId())) {
					save.add(labelId);
				}
			}
			// No property is created when every label was filtered out.
			if (!save.isEmpty()) {
				final JpaBaseProperty savedProp = new JpaBaseProperty(propName, newRef);
				for (long l: save) {
					savedProp.addValue(Long.toString(l));
				}
				newRef.getBase().addProperty(savedProp);
			}
		}
	}
	
	/**
	 * Only the single value of each property is copied, taken from getSingleValue.
	 */
	private final void copyEntryProperties(Map<String, JpaObjectProperty> propSet, JpaEntry toEntry) {
    	for (Map.Entry<String, JpaObjectProperty> prop: propSet.entrySet()) {
    		final String key = prop.getKey();
    		toEntry.setProperty(key, prop.getValue().getSingleValue());
    	}
    }
	
	/**
	 * Parses the value as comma-separated longs, maps each to its project id through
	 * IdManager.projectId and omits the source project, so duplicates collapse. A missing property
	 * or null value gives null; otherwise a set, possibly empty.
	 */
	private final HashSet<Integer> getRepresentedProjects(JpaObjectProperty prop, JpaEntry movedEntry) {
		if (prop == null) {
			return null;
		}
		String val = prop.getSingleValue();
		if (val == null) {
			return null;
		}
		HashSet<Integer> ret = new HashSet<Integer>();
		ArrayList<Long> fqids = new ArrayList<Long>();
		NativeTypeConversion.stringToList(val, fqids, false, NativeTypeConversion.STRING2LONG, ",");
		for (Long fqid : fqids) {
			int pid = IdManager.projectId(fqid);
			if (pid != this.source.getId()) {
				ret.add(pid);
			}
		}
		return ret;
	}

}
