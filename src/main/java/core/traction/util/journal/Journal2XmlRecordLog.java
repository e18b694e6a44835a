/*
 * Reads a journal through the TsiDbReader callback hooks and turns each admin or entry record into
 * a JournalRecord object. Each object is appended to a RecordLogJarWriter, which writes numbered
 * XML batches into the output directory and jars them at the end. Token callbacks add content
 * tokens to currentEntryDetails, and handleEntryRecord then copies those details into the matching
 * EntryRecord type. Label-name callbacks, and the first named project and user, are merged into
 * the record that is last in the batch rather than added on their own. For that reason a batch is
 * not allowed to end while a NewProjectRecord or LabelNameManagementRecord is last. On success it
 * can add settings-snapshot records before the final save and jar; on error it still saves and
 * jars whatever is buffered.
 */
package core.traction.util.journal;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.journal.content.token.AttachmentId;
import core.traction.journal.content.token.ConfiguredToken;
import core.traction.journal.content.token.EntryId;
import core.traction.journal.content.token.Id;
import core.traction.journal.content.token.ImageToken;
import core.traction.journal.content.token.IntermediateWikiLink;
import core.traction.journal.content.token.Internal;
import core.traction.journal.content.token.LabelToken;
import core.traction.journal.content.token.LinkToken;
import core.traction.journal.content.token.MediaToken;
import core.traction.journal.content.token.PageNameOperationToken;
import core.traction.journal.content.token.ReferenceToken;
import core.traction.journal.content.token.ReferenceViewToken;
import core.traction.journal.content.token.ReferencesViewToken;
import core.traction.journal.content.token.Spaces;
import core.traction.journal.content.token.Tag;
import core.traction.journal.content.token.Text;
import core.traction.journal.content.token.UrlToken;
import core.traction.journal.content.token.UserId;
import core.traction.journal.content.token.UserReferenceToken;
import core.traction.journal.content.token.ViewToken;
import core.traction.journal.record.AdminRecord;
import core.traction.journal.record.ContentEntryEditRecord;
import core.traction.journal.record.ContentEntryRecord;
import core.traction.journal.record.EntryRecord;
import core.traction.journal.record.ErasureRecord;
import core.traction.journal.record.JournalCreationRecord;
import core.traction.journal.record.JournalRecord;
import core.traction.journal.record.JournalSettingsChangeRecord;
import core.traction.journal.record.LabelNameField;
import core.traction.journal.record.LabelNameManagementRecord;
import core.traction.journal.record.LabelNameSettingsChangeRecord;
import core.traction.journal.record.MultiReclassifyRecord;
import core.traction.journal.record.NewContentEntryRecord;
import core.traction.journal.record.NewLabelNameRecord;
import core.traction.journal.record.NewProjectRecord;
import core.traction.journal.record.NewUserRecord;
import core.traction.journal.record.PasswordField;
import core.traction.journal.record.ProjectField;
import core.traction.journal.record.ProjectSettingsChangeRecord;
import core.traction.journal.record.ServerSettingsChangeRecord;
import core.traction.journal.record.SingleReclassifyRecord;
import core.traction.journal.record.StatusChangeRecord;
import core.traction.journal.record.TractionEnvironmentJournalCreationMetadata;
import core.traction.journal.record.UserField;
import core.traction.journal.record.UserSettingsChangeRecord;
import core.traction.journal.record.log.RecordLogJarWriter;
import core.traction.sdk.util.AtomUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.admin.TsiDbAdminFactory;
import tsi.atom.TsiDbAtomFactory;
import tsi.atom.TsiDbTractionId;
import tsi.rs.RsProjectEntryID;
import tsi.sdk.RapidSelector_;
import tsi.tsiDb;
import tsi.util.MediaTokenMigration;
import tsi.view.URLgen;

/**
 * Converts records in a journal to an XML-based format.
 */
public final class Journal2XmlRecordLog extends TsiDbReader<AdminRecordDetails, EntryRecordDetails, TsiDb2RecordLogStats> {
	
	/**
	 * Atom factory of the current journal, used to resolve projects, the project that owns a label
	 * name, and the visitor user.
	 */
	private final TsiDbAtomFactory atoms;
	/**
	 * Batch writer for every record produced here; it writes under xmlOutputDirectory with the
	 * "j2x" prefix and is given the inherited stats object.
	 */
	private final RecordLogJarWriter records;
	/**
	 * When true, onSuccess appends records that snapshot the present journal, server, project and
	 * user settings.
	 */
	private final boolean includeUpdateSettingsRecords;
	/**
	 * Holds the XML batches and also the reader data files that getNewReaderDataFile names.
	 */
	private final File xmlOutputDirectory;

	/**
	 * The writer is built after the base constructor so it can take the inherited stats object,
	 * and preProcess runs last because it needs records to be assigned.
	 */
	public Journal2XmlRecordLog(final String readerInfoFilePath, final boolean fixcats, final boolean checkcats, 
	                            final boolean testMode, final URLgen urlgen, final String xmlOutputDirectoryPath,
								final int recordsPerBatch, final boolean includeUpdateSettingsRecords) {
		super(readerInfoFilePath, fixcats, checkcats, testMode, urlgen);
		this.atoms = TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms();
		this.xmlOutputDirectory = new File(xmlOutputDirectoryPath);
		this.records = new RecordLogJarWriter(xmlOutputDirectory, "j2x", recordsPerBatch, stats);
		this.includeUpdateSettingsRecords = includeUpdateSettingsRecords;
		preProcess();
	}
	
