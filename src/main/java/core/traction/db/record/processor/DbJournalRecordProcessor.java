/*
 * Creates a new database-backed journal: it builds the core and WebDAV schemas from SDL templates,
 * then stores the journal row, the global project, the built-in groups and users, and their
 * permissions through one RepositoryManager. createJournal runs these steps in a fixed order
 * because later steps use objects that earlier steps leave in the instance fields, for example
 * built-in users being added to the everyone group. The same fields are read back by logAll, which
 * turns the created objects into journal records and writes them, as XML, to an ordered init log.
 * finalizeNewJournal commits that work and then rebuilds the generated-id table from the stored
 * maximum ids.
 */
package core.traction.db.record.processor;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.JAXBCodec;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.db.CoreTractionException;
import core.traction.db.DbEngine;
import core.traction.db.admin.DbJournalInfo;
import core.traction.db.admin.DbPropertyUpdater;
import core.traction.db.atom.DbProject;
import core.traction.db.atom.DbUser;
import core.traction.db.jpa.JpaAttachment;
import core.traction.db.jpa.JpaBase;
import core.traction.db.jpa.JpaEntry;
import core.traction.db.jpa.JpaInitRecordLog;
import core.traction.db.jpa.JpaJournal;
import core.traction.db.jpa.JpaLabel;
import core.traction.db.jpa.JpaName;
import core.traction.db.jpa.JpaPermission;
import core.traction.db.jpa.JpaPrincipal;
import core.traction.db.jpa.JpaPrincipalPermission;
import core.traction.db.jpa.JpaProject;
import core.traction.db.jpa.JpaTractionId;
import core.traction.db.jpa.JpaUser;
import core.traction.db.listener.AddFulltextContent;
import core.traction.db.manager.EntryManager;
import core.traction.db.manager.PermissionManager;
import core.traction.db.manager.RepositoryManager;
import core.traction.db.parser.DbParser;
import core.traction.db.parser.DbRawEntry;
import core.traction.db.util.DBConstants;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.admin.event.PropertyChangeTracker;
import core.traction.journal.content.token.Token;
import core.traction.journal.content.token.TokenizedItem;
import core.traction.journal.content.token.TokenizedItemList;
import core.traction.journal.content.token.Tokenizer;
import core.traction.journal.content.token.TokenizerContext;
import core.traction.journal.record.AttachmentField;
import core.traction.journal.record.EntryRecord;
import core.traction.journal.record.JournalCreationRecord;
import core.traction.journal.record.JournalRecord;
import core.traction.journal.record.JournalSettingsChangeRecord;
import core.traction.journal.record.LabelNameField;
import core.traction.journal.record.LabelNameManagementRecord;
import core.traction.journal.record.NewContentEntryRecord;
import core.traction.journal.record.NewLabelNameRecord;
import core.traction.journal.record.NewProjectRecord;
import core.traction.journal.record.NewUserRecord;
import core.traction.journal.record.PasswordField;
import core.traction.journal.record.ProjectField;
import core.traction.journal.record.RecordUtil;
import core.traction.journal.record.TractionEnvironmentJournalCreationMetadata;
import core.traction.journal.record.TractionIdField;
import core.traction.journal.record.UserField;
import core.traction.journal.record.processor.JournalRecordProcessor;
import core.traction.journal.record.processor.NewProjectRecordProcessor;
import core.traction.sdk.db.SimpleJdbcParameters;
import core.traction.sdk.util.PasswordUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.CLicenseInfo;
import tsi.admin.ServerAdmin;
import tsi.config.DbJournalConfig;
import tsi.rs.RsColonLabel;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.sdk.props.AclEntryProperty;
import tsi.sdk.props.GroupProperty;

/** Processor for creating a journal inside the database */
public final class DbJournalRecordProcessor extends JournalRecordProcessor<DbJournalInfo, DbJournalConfig> {

	/**
	 * SDL template specs evaluated by getValidatedSdlEvaluator; the part after '#' names the
	 * operation within the template.
	 */
	private static final String SDL_SPEC_SCHEMA_MAIN_CREATE = "com.bralatix.sdl.dbschema.createschema#create";
	private static final String SDL_SPEC_SCHEMA_MAIN_DELETE =  "com.bralatix.sdl.dbschema.createschema#delete";
	private static final String SDL_SPEC_SCHEMA_SLIDE_CREATE = "com.bralatix.sdl.dbschema.create-webdav#create";

	/**
	 * Single repository manager built from the journal config in the constructor; every store,
	 * flush, commit and native query in this class goes through it.
	 */
	private final RepositoryManager repmgr;
	private final Configuration journalConfigProps;
	/**
	 * Journal row created by one of the createJournalObject overloads; later read by
	 * getJournalRecord, getJournalSettingsChangeRecord and saveJournalProps.
	 */
	private JpaJournal journal;
	private DbPropertyUpdater<JpaJournal,PropertyChangeTracker<RepositoryManager,DbJournalInfo>> journalUpdater;
	/**
	 * Global project, set by createGlobalProject; its object id fills the globalProject field of
	 * the creation records.
	 */
	private JpaProject global;
	/**
	 * Group principals created by createEveryoneGroup and the createServerAdminGroup overloads;
	 * built-in and first users are added to them as members.
	 */
	private JpaPrincipal everyone;
	private JpaPrincipal admin;
	private JpaUser visitor;
	private JpaUser owner;
	private JpaUser superuser;
	/**
	 * First named user; it supplies the uuid, name and id that userfield copies into every record
	 * this class logs.
	 */
	private JpaUser firstUser;
	private JpaEntry initialEntry;
	private DbPropertyUpdater<JpaUser,PropertyChangeTracker<RepositoryManager,DbUser>> firstUserUpdater;
	private JpaProject initialProject;
	private DbPropertyUpdater<JpaProject,PropertyChangeTracker<RepositoryManager,DbProject>> projectUpdater;
	private ArrayList<TokenizedItem> initialEntryItems;
	private String initialEntryContent;
	/**
	 * Cached creation time; see getJournalCreationDate.
	 */
	private Date authoritativeCreationDate;
	/**
	 * Label additions built by createProjectLabels(ProjectTemplate, JpaProject) and logged at
	 * position 5 by logAll.
	 */
	private LabelNameManagementRecord initialProjectLabels;
	
	/** This record is used to collect all the parameters from different config
	 * sources that are needed to create a journal */
	public static class JournalParameters {
		/**
		 * Connection settings and tablespace names, from getSchemaParameters.
		 */
		public SchemaParameters schema;
		public String adminUser;
		public String adminUserPassword;
		public String adminUserFirstName;
		public String adminUserLastName;
		public String adminUserEmail;
		public String principalEncoding;
		public String journalDisplayName;
		public String licenseId;
		public String ownerKey;
	}
	
	/**
	 * Database connection parameters, the decrypted JDBC password, and one tablespace name for
	 * each schema area.
	 */
	public static record SchemaParameters(
			SimpleJdbcParameters params, 
			String jdbcPassword, 
			String entryTsName, 
			String idxTsName,
			String itemTsName, 
			String mvTsName, 
			String mvlogTsName, 
			String lobTsName) {}
	
