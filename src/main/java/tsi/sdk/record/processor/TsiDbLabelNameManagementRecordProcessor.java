/*
 * Adds label names to one project of a TSIDB journal and changes the settings of existing ones.
 * checkValidProjectQ loads proj, which the later methods use, and onStartManageLabelNames starts a
 * fresh AdminRecord. manageLabelNames holds a lock on tsiDb.class while it writes category states
 * and attribute changes. It then rebuilds the project's special-label property from the existing
 * entries plus this record's additions and changes, stores it, and writes the admin record.
 * Listeners are notified after the lock is released, and label-name collisions are always
 * rejected.
 */
package tsi.sdk.record.processor;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.admin.LabelNameCreationException;
import com.bralatix.sdk.admin.LabelNameManagementException;
import com.bralatix.sdk.props.GenericComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.XMLTagProperty;
import com.bralatix.sdk.props.XMLTagPropertyList;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.admin.event.ProjectEventManager;
import core.traction.journal.admin.event.PropertyChangeEvent;
import core.traction.journal.record.LabelNameManagementRecord;
import core.traction.journal.record.LabelNameSettingsChangeRecord;
import core.traction.journal.record.NewLabelNameRecord;
import core.traction.journal.record.ProjectField;
import core.traction.journal.record.ProjectSettingsChangeRecord;
import core.traction.journal.record.processor.LabelNameManagementRecordProcessor;
import core.traction.journal.record.processor.NewLabelNameBatchManager.NewLabelName;
import core.traction.sdk.LabelNameProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.AdminRecord;
import tsi.admin.NoDbManager;
import tsi.admin.TsiDbAdminFactory;
import tsi.admin.TsiDbJournalInfo;
import tsi.admin.TsiDbManager;
import tsi.atom.TsiDbLabelName;
import tsi.atom.TsiDbProject;
import tsi.atom.data.TsiDbProjectDataService;
import tsi.rs.RsProjectTypeValue;
import tsi.tsiDb;

public class TsiDbLabelNameManagementRecordProcessor extends LabelNameManagementRecordProcessor<TsiDbJournalInfo> {

    /**
     * Project property that holds the serialized list of labels that carry extra settings.
     */
    private static final String PROP_NAME_SPECIAL_CATS = "specialcats";
    /**
     * Set by checkValidProjectQ; stays null until that method runs.
     */
    private TsiDbProject proj;
    private AdminRecord adminRec;
    
    private static final TsiDbProjectDataService projectDataService() {
        return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().admin().getProjectManager().getProjectDataService();
    }