	/**
	 * Links stats to the writer and prepares the output directory; on an IOException it signals
	 * the error, logs the trace and aborts construction with a TractionRuntimeException.
	 */
	private final void preProcess(){
		stats.setRecordLogJarWriter(records);
		try{
			records.setupOutputDirectory();
		}catch(IOException ioe){
			fireError();
			ioe.printStackTrace(Debug.log);
			throw new TractionRuntimeException("Problem finding or creating directory");
		}
	}
	
	/**
	 * Saves the current, possibly partial batch and then jars all output, passing !testMode to
	 * jar. Each step catches and logs its own IOException, so a failed save still lets jarring run
	 * and neither failure escapes; only the jar step is timed.
	 */
	private final void finalizeBatches(){
		try{
			records.saveCurrentRecordBatch(log.status);
		}catch(IOException ioe){
			ioe.printStackTrace(log.err);
		}
		
		long startTime = System.currentTimeMillis();

		log.status.println("Jarring final output...");
		try{
			records.jar(!testMode);
			log.status.println("Jarring took ", DurationFormats.getFormattedDuration(System.currentTimeMillis() - startTime));
		}catch(IOException ioe){
			log.err.println("Unable to jar the XML files.");
			ioe.printStackTrace(log.err);
		}
	}
	
	@Override
	protected final void onStartProcess(){
	}
	
	@Override
	protected final void onError(){
		// Buffered records are still saved and jarred after an error, so partial output is kept.
		finalizeBatches();
	}
	
	@Override
	protected final void onSuccess() throws IOException{
		// All snapshot records share one Date so they carry the same timestamp, and they follow
		// every converted journal record in the output.
		if(includeUpdateSettingsRecords){
			log.status.print("Copying current state of journal, server, projects and users...");
			
			Date recordDate = new Date();
			
			copyCurrentStateOfJournal(recordDate);
			copyCurrentStateOfServer(recordDate);
			copyCurrentStateOfProjects(recordDate);
			copyCurrentStateOfUsers(recordDate);
			
			log.status.println(" done.");
		}
		
		finalizeBatches();
	}
	
	/**
	 * Probes j2x-data-1.xml, j2x-data-2.xml and so on, returning the first name that does not
	 * exist; if files 1 and 2 exist it returns j2x-data-3.xml. The file itself is not created
	 * here.
	 */
	@Override
	protected final File getNewReaderDataFile(){
		File f;
		for(int i=1; ; i++){
			f = new File(xmlOutputDirectory, "j2x-data-" + i + ".xml");
			if(f.exists())
				continue;
			break;
		}
		return f;
	}
	
	@Override
	protected final String debugIn(){
		// Suffix for log messages that names the entry being converted and the batch it lands in.
		return " in " + currentEntryDetails.getTractionId() + " (batch " + records.getCurrentBatchNumber() + ")";
	}
	
	@Override
	public final String getName(){
		return "j2x";
	}
	
	@Override
	protected final AdminRecordDetails createAdmRecordDetails(){
		return new AdminRecordDetails(this);
	}
	
	@Override
	protected final EntryRecordDetails createMsgRecordDetails(){
		return new EntryRecordDetails(this);
	}
	
	@Override
	protected final TsiDb2RecordLogStats createStats(){
		// Built with null here; preProcess later attaches the writer through
		// setRecordLogJarWriter.
		return new TsiDb2RecordLogStats(null);
	}
	
	@Override
	protected final void fireEnterRecord(){
		/* don't save batch here, because we don't know whether it will get
		 * merged in or not first */
	}
	
	@Override
	protected final void fireExitRecord() throws IOException{
		// After a record, the batch may close only if no merge target is last;
		// saveCurrentRecordBatchIfNecessary then decides whether the batch is large enough to
		// save.
		if(okayToEndBatch()){
			records.saveCurrentRecordBatchIfNecessary(log.status);
		}
	}
	
	/**
	 * Every record passes through here, so the end-of-batch rule in okayToEndBatch is applied to
	 * each addition.
	 */
	private final void addRecord(final JournalRecord rec) throws IOException{
		records.addRecord(rec, okayToEndBatch(), log.status);
	}
	
	/**
	 * Returns true outside a record. Inside one, if the last batched record is a
	 * LabelNameManagementRecord or NewProjectRecord, later callbacks may still add label names to
	 * it, so ending the batch there would separate the two.
	 */
	private final boolean okayToEndBatch(){
		if(!isInRecord()){
			return true;
		}else{
			final JournalRecord last = records.lastRecordInBatch();
			final boolean merge = ((last instanceof LabelNameManagementRecord) || (last instanceof NewProjectRecord));
			return !merge;
		}
	}
	
	private final void setBasic(final EntryRecord rec){
		// Copies the fields shared by all entry records; the draft flag depends on whether the
		// entry's project supports drafts.
		currentEntryDetails.copyToRecord(rec, data.draftSupported(currentEntryDetails.getProjectId()));
	}
	
