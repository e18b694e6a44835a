/*
 * Deletes a project in response to a journal record, inside a repository-manager transaction. The
 * target JpaProject is resolved once in the constructor. processRecord fixes the deletion date,
 * then notifies project-delete listeners, moves the project's entries to the admin destination
 * project, refreshes effective permissions and deletes the project, in that order. The date is
 * returned by getSuccessfulProcessingDate only after onEndTransaction, and postProcess calls
 * resetEMF on the manager.
 */
package core.traction.db.record.processor;

import com.bralatix.sdk.util.log.Debug;

import core.traction.db.DbEngine;
import core.traction.db.admin.DbCrossProjectEntryTransplanter;
import core.traction.db.admin.DbJournalInfo;
import core.traction.db.atom.DbProject;
import core.traction.db.jpa.JpaProject;
import core.traction.db.manager.RepositoryManager;
import core.traction.journal.admin.event.ProjectDeleteEvent;
import core.traction.journal.admin.event.ProjectEventManager;
import core.traction.journal.record.ProjectDeletionRecord;
import core.traction.journal.record.processor.ProjectDeletionRecordProcessor;

import java.util.Date;

/**
 * Processes specification of a journal record denoting the deletion of some existing project.
 *
 */
public final class DbProjectDeletionRecordProcessor extends ProjectDeletionRecordProcessor<DbJournalInfo>
{
	/**
	 *  transaction manager
	 */
	private final RepositoryManager rm;
	
	private Date deletionDate;
	private Date candidateDate;
	
	private JpaProject targetJpaProject;
	
	
	public DbProjectDeletionRecordProcessor(ProjectDeletionRecord record, DbJournalInfo journalInfo)
	{
		super(record, journalInfo);
		this.rm = DbEngine.getRepositoryTransactionManager(journalInfo);
		// Resolved once here and reused later by getTargetInfoString, the permission refresh and
		// the delete.
		this.targetJpaProject = this.rm.getProjectManager().getProjectById(record.target.id);
	}

	@Override	
	protected final void preProcess()
	{}

	@Override
	protected final void beginTransaction()
	{
		this.rm.startTransaction();
	}

	/**
	 * Deletes the target project, using the record's date, or the current
	 * date if the record has none.
	 * 
	 */
	@Override	
	protected final void processRecord() throws Exception
	{	
		// A record without a date falls back to the time of processing; the value stays a
		// candidate until onEndTransaction copies it.
		this.candidateDate = this.record.date == null ? new Date() : this.record.date;
		Debug.records.println("Deleting this project from the database: ", getTargetInfoString());
		deleteProject();
	}

	@Override
	protected final void endTransaction()
	{
		this.rm.commitTransaction();
	}
	
	@Override
	protected final void onEndTransaction()
	{
		deletionDate = candidateDate;
	}
	

	@Override
	protected final void cancelTransaction()
	{
		this.rm.cancelTransaction();
	}
	
	@Override
	protected final Date getSuccessfulProcessingDate()
	{
		return deletionDate;
	}	
	
	private final String getTargetInfoString()
	{
		return  targetJpaProject.getProjectId() + 
				" / " + 
				targetJpaProject.getName()  + 
				"(object ID = " + 
				targetJpaProject.getObjectId() + ')';
	}
	
	private final void deleteProject() throws Exception
	{
		DbProject targetProj = journalInfo.atoms().getProject(record.target.id);
		DbProject transplantAdminProj = journalInfo.atoms().getProject(record.transplantAdminDestination.id);
		
		// Notify all about the target project delete
		ProjectEventManager pem = (ProjectEventManager) journalInfo.admin().getProjectManager().events();
		// Listeners are told before any entries move or the project is deleted, so they still see
		// the project in place.
		pem.notifyProjectDelete(targetProj, new ProjectDeleteEvent(rm));		
		
		DbCrossProjectEntryTransplanter t = new DbCrossProjectEntryTransplanter(
				targetProj, transplantAdminProj);
		// Entries are transplanted to the admin destination project before the permission refresh
		// and the deletion below.
		t.transplant();

		// Get the user manager to refresh the set of users with access
		// to the target project.
		rm.getUserManager().refreshEffectivePermissions(targetJpaProject);
	
		// Delete the project.
		rm.getProjectManager().deleteProject(targetJpaProject);
	}
	
	@Override	
	protected final void postProcess()
	{
		rm.resetEMF();
	}
}
