package tsi.sdk.record.processor;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.admin.JournalCreationException;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.PropertyAdapters;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.record.JournalRecord;
import core.traction.journal.record.JournalSettingsChangeRecord;
import core.traction.journal.record.NewLabelNameRecord;
import core.traction.journal.record.NewProjectRecord;
import core.traction.journal.record.NewUserRecord;
import core.traction.journal.record.processor.JournalRecordProcessor;
import core.traction.journal.record.processor.NewProjectRecordProcessor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;

import tsi.admin.AdminRecord;
import tsi.admin.TsiDbJournalInfo;
import tsi.atom.data.TsiDbJournalData;
import tsi.auth.AuthProvider;
import tsi.auth.AuthProviderSet;
import tsi.config.AbstractTsiDbJournalConfig;
import tsi.journal.dbdriver;
import tsi.journal.dbfile;
import tsi.meta;
import tsi.passwd;
import tsi.rs.RsColonLabel;
import tsi.rs.RsProcessor;
import tsi.sdk.Context_;
import tsi.tsiDb;
import tsi.userinfo;

/**
 * Implementation that handles processing the {@link JournalRecord} during the
 * journal creation using Traction's "classic" file-backed store.
 */
public final class TsiDbJournalRecordProcessor extends JournalRecordProcessor<TsiDbJournalInfo, AbstractTsiDbJournalConfig> {
  private final AdminRecord rec = new AdminRecord();
  private short nextLabelIdx;

  public TsiDbJournalRecordProcessor(Context_ ctx, JournalRecord record, AbstractTsiDbJournalConfig journalConfig) {
    super(ctx, record, journalConfig);
  }
  
  /**
   * No-ops for this {@link TsiDbJournalInfo} implementation. We 
   * leave the transaction semantics "as is" for the TsiDb implementation.
   */
  @Override protected final void beginTransaction() {}

  /**
   * No-ops for this {@link TsiDbJournalInfo} implementation. We 
   * leave the transaction semantics "as is" for the TsiDb implementation.
   */
  @Override protected final void endTransaction() {}

  /**
   * No-ops for this {@link TsiDbJournalInfo} implementation. We 
   * leave the transaction semantics "as is" for the TsiDb implementation.
   */
  @Override protected final void cancelTransaction() {}

  @Override
  protected final TsiDbJournalInfo createJournal() throws JournalCreationException {
    // The directory is checked after the info is built; this method creates it but does not
    // validate it.
    TsiDbJournalInfo ji = journalConfig.createNewJournalInfoForCreation(record);

    checkHasRequiredPropertiesX(ji);
    
    try {
      init(ji);
      // at this point, we're ready to return out the new journal info
      // we've just created on the disk.

      return ji;
    } catch (IOException e) {
      // if something bad happened, like we couldn't create the
      // directory, then wrap and rethrow the exception.

      throw new JournalCreationException(e);
    }
  }

  /**
   * Order matters: the DB and journal data must exist before the AdminRecord targets the journal,
   * and caches are cleared before the first user is written.
   */
  private final void init(TsiDbJournalInfo ji) throws IOException, JournalCreationException {
    // create the DB and start it up
    tsiDbInit(ji);

    // initialize the rest of the journal
    ji.initJournalData();
    
    // set the target journal so the AdminRecord can actually work
    rec.setTargetJournal(ji);
    
    // save the properties as they were specified in the JournalRecord...
    saveJournalProperties(ji);

    // Clear cached journal/user info from the process so the following steps
    // can interact with the new journal.
    AuthProviderSet.clearCaches();
    // This static flag is set here and never reset in this class, so it stays set for the rest of
    // the process.
    AuthProvider.inJournalSetupHack = true;

    // create the user specified...
    createFirstUser(ji);
    
    // create the default project...
    createFirstProject();

    // and now, finalize the journal...
    finalizeNewJournal(ji);
  }
  
  private final void checkHasRequiredPropertiesX(TsiDbJournalInfo ji) throws JournalCreationException {
    if (ji.getDir() == null) {
      throw new JournalCreationException("No directory specified for creating this file-based journal.");
    }
  }