	private final void setBasic(final AdminRecord rec){
		// Admin counterpart of the entry version above: copies the current admin record's shared
		// fields.
		currentAdminRecordDetails.copyToRecord(rec);
	}
	
	/**
	 * Builds one JournalSettingsChangeRecord attributed to the visitor user, with clearUnchanged
	 * set, from the journaled attribute table followed by the journal's non-default properties.
	 */
	private final void copyCurrentStateOfJournal(final Date recordDate)
	throws IOException{
		final JournalSettingsChangeRecord rec = new JournalSettingsChangeRecord();
		rec.user = UserField.fromUser(atoms.getVisitorUser());
		rec.date = recordDate;
		rec.journalUuid = data.getJournalUuid();
		rec.settingsChanges = new HashMap<String,String>();
		rec.clearUnchanged = true;
		
		/* From journal, attribute table: */
		tsiDb.Meta.getJournaledAttributes().copyTo(rec.settingsChanges);
		
		// Properties are read without defaults, so only explicitly set values appear; a null value
		// is dropped. A property copied here replaces an attribute-table entry with the same key.
		final GetProperty jp = ji.getJournalDataInterpreter().getPropertiesNoDefaults();
		for(final String propName : jp.getPropertyNames()){
			final String val = jp.getProperty(propName);
			if(val != null){
				// Whatever attachment store the journal used, the copied value is replaced with
				// "db".
				if("attachmentstore".equals(propName)){
					/* the attachment store is always switched to the database */
					Debug.db.println("Migrating attachmentstore from ", val, " to db.");
					rec.settingsChanges.put(propName, "db");
				}else{
					Debug.db.println("Skipping import of empty journal property ", propName);
					rec.settingsChanges.put(propName, val);
				}
			}else{
				Debug.db.println("Skipping import of empty journal property ", propName);
			}
		}
		
		// Counted by type in stats before being handed to the writer.
		stats.count(JournalRecord.Type.JOURNAL_SETTINGS_CHANGE);
		addRecord(rec);
	}
	
	private final void copyCurrentStateOfServer(final Date recordDate)
	throws IOException{
		// Snapshot of the non-default server properties, attributed to the visitor user, with the
		// curdb key left out.
		final ServerSettingsChangeRecord rec = new ServerSettingsChangeRecord();
		rec.user = UserField.fromUser(atoms.getVisitorUser());
		rec.date = recordDate;
		rec.settingsChanges = new HashMap<String,String>();
		final GetProperty serverProps = ServerAdmin.getServerDataInterpreter().getPropertiesNoDefaults();
		for(final String key : serverProps.getPropertyNames()){
			if(!"curdb".equals(key)){
				/* don't record the current DB */
				rec.settingsChanges.put(key, serverProps.getProperty(key));
			}
		}
		rec.clearUnchanged = true;
		
		stats.count(JournalRecord.Type.SERVER_SETTINGS_CHANGE);
		addRecord(rec);
	}
	
	private final void copyCurrentStateOfProjects(final Date recordDate)
	throws IOException{
		// Produces one ProjectSettingsChangeRecord per project in the atom factory, each
		// attributed to the visitor and carrying its active flag, read-only flag and non-default
		// properties.
		final User_ visitor = atoms.getVisitorUser();
		ProjectSettingsChangeRecord rec;
		for(final Project_ project : atoms.getProjects()){
			rec = new ProjectSettingsChangeRecord();
			rec.user = UserField.fromUser(visitor);
			rec.date = recordDate;
			rec.target = ProjectField.fromProject(project);
			rec.newActiveStatus = project.isActive();
			rec.newReadOnlyStatus = project.isReadOnly();
			rec.settingsChanges = new HashMap<String,String>();
			project.getProjectDataInterpreter().getPropertiesNoDefaults().copyTo(rec.settingsChanges);
			rec.clearUnchanged = true;
			
			stats.count(JournalRecord.Type.PROJECT_SETTINGS_CHANGE);
			addRecord(rec);
		}
	}
	
	private final void copyCurrentStateOfUsers(final Date recordDate)
	throws IOException{
		UserSettingsChangeRecord rec;
		// Produces one record per user, naming that user as both author and target, with
		// non-default properties and the active flag.
		for(final User_ user : Engine.atoms.getUsers()){
			rec = new UserSettingsChangeRecord();
			rec.user = UserField.fromUser(user);
			rec.date = recordDate;
			// Target and author are the same UserField instance.
			rec.target = rec.user;
			rec.newActiveStatus = user.isActive();
			// No password is carried in the snapshot.
			rec.newPassword = null;
			rec.settingsChanges = new HashMap<String,String>();
			user.getUserDataInterpreter().getPropertiesNoDefaults().copyTo(rec.settingsChanges);
			rec.clearUnchanged = true;
			
			stats.count(JournalRecord.Type.USER_SETTINGS_CHANGE);
			addRecord(rec);
		}
	}
	
