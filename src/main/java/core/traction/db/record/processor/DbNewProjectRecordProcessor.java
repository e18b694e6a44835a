/*
 * Processes a new-project journal record against the database through a RepositoryManager obtained
 * for this journal. The base processor drives the steps, and this class supplies the transaction
 * hooks, the ID check and the creation itself in initializeProject, which stores its result in
 * candidateProject. Only onEndTransaction copies that candidate into jpaProject, so the UUID, ID
 * and record-time getters throw a NullPointerException until that hook has run. Label names
 * created along with the project are gathered in newLabelNames and then looked up by key.
 */
package core.traction.db.record.processor;

import com.bralatix.sdk.admin.LabelNameCreationException;
import com.bralatix.sdk.admin.ProjectCreationException;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.DbEngine;
import core.traction.db.admin.DbJournalInfo;
import core.traction.db.atom.DbAtomFactory;
import core.traction.db.jpa.JpaLabel;
import core.traction.db.jpa.JpaProject;
import core.traction.db.manager.ProjectManager;
import core.traction.db.manager.RepositoryManager;
import core.traction.journal.record.NewProjectRecord;
import core.traction.journal.record.processor.NewLabelNameBatchManager;
import core.traction.journal.record.processor.NewProjectRecordProcessor;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import tsi.sdk.JournalRequest_;

/**
 * DB-specific implementation of NewProjectRecordProcessor, which processes
 * new project records.
 *
 */
public class DbNewProjectRecordProcessor extends NewProjectRecordProcessor<DbJournalInfo>
{
	private final RepositoryManager rm;
	private final ProjectManager projMgr;

	private JpaProject jpaProject;	
	private JpaProject candidateProject;	
	/**
	 * Keyed by the NewLabelName key; the only code here that can fill it is createNewProject,
	 * which receives the map, so lookups work only after initializeProject.
	 */
	private final HashMap<String,JpaLabel> newLabelNames;
	
	/**
	 * Ctor.
	 */
	public DbNewProjectRecordProcessor(NewProjectRecord record, DbJournalInfo journalInfo, JournalRequest_ jreq)
	{
		super(record, journalInfo, jreq);
		this.rm = DbEngine.getRepositoryTransactionManager(journalInfo);
		this.projMgr = rm.getProjectManager();
		this.newLabelNames = new HashMap<String,JpaLabel>();
	}

	@Override
	protected final String getNewProjectUuid()
	{
		return this.jpaProject.getObjectId();
	}
	
	@Override
	public final int getNewProjectId()
	{
		return jpaProject.getProjectId();
	}
	
	@Override
	public final Date getSuccessfulProcessingDate()
	{
		return jpaProject.getRecordTime();
	}
	
	@Override
	protected final void beginTransaction()
	{
		rm.startTransaction();				
	}

	@Override
	protected final void endTransaction()
	{
		rm.commitTransaction();
	}
	
	@Override
	protected final void onEndTransaction()
	{
		// The candidate is promoted here rather than in initializeProject, so jpaProject holds a
		// project only once this hook has run.
		jpaProject = candidateProject;
		// Flushing first pushes pending changes to the database before effective permissions are
		// recalculated for the new project.
		rm.flush();
		
		// Recalculate effective permissions for this project.
		rm.getUserManager().refreshEffectivePermissions(jpaProject);	  	  	  	    
	}

	@Override
	protected final void cancelTransaction()
	{
		rm.cancelTransaction();
	}

	@Override
	protected final UUID getNewLabelUuid(NewLabelNameBatchManager.NewLabelName nln)
	{
		// A key with no entry in newLabelNames makes get return null, and this line then throws a
		// NullPointerException; the UUID is parsed from the stored object ID string.
		String nlnObjectId = newLabelNames.get(nln.getKey()).getObjectId();
		return JdbcUtil.uuidFromString(nlnObjectId);
	}
	
	@Override
	protected final long getNewLabelId(NewLabelNameBatchManager.NewLabelName nln)
	{
		return this.newLabelNames.get(nln.getKey()).getLabelId();
	}
	
	@Override
	protected final void initializeProject(
			HashMap<String,String> finalProperties, 
			List<NewLabelNameBatchManager.NewLabelName> finalLabelNames)
	{
		try
		{
			// newLabelNames is passed in for the manager to fill; if this call throws,
			// candidateProject is not assigned, and the finally block still logs before the
			// exception propagates.
			this.candidateProject = this.projMgr.createNewProject(
					record.newProject.id,
					record.newProject.name,
					record.newProject.uuid,
					record.active,
					finalLabelNames,
					finalProperties,
					this.newLabelNames);
		}
		finally
		{
			if(this.candidateProject == null)
				Debug.records.println("[DbNewProjectRecordProcessor] unable to create the project ", 
						record.newProject.name, ".");
			else
				Debug.records.println("[DbNewProjectRecordProcessor] successfully created new project ", 
						candidateProject.getName(), " (", 
						candidateProject.getProjectId(), ") as object ID ",
						candidateProject.getObjectId());
		}
	}

	@Override
	public final boolean requiresFullyQualifiedNonTopicLabelName()
	{
		return false;
	}
	
	@Override
	public final NewLabelNameBatchManager.NewLabelName fixLabelNameCollision(NewLabelNameBatchManager.NewLabelName collidingName,
			NewLabelNameBatchManager.NewLabelName existingNameFromBatch,
			Collection<NewLabelNameBatchManager.NewLabelName> batchSoFar) throws LabelNameCreationException
	{
		// The colliding name is returned unchanged, so no renaming takes place to resolve a
		// collision.
		return collidingName;
	}

	@Override
	protected final void validateProjectIdX() throws ProjectCreationException
	{
		// Negative IDs are OK; bypass validation
		if(record.newProject.id < 0)
			return;
		
		// Non-negative IDs must be unused: for id 12 an existing project 12 raises a
		// ProjectCreationException with code 0, while id -3 skips this lookup entirely.
		if(this.projMgr.getProjectById(record.newProject.id) != null)
			throw new ProjectCreationException(
					i18n.core("error_message_new_project_reusing_id"), 0);
	}
	
	
	@Override
	protected final DbAtomFactory atoms()
	{
		return journalInfo.atoms();	
	}
}