	/**
	 * Fallback for the "jdbc" namespace when no driver is configured.
	 */
	private static final GetProperty defaultJdbcProperties() {
		return SimpleProperties.asGetProperty(ImmutableMap.of(
				"driver", DBConstants.DEFAULT_JPA_DRIVER_VAL
				));
	}
	
	/**
	 * Fallback tablespace names: every area that is not configured uses "USERS".
	 */
	private static final GetProperty defaultTsProperties() {
		return SimpleProperties.asGetProperty(ImmutableMap.of(
				"entry", "USERS",
				"idx", "USERS",
				"item", "USERS",
				"mv", "USERS",
				"mvlog", "USERS",
				"lob", "USERS"
				));
	}
	
	/**
	 * Reads the "jdbc" and "table_space_names" namespaces, each layered over its defaults, so a
	 * config with only jdbc.url still yields every tablespace as "USERS".
	 */
	private static SchemaParameters getSchemaParameters(GetProperty props) {
		GetProperty jdbcProps = props.getNamespace("jdbc").withDefaults(defaultJdbcProperties());
		GetProperty tsProps = props.getNamespace("table_space_names").withDefaults(defaultTsProperties());
		
		return new SchemaParameters(
				SimpleJdbcParameters.loadInstanceForDriver(jdbcProps),
				SimpleProperties.loadLicenseEncrypted(jdbcProps, "password"),
				tsProps.getProperty("entry"),
				tsProps.getProperty("idx"),
				tsProps.getProperty("item"),
				tsProps.getProperty("mv"),
				tsProps.getProperty("mvlog"),
				tsProps.getProperty("lob")
				);
	}
	
	private static final JournalParameters getJournalParameters(GetProperty props, String userName, String displayName) {
		JournalParameters parms = new JournalParameters();
		parms.schema = getSchemaParameters(props);
		// Falls back to the userName argument when first_user_name is absent; createJournal passes
		// "" here.
		parms.adminUser = SimpleProperties.loadString(props, "first_user_name", userName);
		parms.adminUserPassword = SimpleProperties.loadLicenseEncrypted(props, "first_user_password", null); 
		parms.adminUserFirstName = props.getProperty("first_user_first_name");
		parms.adminUserLastName = props.getProperty("first_user_last_name");
		parms.adminUserEmail = props.getProperty("first_user_email");
		// License id and owner master key come from the server license, not from the journal
		// config.
		CLicenseInfo ci = ServerAdmin.getLicenseInfo();
		parms.licenseId = ci.getLicenseID();
		parms.ownerKey = ci.getOwnerMasterKey();
		parms.journalDisplayName = displayName;
		return parms;
	}
	
	/**
	 * JAXB codec covering the record and token packages; log() uses it to serialise records and
	 * getInitLogRecords uses it to parse them back.
	 */
	private static final JAXBCodec<JournalRecord> xml = JAXBCodec.forPackagesAndSchema(
			"core.traction.journal.record:core.traction.journal.content.token", null);
			
	/** ctor */
	public DbJournalRecordProcessor(Context_ ctx, JournalCreationRecord record, 
			DbJournalConfig journalConfig) {
		super(ctx, record, journalConfig);
		// Checks the license first, so no repository manager is created and no schema is touched
		// when the license does not allow these journals.
		if(!ServerAdmin.getLicenseInfo().allowOracle()) {
			throw new TractionRuntimeException("Your license does not allow creating Oracle/RDB journals.", 0);
		}
		this.journalConfigProps = journalConfig.getConfiguration();
		this.repmgr = RepositoryManager.createInstance(journalConfig);
	}

	@Override
	protected final DbJournalInfo createJournal() {
		// create a new journal using data given journalConfig
		SchemaParameters sparms = getSchemaParameters(journalConfigProps);
		JournalParameters jparms = getJournalParameters(
				journalConfigProps, "", 
				((DbJournalConfig)journalConfig).getDisplayName()
				);

		// A schema failure is only logged; creation continues and the following stores run against
		// whatever schema is present.
		try {
			createCoreSchema(sparms, true, true);
			createSlideSchema(journalConfigProps, true);
		}
		catch (CoreTractionException ex) {
			Debug.logError(ex, "There was an unexpected problem creating the schemas for the new journal");
		}
		createJournalObject(jparms);
		createGlobalProject(null);
		createEveryoneGroup(null);
		createServerAdminGroup();
		createVisitorUser(null);
		createOwnerUser(null);
		createSuperUser(null);
		
		List<AclEntryProperty> acls = getServerAcls();
		createPermissions(acls, global);
		
		// The finished info is also published through Engine.newJournal as well as being returned.
		DbJournalInfo info = new DbJournalInfo(journalConfig, JournalInfo.Mode.CREATION);
		info.loadJournal(journal);
		Engine.newJournal = info;

		return info;
	}//createJournal

	private final List<AclEntryProperty> getServerAcls() {
		throw new NotQuiteImplementedException();
	}

	private final List<AclEntryProperty> getProjectAcls() {
		throw new NotQuiteImplementedException();
	}
	private final GroupProperty getServerAdminsGroup() {
		throw new NotQuiteImplementedException();
	}

	/**
	 * Registers repmgr as the engine's current repository manager before the transaction opens, so
	 * code reached through DbEngine during the transaction uses this journal's manager.
	 */
	protected final void beginTransaction() {
		DbEngine.setCurrentRepositoryManager(repmgr);
		repmgr.startTransaction();
	}
	
	/**
	 * The manager is unregistered in finally, so a failing commit still leaves no stale current
	 * manager behind.
	 */
	protected final void endTransaction() {
		try {
			repmgr.commitTransaction();
		} finally {
			DbEngine.unsetCurrentRepositoryManager(repmgr);
		}
	}
	
	/**
	 * Rolls back through the same manager and unregisters it in finally, mirroring endTransaction.
	 */
	protected final void cancelTransaction() {
		try {
			repmgr.cancelTransaction();
		} finally {
			DbEngine.unsetCurrentRepositoryManager(repmgr);
		}
	}

	/**
	 * Created lazily on first call and then reused, so every caller in this run sees the same
	 * creation timestamp.
	 */
	private Date getJournalCreationDate() {
		if (this.authoritativeCreationDate == null) {
			authoritativeCreationDate = new Date();
		}
		return authoritativeCreationDate;
	}

	/**
	 * Built once, on first call, from the firstUser value at that moment; later calls return the
	 * same updater. finalizeUpdaters merges it only if it was ever created.
	 */
	private DbPropertyUpdater<JpaUser, PropertyChangeTracker<RepositoryManager, DbUser>> firstUserUpdater() {
		if(firstUserUpdater == null) {
			firstUserUpdater = new DbPropertyUpdater<>(firstUser, null);
		}
		return firstUserUpdater;
	}

	/**
	 * Lazily built updater for the journal row; journal settings are staged here and then read
	 * back by getJournalSettingsChangeRecord.
	 */
	private DbPropertyUpdater<JpaJournal, PropertyChangeTracker<RepositoryManager, DbJournalInfo>> journalUpdater() {
		if(journalUpdater == null) {
			journalUpdater = new DbPropertyUpdater<>(journal, null);
		}
		return journalUpdater;
	}