	@Override
	protected final void handleJournalRecordData(final JournalRecordData j) throws IOException{
		// Creation record for the journal. authprovider is set to "0" and lastrunwith to the
		// running server version id, and the record can later hold the first named project and
		// first named user.
		final JournalCreationRecord rec = new JournalCreationRecord();
		setBasic(rec);
		rec.uuid = data.getJournalUuid();
		rec.tractionMetadata = new TractionEnvironmentJournalCreationMetadata(j.licenseID, j.ownerKey, j.journalFormatVer, j.tractionVer);
		rec.displayName = j.displayName;
		rec.journalSettings = new HashMap<String,String>();
		rec.journalSettings.put("authprovider", String.valueOf(0));
		rec.journalSettings.put("lastrunwith", String.valueOf(ServerAdmin.TRACTION_SERVER_VERSION_ID));
		
		addRecord(rec);
	}
	
	@Override
	protected final void handleNewProjectRecord(final int pjid,
												final long flags,
												final String name,
												final HashMap<String,String> projectSettings) throws IOException{		
		
		final NewProjectRecord rec = new NewProjectRecord();
		setBasic(rec);
		rec.newProject = new ProjectField(pjid, name, null);
		// A clear 1 bit means active: flags 0 gives active, while flags 1 or 5 give inactive.
		rec.active = (flags & 1L) == 0L;
		rec.settings = projectSettings;
		
		// When the last batched record is the creation record and its firstNamedProject slot is
		// empty, the project is nested there instead of being added. Later projects, or a project
		// that follows any other record, become their own records. A nested project never becomes
		// lastRecordInBatch, so label names that follow it go into a new
		// LabelNameManagementRecord.
		final JournalRecord lastRec = records.lastRecordInBatch();
		if((lastRec != null) && (lastRec instanceof JournalCreationRecord) && ((JournalCreationRecord)lastRec).firstNamedProject == null){
			
			/* Add as first project, if that's the case. */
			((JournalCreationRecord)lastRec).firstNamedProject = rec;
			
		}else{
			
			/* if this wasn't the first project, it's fine pretty much
			 * anywhere in the batch, really */
			addRecord(rec);
		}
	}
	
	@Override
	protected final void handleProjectSettingsChangeRecord(	final int pjid,
															final long flags,
															final String name,
															final HashMap<String,String> projectSettingsChanges) throws IOException{
		
		final ProjectSettingsChangeRecord rec = new ProjectSettingsChangeRecord();
		setBasic(rec);
		rec.target = new ProjectField(pjid, name, null);
		// Bit 1 clear means active and bit 4 set means read-only; flags 5 gives inactive and
		// read-only, and flags 0 gives active and writable.
		rec.newActiveStatus = (flags & 1L) == 0L;
		rec.newReadOnlyStatus = (flags & 4L) != 0L;
		rec.settingsChanges = new HashMap<String,String>(projectSettingsChanges);
		
		addRecord(rec);
	}
	
	private final ProjectField getProjectFieldForLabelName(final int labelNameId){
		// Looks up the project id from the label name id, then builds a ProjectField for that
		// project.
		return ProjectField.fromProject(atoms.getProject(atoms.projectIdFromLabelNameId(labelNameId)));
	}
	
	@Override
	protected final boolean handleCat(final int labelNameId,
								  final boolean isActive,
								  final LabelType type,
								  final int rawFlags,
								  final String qualifiedLabelName,
								  final String unqualifiedLabelName,
								  final HashMap<String,String> labelProperties) throws IOException{
		
		// The qualified name "response" produces no operation and returns false.
		if("response".equals(qualifiedLabelName)){
			
			/* skip special system label name */
			return false;
			
		}else{
			
			// The int label name id is converted to its long form; the record stores the label
			// type's name and the unqualified name.
			final LabelNameField lnf = new LabelNameField(getProjectFieldForLabelName(labelNameId), 
														  AtomUtil.labelNameIdInt2LabelNameIdLong(labelNameId), 
														  null, 
														  type.getName(), 
														  unqualifiedLabelName);
			
			final ArrayList<?> labelNameOps;
	
			// A label name seen before becomes a LabelNameSettingsChangeRecord carrying the new
			// active state; an unseen one becomes a NewLabelNameRecord.
			if(data.seenLabelName(labelNameId)){
				
				/* existing */
				final ArrayList<LabelNameSettingsChangeRecord> lnChanges = getLabelNameChangesList(labelNameId);
				labelNameOps = lnChanges;
				
				lnChanges.add(new LabelNameSettingsChangeRecord(lnf, Boolean.valueOf(isActive), null));
				
			}else{
				
				/* new */
				final ArrayList<NewLabelNameRecord> lnAdditions = getLabelNameAdditionsList(labelNameId);
				labelNameOps = lnAdditions;
	
				lnAdditions.add(new NewLabelNameRecord(lnf, isActive, null));
			}
			
			/* true only when this label name operation is the first one in a
			 * label name management record that ends the current batch */
			return ((records.lastRecordInBatch() instanceof LabelNameManagementRecord) && labelNameOps.size() == 1);
		}
	}
	
