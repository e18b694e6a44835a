/*
 * Creates a new file-based journal from a JournalCreationRecord. createJournal builds the journal
 * info, publishes it on Engine.newJournal and checks that a directory is set. init then runs the
 * steps in a fixed order: disk and driver setup, journal data, settings, first user, and first
 * project with its label names. Every step writes into the one AdminRecord buffer in rec, and
 * finalizeNewJournal appends that buffer to the journal as a single admin entry at the end. The
 * transaction hooks do nothing here.
 */
package tsi.sdk.record.processor;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.admin.JournalCreationException;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PropertyAdapters;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.record.JournalCreationRecord;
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

import tsi.TsiDbUserInfo;
import tsi.TsiDbUserRecordManager;
import tsi.admin.AdminRecord;
import tsi.admin.TsiDbJournalInfo;
import tsi.atom.data.TsiDbJournalData;
import tsi.auth.AuthProviderSet;
import tsi.config.AbstractTsiDbJournalConfig;
import tsi.journal.dbdriver;
import tsi.journal.dbfile;
import tsi.meta;
import tsi.rs.RsColonLabel;
import tsi.sdk.Context_;
import tsi.tsiDb;

public final class TsiDbJournalRecordProcessor extends JournalRecordProcessor<TsiDbJournalInfo, AbstractTsiDbJournalConfig> {

    /**
     * Collects the admin entries for the whole creation; init sets its target journal before any
     * step writes to its buffer, and finalizeNewJournal writes the buffer out.
     */
    private final AdminRecord rec = new AdminRecord();
    /**
     * Running category index within the first project; createCategories() resets it to 0, and each
     * successful writenewcat call takes the next value, so topic labels get lower indexes than
     * response labels.
     */
    private short nextLabelIdx;
    
    public TsiDbJournalRecordProcessor(Context_ ctx, JournalCreationRecord record, 
            AbstractTsiDbJournalConfig journalConfig) {
        super(ctx, record, journalConfig);
    }
    

    @Override
    protected final void beginTransaction() {
        // Not used
    }
    
    @Override
    protected final void endTransaction() {
        // Not used
    }
    
    @Override
    protected final void cancelTransaction() {
        // Not used
    }
    
    @Override
    protected final TsiDbJournalInfo createJournal() throws JournalCreationException {
        TsiDbJournalInfo ji = journalConfig.createNewJournalInfoForCreation(record);
        // Assigned before the directory check, so it stays set even when that check throws.
        Engine.newJournal = ji;
        // Runs before anything touches the disk, so a missing directory fails without creating
        // files.
        checkHasRequiredPropertiesX(ji);
        try {
            init(ji);
            return ji;
        } catch (IOException e) {
            throw new JournalCreationException(e);
        }
    }

    /**
     * The journal target is set on rec before saveJournalProperties and the user and project steps
     * add to its buffer. Nothing reaches the journal file until finalizeNewJournal runs last.
     */
    private final void init(TsiDbJournalInfo ji) throws IOException, JournalCreationException {
        tsiDbInit(ji);
        ji.initJournalData();
        rec.setTargetJournal(ji);
        saveJournalProperties(ji);
        AuthProviderSet.clearCaches();
        createFirstUser(ji);
        createFirstProject();
        finalizeNewJournal(ji);
    }

    private final void checkHasRequiredPropertiesX(TsiDbJournalInfo ji) throws JournalCreationException {
        if (ji.getDirectory() == null) throw new JournalCreationException("No directory "
                + "specified for creating this file-based journal.");
    }

    /**
     * The result of mkdirs is ignored. ensureDirectoriesExist(true) then prepares the journal's
     * own subdirectories.
     */
    private final void tsiDbInit(TsiDbJournalInfo ji) throws IOException {
        File dir = ji.getDirectory();
        dir.mkdirs();
        ji.ensureDirectoriesExist(true);
        // Basic initialization runs only while Passwd is still null, so it happens once for as
        // long as Passwd stays set.
        if (tsiDb.Passwd == null) tsiDb.initBasic();
        tsiDb.useIODriver(ji.createIODriver());
        tsiDb.createJournal(ji);
    }

    private final void saveJournalProperties(TsiDbJournalInfo ji) throws IOException {
        // Clears the journaled attributes left from earlier so the new journal's settings start
        // empty.
        tsiDb.Meta.clearJournaledAttributesInPreparationForNewJournalCreation();
        JournalSettingsChangeRecord settingsRecord = new JournalSettingsChangeRecord();
        // A null UUID gives a null string rather than "null".
        settingsRecord.journalUuid = Objects.toString(ji.getUuid(), null);
        // With no settings in the record, settingsChanges is left unset.
        if (!CollectionsUtil.isNullOrEmpty(record.journalSettings)) {
            settingsRecord.settingsChanges = new HashMap<>(record.journalSettings);
        }
        ((TsiDbJournalData) ji.getJournalData()).applyChanges(settingsRecord, rec);
    }

     private final void createFirstUser(TsiDbJournalInfo ji) throws IOException {
        NewUserRecord firstUser = record.firstNamedUser;
        // The first user is optional; without one, nothing is written for it.
        if (firstUser == null) return;
        TsiDbUserInfo firstUserInfo = TsiDbUserInfo
                .createInstanceForNewJournal(firstUser.newUser.id, firstUser.newUser.name, firstUser.password);
        TsiDbUserRecordManager.writeEntry(firstUserInfo, rec.getBuffer(), true);
        ji.createFirstUser(record, rec);
    }