	/**
	 * Lazily built updater for the initial project, bound to initialProject when it is first
	 * called.
	 */
	private DbPropertyUpdater<JpaProject, PropertyChangeTracker<RepositoryManager, DbProject>> projectUpdater() {
		if(projectUpdater == null) {
			projectUpdater = new DbPropertyUpdater<>(initialProject, null);
		}
		return projectUpdater;
	}

	/**
	 * Looks up each ACL entry's principal by its encoding, then hands the allow string and the
	 * deny string to createPrincipalPerms, which stores one permission row per code character.
	 */
	private void createPermissions(List<AclEntryProperty> acls, JpaProject project) {
		for(AclEntryProperty prop : acls) {
			String allowStr = prop.getAllowString();
			String denyStr = prop.getDenyString();
			Principal prin = prop.getPrincipal();
			JpaPrincipal jprin = repmgr.getUserManager().getPrincipalByEncoding(prin.getEncoding());
			createPrincipalPerms(jprin, project, allowStr);
			createPrincipalPerms(jprin, project, denyStr);
		}
	}

	/**
	 * Fails with CoreTractionException when the template cannot be resolved, so a missing template
	 * stops the work before any SQL runs.
	 */
	private final SdlEvaluator getValidatedSdlEvaluator(String spec) throws CoreTractionException {
		SdlEvaluator eval	= ctx.getSdlFactory().createSdlEvaluator(ctx, spec);
		if (!eval.isValid()) {
			throw new CoreTractionException("The required SDL template " + spec + " is missing.");
		}
		return eval;
	}


	/** Create the core schema, optionally dropping an existing one first */
	private final void createCoreSchema(SchemaParameters parms, boolean includeLog, boolean deleteIfPresent)
			throws CoreTractionException {
		// The create template is validated before the old schema is dropped, so a missing create
		// template aborts without dropping anything.
		SdlEvaluator createSchema = getValidatedSdlEvaluator(SDL_SPEC_SCHEMA_MAIN_CREATE);
		if(deleteIfPresent) {
			dropCoreSchema(parms,includeLog);
		}
		// Variables are set only after the drop has finished; the drop uses its own evaluator and
		// variable map.
		createSchema.setVariables(getSchemaCreationVariables(parms, includeLog));
		try {
			createSchema.eval();
		} catch (Exception e) {
			throw CoreTractionException.fromException(e);
		}
	}

	// 
	// The schema parameters need to be converted to a Map of SDL variables
	//

	private final Map<String,?> getSchemaCreationVariables(SchemaParameters parms, boolean includeLog) {
		// The driver class spec is stored under two keys, the generic dbconnect key and the JPA
		// key, so templates that read either one get the same driver.
		Map<String,Object> vars = new HashMap<>();
		String driverClassSpec = parms.params.getType().getDriverClassSpec();
		vars.put("com.bralatix.dbconnect.driver", driverClassSpec);	
		vars.put(DBConstants.JPA_DRIVER_PROP, driverClassSpec);
		vars.put(DBConstants.JPA_URL_PROP, parms.params.getUrl());
		vars.put(DBConstants.JPA_USER_PROP, parms.params.getUser());
		vars.put(DBConstants.JPA_PASSWORD_PROP, parms.jdbcPassword);
		// "include-log" is present only when includeLog is true; otherwise the key is absent, not
		// set to "N".
		if (includeLog) vars.put("include-log", "Y");
		// tablespaces
		vars.put("tsi.tablespace.idx", parms.idxTsName);
		vars.put("tsi.tablespace.item", parms.itemTsName);
		vars.put("tsi.tablespace.entry", parms.entryTsName);
		vars.put("tsi.tablespace.mv", parms.mvTsName);
		vars.put("tsi.tablespace.mvlog", parms.mvlogTsName);
		vars.put("tsi.tablespace.lob", parms.lobTsName);	
		return vars;
	}

	/**
	 * Slide connection settings are read straight from the config properties rather than from
	 * SchemaParameters, and the password is decrypted when it is loaded.
	 */
	private final Map<String,?> getSlideSchemaCreationVariables(GetProperty props, boolean doDelete) {
		Map<String,Object> vars = new HashMap<>();
		vars.put("com.bralatix.dbconnect.driver", props.getProperty(DBConstants.SLIDE_DRIVER_PROP));	
		vars.put(DBConstants.JPA_DRIVER_PROP, props.getProperty(DBConstants.SLIDE_DRIVER_PROP));
		vars.put(DBConstants.JPA_URL_PROP, props.getProperty(DBConstants.SLIDE_URL_PROP));
		vars.put(DBConstants.JPA_USER_PROP, props.getProperty(DBConstants.SLIDE_USER_PROP));
		vars.put(DBConstants.JPA_PASSWORD_PROP, 
				SimpleProperties.loadLicenseEncrypted(props, DBConstants.SLIDE_PASSWORD_PROP, null));
		// With doDelete set, the template is told to drop existing WebDAV tables before creating
		// them.
		if(doDelete) {
			vars.put("drop-webdav-tables", "Y");
		}
		
		return vars;
	}
	
	private final void createSlideSchema(GetProperty props, boolean doDelete) throws CoreTractionException {
		// Without a slide URL no WebDAV schema is wanted, so the method returns quietly instead of
		// failing.
		String slideUrl = props.getProperty(DBConstants.SLIDE_URL_PROP); 
		if(slideUrl == null) {
			// nothing to do
			return;
		}
		SdlEvaluator createSlideSchema = getValidatedSdlEvaluator(SDL_SPEC_SCHEMA_SLIDE_CREATE);
		createSlideSchema.setVariables(getSlideSchemaCreationVariables(props, doDelete));
		try {
			createSlideSchema.eval();
		} catch (Exception e) {
			throw CoreTractionException.fromException(e);
		}
	}
	
	// 
	// The variables are the same as for creation, without the tablespace names
	//

	private final Map<String,?> getSchemaDeletionVariables(SchemaParameters parms, boolean includeLog) {
		// Same connection variables as getSchemaCreationVariables, but without tablespaces, since
		// dropping does not need them.
		Map<String,Object> vars = new HashMap<>();
		String driverClassSpec = parms.params.getType().getDriverClassSpec();
		vars.put("com.bralatix.dbconnect.driver", driverClassSpec);	
		vars.put(DBConstants.JPA_DRIVER_PROP, driverClassSpec);
		vars.put(DBConstants.JPA_URL_PROP, parms.params.getUrl());
		vars.put(DBConstants.JPA_USER_PROP, parms.params.getUser());
		vars.put(DBConstants.JPA_PASSWORD_PROP, parms.jdbcPassword);
		if (includeLog) vars.put("include-log", "Y");
		return vars; 
	}

	/** Drop the core schema */
	private void dropCoreSchema(SchemaParameters parms, boolean includeLog) throws CoreTractionException {
		// The delete template must exist as well; any error during evaluation is wrapped as a
		// CoreTractionException.
		SdlEvaluator deleteSchema = getValidatedSdlEvaluator(SDL_SPEC_SCHEMA_MAIN_DELETE);
		deleteSchema.setVariables(getSchemaDeletionVariables(parms, includeLog));
		try {
			deleteSchema.eval();
		} catch (Exception e) {
			throw CoreTractionException.fromException(e);
		}
	}