  private final void tsiDbInit(TsiDbJournalInfo ji) throws IOException {
    File dir = ji.getDir();

    // create the directory
    dir.mkdirs();

    // and make sure the journal's directories exist
    ji.ensureDirectoriesExist();

    // case: tsiDb hasn't been initialized yet
    if (tsiDb.Passwd == null) {
      // Basic initialisation runs only once per process, detected by the shared password store
      // still being null.
      tsiDb.initBasic();
    }
    // now, create the i/o driver we're going to use
    tsiDb.useIODriver(ji.createIODriver());
    // and create the journal...
    tsiDb.createJournal(ji);
  }
  
  private final void saveJournalProperties(TsiDbJournalInfo ji) throws IOException {
    // clear out the previously journaled attributes before
    // creating the new journal.
    tsiDb.Meta.clearJournaledAttributesInPreparationForNewJournalCreation();
    
    // Get the changes, if we had any.
    JournalSettingsChangeRecord settingsRecord = new JournalSettingsChangeRecord();
    // A null UUID is stored as null, not the string "null".
    settingsRecord.journalUuid = Objects.toString(ji.getUuid(), null);
    if(!CollectionsUtil.isNullOrEmpty(record.journalSettings)) {
      // The settings are copied, so applying changes does not alter the record's map.
      settingsRecord.settingsChanges = new HashMap<>(record.journalSettings);
    }
    ((TsiDbJournalData) ji.getJournalData()).applyChanges(settingsRecord, rec);
  }
  
  private final void createFirstUser(TsiDbJournalInfo ji) throws IOException {
    NewUserRecord firstUser = record.firstNamedUser;
    // A journal may be created with no first user.
    if (firstUser == null) {
      return;
    }
  
    userinfo firstUserInfo = userinfo.createInstanceForNewJournal(firstUser.newUser.id, firstUser.newUser.name, firstUser.password) ;
    // The user is written into the admin buffer, which reaches disk only in finalizeNewJournal.
    passwd.writeEntry(firstUserInfo, rec.getBuffer(), true);
    
    // register the first user
    ji.createFirstUser(record,rec);
  }
  
  private final void createFirstProject() throws IOException {
    // record the new project itself
    meta.writeProjectEntry(
      rec.getBuffer(), 
      (short) record.firstNamedProject.newProject.id, 
      0, 
      record.firstNamedProject.newProject.name, 
      getProjectAttributesAsHashtable());    
    
    createCategories();
  }
  

  private final Hashtable<String, String> getProjectAttributesAsHashtable() {
    Hashtable<String, String> attrs = new Hashtable<>();
    // Properties go into attrs through the wrapper, which handles multi-line values.
    PropStore asPropStore = PropertyAdapters.wrapMultiLinePropertyValues(new MapPropertyStore("project attributes", attrs));
    if (!CollectionsUtil.isNullOrEmpty(record.firstNamedProject.settings)) {
      for (Map.Entry<String, String> prop : record.firstNamedProject.settings.entrySet()) {
          asPropStore.putProperty(prop.getKey(), prop.getValue());
      }
    }
    if (record.firstProjectInitialEntryRecord != null) {
      asPropStore.putProperty("init_proj_entry", record.firstProjectInitialEntryRecord.content);
      asPropStore.putProperty("init_proj_entry_custom_type", record.firstProjectInitialEntryRecord.customEntryType);
      asPropStore.putProperty("init_proj_entry_author", String.valueOf(record.firstProjectInitialEntryRecord.user.id));
      if (record.firstProjectInitialEntryRecord.props!=null) {
        PropStore initEntryProps = asPropStore.getSubSpace("init_proj_entry_prop");
        for (Map.Entry<String, String> prop : record.firstProjectInitialEntryRecord.props.entrySet()) {
          initEntryProps.putProperty(prop.getKey(), prop.getValue());
        }
      }
    }
    return attrs;
  }
  