	/**
	 * Picks where a new label name goes. It uses the last batched record when that is a
	 * NewProjectRecord or LabelNameManagementRecord for the label's own project, and otherwise
	 * adds a new management record. For example, labels of project 7 that follow project 7's
	 * NewProjectRecord are nested in it, and a following label of project 8 starts a new
	 * management record.
	 */
	private final ArrayList<NewLabelNameRecord> getLabelNameAdditionsList(final int labelNameId) throws IOException{
		JournalRecord rec = records.lastRecordInBatch();
		
		int labelNameProjectId = atoms.projectIdFromLabelNameId(labelNameId);
		
		final LabelNameManagementRecord lnmr; 
		
		if((rec instanceof NewProjectRecord) && ((NewProjectRecord)rec).newProject.id == labelNameProjectId){
			
			/* add to project */
			final NewProjectRecord npr = (NewProjectRecord)rec;
			
			if(npr.labelNames == null){
				npr.labelNames = new ArrayList<NewLabelNameRecord>();
			}
			
			return npr.labelNames;
			
		}else if((rec instanceof LabelNameManagementRecord) && ((LabelNameManagementRecord)rec).project.id == labelNameProjectId){
			
			/* add to same record */
			lnmr = (LabelNameManagementRecord)rec;
			
			if(lnmr.additions == null){
				lnmr.additions = new ArrayList<NewLabelNameRecord>();
			}
			
			return lnmr.additions;
			
		}else{
			
			lnmr = new LabelNameManagementRecord();
			setBasic(lnmr);
		
			lnmr.project = ProjectField.fromProject(atoms.getProject(atoms.projectIdFromLabelNameId(labelNameId)));
			
			// okayToEndBatch is evaluated before this record is added, so it checks the previous
			// last record; the batch may close just before the new management record.
			addRecord(lnmr);
			
			lnmr.additions = new ArrayList<NewLabelNameRecord>();
			
			return lnmr.additions;
		}
	}
	
	/**
	 * Same placement as for additions, except a NewProjectRecord is never used, because changes
	 * only apply to label names already seen.
	 */
	private final ArrayList<LabelNameSettingsChangeRecord> getLabelNameChangesList(final int labelNameId) throws IOException{
		JournalRecord rec = records.lastRecordInBatch();
		
		int labelNameProjectId = atoms.projectIdFromLabelNameId(labelNameId);
		final LabelNameManagementRecord lnmr; 
		
		// Reuses the management record only when it belongs to the same project; a label of any
		// other project starts a new management record.
		if((rec instanceof LabelNameManagementRecord) && ((LabelNameManagementRecord)rec).project.id == labelNameProjectId){
			
			/* add to same record */
			lnmr = (LabelNameManagementRecord)rec;
			
			if(lnmr.changes == null){
				lnmr.changes = new ArrayList<LabelNameSettingsChangeRecord>();
			}
			
			return lnmr.changes;
			
		}else{
			
			lnmr = new LabelNameManagementRecord();
			setBasic(lnmr);
		
			lnmr.project = ProjectField.fromProject(atoms.getProject(atoms.projectIdFromLabelNameId(labelNameId)));
			// Here the changes list is set before addRecord, whereas the additions path sets its
			// list after.
			lnmr.changes = new ArrayList<LabelNameSettingsChangeRecord>();
			addRecord(lnmr);
			
			return lnmr.changes;
		}
	}
	
	@Override
	protected final void handleNewUserRecord(final int userId, 
											 final String userName, 
											 final PasswordField passwordField, 
											 final HashMap<String,String> userSettings) throws IOException{
		
		// Builds a NewUserRecord with a copy of the password field, the principal encoding taken
		// from the settings, and an active flag derived from the settings by isUserActive.
		final NewUserRecord rec = new NewUserRecord();
		setBasic(rec);
		rec.newUser = new UserField(userId, userName, null);
		// With null settings, principalEncoding stays unset and settings is null.
		if(userSettings != null){
			rec.principalEncoding = userSettings.get("principal");
		}
		
		rec.password = passwordField.copy();
		
		rec.settings = userSettings;
		rec.active = isUserActive(rec.settings);
		
		final JournalRecord lastRec = records.lastRecordInBatch();
		// Same nesting rule as for projects: the first named user fills the creation record's
		// empty firstNamedUser slot, and later users become their own records.
		if((lastRec != null) && (lastRec instanceof JournalCreationRecord) && ((JournalCreationRecord)lastRec).firstNamedUser == null){
			
			/* Add as first user, if that's the case. */
			((JournalCreationRecord)lastRec).firstNamedUser = rec;
			
		}else{
			
			/* if this wasn't the first user, it's fine pretty much
			 * anywhere in the batch, really */
			addRecord(rec);
		}
	}
	
	@Override
	protected final void handleUserSettingsChangeRecord(final int userId, 
														final String userName, 
														final PasswordField passwordField, 
														final HashMap<String,String> userSettingsChanges) throws IOException{
		
		// Changes to an existing user; the target is built from the id and name alone.
		final UserSettingsChangeRecord rec = new UserSettingsChangeRecord();
		setBasic(rec);
		rec.target = new UserField(userId, userName, null);
		if(userSettingsChanges != null){
			rec.newPrincipalEncoding = userSettingsChanges.get("principal");
		}
		
		rec.newPassword = passwordField.copy();
		// With null changes the map is empty and newActiveStatus is left unset; otherwise the map
		// is copied and the active status is derived from it.
		if(userSettingsChanges == null){
			rec.settingsChanges = new HashMap<String,String>();
		}else{
			rec.settingsChanges = new HashMap<String,String>(userSettingsChanges);
			rec.newActiveStatus = isUserActive(rec.settingsChanges);
		}
		
		addRecord(rec);
	}