	private void saveFirstUser() {
		// Keeps the instance returned by updateObject, so later code works on the object the
		// manager holds.
		firstUser = repmgr.updateObject(firstUser);
	}

	/**
	 * Reads "init_proj_entry", "acl_data" and "ldesc" from the attributes, then stores the
	 * project, stages its properties, builds its first entry, adds permissions and creates labels,
	 * in that order. The entry needs the stored project and firstUser.
	 */
	private boolean createInitialProject(Hashtable<String, String> attributes, ProjectTemplate pt) {
		this.initialEntryContent = attributes.get("init_proj_entry");
		String acl = attributes.get("acl_data");
		String ldesc = attributes.get("ldesc");

		this.initialProject = JpaProject.newProject(this.record.firstNamedProject.newProject.name, 
				this.record.firstNamedProject.newProject.id);
		this.initialProject.setRecordTime(new Date());
		this.initialProject.setIsActive(true);
		repmgr.storeObject(this.initialProject);
		// Calls the lazy getter so the updater is bound to the project that was just stored, not
		// to an earlier one.
		this.projectUpdater = projectUpdater();
		projectUpdater.putProperty("acl_data", acl);
		projectUpdater.putProperty("ldesc", ldesc);
		DbUser.forJpaUser(this.firstUser);
		DbProject proj = DbProject.forJpaProject(this.initialProject);
		NewContentEntryRecord initEntryRecord = new NewContentEntryRecord();
		
		// The record exists only to give the tokenizer a context for the content; it is not stored
		// or logged here.
		RecordUtil.setBasicEntryRecordFields(initEntryRecord, getUser(), proj, null, new Date(), false, false);
		RecordUtil.setContent(this.ctx, initEntryRecord, "", this.initialEntryContent);
		
		TokenizerContext tokenizerContext = new TokenizerContext(
				ctx,
				initEntryRecord);
		// The token list is kept in a field so that getEntryRecord can log exactly the items that
		// were parsed into the entry.
		initialEntryItems = Tokenizer.tokenize(this.initialEntryContent, tokenizerContext);
		this.initialEntry = initialEntry(this.initialEntryItems);

		List<AclEntryProperty> acls = getProjectAcls();
		createPermissions(acls, this.initialProject);

		createProjectLabels(pt, this.initialProject);
		
		return true;
	}

	private void createProjectLabels(ProjectTemplate pt, JpaProject project) {

		// Default project labels
		ArrayList<String> activeNames = null;
		ArrayList<String> names = null;
		// A single counter shared by all label types, so ids are unique across the project. If the
		// first type yields two defaults and one extra active name, it uses ids 0, 1 and 2, and
		// the next type starts at 3.
		short idx = 0;
		// create a new label record for the audit trail
		initialProjectLabels = new LabelNameManagementRecord();
		initialProjectLabels.additions = new ArrayList<>();
		ProjectField pfield = new ProjectField(project.getProjectId(),project.getName(),project.getObjectId());
		initialProjectLabels.project = pfield;
		initialProjectLabels.user = userfield();
		initialProjectLabels.date = new Date();
		
		// For each label type: defaults first, active only when the template lists them as active;
		// then the template's other active names, then its inactive names.
		for (LabelType labelType: LabelType.values()){
			String[] activeArray = pt.getLabels(labelType.getName(), true);
			String[] inactiveArray = pt.getLabels(labelType.getName(), false);

			activeNames = (activeArray!=null ? new ArrayList<String>(Arrays.asList(activeArray)) : new ArrayList<String>());
			names = (inactiveArray!=null ? new ArrayList<String>(Arrays.asList(inactiveArray)) : new ArrayList<String>());
			
			for( String label : NewProjectRecordProcessor.getDefaultLabelNamesForNewProject(labelType)) {
				boolean makeActive = activeNames.contains(label);
				// Removing the default from both template lists stops the loops below from
				// creating it a second time.
				activeNames.remove(label);
				names.remove(label);
				makeLabel(initialProject, label, makeActive, idx, labelType);
				LabelNameField lfield = new LabelNameField(pfield, idx, null, labelType.getName(), label);
				idx++;
				initialProjectLabels.additions.add(new NewLabelNameRecord(lfield, makeActive, null));
			}
				
			// Template-supplied names are passed through RsColonLabel.removeCharsIgnoringEscaped
			// with the double-quote character before they are stored.
			for(String curcat : activeNames){
				// here activeNames and names exclude the default labels created above 

				curcat = RsColonLabel.removeCharsIgnoringEscaped(curcat, '\"');
				makeLabel(project, curcat, true, idx, labelType);
				LabelNameField lfield = new LabelNameField(pfield, idx, null, labelType.getName(), curcat);
				idx++;
				initialProjectLabels.additions.add(new NewLabelNameRecord(lfield, true, null));
			}

			for(String curcat : names){
				curcat = RsColonLabel.removeCharsIgnoringEscaped(curcat, '\"');
				makeLabel(project, curcat, false, idx, labelType);
				LabelNameField lfield = new LabelNameField(pfield, idx, null, labelType.getName(), curcat);
				idx++;
				initialProjectLabels.additions.add(new NewLabelNameRecord(lfield, false, null));

			}
		}
	}

	/**
	 * Stores one label row. The id is widened from the short counter or taken from a logged
	 * record.
	 */
	private void makeLabel( JpaProject project, String name, boolean active, long labelId, LabelType type ) {
		JpaLabel label = JpaLabel.newLabel(project, name);
		label.setActive(active);
		label.setLabelId(labelId);
		label.setLabelType(type);
		repmgr.storeObject(label);
	}

	private JpaEntry initialEntry(ArrayList<TokenizedItem> items) {
		JpaEntry jentry = JpaEntry.newEntry();
		jentry.setEntryType(Entry.Type.ARTICLE_CONTENT);
		jentry.setProject(initialProject);
		Date entryTime = new Date();
		jentry.setRecordTime(entryTime);
		jentry.setDisplayTime(entryTime);
		// The initial entry always gets entry number 1 within its project; getEntryRecord logs the
		// same number.
		JpaTractionId id = new JpaTractionId(jentry.getObjectId(),initialProject.getProjectId(), 1,0,0,null);
		jentry.setTractionId(id);

		// The entry's name row carries the first named project's name and shares the entry's
		// timestamp.
		JpaName ename = JpaName.create(entryTime);
		ename.setProject(initialProject);
		ename.setName(this.record.firstNamedProject.newProject.name);
		repmgr.storeObject(ename);
		jentry.addName(ename);

		jentry.setAuthor(firstUser);
		// Items are parsed onto the entry before it is stored, and the entry is published straight
		// after storing.
		setItems(jentry, items);
		repmgr.storeObject(jentry);
		repmgr.getEntryManager().publish(jentry, jentry);

		return jentry;
	}

	/**
	 * Parses the tokenized items into the entry through a DbRawEntry wrapper. Unlike the record
	 * overload, it processes no operation tokens.
	 */
	private void setItems(JpaEntry candidateEntry, List<TokenizedItem> tokenizedItems) {
		DbParser parser = new DbParser();
		DbRawEntry rawEntry = new DbRawEntry(candidateEntry);
		parser.parse(tokenizedItems, rawEntry);
	}