  private final void createCategories() {
    /**
     * Create the initial categories...
     */
    ArrayList<String> topicCatsActive = new ArrayList<>();
    ArrayList<String> topicCatsInactive = new ArrayList<>();
    ArrayList<String> respCatsActive = new ArrayList<>();
    ArrayList<String> respCatsInactive = new ArrayList<>();
    // Label indexes restart at zero for the new project and are shared across topic and response
    // types.
    nextLabelIdx = 0;

    // for each of the specified user label names...
    for(NewLabelNameRecord newLn :record.firstNamedProject.labelNames) {
      // sort topic and response label names into active and inactive lists
      switch (LabelType.fromString(newLn.labelName.typeName)) {
      case TOPIC:
        if (newLn.active) {
          topicCatsActive.add(newLn.labelName.name);           
        } else {
          topicCatsInactive.add(newLn.labelName.name);           
        }
        break;
      case RESPONSE:
        if (newLn.active) {
          respCatsActive.add(newLn.labelName.name);
        } else {
          respCatsInactive.add(newLn.labelName.name);
        }
        break;
      // Label types other than topic and response are logged and skipped.
      default:
        Debug.logWarning("TsiJournalRecordProcessor is not creating a new label name for " + newLn);
      }
    }
    createCategories(LabelType.TOPIC, topicCatsActive, topicCatsInactive);
    createCategories(LabelType.RESPONSE, respCatsActive, respCatsInactive); 
  }

  private final void createCategories(final LabelType type, ArrayList<String> active, ArrayList<String> inactive) {

    NewProjectRecord firstProject = record.firstNamedProject;
    if(LabelType.TOPIC.equals(type)) {
      // Only topic labels get a leading type-name category at the next index.
      meta.writenewcat(rec.getBuffer(), (short) firstProject.newProject.id,
          nextLabelIdx++, type.getName(), true, true);
    }

    for (int j = 0; j < NewProjectRecordProcessor.DEFAULT_LABEL_NAMES_FOR_NEW_PROJECT[type.code].length; j++) {
      String labelName = NewProjectRecordProcessor.DEFAULT_LABEL_NAMES_FOR_NEW_PROJECT[type.code][j];

      // a default label name is active only if it was explicitly passed in as active.
      boolean makeActive = active.contains(labelName);
      
      //get rid of this category from the active list
      active.remove(labelName);
      
      //make sure it's not defined as inactive (which would be an odd case)
      inactive.remove(labelName);
      
      //DON'T CALL createCategories. We are making sure to override the default here.
      meta.writenewcat(rec.getBuffer(), (short) firstProject.newProject.id,
          nextLabelIdx++, RsProcessor.fq_cat(labelName,type.code), false, makeActive);
    }
    
    // do any left-over active label names
    createCategories(type, active, true);
    // do any explicitly inactive label names...
    createCategories(type, inactive, false);
  }
  
  /**
   * Names are written in list order, so index order follows the input order.
   */
  private final void createCategories(final LabelType type, ArrayList<String> labelNames, boolean active) {
    NewProjectRecord firstProject = record.firstNamedProject;
    
    // for each of the label names specified...
    for (String curcat : labelNames) {
      // 1. strip out the quotes if any, as entry into cats must be "raw" (i.e., not escaped/quoted)
      curcat = RsColonLabel.removeChars(curcat, '"');
      
      // 2. only record valid category names
      if (LabelNameUtil.isValidCategoryName(curcat)) {
        // Invalid names are skipped without using up an index.
        meta.writenewcat(rec.getBuffer(), (short) firstProject.newProject.id,
            nextLabelIdx++, RsProcessor.fq_cat(curcat,type.code), false, active);
      } else {
        Debug.logWarning("Unable to create invalid label name \""+ curcat  +"\".");
      }
    }
  }
  
  private final void finalizeNewJournal(TsiDbJournalInfo ji) throws IOException {
    // now, the journal's created; write the admin message out.
    dbdriver journal = null;
    dbdriver fd = null;
  
    try {
      journal = new dbfile(ji.getPath());
      fd = journal.getJournalFd(true);
  
      // All buffered admin records are written in one append, attributed to the creating user.
      tsiDb.appendAdmin(fd, record.user.id, new Date(), rec.getBuffer());
    } finally {
      if (fd != null) {
        // a failure to close the descriptor is only logged
        try {
          fd.close();
        } catch (IOException x) {
          Debug.logSevere(x, "Error while closing journal file descriptor");
        }
      }
      // The journal is closed even if closing the descriptor failed.
      FileUtil.close(journal);
    }
  }
}