	/**
	 * Flush records produce no output.
	 */
	@Override
	protected final void handleFlushRecord(final String recStr) throws IOException{
		/* NOOP */
	}

	/**
	 * Message id mapping records produce no output.
	 */
	@Override
	protected final void handleMessageIdMappingRecord(final String recStr) throws IOException{
		/* NOOP */
	}
	
	@Override
	protected final void handleJournalSettingsChangeRecord(final HashMap<String,String> journaledSettings) throws IOException{
		// Journal settings changes are copied into a new map and tagged with the journal's UUID.
		final JournalSettingsChangeRecord rec = new JournalSettingsChangeRecord();
		setBasic(rec);
		rec.journalUuid = data.getJournalUuid();
		rec.settingsChanges = new HashMap<String,String>(journaledSettings);
		addRecord(rec);
	}
	
	@Override
	protected final void handleCatToken(final int catId){
		// Label tokens store the label name id in its long form.
		final LabelToken token = new LabelToken(AtomUtil.labelNameIdInt2LabelNameIdLong(catId));
		currentEntryDetails.addToken(token);
	}
	
	@Override
	protected final void handleUrlToken(final String url){
		final UrlToken token = new UrlToken();
		token.setRawFormat(url);
		token.setHttpImplied((url != null && url.startsWith("www.")));
		currentEntryDetails.addToken(token);
	}
	
	@Override	
	protected final void handleLinkToken(final HashMap<String,String> tokenAttributes,
										 final String url, 
										 final String label){
		
		// The raw format is rebuilt around the generic URL: "/link ", then the label as unnamed
		// property 0 when it is non-blank, then the remaining token attributes.
		final String genericUrl = getRsStringMapper().getGenericUrl(url);
		
		final StringBuilder genericRsText = new StringBuilder();
		genericRsText.append("/link ");
		genericRsText.append(genericUrl);
		if(StringUtils.isNotBlank(label)){
			MediaTokenMigration.appendTokenAttr(genericRsText, Token.getPropertyNameForUnnamedProperty(0), label);
		}
		if(tokenAttributes != null){
			MediaTokenMigration.appendPropsAsAttrs(genericRsText, tokenAttributes);
		}
		
		final LinkToken token = new LinkToken();
		token.setRawFormat(genericRsText.toString());
		token.setExplicitUrl(genericUrl);
		token.setLabel(label);
		token.setAttributes(tokenAttributes);
		currentEntryDetails.addToken(token);
	}
	
	@Override
	protected final void handleImageToken(final TractionId attachmentId,
										  final int w,
										  final int h,
										  final int b,
										  final HashMap<String,String> tokenAttributes,
										  final String linkUrl,
										  final String label,
										  final String altText,
										  final String imgSrcUrl) {
		
		final ImageToken token = new ImageToken();
		// With no attachment id the image points at the generic form of imgSrcUrl; otherwise it
		// references the attachment.
		if(attachmentId == null){
			token.setExternalSource(getRsStringMapper().getGenericUrl(imgSrcUrl));
		}else{
			token.setAttachment(attachmentId);
		}
		if(tokenAttributes != null){
			token.setAttributes(tokenAttributes);
		}
		if(StringUtils.isNotBlank(altText)){
			token.setAlt(altText);
		}
		// Width, height and border are stored as given, zero included.
		token.setWidth(w);
		token.setHeight(h);
		token.setBorder(b);
		// A non-blank linkUrl wraps the image in a LinkToken whose raw format is "link " plus the
		// generic URL and an optional label.
		if(StringUtils.isNotBlank(linkUrl)){
			final String genericLinkUrl = getRsStringMapper().getGenericUrl(linkUrl);
			
			final StringBuilder genericRsText = new StringBuilder();
			genericRsText.append("link ");
			genericRsText.append(genericLinkUrl);
			if(StringUtils.isNotBlank(label)){
				MediaTokenMigration.appendTokenAttr(genericRsText, Token.getPropertyNameForUnnamedProperty(0), label);
			}
			
			final LinkToken link = new LinkToken();
			link.setRawFormat(genericRsText.toString());
			link.setExplicitUrl(genericLinkUrl);
			link.setLabel(label);
			
			/* the link shares the image's token attributes */
			if(tokenAttributes != null){
				link.setAttributes(tokenAttributes); 
			}
			
			token.setLink(link);
		}
		
		currentEntryDetails.addToken(token);	
	}
	
	@Override
	protected final void handleReferenceToken(final int idType,
												final long entryId,
												final int subId,
												final HashMap<String,String> tokenAttributes,
												final String label,
												final String genericRsFormat){
		
		final ReferenceToken token = new ReferenceToken();
		token.setRawFormat(genericRsFormat);
		
		final Id target;
		// Type 2 means an attachment reference; every other type becomes an EntryId target.
		if(idType == 2){
			
			/* attachment references to the current entry are turned into
			 * same-entry attachment references (-1) */
			long fixedFqId = entryId;
			if(entryId == currentEntryDetails.getFqid() || entryId == currentEntryDetails.getRefEntryId()){
				fixedFqId = -1L;
			}
			target = new AttachmentId(fixedFqId, subId, null);
		}else{
			target = new EntryId(entryId, subId, null);
		}
		token.setTarget(target);
		token.setLabel(label);
		token.setAttributes(tokenAttributes);
		
		currentEntryDetails.addToken(token);	
	}
	