	/**
	 * Order matters: staged properties are merged first, so the logged records include them.
	 * IdFixerUpper then runs after the commit, in its own transaction, so its max() queries see
	 * the rows written above. Principals and effective permissions are refreshed last.
	 */
	private final boolean finalizeNewJournal() {
		boolean success = true;
		finalizeUpdaters();
		logAll();
		repmgr.commitTransaction();
		IdFixerUpper.reset(this.repmgr);
		this.repmgr.getUserManager().refreshUserPrincipals();
		this.repmgr.getUserManager().refreshEffectivePermissions();

		return success;
	}

	private void finalizeUpdaters() {
		// Only updaters that were actually created are merged; the others were never used.
		if (firstUserUpdater != null) {
			firstUserUpdater.mergeUpdateNotify(repmgr, null);
		}
		if (projectUpdater != null) {
			projectUpdater.mergeUpdateNotify(repmgr, null);
		}
		if (journalUpdater != null) {
			journalUpdater.mergeUpdateNotify(repmgr, null);
		}
	}

	private boolean shouldRebuildOnRestartForNewJournal() {
		return false; // journal creation, by definition, does not require rebuild
	}

	/**
	 * Rebuilds the journal from a creation record: the base keeps the record's uuid and date,
	 * settings are staged through journalUpdater, and the defaults are created before the record's
	 * built-in project and user fields are filled from the stored objects' ids.
	 */
	private JpaJournal createJournalObject(JournalCreationRecord record) {
		JpaBase base = JpaBase.newBaseFromUUID(record.uuid, record.date);
		journal = new JpaJournal(base);
		journal.setLicenseId(record.tractionMetadata.licenseId);
		journal.setOwnerKey(record.tractionMetadata.ownerKey);
		journal.setDisplayName(record.displayName);
		journal.setJournalFormatVersion(record.tractionMetadata.journalFormatVersionId);
		journal.setTractionVersion(record.tractionMetadata.tractionVersionId);
		journal.setCreateUserName(record.firstNamedUser.newUser.name);
		journal.setRecordTime(record.date);

		if (record.journalSettings != null) {
			for (Map.Entry<String, String> prop : record.journalSettings.entrySet()) {
				journalUpdater().putProperty(prop.getKey(), prop.getValue());
			}
		}
		
		createJournalDefaults(record);
		
		record.globalProject = new NewProjectRecord();
		record.globalProject.newProject = ProjectField.global(global.getObjectId());
		record.visitorUser = new NewUserRecord();
		record.visitorUser.newUser = UserField.visitor(visitor.getObjectId());
		record.ownerUser = new NewUserRecord();
		record.ownerUser.newUser = UserField.owner(owner.getObjectId());
		record.superUser = new NewUserRecord();
		record.superUser.newUser = UserField.superuser(superuser.getObjectId());
		
		repmgr.storeObject(journal);
		repmgr.flush();

		return journal;
	}

	/**
	 * Creates the global project, groups and visitor, stores them, and then applies the server
	 * permissions from the journal settings to the global project.
	 */
	private void createJournalDefaults(JournalCreationRecord record) 
	{
		createGlobalProject(record.globalProject.uuid);
		createEveryoneGroup(null);
		createServerAdminGroup(null,null);
		createVisitorUser(record.visitorUser.uuid);
		repmgr.storeObject(everyone);
		repmgr.storeObject(admin);
		repmgr.storeObject(visitor);
		repmgr.storeObject(global);
		createServerPermissions(global, record.journalSettings);
		repmgr.flush();
	}

	/**
	 * Stores a project under the record's uuid; if its id matches the first named project, it
	 * becomes initialProject.
	 */
	private void createProject(NewProjectRecord record)
	{
		JpaBase base = JpaBase.newBaseFromUUID(record.newProject.uuid, record.date); 
		JpaProject proj = new JpaProject(record.newProject.name, record.newProject.id, base);
		proj.setObjectId(record.newProject.uuid);
		repmgr.storeObject(proj);
		repmgr.flush();
		createProjectPermissions(proj, record.settings);
		if (record.newProject.id == this.record.firstNamedProject.newProject.id) {
			initialProject = proj;
		}
	}

	/**
	 * Settings are optional: a null or empty map, or a missing "acl_data", means no permissions.
	 * Otherwise "acl_data" is a comma-separated list of "encoding allow [deny]" entries, each
	 * needing at least two space-separated parts; "abc xy z" gives encoding "abc", allow "xy" and
	 * deny "z".
	 */
	private void createProjectPermissions(JpaProject project, Map<String,String> settings)
	{
		if (settings == null || settings.isEmpty()) {
			return;
		}	
		String acl_data = settings.get("acl_data");
		if(acl_data == null) {
			// no permissions
			return;
		}
		String[] p = acl_data.split(",");
		for (String pp : p) {
			String[] p1 = pp.split(" ");
			String encoding = p1[0];
			String allow = p1[1];
			String deny = null;
			if (p1.length > 2) {
				deny = p1[2];
			}
			JpaPrincipal principal = repmgr.getUserManager().getPrincipalByEncoding(encoding); 
			createPrincipalPerms(principal, project, allow);
			if (deny != null) { 
				createPrincipalPerms(principal, project, deny);
			}
		}
	}//createProjectPermissions()

	/**
	 * Parses "acl_data" in the same format as createProjectPermissions and applies it to the given
	 * project, which is the global project when called from createJournalDefaults.
	 */
	private void createServerPermissions(JpaProject project, Map<String,String> settings)
	{
		if (settings == null || settings.isEmpty()) {
			return;
		}	
		
		String acl_data = settings.get("acl_data");
		if(acl_data == null) {
			// no permissions
			return;
		}
		String[] p = acl_data.split(",");
		for (String pp : p) {
			String[] p1 = pp.split(" ");
			String encoding = p1[0];
			String allow = p1[1];
			String deny = null;
			if (p1.length > 2) {
				deny = p1[2];
			}
			JpaPrincipal principal = repmgr.getUserManager().getPrincipalByEncoding(encoding); 
			createPrincipalPerms(principal, project, allow);
			if (deny != null) { 
				createPrincipalPerms(principal, project, deny);
			}
		}
	}//createServerPermissions()

	/**
	 * Stores the principal, adds it to the admin and everyone groups, then stores the user with
	 * the record's id, password hash and settings. A user whose id matches the first named user
	 * becomes firstUser.
	 */
	private void createUser(NewUserRecord record)
	{
		JpaBase base = JpaBase.newBaseFromUUID(record.newUser.uuid, record.date); 
		JpaUser user = new JpaUser(base);
		user.setObjectId(record.newUser.uuid);
		JpaPrincipal principal = new JpaPrincipal(record.newUser.name, 'U');
		principal.setEncoding(record.principalEncoding);
		repmgr.storeObject(principal);
		admin.addMember(principal);
		everyone.addMember(principal);
		repmgr.updateObject(admin);
		repmgr.updateObject(everyone);

		user.setPrincipal(principal);
		user.setName(record.newUser.name);
		user.setIsActive(record.active);
		user.setPrincipal(principal);
		user.setUserId(record.newUser.id);
		user.setPasswordHash(record.password.hash);
		user.setPasswordHashVersion(record.password.version);
		user.setRecordTime(record.date);

		if (!CollectionsUtil.isNullOrEmpty(record.settings)) {
			for (Map.Entry<String, String> prop : record.settings.entrySet()) {
				user.setProperty(prop.getKey(), prop.getValue());
			}
		}
		repmgr.storeObject(user);
		repmgr.flush();		
		if (user.getUserId() == this.record.firstNamedUser.newUser.id) {
			firstUser = user;
		}
	}//createUser