    public TsiDbLabelNameManagementRecordProcessor(LabelNameManagementRecord record, TsiDbJournalInfo journalInfo) {
        super(record, journalInfo);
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
    protected final void onEndTransaction() {
        // Not used
    }
    
    @Override
    protected final void cancelTransaction() {
        // Not used
    }
    
    /**
     * No UUID is assigned to new labels here.
     */
    @Override
    protected final String getNewLabelUuid(NewLabelName nln) {
        return null;
    }
    
    @Override
    protected final long getNewLabelId(NewLabelName nln) {
        // Reads the id back from the label written by manageLabelNames.
        return getNewLabelName(nln).getId();
    }
    
    /**
     * Looks the label up by project, effective type and fully qualified name.
     */
    private final TsiDbLabelName getNewLabelName(NewLabelName nln) {
        return journalInfo.atoms().getLabelName(proj, nln.getLabelNameField().getEffectiveType(), nln.getFqCatName());
    }
    
    @Override
    protected final void onCheckStart() { }
    
    /**
     * A new buffer for each pass, so entries never carry over between calls.
     */
    @Override
    protected final void onStartManageLabelNames() {
        adminRec = new AdminRecord();
    }

    @Override
    protected final void manageLabelNames(Collection<NewLabelName> additions) throws IOException {
        String newSpecialCatsValue;
        // The category writes and the property rebuild run as one unit with respect to other code
        // that locks tsiDb.class.
        synchronized (tsiDb.class) {
            for (NewLabelName nln : additions) {
                tsiDb.Meta.setCatState(adminRec.getBuffer(), (short) record.project.id, nln.getFqCatName(), 
                        nln.isActive(), 1, true);
            }
            if (record.changes != null) {
                for (LabelNameSettingsChangeRecord change : record.changes) {
                    tsiDb.Meta.setCatAttributes((short) record.project.id, change, adminRec.getBuffer());
                }
            }
            // Keyed by label id, so a later addition or change replaces the earlier entry for the
            // same label. For example, existing {5}, then a change to 5 with empty settings
            // removes it, and an addition of 9 with an icon adds {9}.
            Map<Long, LabelNameProperties> id2special = new HashMap<>();
            for (LabelNameProperties special : getExistingSpecialCats()) {
                id2special.put(special.getId(), special);
            }
            for (NewLabelName nln : additions) {
                LabelNameProperties special = getLabelNameProperties(nln);
                if (special != null) {
                    id2special.put(special.getId(), special);
                }
            }
            if (record.changes != null) {
                for (LabelNameSettingsChangeRecord change : record.changes) {
                    LabelNameProperties special = getLabelNameProperties(change);
                    // A change with no settings, or one aimed at an invalid label, removes that
                    // label from the special list.
                    if (special == null) {
                        id2special.remove(change.target.id);
                    } else {
                        id2special.put(special.getId(), special);
                    }
                }
            }
            // Null when no special labels remain.
            newSpecialCatsValue = getNewSpecialCatsPropertyValue(id2special);
            ProjectSettingsChangeRecord projSettingsChange = new ProjectSettingsChangeRecord();
            projSettingsChange.target = ProjectField.fromProject(proj);
            projSettingsChange.newActiveStatus = proj.isActive();
            projSettingsChange.getSettingsChangesForWrite().put(PROP_NAME_SPECIAL_CATS, newSpecialCatsValue);
            projectDataService().changePropertiesForExistingProject(projSettingsChange, adminRec);
            // The admin record is written only if something was buffered.
            if (adminRec.getBuffer().size() > 0) writeAdminRec();
        }
        // Runs outside the lock and is sent even when the new value is null.
        safeNotifyNewSpecialCats(newSpecialCatsValue);
    }

    private final LabelNameProperties getLabelNameProperties(NewLabelName nln) {
        return getLabelNameProperties(getNewLabelName(nln), nln.getNewLabelNameRecord().settings);
    }

    private final LabelNameProperties getLabelNameProperties(LabelNameSettingsChangeRecord change) {
        return getLabelNameProperties(journalInfo.atoms().getLabelName(change.target.id), change.settingsChanges);
    }
    
    /**
     * Returns null unless the label is valid and has settings. The map is copied, the label id is
     * added, and empty desc or icon values are dropped. For example, id 12 with {desc:"",
     * color:"red"} gives {id:"12", color:"red"}.
     */
    private final LabelNameProperties getLabelNameProperties(TsiDbLabelName ln, Map<String, String> properties) {
        if (ln.isValid() && !CollectionsUtil.isNullOrEmpty(properties)) {
            Map<String, String> useProperties = new HashMap<>(properties);
            GenericComplexProperty cat = new GenericComplexProperty();
            useProperties.put("id", NativeTypeConversion.longToString(ln.getId()));
            if (StringUtils.defaultString(useProperties.get("desc")).isEmpty()) {
                useProperties.remove("desc");
            }
            if (StringUtils.defaultString(useProperties.get("icon")).isEmpty()) {
                useProperties.remove("icon");
            }
            cat.loadInstance(SimpleProperties.asGetProperty(useProperties));
            return LabelNameProperties.getInstance(cat);
        }
        return null;
    }

    /**
     * Parses the current specialcats namespace from the project's properties, ignoring defaults.
     */
    private final List<LabelNameProperties> getExistingSpecialCats() {
        XMLTagPropertyList<XMLTagProperty> prop = new XMLTagPropertyList<>(new ArrayList<>(), XMLTagProperty.class);
        prop.loadInstance(getSpecialCatsProperties().getNamespace(PROP_NAME_SPECIAL_CATS));
        return prop
            .toComplexPropertyList(GenericComplexProperty.class)
            .getCollection()
            .stream()
            .map(LabelNameProperties::getInstance)
            .collect(Collectors.toList());
    }

    private final GetProperty getSpecialCatsProperties() {
        return proj.getProjectDataInterpreter().getPropertiesNoDefaults();
    }
    
    /**
     * Each entry is serialized as a "specialcat" tag; the order follows the HashMap's values.
     */
    private final String getNewSpecialCatsPropertyValue(Map<Long, LabelNameProperties> id2special) {
        if (id2special.isEmpty()) return null;
        return XMLTagPropertyList
            .fromComplexPropertyList(new ArrayList<>(id2special.values()), "specialcat", XMLTagProperty.class)
            .getSerialization();
    }
    
    private final void safeNotifyNewSpecialCats(String newSpecialCatsValue) {
        ProjectEventManager<NoDbManager, TsiDbProject> events =
                journalInfo.admin().getProjectManager().events();
        try {
            // Sends the named change first, then a second event with no name and no value. A
            // RuntimeException is added to the result instead of being rethrown.
            events.notifyPropertyChange(proj, new PropertyChangeEvent<>(null, PROP_NAME_SPECIAL_CATS, 
                    newSpecialCatsValue));
            events.notifyPropertyChange(proj, new PropertyChangeEvent<NoDbManager>(null, null, null));
        } catch (RuntimeException e) {
            result.addException(e);
        }
    }

    @Override
    protected final void onEndManageLabelNames() throws LabelNameManagementException {
        // Resorts only when the inherited updateRs flag is set.
        if (updateRs) tsiDb.Meta.reSort();
    }

    /**
     * An IOException becomes the fatal exception and is logged. assertOperationComplete runs in
     * either case.
     */
    private final void writeAdminRec() {
        try {
            TsiDbManager.writeAdminRecord(record.user.id, adminRec, getCandidateDate());
        } catch (IOException e) {
            result.setFatalException(e);
            e.printStackTrace(Debug.log);
        }
        assertOperationComplete();
    }
    
    @Override
    public final boolean requiresFullyQualifiedNonTopicLabelName() {
        return true;
    }
    
    /**
     * Always throws with code 3, so a name that already exists in the project aborts the addition.
     */
    @Override
    public final NewLabelName fixLabelNameCollision(NewLabelNameRecord newLn, NewLabelName collidingName, 
            RsProjectTypeValue existingName) throws LabelNameCreationException {
        Debug.records.println("[TsiLabelNameManagementRecordProcessor] Can't fix name collisions in TSIDB Traction.");
        throw new LabelNameCreationException("The " + newLn.labelName.getEffectiveTypeName() + " label name '" + 
                newLn.labelName.name + "' already exists in the " + proj.getName() + " project.",
                    3);
    }
    
    /**
     * Always throws with code 3 when the same name appears twice in one batch.
     */
    @Override
    public final NewLabelName fixLabelNameCollision(NewLabelName collidingName, NewLabelName existingNameFromBatch,
            Collection<NewLabelName> batchSoFar) throws LabelNameCreationException {
        Debug.records.println("[TsiLabelNameManagementRecordProcessor] Can't fix name collisions in TSIDB Traction.");
        throw new LabelNameCreationException("The label name " + collidingName.getLabelNameField() 
                + " cannot be added twice in the same batch.", 3);
    }
    
    @Override
    protected final LabelName getLabelName(LabelType type, String name) {
        return journalInfo.atoms().getLabelName(proj, type, name);
    }

    /**
     * Also sets proj as a side effect, so it must run before any method that reads proj.
     */
    @Override
    protected final boolean checkValidProjectQ() {
        proj = journalInfo.atoms().getProject(record.project.id);
        return proj.isValid();
    }
    
}