	@Override
	protected final void handleViewToken(final HashMap<String,String> tokenAttributes, final String label, final String genericRsFormat){
		// A plain view has no targets, so getViewToken returns a bare ViewToken.
		handleViewToken(getViewToken(null), tokenAttributes, label, genericRsFormat);
	}
	
	@Override
	protected final void handleReferenceViewToken(final HashMap<String,String> tokenAttributes,
													final String label,
													final String genericRsFormat,
													final ArrayList<RsProjectEntryID> rsIds){
		handleViewToken(getViewToken(rsIds), tokenAttributes, label, genericRsFormat);
	}
	
	@Override
	protected final void handleUserReferenceToken(final HashMap<String,String> tokenAttributes,
												  final String label,
												  final String genericRsFormat,
												  final User_ targetUser){
		handleViewToken(getUserReferenceToken(targetUser), tokenAttributes, label, genericRsFormat);
	}
	
	/**
	 * Chooses the token by target count: null or empty gives a ViewToken, one gives a
	 * ReferenceViewToken, and two or more give a ReferencesViewToken with targets in list order.
	 */
	private final ViewToken getViewToken(final ArrayList<RsProjectEntryID> rsIds){		
		if (rsIds == null || rsIds.isEmpty())
		{
			return new ViewToken();
		}
		else if (rsIds.size() == 1)
		{
			final ReferenceViewToken token = new ReferenceViewToken();
			token.setTarget(Id.fromPEI(rsIds.getFirst()));
			return token;
		}
		else
		{
			final ReferencesViewToken token = new ReferencesViewToken();
			for (RsProjectEntryID pei : rsIds)
			{
				token.addTarget(Id.fromPEI(pei));
			}
			return token;
		}
	}
	
	private final UserReferenceToken getUserReferenceToken(final User_ targetUser){
		// The reference stores only the target user's id.
		return new UserReferenceToken(new UserId(targetUser.getId()));
	}
	
	/**
	 * Shared finishing step for every view subtype: sets the raw format, label and attributes,
	 * then appends the token to the current entry.
	 */
	private final void handleViewToken(final ViewToken token,
									   final HashMap<String,String> tokenAttributes,
									   final String label,
									   final String genericRsFormat){
		
		token.setRawFormat(genericRsFormat);
		token.setLabel(label);
		token.setAttributes(tokenAttributes);
		currentEntryDetails.addToken(token);
	}
	
	@Override
	protected final void handleWikiLinkToken(final HashMap<String,String> tokenAttributes, 
											 final String nameAsTyped,
											 final String rsText,
											 final String nameProjectName){
		
		// The link keeps the project name and the name as typed rather than an id.
		final IntermediateWikiLink token = new IntermediateWikiLink(nameProjectName, nameAsTyped, tokenAttributes);
		token.setRawFormat(rsText);
		currentEntryDetails.addToken(token);
	}
	
	@Override
	protected final void handleInternalToken(final String internalRs){
		final Internal token = new Internal();
		// Internal tokens keep only their raw text.
		token.setRawFormat(internalRs);
		currentEntryDetails.addToken(token);
	}
	
	@Override
	protected final void handleConfiguredToken(final String tokenName,
												final String rsFormat,
												final HashMap<String,String> tokenAttributes){
		
		final ConfiguredToken token = new ConfiguredToken();
		token.setName(tokenName);
		token.setAttributes(tokenAttributes);
		// The raw format comes from getGenericRsText with the token name, not the incoming text as
		// is.
		token.setRawFormat(getGenericRsText(rsFormat, tokenName));
		currentEntryDetails.addToken(token);
	}
	
	@Override
	protected final void handleMediaToken(final String tokenName,
											final String rsFormat,
											final HashMap<String,String> tokenAttributes,
											final TractionId attach,
											final String src,
											final TractionId previewAttach,
											final String previewSrc,
											final int width,
											final int height){
		
		final MediaToken token = new MediaToken();
		token.setName(tokenName);
		token.setAttributes(tokenAttributes);
		// An attachment takes priority over src. The preview uses its attachment, or else its
		// source URL; if neither is given, no preview is set.
		if(attach != null){
			token.setAttachment(attach);
		}else{
			token.setExternalSource(getRsStringMapper().getGenericUrl(src));
		}
		if(previewAttach != null){
			token.setPreviewAttachment(previewAttach);
		}else if(previewSrc != null){
			token.setPreviewExternalSource(getRsStringMapper().getGenericUrl(previewSrc));
		}
		token.setWidth(width);
		token.setHeight(height);
		
		/* the raw format is regenerated with generic urls */
		token.setRawFormat(MediaTokenMigration.newGenericRs(tokenName, tokenAttributes, src, attach, previewSrc, previewAttach, width, height, getRsStringMapper()));
		
		currentEntryDetails.addToken(token);
	}
	
	@Override
	protected final void handleTextToken(final String text){
		currentEntryDetails.addToken(new Text(text));
	}
	