	/**
	 * Publishes or unpublishes according to the record, passing the same entry as both arguments.
	 */
	private void setStatus (JpaEntry entry, NewContentEntryRecord record)
	{
		EntryManager entryMan = repmgr.getEntryManager();
		if (record.published) {			
			entryMan.publish(entry, entry);	
		}	
		else {
			entryMan.unPublish(entry, entry);
		}
	}//setStatus

	/**
	 * Restores the attachment counter and properties. It also registers a transaction listener
	 * that adds the entry's full-text content, then attaches one attachment row for each
	 * attachment field; a null attachment list adds none.
	 */
	private void setOther(JpaEntry candidateEntry, NewContentEntryRecord record)
	{
		candidateEntry.setNextAttachmentId(record.nextAttachmentNumber);
		setEntryProperties(candidateEntry, record);
		JournalRequest_ req = (JournalRequest_) this.ctx.getDefaultJournalRequest();
		repmgr.addTransactionListener(new AddFulltextContent(candidateEntry, req)); 
		if (record.attachments != null) {
			for (AttachmentField a : record.attachments) {
				JpaAttachment ja = new JpaAttachment(candidateEntry, a.number, a.fileName);
				candidateEntry.addAttachment(ja);
			}//for
		}//if
	}//setOther

	private void setEntryProperties(JpaEntry candidateEntry, NewContentEntryRecord record) {
		if (record.props == null) {
			return;
		}
		for (Map.Entry<String, String> me : record.props.entrySet()) {
			candidateEntry.setProperty(me.getKey(), me.getValue());
		}
	}

	/**
	 * Items are parsed before the operations are processed, because processOperations needs the
	 * raw entry already filled. The operation tokens are stored on the entry whether or not the
	 * record had any.
	 */
	private final void setItems(JpaEntry entry, NewContentEntryRecord record)
	{
		DbParser parser = new DbParser();
		DbRawEntry rawEntry = new DbRawEntry(entry);
		// parse the new items
		parser.parse(record.tokenizedItemList.getTokenizedItems(), rawEntry);
		// then post-process the operations; requires an existing dbEntry already
		// and updates all the values on the raw entry (and ultimately, on the 
		// original jpa entry too)
		if (record.operationTokens != null) {
			parser.processOperations(record.operationTokens, rawEntry);
		}
		entry.storeOperationTokens();
	}

	/** Part of journal creation */
	private void createJournalSettings(JournalSettingsChangeRecord record) {
		// Requires the journal to exist; a record with no settings changes leaves the journal
		// untouched.
		assert this.journal != null;
		if (record.settingsChanges == null) {
			return;
		}
		for (Map.Entry<String, String> prop : record.settingsChanges.entrySet()) {
			this.journal.setProperty(prop.getKey(), prop.getValue());
		}
		repmgr.updateObject(journal);
	}

	/**
	 * Builds the journal from config parameters, using fixed format and version strings and the
	 * cached creation date, and flushes it so later steps can refer to it.
	 */
	private void createJournalObject(JournalParameters parms) {
		this.journal = new JpaJournal();
		journal.setLicenseId(parms.licenseId);
		journal.setOwnerKey(parms.ownerKey);
		journal.setDisplayName(parms.journalDisplayName);
		journal.setJournalFormatVersion("1.0");
		journal.setTractionVersion("7.1");
		journal.setCreateUserName(parms.adminUser);
		journal.setRecordTime(getJournalCreationDate());
		repmgr.storeObject(journal);
		repmgr.flush();		
	}

	private void createGlobalProject(String id) {
		// The "*GLOBAL*" name must stay as it is: the IdFixerUpper queries find the global project
		// by that exact name.
		this.global = JpaProject.newProject("*GLOBAL*", -126);
		if(id != null) global.setObjectId(id);
		repmgr.storeObject(global);
		repmgr.flush();
	}

	private void createServerAdminGroup(String id, String encoding) {
		assert id != null;
		assert encoding != null;
		
		GroupProperty grp = getServerAdminsGroup();
		// The group id comes from the server's administrators group property.
		admin = repmgr.getUserManager().createServerAdministrators(grp.getId());
		if(id != null) admin.setObjectId(id);
		if(encoding != null) admin.setEncoding(encoding);
		repmgr.storeObject(admin);
		repmgr.flush();
	}
	
	private void createServerAdminGroup() {
		GroupProperty grp = getServerAdminsGroup();
		admin = repmgr.getUserManager().createServerAdministrators(grp.getId());
		repmgr.storeObject(admin);
		repmgr.flush();
	}
	
	/**
	 * A null id leaves the object id that createEveryone assigned.
	 */
	private void createEveryoneGroup(String id) {
		everyone = repmgr.getUserManager().createEveryone();
		if (id != null) everyone.setObjectId(id);
		repmgr.storeObject(everyone);
		repmgr.flush();
	}

	private void createVisitorUser(String id) {
		this.visitor = repmgr.getUserManager().createVisitor();
		onCreateBuiltInUser(id, visitor);
	}
	
	private void createOwnerUser(String id) {
		this.owner = repmgr.getUserManager().createOwner();
		onCreateBuiltInUser(id, owner);
	}

	private void createSuperUser(String id) {
		this.superuser = repmgr.getUserManager().createSuperuser();
		onCreateBuiltInUser(id, superuser);
	}

	/**
	 * Requires everyone to be set: each built-in user's principal joins that group before the
	 * flush.
	 */
	private void onCreateBuiltInUser(String id, JpaUser builtIn) {
		if (id != null) builtIn.setObjectId(id);
		repmgr.storeObject(builtIn);
		everyone.addMember(builtIn.getPrincipal());
		repmgr.updateObject(everyone);
		repmgr.flush();		
	}

	private void createPrincipalPerms(JpaPrincipal principal, JpaProject project, String permStr)
	{
		// A null or blank permission string adds nothing. Otherwise each character is one
		// permission code: "xy" stores up to two rows, and codes with no matching permission are
		// only reported on stdout.
		if (StringUtils.isBlank(permStr)) {
			return;
		}
		PermissionManager permmgr = repmgr.getPermissionManager();
		for (int i=0; i < permStr.length(); i++) {
			char code = permStr.charAt(i);
			JpaPermission perm = permmgr.getPermissionByCode(code);
			if (perm == null) {
				System.out.println("+++++++++++++++++ WARNING ++++++++++++++");
				System.out.println("createAllowPerms - No Permission found for code: " + code);
				System.out.println("+++++++++++++++++ WARNING ++++++++++++++");
			}
			else {
				JpaPrincipalPermission pperm = new JpaPrincipalPermission(project, principal, perm);
				// A failed store is logged and the loop carries on with the next code, so one bad
				// row does not stop the rest.
				try {
					repmgr.storeObject(pperm);
				} catch (Exception ex) {
					Debug.jpa.println("createAllowPerms caught " + ex.getMessage());
				}
			}
		}//for
	}//createPrincipalPerms()
	