    /**
     * record.firstNamedProject must be non-null, because it is dereferenced here with no check.
     */
    private final void createFirstProject() throws IOException {
        meta.writeProjectEntry( rec.getBuffer(), (short) record.firstNamedProject.newProject.id, 0, 
                record.firstNamedProject.newProject.name, getProjectAttributesAsHashtable() );
        createCategories();
    }

    /**
     * Writes into a plain Hashtable through a wrapper that handles multi-line values. Project
     * settings are copied first. Initial-entry data goes under the init_proj_entry keys, with the
     * author stored as the user id string and extra properties placed under the
     * init_proj_entry_prop namespace.
     */
    private final Hashtable<String, String> getProjectAttributesAsHashtable() {
        Hashtable<String, String> attrs = new Hashtable<>();
        GetPutProperty props = PropertyAdapters.wrapMultiLinePropertyValues(SimpleProperties.asGetPutProperty(
                attrs));
        if (!CollectionsUtil.isNullOrEmpty(record.firstNamedProject.settings)) {
            for (Map.Entry<String, String> prop : record.firstNamedProject.settings.entrySet()) {
                props.putProperty(prop.getKey(), prop.getValue());
            }
        }
        if (record.firstProjectInitialEntryRecord != null) {
            props.putProperty("init_proj_entry", record.firstProjectInitialEntryRecord.content);
            props.putProperty("init_proj_entry_custom_type", 
                    record.firstProjectInitialEntryRecord.customEntryType);
            props.putProperty("init_proj_entry_author", String.valueOf(
                    record.firstProjectInitialEntryRecord.user.id));
            if (record.firstProjectInitialEntryRecord.props != null) {
                props.getNamespace("init_proj_entry_prop")
                        .copyFrom(record.firstProjectInitialEntryRecord.props);
            }
        }
        return attrs;
    }

    /**
     * Sorts the record's label names into active and inactive topic and response lists, and logs
     * and skips any other type. Topics are written before responses.
     */
    private final void createCategories() {
        ArrayList<String> topicCatsActive = new ArrayList<>();
        ArrayList<String> topicCatsInactive = new ArrayList<>();
        ArrayList<String> respCatsActive = new ArrayList<>();
        ArrayList<String> respCatsInactive = new ArrayList<>();
        this.nextLabelIdx = 0;
        for (NewLabelNameRecord newLn : record.firstNamedProject.labelNames) {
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
            default:
                Debug.logWarning("TsiJournalRecordProcessor is not creating a new label name for " + newLn);
            }
        }
        createCategories(LabelType.TOPIC, topicCatsActive, topicCatsInactive);
        createCategories(LabelType.RESPONSE, respCatsActive, respCatsInactive);
    }

    /**
     * Non-topic types first get an entry named after the type itself. Each default name is active
     * only if the record lists it as active, and it is removed from both lists so it is not
     * written twice. For example, response defaults [A, B] with active [B, C] give: the type
     * entry, then A inactive, B active, C active.
     */
    private final void createCategories(LabelType type, ArrayList<String> active, ArrayList<String> inactive) {
        NewProjectRecord firstProject = record.firstNamedProject;
        if (!LabelType.TOPIC.equals(type)) {
            meta.writenewcat(rec.getBuffer(), (short) firstProject.newProject.id, nextLabelIdx++, type.getName(), 
                    true, true);
        }
        for (String labelName : NewProjectRecordProcessor.getDefaultLabelNamesForNewProject(type)) {
            boolean makeActive = active.contains(labelName);
            active.remove(labelName);
            inactive.remove(labelName);
            meta.writenewcat(rec.getBuffer(), (short) firstProject.newProject.id, nextLabelIdx++, 
                    meta.getLabelNameForCreation(labelName, type), false, makeActive);
        }
        createCategories(type, active, true);
        createCategories(type, inactive, false);
    }
    
    /**
     * Unescaped double quotes are stripped before the legality check. An illegal name is logged
     * and skipped without taking an index.
     */
    private final void createCategories(LabelType type, ArrayList<String> labelNames, boolean active) {
        NewProjectRecord firstProject = record.firstNamedProject;
        for (String curcat : labelNames) {
            curcat = RsColonLabel.removeCharsIgnoringEscaped(curcat, '"');
            if (LabelNameUtil.checkLegalNameQ(curcat)) {
                meta.writenewcat(rec.getBuffer(), (short) firstProject.newProject.id, nextLabelIdx++, 
                        meta.getLabelNameForCreation(curcat, type), false, active);
            } else {
                Debug.logWarning("Unable to create invalid label name \"" + curcat + "\".");
            }
        }
    }

    /**
     * try-with-resources closes both the file and its journal descriptor. The whole buffer is
     * appended as one admin entry attributed to record.user at the current time.
     */
    private final void finalizeNewJournal(TsiDbJournalInfo ji) throws IOException {
        try (dbdriver dbFile = new dbfile(ji.getPath());
                dbdriver journalFd = dbFile.getJournalFd(true);) {
            tsiDb.appendAdmin(journalFd, record.user.id, new Date(), rec.getBuffer());
        }
    }
}
