/*
 * Applies a label-name management record to an existing tsiDB project. It sets category state and
 * attributes in an admin record buffer. It then rebuilds the project's special-categories property
 * from the stored list, the record's additions and its settings changes, writes the admin record,
 * and notifies project listeners. manageLabelNames relies on checkValidProjectQ having loaded proj
 * and on onStartManageLabelNames having created adminRec. onEndManageLabelNames re-sorts in-memory
 * metadata only when updateRs is set, and the transaction hooks are empty because tsiDB has none.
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
import tsi.tsiDb.Meta;

public class TsiDbLabelNameManagementRecordProcessor
		extends LabelNameManagementRecordProcessor<TsiDbJournalInfo> {
	/**
	 * Resolved on every call through the factory's current journal info, not through this
	 * instance's journalInfo field.
	 */
	private static final 
	TsiDbProjectDataService projectDataService() {
		return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().admin().getProjectManager().getProjectDataService();
	}
	/**
	 * Project property that holds the special categories as a serialized tag list; the same name
	 * is used as the property-change event name.
	 */
	private static final String PROP_NAME_SPECIAL_CATS = "specialcats";
	
	/**
	 * Null until checkValidProjectQ runs; every lookup of label names, settings and events here
	 * dereferences it.
	 */
	private TsiDbProject proj;	//Project to update
	/**
	 * Replaced with a fresh record in onStartManageLabelNames, so changes never carry over between
	 * runs; its buffer collects category state, attributes and the property change before
	 * writeAdminRec.
	 */
	private AdminRecord adminRec;	//Admin record to write the changes to
	
	

	public TsiDbLabelNameManagementRecordProcessor(
			LabelNameManagementRecord record,
			TsiDbJournalInfo journalInfo) {
		super(record, journalInfo);
	}

	@Override
	protected final void beginTransaction() {
		// tsiDB doesn't have one
	}

	@Override
	protected final void endTransaction() {
		// tsiDB doesn't have one to commit
	}

	@Override
	protected final void onEndTransaction() {
		// tsiDB doesn't have one to commit
	}
	
	@Override
	protected final void cancelTransaction() {
		// tsiDB doesn't have one to cancel
	}
	
	//tsiDB only tracks new label names by ID
	@Override
	protected final String getNewLabelUuid(NewLabelName nln) {
		return null;
	}
	@Override
	protected final long getNewLabelId(NewLabelName nln) {
		// Fails unless proj is set and the label name can be found in it by effective type and
		// fully qualified name.
		return getNewLabelName(nln).getId();
	}
	private final TsiDbLabelName getNewLabelName(NewLabelName nln) {
		return this.journalInfo.atoms().getLabelName(this.proj, nln.getLabelNameField().getEffectiveType(), nln.getFqCatName());
	}
	
	@Override
	protected final void onCheckStart() {
		//tsiDB needs no setup for locking					
	}

	@Override
	protected final void onStartManageLabelNames() {
		this.adminRec = new AdminRecord();	//Create a new admin record
	}
	@Override
	protected final void manageLabelNames(Collection<NewLabelName> additions)
			throws IOException {
		// Declared outside the lock so the notification below can run after the lock is released.
		String newSpecialCatsValue;
		// Holding the tsiDb.class lock, which project creation also takes, keeps the meta updates,
		// the property rebuild and the write together.
		synchronized(tsiDb.class) {
			// Each addition gets its category state with its active flag; the project ID is
			// narrowed to short for the Meta call.
			for (NewLabelName nln : additions) {
				Meta.setCatState(this.adminRec.getBuffer(), 
						(short)this.record.project.id,
						nln.getFqCatName(), 
						nln.isActive(),
						1, true);
			}
			// A null change list means only additions are applied.
			if (this.record.changes != null) {
				for (LabelNameSettingsChangeRecord change : this.record.changes) {
					Meta.setCatAttributes((short)this.record.project.id,
							change, this.adminRec.getBuffer());
				}
			}
			
			//Build new special category SDK object list
			Map<Long, LabelNameProperties> id2special = new HashMap<>();
			for (LabelNameProperties special : getExistingSpecialCats()) {
				id2special.put(special.getId(), special);
			}
			for (NewLabelName nln : additions) {
				LabelNameProperties special = getLabelNameProperties(nln);
				if (special != null) {	//Ignore if not valid
					id2special.put(special.getId(), special);
				}
			}
			if (this.record.changes != null) {
				for (LabelNameSettingsChangeRecord change : this.record.changes) {
					LabelNameProperties special = getLabelNameProperties(change);
					// A null result for a change removes that ID from the special set, while a
					// null result for an addition is just skipped.
					if (special == null) {
						id2special.remove(change.target.id);
					} else {
						id2special.put(special.getId(), special);
					}
				}
			}
			// Null when no special categories remain.
			newSpecialCatsValue = getNewSpecialCatsPropertyValue(id2special);

			//Create change record for special categories and update DB
			ProjectSettingsChangeRecord projSettingsChange = 
					new ProjectSettingsChangeRecord();
			projSettingsChange.target = ProjectField.fromProject(this.proj);
			projSettingsChange.newActiveStatus = this.proj.isActive();	//Not changed
			projSettingsChange.getSettingsChangesForWrite().put(
					PROP_NAME_SPECIAL_CATS, 
					newSpecialCatsValue);
			// Adds the property change to the same admin record, so one write covers categories
			// and property.
			projectDataService().changePropertiesForExistingProject(
					projSettingsChange, this.adminRec);
			// An empty buffer is not written, and assertOperationComplete is then not called.
			if (this.adminRec.getBuffer().size() > 0) {
				writeAdminRec();
			}
		}
		
		//Notify about new special categories
		safeNotifyNewSpecialCats(newSpecialCatsValue);
	}

	private final LabelNameProperties getLabelNameProperties(NewLabelName nln) {
		return getLabelNameProperties(getNewLabelName(nln), nln.getNewLabelNameRecord().settings);
	}
	private final LabelNameProperties getLabelNameProperties(LabelNameSettingsChangeRecord change) {
		return getLabelNameProperties(this.journalInfo.atoms().getLabelName(change.target.id), change.settingsChanges);
	}
	/**
	 * Returns null for an invalid label or null or empty settings. Works on a copy so the record's
	 * map is left unchanged, and always overwrites "id" with the tsiDB label name ID.
	 */
	private final LabelNameProperties getLabelNameProperties(TsiDbLabelName ln, Map<String,String> properties) {
		if (!ln.isValid() || CollectionsUtil.isNullOrEmpty(properties)) {
			return null;
		}
		
		//Properties are combined into this object
		final Map<String, String> useProperties = new HashMap<>(properties);
		GenericComplexProperty cat = new GenericComplexProperty();
		useProperties.put("id", NativeTypeConversion.longToString(ln.getId()));	//Force tsiDB label name ID on
		if (StringUtils.defaultString(useProperties.get("desc")).isEmpty()) {	//Ensure empty definitions remain unset
			useProperties.remove("desc");
		}
		if (StringUtils.defaultString(useProperties.get("icon")).isEmpty()) {	//Ensure empty definitions remain unset
			useProperties.remove("icon");
		}
		cat.loadInstance(SimpleProperties.asGetProperty(useProperties));
		return LabelNameProperties.getInstance(cat);
	}
	
	/**
	 * Parses the stored property without defaults as a tag list and converts each tag to a
	 * LabelNameProperties; no stored value should yield an empty list.
	 */
	private final List<LabelNameProperties> getExistingSpecialCats() {
		XMLTagPropertyList<XMLTagProperty> prop = new XMLTagPropertyList(new ArrayList(), XMLTagProperty.class);
		prop.loadInstance(getSpecialCatsProperties().getNamespace(PROP_NAME_SPECIAL_CATS));
				
		List<LabelNameProperties> ret = new ArrayList<>();
		for (GenericComplexProperty cat : prop.toComplexPropertyList(GenericComplexProperty.class).getList()) {
			ret.add(LabelNameProperties.getInstance(cat));
		}
		return ret;
	}
	private final GetProperty getSpecialCatsProperties() {
		return this.proj.getProjectDataInterpreter().getPropertiesNoDefaults();
	}
	/**
	 * Serializes the values as "specialcat" tags, in the map's iteration order.
	 */
	private final String getNewSpecialCatsPropertyValue(Map<Long, LabelNameProperties> id2special) {
		if (id2special.isEmpty()) {	//Return null when empty
			return null;
		}
		return XMLTagPropertyList.fromComplexPropertyList(
				new ArrayList(id2special.values()), "specialcat", XMLTagProperty.class).getSerialization();
	}
	
	/**
	 * Sends a change event for the special-categories property, then one with null name and value.
	 * A runtime failure is added to result instead of thrown, since the admin record is already
	 * written.
	 */
	private final void safeNotifyNewSpecialCats(String newSpecialCatsValue) {
		ProjectEventManager<NoDbManager,TsiDbProject> events = (ProjectEventManager<NoDbManager,TsiDbProject>)this.journalInfo.admin().getProjectManager().events();
		try {
			events.notifyPropertyChange(this.proj, new PropertyChangeEvent(null, PROP_NAME_SPECIAL_CATS, newSpecialCatsValue));
			events.notifyPropertyChange(this.proj, new PropertyChangeEvent(null, null, null));	//notify all
		} catch (RuntimeException e) {	//Don't die if notification fails
			result.addException(e);
		}
	}

	@Override
	protected final void onEndManageLabelNames() throws LabelNameManagementException {
		//Only updated if needed
		if (updateRs) {
			Meta.reSort();		//Update in-memory structure
		}	
	}

	/**
	 * An IOException marks the result fatal and is logged; assertOperationComplete runs whether or
	 * not the write failed.
	 */
	private final void writeAdminRec() {
		try {
			TsiDbManager.writeAdminRecord(this.record.user.id, adminRec, getCandidateDate());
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
	 * Always throws with code 3 when a new name collides with a label name already in the project;
	 * no renaming is attempted.
	 */
	@Override
	public final NewLabelName fixLabelNameCollision(
			NewLabelNameRecord newLn,
			NewLabelName collidingName,
			RsProjectTypeValue existingName)
			throws LabelNameCreationException {
		Debug.records.println("[TsiLabelNameManagementRecordProcessor] Can't fix name collisions in TSIDB Traction.");
		throw new LabelNameCreationException("The " + newLn.labelName.getEffectiveTypeName() + 
				" label name '" + newLn.labelName.name + "' already exists in the "
				+ this.proj.getName() + " project.", 3);
	}
	/**
	 * Always throws with code 3 when the same name appears twice in one batch.
	 */
	@Override
	public final NewLabelName fixLabelNameCollision(NewLabelName collidingName,
			NewLabelName existingNameFromBatch,
			Collection<NewLabelName> batchSoFar)
			throws LabelNameCreationException {
		Debug.records.println("[TsiLabelNameManagementRecordProcessor] Can't fix name collisions in TSIDB Traction.");
		throw new LabelNameCreationException("The label name " + collidingName.getLabelNameField() + 
				" cannot be added twice in the same batch.", 3);
	}

	@Override
	protected final LabelName getLabelName(LabelType type, String name) {
		return this.journalInfo.atoms().getLabelName(this.proj, type, name);
	}
	
	@Override
	protected final boolean checkValidProjectQ() {
		// Loads the project named by the record and caches it in proj for every later step;
		// validity decides whether processing goes on.
		this.proj = journalInfo.atoms().getProject(this.record.project.id);
		return this.proj.isValid();
	}
}
