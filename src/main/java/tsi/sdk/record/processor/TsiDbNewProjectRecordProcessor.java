/*
 * Creates a new tsiDB project from a journal record. initializeProject is the path that does the
 * work. Under a lock on tsiDb.class it runs the admin command that makes the project, reads back
 * its index, sets label-name states, fixes ACLs and stores properties. It then writes the admin
 * record and an initial entry. After the lock it loads the project atom and fires a project-create
 * event. Later calls such as getNewProjectId and getNewLabelId depend on newProject having been
 * assigned by that step.
 */
package tsi.sdk.record.processor;

import com.bralatix.sdk.admin.LabelNameCreationException;
import com.bralatix.sdk.admin.ProjectCreationException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.ProjectManager;
import core.traction.journal.admin.event.ProjectCreateEvent;
import core.traction.journal.record.NewProjectRecord;
import core.traction.journal.record.processor.NewLabelNameBatchManager.NewLabelName;
import core.traction.journal.record.processor.NewProjectRecordProcessor;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import tsi.admin.AdminRecord;
import tsi.admin.NoDbManager;
import tsi.admin.TsiDbAdminFactory;
import tsi.admin.TsiDbJournalInfo;
import tsi.admin.TsiDbManager;
import tsi.atom.TsiDbAtomFactory;
import tsi.atom.TsiDbProject;
import tsi.atom.data.TsiDbProjectDataService;
import tsi.sdk.JournalRequest_;
import tsi.tsiDb;

public class TsiDbNewProjectRecordProcessor extends NewProjectRecordProcessor<TsiDbJournalInfo> {
	/**
	 * Assigned only at the end of initializeProject, and only when creation did not throw.
	 */
	protected TsiDbProject newProject;
	/**
	 * Set inside the locked section once the admin record has been written.
	 */
	protected Date time;

	public TsiDbNewProjectRecordProcessor(NewProjectRecord record,
			TsiDbJournalInfo journalInfo, JournalRequest_ jreq) {
		super(record, journalInfo, jreq);
	}
	
	/**
	 * No UUID is supplied for the project; callers get the numeric id from getNewProjectId.
	 */
	@Override
	protected final String getNewProjectUuid() {
		return null;
	}
	@Override
	public final int getNewProjectId() {
		return this.newProject.getId();
	}

	@Override
	public final Date getSuccessfulProcessingDate() {
		return time;
	}

	@Override
	protected final void beginTransaction() {
		// tsiDB has no transactions
	}
	@Override
	protected final void endTransaction() {
		// tsiDB has no transactions		
	}

	@Override
	protected final void onEndTransaction() {
		// tsiDB has no transactions		
	}

	@Override
	protected final void cancelTransaction() {
		// tsiDB has no transactions
	}

	@Override
	protected final void validateProjectIdX() throws ProjectCreationException {}
	
	@Override
	protected final void initializeProject(HashMap<String,String> finalProperties, List<NewLabelName> finalLabelNames) throws ProjectCreationException {
		TsiDbProject candidateNewProject = null;
		try {
			candidateNewProject = this.initializeProject_(finalProperties, finalLabelNames);			
		} catch (IOException ioe) {
			// An IOException from tsiDB is rethrown as a ProjectCreationException, so callers see
			// a single failure type.
			throw ProjectCreationException.fromException(ioe);
		} finally {
			// The candidate is still null when initializeProject_ threw, so this branch logs the
			// failure before the exception propagates.
			if (candidateNewProject == null ) {
				Debug.records.println("[TsiNewProjectRecordProcessor] unable to create the project ", this.record.newProject.name, ".");				
			} else {
				Debug.records.println("[TsiNewProjectRecordProcessor] successfully created new project ", candidateNewProject.getName(), " (", candidateNewProject.getId(), ").");				
			}
		}
		this.newProject = candidateNewProject;
	}
	@Override
	protected final UUID getNewLabelUuid(NewLabelName nln) {
		return null;
	}
	@Override
	protected final long getNewLabelId(NewLabelName nln) {
		// Looks up the label created for this name by project, effective type and fully qualified
		// name, so newProject must already be set.
		return atoms().getLabelName(this.newProject, nln.getLabelNameField().getEffectiveType(), nln.getFqCatName()).getId();
	}
	
