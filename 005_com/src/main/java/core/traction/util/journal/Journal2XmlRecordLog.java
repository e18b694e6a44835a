/*
 * Converts journal records, read by the TsiDbReader base class, into Record objects, and writes
 * them in batches through a RecordLogJarWriter into an output directory that is jarred at the end.
 * Token handlers build content tokens on currentEntryDetails, and record handlers build Record
 * subclasses, fill their shared fields with setBasic and pass them to addRecord. Label-name,
 * first-project and first-user handlers often add to the last record in the batch rather than
 * starting a new one, so okayToEndBatch lets a batch close only outside a record or after a record
 * of those kinds. When the run succeeds, settings snapshot records can be appended, and
 * finalizeBatches then saves the open batch and jars the output; on error, only finalizeBatches
 * runs.
 */
package core.traction.util.journal;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.util.DateFormats;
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
import core.traction.journal.record.Record;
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
 * The three type arguments are the admin-details, entry-details and statistics types that
 * createAdmRecordDetails, createMsgRecordDetails and createStats build below.
 */
public final class Journal2XmlRecordLog
    extends TsiDbReader<
        AdminRecordDetails,
        EntryRecordDetails,
        TsiDb2RecordLogStats>
{

// constructor-initialized fixed fields
//////////////////////////////////////////
    private final TsiDbAtomFactory atoms;

    /**
     * Holds the open batch, and lastRecordInBatch on it lets later handlers find and extend a
     * record already added.
     */
    private final RecordLogJarWriter records;
    /**
     * The same directory receives the XML batches and the reader data files named by
     * getNewReaderDataFile.
     */
    private final File xmlOutputDirectory;
    /**
     * When true, onSuccess appends journal, server, project and user settings snapshots before the
     * output is finalized.
     */
    private final boolean includeUpdateSettingsRecords;



// constructor
public Journal2XmlRecordLog(final String readerInfoFilePath,
               final boolean fixcats,
               final boolean checkcats,
               final boolean testMode,
               final URLgen urlgen,
               final String xmlOutputDirectoryPath,
               final int recordsPerBatch,
               final boolean includeUpdateSettingsRecords
)
{
    // The inherited stats field is read right after this call, when the writer is built, so it
    // must already be set once the base constructor returns.
    super(readerInfoFilePath, fixcats, checkcats, testMode, urlgen);

    // These atoms supply the visitor user, the project list and the mapping from a label name id
    // to its project id.
    this.atoms = TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms();

    this.xmlOutputDirectory = new File(xmlOutputDirectoryPath);

    // The writer is named after getName(), which is "j2x", closes a batch after recordsPerBatch
    // records where allowed, and reports to the shared stats.
    this.records = new RecordLogJarWriter(this.xmlOutputDirectory, this.getName(), recordsPerBatch, stats);
    this.includeUpdateSettingsRecords = includeUpdateSettingsRecords;

    // Runs last, because it needs both the writer and the stats to exist.
    preProcess();
}


private final void preProcess()
{
    // Links the stats back to the writer before any record is written.
    stats.setRecordLogJarWriter(records);

    // create output directory if needed
    try {
        records.setupOutputDirectory();
    } catch (IOException e) {
        // Signals the error and then throws, so the reader is never built without a usable output
        // directory.
        fireError();
        e.printStackTrace(Debug.log);
        throw new TractionRuntimeException("Problem finding or creating directory");
    }
}


/**
 * Saves whatever is still in the open batch and then jars all output; IOExceptions are only logged
 * here, so both onError and onSuccess return normally even when saving or jarring fails.
 */
private final void finalizeBatches()
{
    try {
        // Done before jarring so the last partial batch is included in the jar.
        records.saveCurrentRecordBatch(log.status);
    } catch (IOException e) {
        e.printStackTrace(log.err);
    }

    /*
     * Jar up output files.
     */
    final long startTime = System.currentTimeMillis();
    log.status.println("Jarring final output...");
    try {
        // The argument is true outside test mode and false in test mode; the duration is logged
        // only when jarring succeeds.
        records.jar(!testMode);
        log.status.println("Jarring took ",
            DateFormats.getFormattedDuration(System.currentTimeMillis() - startTime));
    } catch (IOException e) {
        log.err.println("Unable to jar the XML files.");
        e.printStackTrace(log.err);
    }
}


@Override
protected final void onStartProcess() {}

@Override
protected final void onError()
{
    // Even after an error, the records converted so far are saved and jarred.
    finalizeBatches();
}


@Override
protected final void onSuccess()
    throws IOException
{
    // The snapshot records are added after every converted record, so they come last in the
    // output.
    if (this.includeUpdateSettingsRecords) {
        log.status.print("Copying current state of journal, server, projects and users...");

        // All snapshot records share this one timestamp.
        final Date recordDate = new Date();

        // Order is journal, then server, then each project, then each user.
        copyCurrentStateOfJournal(recordDate);
        copyCurrentStateOfServer(recordDate);
        copyCurrentStateOfProjects(recordDate);
        copyCurrentStateOfUsers(recordDate);

        log.status.println(" done.");
    }

    // Runs whether or not snapshots were added.
    finalizeBatches();
}


/**
 * Returns the first j2x-data-N.xml with N counting from 1 that does not yet exist, e.g. if files 1
 * and 2 exist it returns j2x-data-3.xml; the file itself is not created here.
 */
@Override
protected final File getNewReaderDataFile()
{
    for (int i = 1;; ++i) {
        final File f = new File(this.xmlOutputDirectory, "j2x-data-" + i + ".xml");
        if (!f.exists()) {
            return f;
        }
    }
}


/**
 * Builds a suffix for log messages naming the current entry and batch, e.g. " in <traction id>
 * (batch 3)".
 */
@Override
protected final String debugIn()
{
    final StringBuilder sb = new StringBuilder();
    sb.append(" in ");
    sb.append(currentEntryDetails.getTractionId());
    sb.append(" (batch ");
    sb.append(this.records.getCurrentBatchNumber());
    sb.append(")");
    return sb.toString();
}


/**
 * Also used as the writer's name in the constructor.
 */
@Override
public final String getName() { return "j2x"; }


// object creators
//////////////////
@Override
protected final AdminRecordDetails createAdmRecordDetails()
{
    return new AdminRecordDetails(this);
}


@Override
protected final EntryRecordDetails createMsgRecordDetails()
{
    return new EntryRecordDetails(this);
}


@Override
protected final TsiDb2RecordLogStats createStats()
{
    return new TsiDb2RecordLogStats(null);
}


// processing hooks
///////////////////
@Override
protected final void fireEnterRecord()
{
}


/**
 * After each record the batch is saved if the writer says it is full, but only when okayToEndBatch
 * allows a cut at this point.
 */
@Override
protected final void fireExitRecord()
    throws IOException
{
    if (okayToEndBatch()) {
        this.records.saveCurrentRecordBatchIfNecessary(log.status);
    }
}


// utility
//////////
private final void addRecord(final Record rec)
    throws IOException
{
  records.addRecord(rec, okayToEndBatch(), log.status);
}


/**
 * Returns true outside a record; inside one it returns true only when the last record in the batch
 * is a LabelNameManagementRecord or a NewProjectRecord, e.g. a JournalRecord last in the batch
 * gives false.
 */
private final boolean okayToEndBatch()
{
    if (!this.isInRecord()) {
        return true;
    }

    final Record last = this.records.lastRecordInBatch();

    if ((last instanceof LabelNameManagementRecord) ||
        (last instanceof NewProjectRecord)) {
        return true;
    }

    return false;
}


private final void setBasic(final EntryRecord rec)
{
  // Copies the current entry details into the record, telling them whether the entry's project
  // supports drafts.
  currentEntryDetails.copyToRecord(rec, data.draftSupported(currentEntryDetails.getProjectId()));
}


private final void setBasic(final AdminRecord rec)
{
  // Admin records take their shared fields from the current admin record details.
  this.currentAdminRecordDetails.copyToRecord(rec);
}






// copy journal, server, all projects, and all users
private final void copyCurrentStateOfJournal(final Date recordDate)
    throws IOException
{
    final JournalSettingsChangeRecord rec = new JournalSettingsChangeRecord();
    rec.user = UserField.fromUser(this.atoms.getVisitorUser());
    rec.date = recordDate;
    rec.journalUuid = data.getJournalUuid();
    rec.settingsChanges = new HashMap<String,String>();
    // clearUnchanged is set on every snapshot record built in this group of methods.
    rec.clearUnchanged = true;
    
    // Copied first, so a journal property with the same name written below overwrites the
    // attribute value.
    MapPropertyStore.copyToMap(tsiDb.Meta.getJournaledAttributes(), rec.settingsChanges);

    final GetProperty2 jp = ji.getJournalDataInterpreter().getPropertiesNoDefaults();
    for (String propName: jp.getPropertyNames()) {
        final String val = jp.getProperty(propName);
        if (val != null) {
            // Whatever the stored attachmentstore value, the snapshot records "db" for it.
            if ("attachmentstore".equals(propName)) {
                Debug.db.println("Migrating attachmentstore from ", val, " to db.");
                rec.settingsChanges.put(propName, "db");
                continue;
            }
            rec.settingsChanges.put(propName, val);
        } else {
            // Properties with a null value are left out of the map entirely.
            Debug.db.println("Skipping import of empty journal property ", propName);
        }
    }

    stats.count(Record.Type.JournalSettingsChange);
    addRecord(rec);
}


/**
 * Copies every server property without defaults into one server settings record, except the curdb
 * key; unlike the journal copy, values are not checked for null here.
 */
private final void copyCurrentStateOfServer(final Date recordDate)
    throws IOException
{
    final ServerSettingsChangeRecord rec = new ServerSettingsChangeRecord();
    rec.user = UserField.fromUser(this.atoms.getVisitorUser());
    rec.date = recordDate;

    rec.settingsChanges = new HashMap<String, String>();
    final GetProperty2 serverProps = ServerAdmin.getServerDataInterpreter().getPropertiesNoDefaults();
    for (String key : serverProps.getPropertyNames()) {
        if (!"curdb".equals(key)) {
            rec.settingsChanges.put(key, serverProps.getProperty(key));
        }
    }

    rec.clearUnchanged = true;
    stats.count(Record.Type.ServerSettingsChange);
    addRecord(rec);
}


/**
 * Adds one project settings record per project from the atoms, each credited to the visitor user
 * and carrying the project's active flag and properties without defaults.
 */
private final void copyCurrentStateOfProjects(final Date recordDate)
    throws IOException
{
    final User_ visitor = this.atoms.getVisitorUser();

    for (Project_ project : this.atoms.getProjects()) {
        final ProjectSettingsChangeRecord rec = new ProjectSettingsChangeRecord();
        rec.user = UserField.fromUser(visitor);
        rec.date = recordDate;
        rec.target = ProjectField.fromProject(project);
        rec.newActiveStatus = project.isActive();
        rec.settingsChanges = new HashMap<String, String>();

        MapPropertyStore.copyToMap(project.getProjectDataInterpreter().getPropertiesNoDefaults(), rec.settingsChanges);
        rec.clearUnchanged = true;
        stats.count(Record.Type.ProjectSettingsChange);
        addRecord(rec);
    }
}


/**
 * Adds one user settings record per user, with the user as both author and target; the list comes
 * from Engine.atoms, not from the atoms field.
 */
private final void copyCurrentStateOfUsers(final Date recordDate)
    throws IOException
{
    for (User_ user : Engine.atoms.getUsers()) {
        final UserSettingsChangeRecord rec = new UserSettingsChangeRecord();
        rec.user = UserField.fromUser(user);
        rec.date = recordDate;
        rec.target = rec.user;
        rec.newActiveStatus = user.isActive();
        // A null password is stored on purpose, so the snapshot does not carry a password change.
        rec.newPassword = null;
        rec.settingsChanges = new HashMap<String, String>();

        MapPropertyStore.copyToMap(user.getUserDataInterpreter().getPropertiesNoDefaults(), rec.settingsChanges);
        rec.clearUnchanged = true;

        stats.count(Record.Type.UserSettingsChange);
        addRecord(rec);
    }
}






/**
 * Builds the journal creation record from the journal data read by the base class, plus two fixed
 * settings.
 */
@Override
protected final void handleJournalRecordData(final JournalRecordData journalData)
    throws IOException
{
    JournalRecord rec = new JournalRecord();

    setBasic(rec);

    rec.uuid = data.getJournalUuid();
    rec.tractionMetadata = new TractionEnvironmentJournalCreationMetadata(
        journalData.licenseID,
        journalData.ownerKey,
        journalData.journalFormatVer,
        journalData.tractionVer
    );
    rec.displayName = journalData.displayName;

    rec.journalSettings = new HashMap<String,String>();
    // authprovider is always written as "0", and lastrunwith as the running server version id.
    rec.journalSettings.put("authprovider", String.valueOf(0));
    rec.journalSettings.put("lastrunwith", String.valueOf(ServerAdmin.TRACTION_SERVER_VERSION_ID));

    addRecord(rec);
}


/**
 * Builds a new-project record; the first one seen right after the journal record is folded into
 * that journal record instead of being added on its own.
 */
@Override
protected final void handleNewProjectRecord(final int pjid,
                        final long flags,
                        final String name,
                        final HashMap<String,String> projectSettings)
    throws IOException
{
    NewProjectRecord rec = new NewProjectRecord();

    setBasic(rec);

    rec.newProject = new ProjectField(pjid, name, null);
    // Bit 0 of flags marks a project inactive, e.g. flags 1 gives active false and flags 2 gives
    // active true.
    rec.active = (flags & 1) == 0;
    rec.settings = projectSettings;

    final Record lastRec = records.lastRecordInBatch();
    // Only one project is folded in; after firstNamedProject is set, later projects are added as
    // separate records.
    if (lastRec instanceof JournalRecord && ((JournalRecord) lastRec).firstNamedProject == null) {
        ((JournalRecord) lastRec).firstNamedProject = rec;
    } else {
        addRecord(rec);
    }
}


@Override
protected final void handleProjectSettingsChangeRecord(final int pjid,
                                                       final long flags,
                                                       final String name,
                                                       final HashMap<String,String> projectSettingsChanges)
    throws IOException
{
    ProjectSettingsChangeRecord rec = new ProjectSettingsChangeRecord();

    setBasic(rec);

    rec.target = new ProjectField(pjid, name, null);
    // Same bit-0 rule as for new projects; the settings map is copied, so the argument must be
    // non-null or the HashMap constructor throws.
    rec.newActiveStatus = ((flags & 1) == 0);
    rec.settingsChanges = new HashMap<String,String>(projectSettingsChanges);

    addRecord(rec);
}


/**
 * Resolves the label name id to its project id and then to a ProjectField for that project.
 */
private final ProjectField getProjectFieldForLabelName(final int labelNameId)
{
  return ProjectField.fromProject(atoms.getProject(atoms.projectIdFromLabelNameId(labelNameId)));
}


/**
 * Records a label name as a new-name or changed-name entry grouped on the last batch record;
 * returns true only when that last record is a LabelNameManagementRecord and this entry is the
 * first in its list.
 */
@Override
protected final boolean handleCat(final int labelNameId,
                               final boolean isActive,
                               final LabelType type,
                               final int rawFlags,
                               final String qualifiedLabelName,
                               final String unqualifiedLabelName,
                               final HashMap<String, String> labelProperties)
    throws IOException
{
    // the "response" control category is not migrated
    if ("response".equals(qualifiedLabelName)) {
      return false; // skip it..
    }

    // Label ids are widened to the long form that label name fields use.
    final ProjectField projectField = getProjectFieldForLabelName(labelNameId);
    final LabelNameField lnf = new LabelNameField(projectField,
                                                  AtomUtil.labelNameIdInt2LabelNameIdLong(labelNameId),
                                                  null,
                                                  type.getName(),
                                                  unqualifiedLabelName);

    final ArrayList<?> labelNameOps;

    // A label name seen before becomes a settings change, while an unseen one becomes an addition.
    if (data.seenLabelName(labelNameId)) {
        final ArrayList<LabelNameSettingsChangeRecord> lnChanges = getLabelNameChangesList(labelNameId);
        labelNameOps = lnChanges;
        lnChanges.add(new LabelNameSettingsChangeRecord(lnf, Boolean.valueOf(isActive), null));
    } else {
        final ArrayList<NewLabelNameRecord> lnAdditions = getLabelNameAdditionsList(labelNameId);
        labelNameOps = lnAdditions;
        lnAdditions.add(new NewLabelNameRecord(lnf, isActive, null));
    }

    // Example: the first label of project 5 after unrelated records creates a new management
    // record whose list then has size 1, so true is returned; a second label of project 5 grows
    // that list to 2 and returns false.
    if ((!(records.lastRecordInBatch() instanceof LabelNameManagementRecord)) ||
        (labelNameOps.size() != 1))
    {
        return false;
    }

    return true;
}


/**
 * Finds the list to append a new label name to: the last record's list if that record is a
 * NewProjectRecord or LabelNameManagementRecord for the same project, otherwise a new management
 * record added to the batch.
 */
private final ArrayList<NewLabelNameRecord> getLabelNameAdditionsList(final int labelNameId)
    throws IOException
{
    final Record rec = this.records.lastRecordInBatch();
    final int labelNameProjectId = this.atoms.projectIdFromLabelNameId(labelNameId);

    // Labels created right after their project are attached to that NewProjectRecord rather than
    // to a separate record.
    if ((rec instanceof NewProjectRecord) &&
        (((NewProjectRecord) rec).newProject.id == labelNameProjectId)) {
        final NewProjectRecord npr = (NewProjectRecord) rec;

        if (npr.labelNames == null) {
            npr.labelNames = new ArrayList<NewLabelNameRecord>();
        }

        return npr.labelNames;
    }

    if ((rec instanceof LabelNameManagementRecord) &&
        (((LabelNameManagementRecord) rec).project.id == labelNameProjectId)) {
        final LabelNameManagementRecord lnmr = (LabelNameManagementRecord) rec;

        if (lnmr.additions == null) {
            lnmr.additions = new ArrayList<NewLabelNameRecord>();
        }

        return lnmr.additions;
    }

    // When nothing can be reused, a new management record for the label's project is added; its
    // additions list is set on the same object afterwards, which lastRecordInBatch will hand back
    // on the next call.
    final LabelNameManagementRecord lnmr = new LabelNameManagementRecord();
    setBasic(lnmr);
    lnmr.project = ProjectField.fromProject(this.atoms.getProject(this.atoms.projectIdFromLabelNameId(labelNameId)));
    this.addRecord(lnmr);
    lnmr.additions = new ArrayList<NewLabelNameRecord>();

    return lnmr.additions;
}


/**
 * Like the additions lookup, but only a LabelNameManagementRecord for the same project is reused;
 * a NewProjectRecord is never extended with changes.
 */
private final ArrayList<LabelNameSettingsChangeRecord> getLabelNameChangesList(final int labelNameId)
    throws IOException
{
    final Record rec = this.records.lastRecordInBatch();
    final int labelNameProjectId = this.atoms.projectIdFromLabelNameId(labelNameId);

    if ((rec instanceof LabelNameManagementRecord) &&
        (((LabelNameManagementRecord) rec).project.id == labelNameProjectId)) {
        final LabelNameManagementRecord lnmr = (LabelNameManagementRecord) rec;

        if (lnmr.changes == null) {
            lnmr.changes = new ArrayList<LabelNameSettingsChangeRecord>();
        }

        return lnmr.changes;
    }

    // The changes list is attached before addRecord here, so the record goes into the batch
    // already holding its empty list.
    final LabelNameManagementRecord lnmr = new LabelNameManagementRecord();
    setBasic(lnmr);
    lnmr.project = ProjectField.fromProject(this.atoms.getProject(this.atoms.projectIdFromLabelNameId(labelNameId)));
    lnmr.changes = new ArrayList<LabelNameSettingsChangeRecord>();

    this.addRecord(lnmr);

    return lnmr.changes;
}


/**
 * Builds a new-user record; the first user seen right after the journal record becomes that
 * record's firstNamedUser instead of a separate record.
 */
@Override
protected final void handleNewUserRecord(final int userId,
                                         final String userName,
                                         final PasswordField passwordField,
                                         final HashMap<String, String> userSettings)
    throws IOException
{
    final NewUserRecord rec = new NewUserRecord();
    setBasic(rec);
    rec.newUser = new UserField(userId, userName, null);
    if (userSettings != null) {
        // principalEncoding stays null when there are no settings or no principal key.
        rec.principalEncoding = userSettings.get("principal");
    }
    rec.password = passwordField.copy();
    rec.settings = userSettings;
    // Whether the user is active is worked out by isUserActive from the settings map, not from a
    // flag argument.
    rec.active = this.isUserActive(rec.settings);

    final Record lastRec = this.records.lastRecordInBatch();
    if (lastRec instanceof JournalRecord && ((JournalRecord) lastRec).firstNamedUser == null) {
        ((JournalRecord) lastRec).firstNamedUser = rec;
    } else {
        this.addRecord(rec);
    }
}


@Override
protected final void handleUserSettingsChangeRecord(final int userId,
                               final String userName,
                               final PasswordField passwordField,
                               final HashMap<String, String> userSettingsChanges)
    throws IOException
{
    // Builds a user settings change; the active status is derived from the changed settings with
    // the same rule as for new users.
    final UserSettingsChangeRecord rec = new UserSettingsChangeRecord();
    setBasic(rec);
    rec.target = new UserField(userId, userName, null);
    if (userSettingsChanges != null) {
        rec.newPrincipalEncoding = userSettingsChanges.get("principal");
    }
    rec.newPassword = passwordField.copy();
    rec.settingsChanges = new HashMap<String, String>(userSettingsChanges);
    rec.newActiveStatus = this.isUserActive(rec.settingsChanges);

    this.addRecord(rec);
}


@Override
protected final void handleFlushRecord(final String recStr) throws IOException {}

@Override
protected final void handleMessageIdMappingRecord(final String recStr) throws IOException {}


@Override
protected final void handleJournalSettingsChangeRecord(final HashMap<String, String> journaledSettings)
    throws IOException
{
    final JournalSettingsChangeRecord rec = new JournalSettingsChangeRecord();
    setBasic(rec);
    rec.journalUuid = data.getJournalUuid();
    rec.settingsChanges = new HashMap<String, String>(journaledSettings);

    addRecord(rec);
}


@Override
protected final void handleCatToken(final int catId)
{
    // A category token in content becomes a label token with the id widened to its long form.
    final LabelToken token = new LabelToken(AtomUtil.labelNameIdInt2LabelNameIdLong(catId));

    currentEntryDetails.addToken(token);
}


@Override
protected final void handleUrlToken(final String url)
{
    final UrlToken token = new UrlToken();
    token.setRawFormat(url);
    token.setHttpImplied(url != null && url.startsWith("www."));

    currentEntryDetails.addToken(token);
}


@Override
protected final void handleLinkToken(final HashMap<String, String> tokenAttributes,
                                     final String url,
                                     final String label)
{
    // The raw text becomes "/link " plus the generic URL, then the label as attribute "=0" when
    // non-empty, then any token attributes.
    final String genericUrl = this.getRsStringMapper().getGenericUrl(url);

    final StringBuilder genericRsText = new StringBuilder();
    genericRsText.append("/link ");

    genericRsText.append(genericUrl);

    if (label != null && label.length() > 0) {
        MediaTokenMigration.appendTokenAttr(genericRsText, "=0", label);
    }

    if (tokenAttributes != null) {
        MediaTokenMigration.appendPropsAsAttrs(genericRsText, tokenAttributes);
    }

    final LinkToken token = new LinkToken();

    token.setRawFormat(genericRsText.toString());
    token.setExplicitUrl(genericUrl);
    token.setLabel(label);
    token.setProperties(tokenAttributes);

    currentEntryDetails.addToken(token);
}


@Override
protected final void handleImageToken(final TractionId attachmentId,
        final int w,
        final int h,
        final int b,
        final HashMap<String, String> tokenAttributes,
        final String linkUrl,
        final String label,
        final String altText,
        final String imgSrcUrl)
{
    // The image source is the attachment when an id is given, otherwise the external URL mapped to
    // its generic form.
    final ImageToken token = new ImageToken();

    if (attachmentId == null) {
        token.setExternalSource(this.getRsStringMapper().getGenericUrl(imgSrcUrl));
    } else {
        token.setAttachment(attachmentId);
    }

    if (tokenAttributes != null) {
        token.setProperties(tokenAttributes);
    }

    // Alt text is set only when non-null and non-empty.
    if (altText != null && !("".equals(altText))) {
        token.setAlt(altText);
    }

    token.setWidth(w);
    token.setHeight(h);
    token.setBorder(b);

    // A link is attached only when linkUrl is non-blank after trimming; its raw text is built from
    // the generic link URL and the label, in the same way as in handleLinkToken.
    if (linkUrl != null && !("".equals(linkUrl.trim()))) {
        final String genericLinkUrl = this.getRsStringMapper().getGenericUrl(linkUrl);

        final StringBuilder genericRsText = new StringBuilder();
        genericRsText.append("link ");
        genericRsText.append(genericLinkUrl);

        if (label != null && label.length() > 0) {
            MediaTokenMigration.appendTokenAttr(genericRsText, "=0", label);
        }

        final LinkToken link = new LinkToken();
        link.setRawFormat(genericRsText.toString());
        link.setExplicitUrl(genericLinkUrl);
        link.setLabel(label);
        if (tokenAttributes != null) {
          link.setProperties(tokenAttributes);
        }

        token.setLink(link);
    }

    currentEntryDetails.addToken(token);
}


@Override
protected final void handleReferenceToken(final int idType,
                                          final long entryId,
                                          final int subId,
                                          final HashMap<String, String> tokenAttributes,
                                          final String label,
                                          final String genericRsFormat)
{
    // Builds a reference token whose target is an attachment id for idType 2 and an entry id for
    // every other type.
    final ReferenceToken token = new ReferenceToken();
    token.setRawFormat(genericRsFormat);

    final Id target;

    // id type 2 is an attachment reference
    if (idType == 2) {
        final long fqid;
        // For example, with entryId 42 equal to the current entry's fqid, the target becomes
        // AttachmentId(-1, subId), which marks an attachment of this entry.
        if ((entryId == currentEntryDetails.getFqid()) || // if it's a "this" attachment, set fqid to -1
            (entryId == currentEntryDetails.getRefEntryId())) { // or, if this is a target within the current entry
            fqid = -1;
        } else {
            fqid = entryId;
        }

        target = new AttachmentId(fqid, subId);
    } else {
        target = new EntryId(entryId, subId);
    }

    token.setTarget(target);
    token.setLabel(label);

    token.setProperties(tokenAttributes);

    this.currentEntryDetails.addToken(token);
}


@Override
protected final void handleViewToken(final HashMap<String, String> tokenAttributes,
                                     final String label,
                                     final String genericRsFormat)
{
    // The plain, reference and user-reference view handlers differ only in the token subclass they
    // pass to the shared private handleViewToken.
    this.handleViewToken(this.getViewToken(null), tokenAttributes, label, genericRsFormat);
}


@Override
protected final void handleReferenceViewToken(final HashMap<String, String> tokenAttributes,
                                              final String label,
                                              final String genericRsFormat,
                                              final ArrayList<RsProjectEntryID> rsIds)
{
    this.handleViewToken(this.getViewToken(rsIds), tokenAttributes, label, genericRsFormat);
}


@Override
protected final void handleUserReferenceToken(final HashMap<String, String> tokenAttributes,
                                              final String label,
                                              final String genericRsFormat,
                                              final User_ targetUser)
{
    this.handleViewToken(this.getUserReferenceToken(targetUser), tokenAttributes, label, genericRsFormat);
}


/**
 * Chooses the token subclass by target count: none or null gives a plain ViewToken, one gives a
 * ReferenceViewToken and two or more give a ReferencesViewToken with every target in list order.
 */
private final ViewToken getViewToken(final ArrayList<RsProjectEntryID> rsIds)
{
    if (rsIds == null || rsIds.isEmpty()) {
        return new ViewToken();
    } else if (rsIds.size() == 1) {
        final ReferenceViewToken token = new ReferenceViewToken();
        token.setTarget(Id.fromPEI(rsIds.get(0)));
        return token;
    } else {
        final ReferencesViewToken token = new ReferencesViewToken();
        for (RsProjectEntryID pei : rsIds) {
            token.addTarget(Id.fromPEI(pei));
        }
        return token;
    }
}


private final UserReferenceToken getUserReferenceToken(final User_ targetUser)
{
    // Keys the reference on the target user's id only.
    return new UserReferenceToken(new UserId(targetUser.getId()));
}


/**
 * Shared tail for every view variant: sets the raw text, label and attributes, then appends the
 * token to the current entry.
 */
private final void handleViewToken(final ViewToken token,
        final HashMap<String, String> tokenAttributes,
        final String label,
        final String genericRsFormat
)
{
    token.setRawFormat(genericRsFormat);
    token.setLabel(label);
    token.setProperties(tokenAttributes);

    this.currentEntryDetails.addToken(token);
}


@Override
protected final void handleWikiLinkToken(final HashMap<String, String> tokenAttributes,
                                        final String nameAsTyped,
                                        final String rsText,
                                        final String nameProjectName)
{
    // The wiki link is kept in an intermediate form holding the project name and the name as
    // typed.
    final IntermediateWikiLink token = new IntermediateWikiLink(nameProjectName, nameAsTyped, tokenAttributes);

    token.setRawFormat(rsText);

    this.currentEntryDetails.addToken(token);
}


@Override
protected final void handleInternalToken(final String internalRs)
{
    final Internal token = new Internal();

    token.setRawFormat(internalRs);
    this.currentEntryDetails.addToken(token);
}


@Override
protected final void handleConfiguredToken(final String tokenName,
        final String rsFormat,
        final HashMap<String, String> tokenAttributes)
{
    final ConfiguredToken token = new ConfiguredToken();
    token.setName(tokenName);
    token.setProperties(tokenAttributes);
    // The raw text is rebuilt in generic form by the inherited getGenericRsText.
    token.setRawFormat(this.getGenericRsText(rsFormat, tokenName));
    this.currentEntryDetails.addToken(token);
}


@Override
protected final void handleMediaToken(final String tokenName,
        final String rsFormat,
        final HashMap<String, String> tokenAttributes,
        final TractionId attach,
        final String src,
        final TractionId previewAttach,
        final String previewSrc,
        final int width,
        final int height)
{
    // The main source is the attachment when present, otherwise the src URL in generic form.
    final MediaToken token = new MediaToken();

    token.setName(tokenName);
    token.setProperties(tokenAttributes);

    if (attach != null) {
        token.setAttachment(attach);
    } else {
        token.setExternalSource(this.getRsStringMapper().getGenericUrl(src));
    }

    // A preview is optional: an attachment wins over a URL, and with neither no preview is set.
    if (previewAttach != null) {
        token.setPreviewAttachment(previewAttach);
    } else if (previewSrc != null) {
        token.setPreviewExternalSource(this.getRsStringMapper().getGenericUrl(previewSrc));
    }

    token.setWidth(width);
    token.setHeight(height);

    // The raw text is regenerated from all media parts rather than taken from rsFormat.
    token.setRawFormat(MediaTokenMigration.newGenericRs(tokenName, tokenAttributes, src, attach, previewSrc, previewAttach, width, height, this.getRsStringMapper()));

    this.currentEntryDetails.addToken(token);
}


@Override
protected final void handleTextToken(final String text)
{
    currentEntryDetails.addToken(new Text(text));
}


@Override
protected final void handleWhitespaceTextToken(final String wsText)
{
    currentEntryDetails.addToken(new Spaces(wsText));
}


@Override
protected final void handleTagToken(final String tagText)
{
    currentEntryDetails.addToken(new Tag(tagText));
}


@Override
protected final void handleItemMarkerToken(final int itemId)
{
    // no operation
}


/**
 * Only admin tokens containing "excise" are kept; the text after it becomes a list of ids that the
 * current entry records as erasure targets.
 */
@Override
protected final void handleAdminToken(final String adminEncoding)
{
    if (adminEncoding == null) {
        return;
    }

    final int exciseThese = adminEncoding.indexOf("excise");

    // The length test needs at least one character after "excise", e.g. "excise" alone is
    // discarded while "excise X" gives the spec "X"; the warning is printed only in test mode.
    if (exciseThese == -1 || adminEncoding.length() < exciseThese + 7) {
        if (this.testMode) {
            log.warn.println("Discarding admin token '", adminEncoding, "'", this.debugIn());
        }
        return;
    }

    final String entriesSpec = adminEncoding.substring(exciseThese + 7);

    final TractionId[] targetIds = RapidSelector_.parseTractionIds(getUrlspecForRsProcessor(), entriesSpec);

    if (targetIds == null || targetIds.length == 0) {
        if (this.testMode) {
            log.warn.println("No erasure target IDs identified for excise token '", adminEncoding, "'", this.debugIn());
        }
        return;
    }

    for (TractionId id : targetIds) {
        // Each parsed id is cast to TsiDbTractionId, so the parser has to return that type here.
        this.currentEntryDetails.recordErasureTarget((TsiDbTractionId) id);
    }
}


@Override
protected final void handleWikiLinkOperationToken(final PageNameOperation.PageNameAction action, final long targetNameId, final int nameProjId, final String name, final String newname)
{
    final PageNameOperationToken token;
    // a project id of -1 (no explicit project) is stored as -126
    final int projId = nameProjId == -1 ? -126 : nameProjId;

    // The page name action is stored as its op code.
    token = new PageNameOperationToken(projId, name, newname, action.getOpCode());
    this.currentEntryDetails.addToken(token);
}



/**
 * Builds the record subclass for the entry type, fills its shared fields with setBasic before the
 * type-specific copy, counts it and adds it.
 */
@Override
protected final void handleEntryRecord(final Record.Type t)
    throws IOException
{
    EntryRecord rec = null;

    switch (t) {
        case Edit:
            rec = new ContentEntryEditRecord();
            setBasic(rec);
            this.handleEditRecord((ContentEntryEditRecord) rec);
            break;

        case SingleReclassify:
            rec = new SingleReclassifyRecord();
            setBasic(rec);
            this.handleSingleReclassifyRecord((SingleReclassifyRecord) rec);
            break;

        case MultiReclassify:
            rec = new MultiReclassifyRecord();
            setBasic(rec);
            this.handleMultiReclassifyRecord((MultiReclassifyRecord) rec);
            break;

        case Erasure:
            rec = new ErasureRecord();
            setBasic(rec);
            this.handleErasureRecord((ErasureRecord) rec);
            break;

        case StatusChange:
            rec = new StatusChangeRecord();
            setBasic(rec);
            this.handleStatusChangeRecord((StatusChangeRecord) rec);
            break;

        case Article:
            rec = new NewContentEntryRecord();
            setBasic(rec);
            this.handleArticleRecord((NewContentEntryRecord) rec);
            break;

        default:
            // Unknown types throw before anything is counted or added.
            throw new RuntimeException("Unknown entry record type! " + currentEntryDetails.getType() + " -> " + t);
    }

    stats.count(t);

    addRecord(rec);
}


private final void handleArticleRecord(final ContentEntryRecord rec)
{
    // Copies the entry's article content into the record; edit and erasure records reuse this
    // step.
    currentEntryDetails.copyToArticleRecord(rec);
}


private final void handleEditRecord(final ContentEntryEditRecord rec)
{
    // Edit records get the article fields first and then the edit-specific fields.
    handleArticleRecord(rec);
    currentEntryDetails.copyToEditRecord(rec);
}


private final void handleSingleReclassifyRecord(final SingleReclassifyRecord rec)
{
    this.currentEntryDetails.copyToSingleReclassifyRecord(rec);
}


private final void handleMultiReclassifyRecord(final MultiReclassifyRecord rec)
{
    this.currentEntryDetails.copyToMultiReclassifyRecord(rec);
}


private final void handleErasureRecord(final ErasureRecord rec)
{
    // Erasure records also carry the article fields before the erasure-specific ones.
    handleArticleRecord(rec);
    this.currentEntryDetails.copyToErasureRecord(rec);
}


private final void handleStatusChangeRecord(final StatusChangeRecord rec)
{
    this.currentEntryDetails.copyToStatusChangeRecord(rec);
}


} // Journal2XmlRecordLog