	@Override
	protected final void handleWhitespaceTextToken(final String wsText){
		// Whitespace becomes its own Spaces token instead of being merged into Text.
		currentEntryDetails.addToken(new Spaces(wsText));
	}
	
	@Override
	protected final void handleTagToken(final String tagText){
		currentEntryDetails.addToken(new Tag(tagText));
	}
	
	/**
	 * Item markers produce no token.
	 */
	@Override
	protected final void handleItemMarkerToken(final int itemId){
		/* NOOP */
	}
	
	@Override
	protected final void handleAdminToken(final String adminEncoding){
		if(adminEncoding == null){
			return;
		}
		
		// Only "excise" tokens are kept. The text from seven characters past the keyword's start
		// is parsed as an entry-id list, and each id is recorded as an erasure target. "excise"
		// alone has length 6 and fails the length check, so it is treated as a discarded token.
		final int exciseThese = adminEncoding.indexOf("excise");
		if(exciseThese != -1 && adminEncoding.length() >= (exciseThese + 7)){
			final String entriesSpec = adminEncoding.substring(exciseThese + 7);
			final java.util.Collection<? extends TractionId> targetIds = RapidSelector_.parseTractionIdsFromRsProjectEntryIdList(getUrlspecForRsProcessor(), entriesSpec);
			if(targetIds.isEmpty()){
				// Warnings for unresolved or discarded admin tokens appear only in test mode.
				if (testMode) {
					log.warn.println("No erasure target IDs identified for excise token '", adminEncoding, "'", debugIn());
				}
				return;
			}
			for(final TractionId id : targetIds){
				currentEntryDetails.recordErasureTarget((TsiDbTractionId)id);
			}
			return;
		}

		if (testMode) {
			log.warn.println("Discarding admin token '", adminEncoding, "'", debugIn());
		}
	}
	
	@Override
	protected final void handleWikiLinkOperationToken(final PageNameOperation.PageNameAction action,
														final long targetNameId,
														int nameProjId,
														final String name,
														final String newname){
		
		// A project id of -1 is replaced with -126; other ids pass through unchanged.
		if(nameProjId == -1){
			nameProjId = -126;
		}
		final PageNameOperationToken token = new PageNameOperationToken(nameProjId, name, newname, action.getOpCode());
		currentEntryDetails.addToken(token);	
	}
	
	@Override
	protected final void handleEntryRecord(final JournalRecord.Type t) throws IOException{
		EntryRecord rec;
		
		// Builds the EntryRecord subtype for the type, fills the shared fields, then copies the
		// type-specific fields from currentEntryDetails. An unknown type throws a RuntimeException
		// naming both the detail type and the requested type, and nothing is counted or added.
		switch(t){
			
			case ENTRY_EDIT:
				rec = new ContentEntryEditRecord();
				setBasic(rec);
				handleEditRecord((ContentEntryEditRecord)rec);
				break;
				
			case SINGLE_RECLASSIFY:
				rec = new SingleReclassifyRecord();
				setBasic(rec);
				handleSingleReclassifyRecord((SingleReclassifyRecord)rec);
				break;
				
			case MULTI_RECLASSIFY:
				rec = new MultiReclassifyRecord();
				setBasic(rec);
				handleMultiReclassifyRecord((MultiReclassifyRecord)rec);
				break;
				
			case ENTRY_ERASURE:
				rec = new ErasureRecord();
				setBasic(rec);
				handleErasureRecord((ErasureRecord)rec);
				break;
				
			case ENTRY_STATUS_CHANGE:
				rec = new StatusChangeRecord();
				setBasic(rec);
				handleStatusChangeRecord((StatusChangeRecord)rec);
				break;
				
			case CONTENT_ENTRY_CREATION:
				rec = new NewContentEntryRecord();
				setBasic(rec);
				handleArticleRecord((NewContentEntryRecord)rec);
				break;

			default:
				throw new RuntimeException("Unknown entry record type! " + currentEntryDetails.getType() + " -> " + t);
		}
		
		stats.count(t);
		addRecord(rec);
	}
	
	private final void handleArticleRecord(final ContentEntryRecord rec){
		// Copies content fields; used alone for creation records and as the first step for edit
		// and erasure records.
		currentEntryDetails.copyToArticleRecord(rec);
	}
	
	private final void handleEditRecord(final ContentEntryEditRecord rec){
		// Content fields are copied before edit-specific fields, so the edit copy is applied last.
		handleArticleRecord(rec);
		currentEntryDetails.copyToEditRecord(rec);
	}
	
	private final void handleSingleReclassifyRecord(final SingleReclassifyRecord rec){
		currentEntryDetails.copyToSingleReclassifyRecord(rec);
	}
	
	private final void handleMultiReclassifyRecord(final MultiReclassifyRecord rec){
		currentEntryDetails.copyToMultiReclassifyRecord(rec);
	}
	
	private final void handleErasureRecord(final ErasureRecord rec){
		// Erasure records carry content fields too, followed by the erasure-specific fields.
		handleArticleRecord(rec);
		currentEntryDetails.copyToErasureRecord(rec);
	}
	
	private final void handleStatusChangeRecord(final StatusChangeRecord rec){
		currentEntryDetails.copyToStatusChangeRecord(rec);
	}
	
}