	/**
	 * Rebuilds the tsi_generated_id table from the current maximum ids.
	 */
	public static  class IdFixerUpper
	{
		/**
		 * Clears the table so the inserts below start from empty rather than adding duplicate
		 * rows.
		 */
		static String DEL_ID = "delete from tsi_generated_id"; 
		/**
		 * One 'E' row per project: the highest entry id in that project.
		 */
		static String INS_E = "insert into tsi_generated_id(object_id, id_type, current_id) "
				+ "select b.object_id, 'E', max(entry_id) from tsi_id a, tsi_project b "
				+ "where a.project_id = b.project_id group by b.object_id"; 
		/**
		 * Single 'U' and 'P' rows keyed to the global project, holding the highest user id and the
		 * highest project id; "dual" makes them one-row selects.
		 */
		static String INS_U = " insert into tsi_generated_id(object_id, id_type, current_id) "
				+ "select (select object_id from tsi_project where name = '*GLOBAL*'), 'U', "
				+ "(select max(user_id) from tsi_user) from dual"; 
		static String INS_P = "insert into tsi_generated_id(object_id, id_type, current_id) "
				+ "select (select object_id from tsi_project where name = '*GLOBAL*'), 'P', "
				+ "(select max(project_id) from tsi_project) from dual"; 
		/**
		 * 'L' and 'N' rows per project take the highest of the low 32 bits of each id; for
		 * example, 4294967297 is counted as 1.
		 */
		static String INS_L = "insert into tsi_generated_id(object_id, id_type, current_id) "
				+ "select project_id, 'L', max(bitand(4294967295, label_id)) from tsi_label group by project_id "; 
		static String INS_N = "insert into tsi_generated_id(object_id, id_type, current_id) "
				+ "select project_id, 'N', max(bitand(4294967295, name_id)) from tsi_name group by project_id ";
		
		/**
		 * Runs the delete and the five inserts in one transaction of its own, in that order, so
		 * the table is never committed half rebuilt.
		 */
		public static void reset(RepositoryManager repmgr) {
			repmgr.startTransaction();
			EntityManager em = repmgr.getEntityManager();
			Query del = em.createNativeQuery(DEL_ID);
			Query ins_e = em.createNativeQuery(INS_E);
			Query ins_u = em.createNativeQuery(INS_U);
			Query ins_p = em.createNativeQuery(INS_P);
			Query ins_l = em.createNativeQuery(INS_L);
			Query ins_n = em.createNativeQuery(INS_N);
			del.executeUpdate();
			ins_e.executeUpdate();
			ins_u.executeUpdate();
			ins_p.executeUpdate();
			ins_l.executeUpdate();
			ins_n.executeUpdate();
			repmgr.commitTransaction();
		}//reset
	}//class
		
	/**
	 * Null records are skipped, which leaves a gap in recordOrder rather than shifting the later
	 * records. The entry id is set only for entry records and is otherwise 0.
	 */
	private void log( JournalRecord record, int recordOrder ) {
		if (record == null) {
			return;
		}
		JpaInitRecordLog log = new JpaInitRecordLog();
		String xmlstr = xml.save(record);
		Date recordDate = record.date;
		int userId = record.user.id;
		String recordId = JdbcUtil.newIdString();
		String recordType = record.getClass().getSimpleName();
		// The project id is worked out by DbRecordLogger from the record itself.
		long projectId = DbRecordLogger.getProjectId(record);
		int entryId = 0;
		if (record instanceof EntryRecord) {
			EntryRecord entryRecord = (EntryRecord)record;
			entryId = entryRecord.tractionId.entry;
		}	
		log.setId(recordId);
		log.setRecordDate(recordDate);
		log.setUserId(userId);
		log.setRecordContent(xmlstr);
		log.setProjectId(projectId);
		log.setRecordType(recordType);
		log.setEntryId(entryId);
		log.setRecordOrder(recordOrder);
		repmgr.storeObject(log);
	}//log

	private void logAll() {
		
		// The project, user and entry records are built only when their objects exist; the global,
		// journal and settings records are always built.
		JournalCreationRecord journalRec = getJournalRecord();		
		NewProjectRecord projectRec = null;
		if (initialProject != null) {
			projectRec = getProjectRecord(initialProject);
		}
		NewProjectRecord globalRec = getProjectRecord(global);
		NewUserRecord userRec = null;
		if (firstUser != null) {
			userRec = getNewUserRecord();
		}
		NewContentEntryRecord entryRec = null;
		if (initialEntry != null) {
			entryRec = getEntryRecord();	
		}
		JournalSettingsChangeRecord settingsRec = getJournalSettingsChangeRecord();
		
		// save these to the init record log table...
		log(journalRec, 1);
		log(userRec, 2);
		log(globalRec, 3);
		log(projectRec, 4);
		log(initialProjectLabels, 5);
		log(entryRec, 6);
		log(settingsRec, 7);	
	}//logAll

	/**
	 * Describes the journal as it now is: stored metadata, ids of the built-in project and users,
	 * and server ACLs as "acl_data".
	 */
	JournalCreationRecord getJournalRecord() {
		JournalCreationRecord record = new JournalCreationRecord();
		record.user = userfield();
		record.date = journal.getRecordTime();
		record.uuid = journal.getObjectId();
		record.tractionMetadata = new TractionEnvironmentJournalCreationMetadata(
				journal.getLicenseId(),
				journal.getOwnerKey(),
				journal.getJournalFormatVersion(),
				journal.getTractionVersion());
		record.displayName = journal.getDisplayName();
		record.globalProject = new NewProjectRecord();
		record.globalProject.newProject = ProjectField.global(global.getObjectId());
		record.visitorUser = new NewUserRecord();
		record.visitorUser.newUser = UserField.visitor(visitor.getObjectId());
		record.ownerUser = new NewUserRecord();
		record.ownerUser.newUser = UserField.owner(owner.getObjectId());
		record.superUser = new NewUserRecord();
		record.superUser.newUser = UserField.superuser(superuser.getObjectId());
		setJournalRecordAcls(record);
		return record;
	}

	/**
	 * Mirrors what createInitialProject stored: entry number 1, always published, the original
	 * content and tokens, and whatever operation tokens the entry holds.
	 */
	private NewContentEntryRecord getEntryRecord() {
		NewContentEntryRecord record = new NewContentEntryRecord();
		record.date = initialEntry.getRecordTime();
		record.displayDate = initialEntry.getDisplayTime();
		record.user = userfield();
		record.tractionId = new TractionIdField();
		record.tractionId.project = new ProjectField();
		record.tractionId.project.uuid = initialProject.getObjectId();
		record.tractionId.project.id = initialProject.getProjectId();
		record.tractionId.project.name = initialProject.getName();
		record.tractionId.entry = 1;
		record.uuid = initialEntry.getObjectId();
		record.content = initialEntryContent;
		record.published = true;
		record.tokenizedItemList = new TokenizedItemList(initialEntryItems);
		List<? extends Token> toks = initialEntry.getOperationTokensAsList();
		if (toks != null) {
			record.operationTokens = new ArrayList<>(toks);
		}
		// The user field is replaced with one holding only the first user's name and id, without a
		// uuid.
		record.user = new UserField();
		record.user.name = firstUser.getName();
		record.user.id = firstUser.getUserId();
		return record;
	}

