/*
 * Handles label name management records for one project inside a transaction; the superclass
 * drives the flow and these overrides supply transaction control, project lookup and label
 * storage. checkValidProjectQ resolves the project atom. onStartManageLabelNames loads the stored
 * project, label manager and label event manager, and manageLabelNames and getJpaLabel rely on
 * those fields. manageLabelNames creates the new labels and then applies each requested settings
 * change. Created labels are kept in nln2guid by batch key so their UUID and numeric ID can be
 * read back later.
 */
package core.traction.db.record.processor;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.admin.LabelNameCreationException;
import com.bralatix.sdk.admin.LabelNameManagementException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.DbEngine;
import core.traction.db.admin.DbJournalInfo;
import core.traction.db.admin.DbPropertyUpdater;
import core.traction.db.atom.DbLabelName;
import core.traction.db.atom.DbProject;
import core.traction.db.jpa.JpaLabel;
import core.traction.db.jpa.JpaProject;
import core.traction.db.manager.LabelManager;
import core.traction.db.manager.ProjectManager;
import core.traction.db.manager.RepositoryManager;
import core.traction.journal.admin.event.LabelActiveChangeEvent;
import core.traction.journal.admin.event.LabelEventManager;
import core.traction.journal.admin.event.PropertyChangeTracker;
import core.traction.journal.record.LabelNameField;
import core.traction.journal.record.LabelNameManagementRecord;
import core.traction.journal.record.LabelNameSettingsChangeRecord;
import core.traction.journal.record.NewLabelNameRecord;
import core.traction.journal.record.processor.LabelNameManagementRecordProcessor;
import core.traction.journal.record.processor.NewLabelNameBatchManager;

import java.util.Collection;
import java.util.HashMap;

import tsi.rs.RsProjectTypeValue;

public class DbLabelNameManagementRecordProcessor extends LabelNameManagementRecordProcessor<DbJournalInfo> 
{
	private final RepositoryManager rm;
	
	/**
	 * Keyed by new-label key; it is handed to processNewLabels and read by getNewLabelUuid and
	 * getNewLabelId.
	 */
	private final HashMap<String, JpaLabel> nln2guid;
	/**
	 * Set by checkValidProjectQ and read by getLabelName.
	 */
	private DbProject proj;
	private JpaProject jpaProject;
	private LabelManager lm;
	