	private final TsiDbProject initializeProject_(HashMap<String, String> finalProperties, List<NewLabelName> finalLabelNames) throws ProjectCreationException, IOException {
		// Holding the tsiDb.class lock keeps the project index read on the next lines matched to
		// the project just added by this call.
		synchronized(tsiDb.class) {
			final Date projCreateTime = new Date();
			
			AdminRecord adminRec = new AdminRecord();
			tsiDb.doAdmin(null, adminRec.getBuffer(), 
					"proj+ " + this.record.newProject.name + ":-1", jreq);
			// The index tsiDB assigned is looked up by name and written back into the record for
			// the later steps.
			this.record.newProject.id = tsiDb.Meta.findProjectIndex(this.record.newProject.name);
			
			//Configure label names
			for (NewLabelName nln : finalLabelNames) {
				// The project id is narrowed to short for this call. Each label's active flag is
				// written into the same admin buffer.
				tsiDb.Meta.setCatState(adminRec.getBuffer(), 
						(short)this.record.newProject.id, 
						nln.getFqCatName(), nln.getNewLabelNameRecord().active, 
						1, true);
			}
			
			//Handle ACLs with defaults as needed
			fixAclsFromTemplate(this.record.newProject.id, finalProperties);
			// The record's settings are replaced with the final properties before the data service
			// reads the record.
			this.record.settings = finalProperties;
	
			try {
				projectDataService().setPropertiesForNewProject(this.record, adminRec);
			} catch (Exception e) {
				// Property failures are collected in the result instead of aborting, so the admin
				// record is still written.
				result.addException(e);
			}
			TsiDbManager.writeAdminRecord(this.record.user.id, adminRec);
			this.time = projCreateTime;
			Debug.records.println(
					"[TsiNewProjectRecordProcessor] Successfully created new project ", this.record.newProject.name);
			try {
				// A failure to write the initial entry is only logged and does not undo the
				// created project.
				tsiDb.Meta.writeInitialEntry(this.record.user.id, this.record.newProject.name, jreq);
			} catch (IOException ioe) {
				ioe.printStackTrace(Debug.log);
			}
		}
		
		TsiDbProject candidateNewProject = atoms().getProject(this.record.newProject.id);
		
		try {
			onSuccess(candidateNewProject);
		} catch (Exception e) {
			// Notification failures are collected in the result, so the created project is still
			// returned.
			result.addException(e);
		}
		
		return candidateNewProject;
	}

	private final void onSuccess(TsiDbProject newProject) {
		ProjectManager<NoDbManager,TsiDbProject> projMgr = this.journalInfo.admin().getProjectManager();
		projMgr.events().notifyProjectCreate(newProject, new ProjectCreateEvent<>(null));
	}

	@Override
	public final boolean requiresFullyQualifiedNonTopicLabelName() {
		return true;
	}

	@Override
	public final NewLabelName fixLabelNameCollision(NewLabelName collidingName, NewLabelName existingNameFromBatch, Collection<NewLabelName> batchSoFar)
			throws LabelNameCreationException {
		Debug.records.println("[TsiNewProjectRecordProcessor] Can't fix name collisions in TSIDB Traction.");					
		// Duplicate label names in one batch are never repaired. The collision always fails with
		// code 3.
		throw new LabelNameCreationException("The label name " + collidingName.getLabelNameField() + 
				" cannot be added twice in the same batch.", 3);
	}
	
	@Override
	protected final TsiDbAtomFactory atoms() {
		return this.journalInfo.atoms();
	}
	private final TsiDbAdminFactory admin() {
		return this.journalInfo.admin();
	}

	private final TsiDbProjectDataService projectDataService() {
		return admin().getProjectManager().getProjectDataService();
	}
}