	/**
	 * Snapshots every property staged on the journal updater, dated now and not at creation.
	 */
	private JournalSettingsChangeRecord getJournalSettingsChangeRecord() {
		JournalSettingsChangeRecord record = new JournalSettingsChangeRecord();
		record.user = userfield();
		record.date = new Date();
		record.journalUuid = journal.getObjectId();
		record.settingsChanges = new HashMap<>();
		for (String key : journalUpdater().getPropertyNames()) {
			record.settingsChanges.put(key, journalUpdater().getProperty(key));
		}
		return record;
	}

	/**
	 * With no first user yet, returns an empty field with uuid, name and id left at their
	 * defaults.
	 */
	private final UserField userfield() {
		UserField field = new UserField();
		if (this.firstUser != null) {
			field.uuid = this.firstUser.getObjectId();
			field.name = this.firstUser.getName();
			field.id = firstUser.getUserId();
		}
		return field;
	}
	
	/**
	 * Copies the project's properties, then setProjectRecordAcls replaces the settings map with
	 * one that holds only "acl_data".
	 */
	private final NewProjectRecord getProjectRecord(JpaProject project) {
		NewProjectRecord record = new NewProjectRecord();
		record.user = userfield();
		record.date = project.getRecordTime();
		record.newProject = new ProjectField(project.getProjectId(), project.getName(), project.getObjectId());
		record.displayName = project.getDisplayName();
		record.active = true;
		record.isDraftEnabled = true;
		record.settings = new HashMap<>();
		for (String key : project.getPropertyNames()) {
			record.settings.put(key, project.getProperty(key));
		}
		record.labelNames = new ArrayList<>();
		setProjectRecordAcls(record);
		return record;
	}
	
	/**
	 * Joins the ACL entries' string forms with commas: entries "a" and "b" give "a,b", and an
	 * empty list gives "".
	 */
	private void setProjectRecordAcls(NewProjectRecord record) {
		List<AclEntryProperty> acls = getProjectAcls();
		HashMap<String,String> settings = new HashMap<>();
		StringBuilder bld = new StringBuilder();
		boolean first = true;
		for(AclEntryProperty acl : acls) {
			if (first) first = false;
			else bld.append(",");
			bld.append(acl.toString());
		}
		settings.put("acl_data", bld.toString());
		record.settings = settings;
	}
	
	/**
	 * Same joining as setProjectRecordAcls, but with server ACLs, and the result replaces the
	 * journal settings map.
	 */
	private void setJournalRecordAcls(JournalCreationRecord record) {
		List<AclEntryProperty> acls = getServerAcls();
		Map<String,String> settings = new HashMap<String,String>();
		StringBuilder bld = new StringBuilder();
		boolean first = true;
		for(AclEntryProperty acl : acls) {
			if (first) first = false;
			else bld.append(",");
			bld.append(acl.toString());
		}
		settings.put("acl_data", bld.toString());
		record.journalSettings = settings;
	}

	/**
	 * Create and save the first user together with its principal, which is
	 * added to the administrators and everyone groups.
	 */
	private final PutProperty getFirstUserInfo(String name, String pw, int uid, String principalEncoding)
	{
		// Requires admin and everyone to exist: the new principal joins both groups before the
		// groups are updated.
		this.firstUser =  new JpaUser(name);
		PasswordField pwField = PasswordUtil.getPasswordField(pw);
		firstUser.setPasswordHash(pwField.hash);
		firstUser.setPasswordHashVersion(pwField.version);
		firstUser.setUserId(uid);
		firstUser.setRecordTime(new Date());
		JpaPrincipal prin = new JpaPrincipal(name, 'U');
		prin.setEncoding(principalEncoding);
		repmgr.storeObject(prin);
		admin.addMember(prin);
		everyone.addMember(prin);
		firstUser.setPrincipal(prin);
		repmgr.storeObject(firstUser);
		repmgr.updateObject(everyone);
		repmgr.updateObject(admin);
		
		// Returns the first user's updater so the caller can stage further user properties, which
		// finalizeUpdaters merges later.
		return firstUserUpdater();		
	}

	/**
	 * Rebuilds the first user's creation record from the stored user: the hash and version, not a
	 * plain password, and all of its properties.
	 */
	private final NewUserRecord getNewUserRecord() {
		NewUserRecord record = new NewUserRecord();
		record.date = firstUser.getRecordTime();
		record.user = userfield();
		record.newUser = userfield();
		record.active = true;
		record.password = new PasswordField(
				firstUser.getPasswordHash(),
				firstUser.getPasswordHashVersion());
		record.forcePasswordChange = false;
		record.settings = new HashMap<String,String>();
		record.principalEncoding = firstUser.getPrincipal().getEncoding();
		for (String key : this.firstUser.getPropertyNames()) {
			record.settings.put(key, firstUser.getProperty(key));
		}
		return record;
	}

	private SimpleJdbcParameters getRebuildSourceJdbc(GetProperty props) {
		// Reads the "jdbc_rebuild" namespace and requires a usable driver there.
		return SimpleJdbcParameters.loadRequiredInstanceForDriver(props.getNamespace("jdbc_rebuild"));
	}

	@SuppressWarnings("unused")
	private List<JournalRecord> getInitLogRecords(SimpleJdbcParameters jdbc) throws SQLException {
		ArrayList<JournalRecord> records = new ArrayList<>();
		StringBuilder buf = new StringBuilder();
		buf.append("select record_content ");
		buf.append("from tsi_record_log_init ");
		buf.append("order by record_order asc ");
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			// Result set, statement and connection are released in finally, in reverse order of
			// opening, even if a record fails to parse.
			conn = this.getConnection(jdbc);
			stmt = conn.createStatement();
			rs = stmt.executeQuery(buf.toString());
			while(rs.next()) {
				String content = rs.getString(1);
				JournalRecord record = xml.load(content);
				records.add(record);
			}
		} finally {
			JdbcUtil.closeResultSet(rs);
			JdbcUtil.closeStatement(stmt);
			JdbcUtil.releaseConnection(conn);
		}
		return records;
	}

	private Connection getConnection(SimpleJdbcParameters jdbc) throws SQLException {
		return jdbc.getConnection();
	}

	/**
	 * Replays logged label additions onto initialProject, keeping each label's stored id and type,
	 * so ids match the originals.
	 */
	private void createProjectLabels(LabelNameManagementRecord labelRec) {
		if (labelRec.additions == null) {
			return;
		}
		for ( NewLabelNameRecord record : labelRec.additions ) {
			makeLabel(initialProject, record.labelName.name, record.active, record.labelName.id, LabelType.fromString(record.labelName.typeName));
		}		
	}

	private final void saveJournalProps() {
		// Keeps the instance returned by the manager; a null result is turned into a runtime
		// exception.
		this.journal = repmgr.updateObject(this.journal);
		if (this.journal == null) {
			throw new TractionRuntimeException();
		}
	}


}//class