	private LabelEventManager<RepositoryManager, DbLabelName> labelEventManager;
	
	
	public DbLabelNameManagementRecordProcessor(LabelNameManagementRecord record, DbJournalInfo journalInfo) 
	{
		super(record, journalInfo);
		this.rm = DbEngine.getRepositoryTransactionManager(journalInfo);
		this.nln2guid = new HashMap<String, JpaLabel>();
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

	/**
	 * After commit the superclass's operation-complete assertion is run.
	 */
	@Override
	protected final void onEndTransaction() 
	{
		assertOperationComplete();
	}
	
	@Override
	protected final void cancelTransaction()
	{
		rm.cancelTransaction();
	}

	
	/**
	 * Null when no stored label exists for the batch key.
	 */
	@Override
	protected final String getNewLabelUuid(NewLabelNameBatchManager.NewLabelName nln) 
	{
		JpaLabel jpaLabel = nln2guid.get(nln.getKey());
		return jpaLabel == null ? null : jpaLabel.getObjectId();
	}

	
	/**
	 * -1 when no stored label exists for the batch key.
	 */
	@Override
	protected final long getNewLabelId(NewLabelNameBatchManager.NewLabelName nln) 
	{
		JpaLabel jpaLabel = nln2guid.get(nln.getKey());
		return jpaLabel == null ? -1 : jpaLabel.getLabelId();
	}

	
	@Override
	protected final void onCheckStart() 
	{
		
	}

	
	@Override
	protected final void onStartManageLabelNames() throws LabelNameManagementException 
	{
		// The stored project is looked up by the record's project ID, the same ID
		// checkValidProjectQ uses for the atom.
		jpaProject = rm.getProjectManager().getProjectById(record.project.id);
		Debug.records.println("[DbLabelNameManagementRecordProcessor] Managing labels for project ", jpaProject.getObjectId(), " / ", jpaProject.getName(), " / ", jpaProject.getProjectId());
		lm = rm.getLabelManager();		
		labelEventManager = journalInfo.admin().getLabelManager().events();
	}

	
	@Override
	protected final void onEndManageLabelNames() throws LabelNameManagementException 
	{
		
	}

	
	@Override
	protected final void manageLabelNames(Collection<NewLabelNameBatchManager.NewLabelName> labelNames) throws LabelNameManagementException 
	{
		ProjectManager pm = rm.getProjectManager();
		
		// New labels are handled before any settings change is applied.
		pm.processNewLabels(labelNames, jpaProject, nln2guid);
		
		for (LabelNameSettingsChangeRecord change : record.changes)
		{
	        JpaLabel jpaLabel = getJpaLabel(change.target);
	        
	        if (jpaLabel == null)
	        {
	        	Debug.records.println("[DbLabelNameManagementRecordProcessor] Attempting to change the properties of the label name ", LabelType.fromString(change.target.typeName).getName() , ":", change.target.name, ": this label name does not exist in the project ", jpaProject.getName(), " (", jpaProject.getProjectId(), ").");
	        	// The first unknown target aborts the whole call with code 3, so later changes in
	        	// the record are not applied.
	        	throw new LabelNameCreationException("The " + change.target.typeName + " label name '" + change.target.name + "' does not exist in the " + jpaProject.getName() + " project.", 
												3);
	        }
	        
	        // A null active status means the active flag is left unchanged.
	        if (change.newActiveStatus != null && change.newActiveStatus.booleanValue() != jpaLabel.getActive())
	        {
	        	// Example: a newActiveStatus of false on an active label deactivates it, updates
	        	// it and sends one active-change event, while true on an already active label
	        	// skips this block.
	        	jpaLabel.setActive(change.newActiveStatus);
		        rm.updateObject(jpaLabel);
		        
		        Debug.records.println("[DbLabelNameManagementRecordProcessor] ",  change.newActiveStatus.booleanValue() ? "Activating": "Deactivating",  " existing label ", jpaLabel.getRapidSelectorFormat(), "; id = ", jpaLabel.getLabelId());	        
		        labelEventManager.notifyLabelActiveChange(new DbLabelName(jpaLabel), new LabelActiveChangeEvent(rm, change.newActiveStatus));
	        }
	        
	        // Every change, whether or not its active flag changed, goes through mergeUpdateNotify
	        // with a tracker bound to the label event manager.
	        PropertyChangeTracker<RepositoryManager, DbLabelName> tracker = new PropertyChangeTracker(labelEventManager);
	        DbPropertyUpdater<JpaLabel, DbLabelName> updater = new DbPropertyUpdater<JpaLabel, DbLabelName>(jpaLabel, tracker);
	        updater.mergeUpdateNotify(rm, new DbLabelName(jpaLabel));
		}
	}
	
	
	private final JpaLabel getJpaLabel(LabelNameField lnf)
	{
	    // The record's type name is turned into a type code before the lookup.
	    return lm.getLabel(jpaProject, LabelType.fromString(lnf.typeName).getCode(), lnf.name);
	}

	
	/**
	 * Label names other than topics may be given without full qualification.
	 */
	@Override
	public final boolean requiresFullyQualifiedNonTopicLabelName() 
	{
		return false;
	}


	@Override
	public final NewLabelNameBatchManager.NewLabelName fixLabelNameCollision(NewLabelNameRecord newLn,
																	 NewLabelNameBatchManager.NewLabelName collidingName,
																	 RsProjectTypeValue existingName) throws LabelNameCreationException 
	{
		// Collisions are left unchanged.
		return collidingName;
	}

	
	@Override
	public final NewLabelNameBatchManager.NewLabelName fixLabelNameCollision(NewLabelNameBatchManager.NewLabelName collidingName, 
																	  NewLabelNameBatchManager.NewLabelName existingNameFromBatch,
																	  Collection<NewLabelNameBatchManager.NewLabelName> batchSoFar) throws LabelNameCreationException 
	{
		// Collisions are left unchanged.
		return collidingName;
	}
 
	
	@Override
	protected final LabelName getLabelName(LabelType type, String name) 
	{
		return journalInfo.atoms().getLabelName(proj, type, name);
	}

	
	/**
	 * Besides validating, this sets proj, which getLabelName depends on.
	 */
	@Override
	protected final boolean checkValidProjectQ() 
	{
		proj = journalInfo.atoms().getProject(record.project.id);
		return proj.isValid();
	}
}
