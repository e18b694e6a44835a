package com.bralatix.sigreq;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.AbstractUserSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CollectionUserSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateType;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalCacheFiller;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.iter.ConcatenatedEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.DateUtil;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.event.AsyncPrincipalCacheInitializeEvent;
import core.traction.event.AsyncPrincipalCacheRefreshEvent;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.admin.event.BaseJournalChangeListener;
import core.traction.journal.admin.event.BaseProjectChangeListener;
import core.traction.journal.admin.event.BaseUserChangeListener;
import core.traction.journal.admin.event.BatchUserPrincipalChangeEvent;
import core.traction.journal.admin.event.JournalChangeListener;
import core.traction.journal.admin.event.JournalEventManager;
import core.traction.journal.admin.event.ProjectActiveChangeEvent;
import core.traction.journal.admin.event.ProjectChangeListener;
import core.traction.journal.admin.event.ProjectCreateEvent;
import core.traction.journal.admin.event.ProjectDeleteEvent;
import core.traction.journal.admin.event.ProjectEventManager;
import core.traction.journal.admin.event.PropertyChangeEvent;
import core.traction.journal.admin.event.UserActiveChangeEvent;
import core.traction.journal.admin.event.UserChangeListener;
import core.traction.journal.admin.event.UserCreateEvent;
import core.traction.journal.admin.event.UserEventManager;
import core.traction.journal.admin.event.UserPrincipalChangeEvent;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.sdk.VisibleProjectsImpl;
import core.traction.sdk.util.ImportTaskManager;
import core.traction.sdk.util.Importer;
import core.traction.sdk.util.SecurityExceptionUtil;
import core.traction.server.background.AsyncPrincipalCacheFiller;
import core.traction.util.task.RequestTaskService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.ConcurrentException;
import org.apache.commons.lang3.concurrent.LazyInitializer;

import tsi.admin.ServerAdmin;
import tsi.http.TsiServletRequest;
import tsi.config.ConfigurationManager;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.admin.principal.TractionUser;
import tsi.sdk.props.GroupProperty;
import tsi.sdk.settings.GroupSelect;

public final class SignatureRequirementUtil {

  private static final String SDL_SPEC_REIMPORT_GROUPS = "com.bralatix.sdl.sigreq.schema#update-groups";
  private static final String SDL_SPEC_PRINCIPALS_MIGRATED = "com.bralatix.sdl.sigreq.schema#principals-migrated";

  /**
   * The entry class name of entries that represent requests for signature requirements.
   */
  public static final String ENTRY_CLASS_NAME_SIGNATURE_REQUIREMENT = "sigreq";
  
  /**
   * The entry class name of entries that represent signatures.
   */
  public static final String ENTRY_CLASS_NAME_SIGNATURE = "sig";

  /**
   * The index entry type name that should be used for signature requirements.
   */
  public static final String INDEX_ENTRY_TYPE_NAME_SIGNATURE_REQUIREMENT = "sigreq";
  
  /**
   * The index entry type name that should be used for signatures.
   */
  public static final String INDEX_ENTRY_TYPE_NAME_SIGNATURE = "sig";
  
  /**
   * The journal property used to hold a list of signature requirement types.
   */
  public static final String JOURNAL_PROP_NAME_SIGNATURE_REQUIREMENT_TYPES = "sigreq_types";
  
  /**
   * The name of the primary direction reference verb that means that one entity "requires" a signature of another.
   */
  public static final String REFERENCE_VERB_REQUIRES_SIGNATURE = "sigreq";
  
  /**
   * The "signs" reference verb points from a signature entry to the entry that was signed.
   */
  public static final String REFERENCE_VERB_SIGNS = "signs";
  
  /**
   * The SDL sub-rapid selector path to get the label name of the {@link Entry.Label} that represents a requirement that has been "responded to" by a signature.
   * This label is used from the perspective of the requirement, not the target of the requirement.
   */
  public static final String REFERENCE_VERB_SIGREQ_RESPONSE_LABEL_NAME_RS = "+:response:sigreq";
  
  /**
   * The sub-rapid selector path to get the label name of the {@link Entry.Label} that represents a relationship back to a requirement that has been "responded to" by a signature.
   * This label is used from the perspective of the signature entry, not the target of the requirement.
   */
  public static final String REFERENCE_VERB_SIGNS_RESPONSE_LABEL_NAME_RS = "+:response:signs";
  
  /**
   * The sub-rapid selector token used inside signature request labels used as a placeholder for the title of the document that was signed.
   */
  public static final String SIGNATURE_TITLE_TOKEN_RS = "[[ /token sig_title ]]";
  
  /**
   * The journal property that represents a group of Principals which is allowed to create signature requirements.
   */
  private static final String JOURNAL_PROP_NAME_SIGNATURE_REQUIREMENT_CREATORS = "sigreq_creators_group";
  
  /**
   * The project property that represents a group of Principals which should "by default" be set as supervisors for Signature Requirements.
   */
  private static final String PROJECT_PROP_NAME_SIGNATURE_REQUIREMENT_DEFAULT_SUPERVISORS_GROUP = "sigreq_default_supervisors_group";
  
  /**
   * The project property that represents a project to use for "Request a Signature" entries posted following signature requirement setup.
   */
  private static final String PROJECT_PROP_NAME_SIGREQ_DEFAULT_PROJECT = "sigreq_default_sigreq_project";
  
  /**
   * The project property that represents a project to use for signature entries.
   */
  private static final String PROJECT_PROP_NAME_SIG_DEFAULT_PROJECT = "sigreq_default_sig_project";
  
  /**
   * The entry user role name for supervisors.
   */
  public static final String ENTRY_USER_ROLE_NAME_SIGREQ_SUPERVISORS = "sigreq_supervisors";
  
  /**
   * The entry user role name for signers.
   */
  public static final String ENTRY_USER_ROLE_NAME_SIGREQ_SIGNERS = "sigreq_signers";
  
  /**
   * The Entry property that represents a group of Principals that can supervise a signature requirement.
   */
  public static final String ENTRY_PROP_NAME_SIGREQ_SUPERVISORS = "sigreq_supervisors";
  
  /**
   * The Entry property that represents a group of Principals that can sign a signature requirement.
   */
  public static final String ENTRY_PROP_NAME_SIGREQ_SIGN_BY = "sigreq_signby";
  
  /**
   * The Entry property that represents the signature requirement type.
   */
  public static final String ENTRY_PROP_NAME_SIGREQ_TYPE = "sigreq_type";
  
  /**
   * The Entry property holding the number of days before the due date at which signature collection starts.
   */
  public static final String ENTRY_PROP_NAME_SIGREQ_REMIND = "sigreq_remind";
  
  /**
   * The name of the entry property containing the ID of the user who signed the signature entry. If it is missing or invalid,
   * the signature entry author is taken as the signer.
   */
  public static final String ENTRY_PROPERTY_NAME_SIGNING_USER_ID = "userid";
  
  /**
   * The server property to enable/disable signature credentials (username/password).
   */
  private static final String SERVER_PROP_NAME_SIGNATURE_REQUIRES_CREDENTIALS = "sigreq_sig_requires_credentials";
  
  /**
   * Name of the importer used for a full signature requirements re-import.
   */
  public static final String IMPORTER_NAME = "sigreq";
  
  /**
   * The name of the {@link DateType} used to mark dates corresponding to the start of the signature collection period.
   */
  public static final String STANDARD_DATE_NAME_SIGREQ_COLLECTION_START = "sigreq_collection_start";
  
  /**
   * A date type that is only computed, never read from or written to entries: getters return null
   * and apply methods throw.
   */
  public static final DateType STANDARD_DATE_SIGREQ_COLLECTION_START = new DateType(){

    @Override
    public final String getName() {return STANDARD_DATE_NAME_SIGREQ_COLLECTION_START;}
    
    @Override
    public final UTCDisplayDate getDateFromEntry(Entry entry) {return null;}
    
    @Override
    public final UTCDisplayDate getDateFromNewEntry(NewEntry edit) {return null;}
    
    @Override
    public final UTCDisplayDate getDateFromProperties(EntryClass entryClass, GetProperty props) {return null;}
    
    @Override
    public final boolean canBeAuthored() {return false;}
    
    @Override
    public final void applyToEntry(NewContentEntry edit, UTCDisplayDate date) {throw new UnsupportedOperationException();}
    
    @Override
    public final void applyToProperties(EntryClass entryClass, GetPutProperty props, UTCDisplayDate date) {throw new UnsupportedOperationException();}
    
  };
  
  private static final AtomicBoolean initialized = new AtomicBoolean(false);
  
  private static final AtomicBoolean groupsReimportRequired = new AtomicBoolean(false);
  private static final AtomicBoolean fullReimportRequired = new AtomicBoolean(false);
  
  private static volatile TypesFactory typesFactory;
  

  private static final class SignatureRequirementsUserChangesListener<D, U extends User_> extends BaseUserChangeListener<D, U> {
    
    @Override
    public final void created(U source, UserCreateEvent<D> e) {
      Principal principal = source.getPrincipalImpl();
      // Only users whose principal is not native trigger a groups re-import.
      if(principal != null && !principal.getType().isNative()) {
        requireGroupsReimport();
      }
    }
    
    @Override
    public final void activeChanged(U source, UserActiveChangeEvent<D> e) {
      requireGroupsReimport();
    }
    
  }
  
  
  private static final class SignatureRequirementsProjectChangesListener<D, P extends Project_> extends BaseProjectChangeListener<D, P> {
    
    @Override
    public final String toString() {
      return "Signature Requirements project groups change listener";
    }
    
    @Override
    public final void propertyChanged(P source, PropertyChangeEvent<D> e) {
      // Only a change to the namespaced groups property matters here; other project property
      // changes are ignored.
      if(SimplePropertyNameMapper.ns("groups", "data").equals(e.getName())) {
        requireGroupsReimport();
      }
    }
    
    @Override
    public final void created(P source, ProjectCreateEvent<D> e) {
      requireGroupsReimport();
    }
    
    @Override
    public final void activeChanged(P source, ProjectActiveChangeEvent<D> e) {
      requireGroupsReimport();
    }
    
    @Override
    public final void deleted(P source, ProjectDeleteEvent<D> e) {
      // Deleting a project needs a full re-import, not just a groups re-import.
      requireFullReimport();
    }
    
  }
  
  
  private static final class SignatureRequirementsJournalChangesListener<D, J extends JournalInfo<J>> extends BaseJournalChangeListener<D, J> {
    
    @Override
    public final String toString() {
      return "Signature Requirements journal groups change listener";
    }
    
    @Override
    public final void propertyChanged(J source, PropertyChangeEvent<D> e) {
      if(SimplePropertyNameMapper.ns("groups", "data").equals(e.getName())) {
        requireGroupsReimport();
      } else if(JOURNAL_PROP_NAME_SIGNATURE_REQUIREMENT_TYPES.equals(e.getName())) {
        // A change to the type list rebuilds the types in a separate thread as the super user.
        RequestTaskService.enqueueInSeparateThreadAsUser(Engine.atoms.getSuperUser(), SIGNATURE_REQUIREMENT_TYPES_INITIALIZER);
      }
    }

  }
  

  private static final class TypesFactory{
    
    private final Map<String, SignatureRequirementType> types;
    
    private TypesFactory(Map<String, SignatureRequirementType> types) {
      this.types = types;
    }
    
    public final List<SignatureRequirementType> all() {
      return new ArrayList<SignatureRequirementType>(types.values());
    }
    
    public final SignatureRequirementType get(String typeName) {
      // Lookup is case-insensitive because keys are stored lower-cased; an unknown or null name
      // yields null.
      return types.get(StringUtils.lowerCase(typeName));
    }
    
    /**
     * Unknown names are dropped, so the result can be shorter than the input and follows the input
     * order.
     */
    public final List<SignatureRequirementType> get(Iterable<String> typeNames) {
      List<SignatureRequirementType> ret = new ArrayList<SignatureRequirementType>();
      for(String typeName : typeNames) {
        SignatureRequirementType type = get(StringUtils.lowerCase(typeName));
        if(type != null) {
          ret.add(type);
        }
      }
      return ret;
    }
    
  }
  
  
  public static final Entry.UserRole ENTRY_USER_ROLE_SUPERVISORS = new Entry.UserRole(){
    
    @Override
    public final String getName() {
      return ENTRY_USER_ROLE_NAME_SIGREQ_SUPERVISORS;
    }
    
    @Override
    public final UserSet getUsersForEntry(Entry entry) {
      return getSupervisorUsers(entry);
    }
    
  };
  
  public static final Entry.UserRole ENTRY_USER_ROLE_SIGNERS = new Entry.UserRole(){
    
    @Override
    public final String getName() {
      return ENTRY_USER_ROLE_NAME_SIGREQ_SIGNERS;
    }
    
    @Override
    public final UserSet getUsersForEntry(Entry entry) {
      return getSignByUsers(entry);
    }
    
  };
  
  private static final LazyInitializer<SignatureLog> sigLog = new LazyInitializer<SignatureLog>() {
    
    @Override
    public final String toString() {
      return "signature log";
    }
    
    @Override
    protected final SignatureLog initialize() {
      return new SignatureLog();
    }
    
  };
  
  
  public static final Consumer<Context> SIGNATURE_REQUIREMENT_TYPES_INITIALIZER = new Consumer<Context>() {
    
    @Override
    public final String toString() {
      return "Signature Requirement Types Initializer";
    }
    
    @Override
    public final void accept(Context context) {
      initTypes();
    }
    
  };
  
  /**
   * Handles principal cache and principal change events.
   */
  private static final Object PRINCIPAL_CHANGES_LISTENER = new Object() {
    
    @Subscribe
    public final void onAsyncPrincipalCacheInitialize(AsyncPrincipalCacheInitializeEvent event) {
      requestPrincipalCacheFillHandler(event.getRequestedFreshness());
    }
    
    @Subscribe
    public final void onAsyncPrincipalCacheRefresh(AsyncPrincipalCacheRefreshEvent event) {
      requestPrincipalCacheFillHandler(event.getRequestedFreshness());
    }
    
    @Subscribe
    public final void onUserPrincipalChanged(UserPrincipalChangeEvent<?> e) {
      // Principal changes made during a principal migration are ignored; the batch event then
      // handles the migration as a whole.
      if(Engine.journal.isInPrincipalMigration() == false) {
        Debug.logInfo("SigReq: Requesting full re-import");
        fullReimportRequired.set(true);
      }
    }
    
    @Subscribe
    public final void onBatchUserPrincipalChangeEvent(BatchUserPrincipalChangeEvent event) {
      requestPrincipalMigrationHandler();
    }
    
  };
  
  
  private static final SignatureRequirementsUserChangesListener USER_CHANGES = new SignatureRequirementsUserChangesListener();
  
  private static final SignatureRequirementsProjectChangesListener PROJECT_CHANGES = new SignatureRequirementsProjectChangesListener();
  
  private static final SignatureRequirementsJournalChangesListener JOURNAL_CHANGES = new SignatureRequirementsJournalChangesListener();
  

  public static final NewRelationship getRelationshipForRequirement(Entry target) {
    Context context = target.getContext();
    return context.getSdkFactory().createNewRelationship(LabelType.RESPONSE.getRapidSelectorFormattedLabelName(null, REFERENCE_VERB_REQUIRES_SIGNATURE, true), target.getTractionId().getName());
  }
  
  
  private static final <D, P extends Project_> void addUserChangeListeners() {
    SignatureRequirementUtil.<D, User_>userEventsManager().addUserChangeListener(ImmutableSet.of(), SignatureRequirementUtil.<D, User_>userChangeListener());
  }
  
  
  @SuppressWarnings("unchecked")
  private static final <D, U extends User_> UserEventManager<D, U> userEventsManager() {
    return (UserEventManager<D, U>) ServerAdmin.getJournalInfo().admin().getUserManager().events();
  }
  
  
  @SuppressWarnings("unchecked")
  private static final <D, U extends User_> UserChangeListener<D, U> userChangeListener() {
    return USER_CHANGES;
  }
  
  
  private static final <D, P extends Project_> void addProjectChangeListeners() {
    SignatureRequirementUtil.<D, Project_>projectEventsManager().addProjectChangeListener(ImmutableSet.of(SimplePropertyNameMapper.ns("groups", "data")), SignatureRequirementUtil.<D, Project_>projectChangeListener());
  }
  
  
  @SuppressWarnings("unchecked")
  private static final <D, P extends Project_> ProjectEventManager<D, P> projectEventsManager() {
    return (ProjectEventManager<D, P>) ServerAdmin.getJournalInfo().admin().getProjectManager().events();
  }
  
  
  private static final <D, P extends Project_> ProjectChangeListener<D, P> projectChangeListener() {
    return PROJECT_CHANGES;
  }
  

  private static final <D, J extends JournalInfo<J>> void addJournalChangeListeners() {
    SignatureRequirementUtil.<D, J>journalEventsManager().addJournalChangeListener(ImmutableSet.of(SimplePropertyNameMapper.ns("groups", "data"), JOURNAL_PROP_NAME_SIGNATURE_REQUIREMENT_TYPES), SignatureRequirementUtil.<D, J>journalChangeListener());
  }
  
  
  @SuppressWarnings("unchecked")
  private static final <D, J extends JournalInfo<J>> JournalEventManager<D, J> journalEventsManager() {
    return (JournalEventManager<D, J>) ServerAdmin.getJournalInfo().admin().getJournalManager().events();
  }
  
  
  private static final <D, J extends JournalInfo<J>> JournalChangeListener<D, J> journalChangeListener() {
    return JOURNAL_CHANGES;
  }
  
  
  /**
   * Only the first call initializes; later calls return at once even if the first call is still
   * running or failed part way.
   */
  public static final void init() {
    if(initialized.getAndSet(true)) {
      return;
    }
    // Types are loaded before listeners are registered, so a type-list change event cannot run
    // before the first initialization.
    initTypes();
    registerInternalEventListeners();
  }
  
  
  private static final void registerInternalEventListeners() {
    addUserChangeListeners();
    addProjectChangeListeners();
    addJournalChangeListeners();
    Engine.events.register(PRINCIPAL_CHANGES_LISTENER);
  }
  
  
  /**
   * Initializes the configured signature requirement types.
   */
  public static final void initTypes() {
    // Replaces the whole factory at once through the volatile field, so readers see either the old
    // or the new set of types, never a half-built map.
    typesFactory = new TypesFactory(getInitTypesMap());
  }
  
  
  /**
   * Change events during a principal migration do not flag a re-import.
   */
  private static final void requireGroupsReimport() {
    if(Engine.journal.isInPrincipalMigration() == false) {
      groupsReimportRequired.set(true);
    }
  }
  
  
  private static final void requireFullReimport() {
    if(Engine.journal.isInPrincipalMigration() == false) {
      fullReimportRequired.set(true);
    }
  }
  
  
  /**
   * Creates the signature log on first use; an initialization failure is rethrown unchecked.
   */
  private static final SignatureLog sigLog() {
    try {
      return sigLog.get();
    } catch(ConcurrentException e) {
      throw new IllegalStateException(e);
    }
  }
  
  
  private static final Map<String, SignatureRequirementType> getInitTypesMap() {
    Map<String, SignatureRequirementType> map = new LinkedHashMap<String, SignatureRequirementType>();
    for(String name : getSignatureRequestTypeNames()){
      // Names are stored lower-cased so lookups ignore case; names that differ only in case
      // collapse to the last one configured.
      name = StringUtils.lowerCase(name);
      SignatureRequirementType type = new SignatureRequirementType(getSignatureRequestTypeConfiguration(name));
      map.put(name, type);
    }
    return map;
  }
  
  
  /**
   * Returns the type corresponding to the specified name, or null if no matching type could be found.
   * 
   * @param typeName the type name.
   * 
   * @return the type corresponding to the specified name, or null if no matching type could be found.
   * 
   * @throws ConfigurationException if the signature requirement types failed to initialize.
   */
  public static final SignatureRequirementType getType(String typeName) {
    checkInitX();
    return typesFactory.get(typeName);
  }
  
  
  public static final boolean signatureRequiresUserCredentials(Context context) {
    // Credentials are required only when the user's principal can check supplied credentials and
    // the server setting, on by default, is enabled.
    if(context.getPersonal().getPrincipal().canCheckUserSuppliedCredentials() && context.getServer().getSettings().getBooleanProperty(SERVER_PROP_NAME_SIGNATURE_REQUIRES_CREDENTIALS, true)) {
      return(true);
    }
    return(false);
  }
  
  
  public static final List<SignatureRequirementType> getAllTypes() {
    checkInitX();
    return(typesFactory.all());
  }
  
  
  public static final List<SignatureRequirementType> getTypes(Iterable<String> typeNames) {
    checkInitX();
    return(typesFactory.get(typeNames));
  }
  
  
  /**
   * Returns the configuration for the signature request type corresponding to the specified name.
   * 
   * @param name the name of the signature request type.
   * 
   * @return the configuration for the signature request type corresponding to the specified name.
   */
  private static final Configuration getSignatureRequestTypeConfiguration(String name) {
    return new SignatureRequirementTypeConfiguration(name);
  }
  
  
  /**
   * Parses the list of signature request types configured for the current journal.
   * 
   * @return the set of signature request type names configured for the current journal.
   */
  public static final Set<String> getSignatureRequestTypeNames() {
    Set<String> typeNames = new LinkedHashSet<String>();
    SimpleProperties.loadListSingleProperty(ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesWithDefaults(), JOURNAL_PROP_NAME_SIGNATURE_REQUIREMENT_TYPES, typeNames, false);
    return(typeNames);
  }
  
  
  /**
   * Returns the raw comma-separated list of signature requirement types stored in the {@link #JOURNAL_PROP_NAME_SIGNATURE_REQUIREMENT_TYPES} journal setting.
   * 
   * @return the raw comma-separated list of signature requirement types stored in the {@link #JOURNAL_PROP_NAME_SIGNATURE_REQUIREMENT_TYPES} journal setting.
   */
  public static final String getSignatureRequestTypeNamesRaw() {
    return SimpleProperties.loadString(ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesWithDefaults(), JOURNAL_PROP_NAME_SIGNATURE_REQUIREMENT_TYPES, "");
  }
  
  
  /**
   * Determines if the specified entry has any signed signature requirements.
   * 
   * @param context the context.
   * @param entry the entry.
   * 
   * @return true if the specified entry has any signed signature requirements, false otherwise.
   */
  public static final boolean hasSignedSignatureRequirements(Context context, Entry entry) {
    // Checks each requirement on the entry and stops at the first one with a signature.
    ReferenceIterator sigReqs = entry.getReferences().getReferences(REFERENCE_VERB_REQUIRES_SIGNATURE, Reference.DIRECTION_INCOMING);
    while(sigReqs.hasNext()) {
      if(hasSignatures(context, sigReqs.next().getTractionId())) {
        return true;
      }
    }
    return false;
  }
  
  
  /**
   * Determines if the entry with the specified ID has any signatures.
   * 
   * @param context the context.
   * @param entryId the entry ID.
   * 
   * @return true if the entity represented by the specified ID has any signatures, otherwise false.
   */
  public static final boolean hasSignatures(Context context, TractionId entryId) {
    try {
      return hasSignatures(context, context.getJournal().getEntry(entryId, context.getDefaultJournalRequest()));
    } catch(AuthenticationException | JournalException e) {
      Debug.logWarning(Debug.sdk, e, "Failed to load " + entryId + " to check for presence of signatures");
      return false;
    }
  }
  
  
  /**
   * Determines if the specified entry has any signature entry records.
   * 
   * @param context the context.
   * @param entry the entry.
   * 
   * @return true if the specified entry has any signature entry records, otherwise false.
   */
  public static final boolean hasSignatures(Context context, Entry entry) {
    return entry.getReferences().getReferences(REFERENCE_VERB_SIGNS, Reference.DIRECTION_INCOMING).hasNext();
  }
  
  
  /**
   * Returns the signature requirement relationship reference on the source signature entry.
   * 
   * @param entry the entry.
   * 
   * @return the signature requirement relationship reference on the source signature entry.
   */
  public static final Reference getSignatureRequirementForSignature(Entry entry) {
    // The outgoing direction follows the "signs" reference from the signature to its requirement,
    // unlike the incoming lookups used from the signed side.
    ReferenceIterator iter = entry.getReferences().getReferences(REFERENCE_VERB_SIGNS, Reference.DIRECTION_OUTGOING);
    if(iter.hasNext()) {
      return iter.next();
    }
    return null;
  }
  
  
  /**
   * Sets a variable in the specified scope that contains the given signature requirement types.
   * 
   * @param scope the scope in which the variable will be set.
   * @param varName the name of the variable to set.
   * @param types the signature requirement types.
   */
  public static final void setCurrentSignatureRequirementTypes(Scope scope, String varName, Iterable<? extends SignatureRequirementType> types) {
    scope.setVariable(varName, types);
  }
  
  
  /**
   * Returns the signed document entry's ID.
   * 
   * @param entry the signature entry.
   * 
   * @return the signed document entry's ID.
   */
  public static final TractionId getSignedDocumentId(Entry entry) {
    // A valid "lastdocid" property on the signature wins; Long.MIN_VALUE as the default makes the
    // ID invalid when the property is absent, falling through to the relationship lookup.
    TractionId fromEntryProp = Engine.atoms.getEntryId(SimpleProperties.loadLong(entry.getProperties(), "lastdocid", Long.MIN_VALUE));
    if(fromEntryProp.isValid()) {
      return fromEntryProp;
    }
    Reference sigReqRef = getSignatureRequirementForSignature(entry);
    if(sigReqRef == null) {
      Debug.logWarning("Cannot determine a signature requirement for the signature entry " + entry);
      return null;
    }
    try {
      Entry sigReq = entry.getJournalRequest().getContext().getJournal().getEntry(sigReqRef.getTractionId(), getMinimalJournalRequest(entry.getJournalRequest()));
      ReferenceIterator targetDocs = sigReq.getReferences().getReferences(REFERENCE_VERB_REQUIRES_SIGNATURE, Reference.DIRECTION_OUTGOING);
      if(targetDocs.hasNext()) {
        // The item part is removed so the caller gets the document's ID rather than an item within
        // it.
        return targetDocs.next().getTractionId().removeItem();
      } else {
        Debug.logWarning("Cannot determine a target document for the signature requirement entry " + sigReq);
      }
    } catch(Exception e) {
      Debug.logWarning(e, "There was an unexpected problem attempting to determine the target document for the signature requirement entry " + sigReqRef.getTractionId());
    }
    return null;
  }
  
  
  /**
   * Copies the request so the caller's request is not changed, then narrows it for a single lookup
   * by ID with draft preview on and search off.
   */
  private static final CJournalRequest getMinimalJournalRequest(CJournalRequest jrequest) {
    JournalRequest mod = jrequest.copy();
    mod.setVolume('t');
    mod.setDraftPreviewMode(true);
    mod.setSearchActive(false);
    return mod;
  }
  
  
  public static final void logSignature(Entry signatureEntry) throws IOException {
    sigLog().log(signatureEntry);
  }
  
  
  public static final void expungeLogFile() {
    sigLog().delete();
  }
  
  
  public static final Project getSignatureRequirementPostProject(Context context, TractionId targetId) {
    Project p = getDefaultPostProjectOrModerationProject(context, targetId, PROJECT_PROP_NAME_SIGREQ_DEFAULT_PROJECT);
    return p;
  }
  
  
  public static final Project getSignaturePostProject(Context context, TractionId sigReqTargetId) {
    Project p = getDefaultPostProjectOrModerationProject(context, sigReqTargetId, PROJECT_PROP_NAME_SIG_DEFAULT_PROJECT);
    return p;
  }
  
  
  private static final Project getDefaultPostProjectOrModerationProject(Context context, TractionId targetId, String projPropName) {
    // Uses the project named by the target project's setting only when it exists and the user may
    // author there; otherwise falls back to the default comments project for the target's project
    // with author permission.
    Project project = context.getSdkFactory().createProject(targetId.getProject().getSettings().getIntProperty(projPropName));
    if(project.isValid() && context.getSecurityManager().checkAuthorQ(project)) {
      return project;
    }
    return((VisibleProjectsImpl)context.getProjects()).getDefaultProjectForComments(targetId.getProject(), Permission.AUTHOR);
  }
  
  
  public static final boolean isAllowedToCreateSignatureRequirements(Context context) {
    return(GroupSelect.userIsMemberOfJournalSettingValueGroup(context, JOURNAL_PROP_NAME_SIGNATURE_REQUIREMENT_CREATORS));
  }
  
  
  public static final Set<? extends Principal> getDefaultRequirementSupervisors(Context context, TractionId targetEntryId) {
    // Null means no default supervisors, both for a missing or invalid target and for a project
    // with no supervisor group set.
    if(targetEntryId == null || targetEntryId.isValid() == false) {
      return null;
    }
    GroupProperty supervisors = GroupSelect.getProjectSettingValueCustomGroup(targetEntryId.getProject(), PROJECT_PROP_NAME_SIGNATURE_REQUIREMENT_DEFAULT_SUPERVISORS_GROUP);
    if(supervisors == null) {
      return null;
    }
    return ImmutableSet.of(supervisors.getPrincipal());
  }
  
  
  public static final boolean isValidSignatureRequirementTarget(Entry entry) {
    // Exact entries and system entry types cannot carry signature requirements; otherwise the
    // entry class decides.
    if(entry.isExact()) {
      return false;
    }
    if(Entry.Type.typeIsSystem(entry.getEntryType())) {
      return false;
    }
    return entry.getEntryClass().isNormalActionTarget();
  }
  
  
  public static final void checkValidSignatureRequirementTargetX(Context context, TractionId targetId) throws ConfigurationException {
    try {
      // Loads the original entry behind the given ID, so an ID pointing to a later version or an
      // item still checks the underlying entry.
      Entry entry = context.getJournal().getEntry(targetId.getOriginal(), getMinimalJournalRequest(context.getDefaultJournalRequest()));
      if(!isValidSignatureRequirementTarget(entry)) {
        throw new ConfigurationException("The entry " + entry.getTractionId() + " is not a valid target for a signature requirement.");
      }
    } catch(AuthenticationException | JournalException e) {
      Debug.logWarning(Debug.forms, e, "The requested entry ID is either invalid or is not visible to the requesting user.");
      throw new ConfigurationException("Unable to determine a target signature requirement for this signature. (" + e.getMessage() + ")");
    }
  }
  
  
  /**
   * Types are null until initTypes has run, so every type lookup first checks this and fails with
   * a configuration error instead of a null pointer.
   */
  private static final void checkInitX() throws ConfigurationException {
    if(typesFactory == null) {
      throw new ConfigurationException("The signature requirements module has not been initialized. This can mean that the server is still finishing the bootstrap process, and you should wait a short time before trying again. It can also mean that there is a configuration issue with this server. Please report this issue to a server administrator, or to TeamPage support.");
    }
  }
  
  
  public static final Set<Principal> getSupervisorPrincipals(Entry entry) {
    return getPrincipals(entry, ENTRY_CLASS_NAME_SIGNATURE_REQUIREMENT, ENTRY_PROP_NAME_SIGREQ_SUPERVISORS);
  }
  
  
  public static final Set<Principal> getSignByPrincipals(Entry entry) {
    return getPrincipals(entry, ENTRY_CLASS_NAME_SIGNATURE_REQUIREMENT, ENTRY_PROP_NAME_SIGREQ_SIGN_BY);
  }
  
  
  private static final Set<Principal> getPrincipals(Entry entry, String requiredEntryClassName, String propName) {
    // Entries of any other class have no signers or supervisors, so an empty set is returned.
    if(requiredEntryClassName.equals(entry.getEntryClass().getName()) == false) {
      return ImmutableSet.of();
    }
    ImmutableSet.Builder<Principal> principals = ImmutableSet.builder();
    for(String principalEncoding : SimpleProperties.loadSet(entry.getProperties(), propName)) {
      // Encodings that cannot be turned into a principal are skipped instead of failing the whole
      // set.
      Principal principal = Principal_.create(null, principalEncoding);
      if(principal == null) {
        continue;
      }
      // Traction users are replaced by the user's own principal implementation when the user can
      // be resolved, so that the same user compares equal across sets such as the signed/remaining
      // difference.
      if(principal instanceof TractionUser) {
        User_ user = ((User_) ((TractionUser) principal).getTractionUser());
        if(user != null) {
          principal = user.getPrincipalImpl();
        }
      }
      principals.add(principal);
    }
    return principals.build();
  }
  
  
  public static final String getPrincipalsEncodingForEntryProperty(UserSet users) {
    // Only active users are encoded, as a comma-separated list.
    return NativeTypeConversion.list2string(ImmutableList.copyOf(Iterables.transform(users::getActive, user->TractionUser.getEncoding(user))), true, true, ",");
  }
  
  
  public static final UserSet getSupervisorUsers(Entry entry) {
    return CollectionUserSet.getUserSet(entry.getContext(), getSupervisorPrincipals(entry), ENTRY_USER_ROLE_SUPERVISORS);
  }
  
  
  public static final UserSet getSignByUsers(Entry entry) {
    return CollectionUserSet.getUserSet(entry.getContext(), getSignByPrincipals(entry), ENTRY_USER_ROLE_SIGNERS);
  }
  
  
  private static final class PrincipalsRefreshTask implements Consumer<Context> {
    
    private final Date principalRefreshStarted;
    
    private PrincipalsRefreshTask(Date principalRefreshStarted) {
      this.principalRefreshStarted = principalRefreshStarted;
    }
    
    @Override
    public final String toString() {
      return "Signature Requirements PrincipalsRefreshTask";
    }
    
    /**
     * The groups re-import is flagged after the refresh regardless of the principal migration
     * state, so the next sync re-imports refreshed group data.
     */
    @Override
    public final void accept(Context context) {
      refreshSigReqPrincipals(context, principalRefreshStarted);
      groupsReimportRequired.set(true);
    }
    
  }
  
  
  private static final void refreshSigReqPrincipals(Context context, Date principalRefreshStarted) {
    JournalRequest jrequest = context.createCleanJournalRequest();
    // Only signature requirement index entries are scanned.
    jrequest.setVolume('d');
    jrequest.setRequestedIndexEntryTypeNames(ImmutableSet.of(ENTRY_CLASS_NAME_SIGNATURE_REQUIREMENT));
    Debug.logInfo("SigReq: Refreshing principals for signature requirements.");
    PrincipalCacheFiller.Tracker tracker = AsyncPrincipalCacheFiller.createTracker(principalRefreshStarted);
    for(EntryIterator sigReqs = context.getJournal().getEntries(jrequest); sigReqs.hasNext();) {
      Entry sigReq = sigReqs.next();
      // Each principal shared by supervisors and signers is refreshed once, since the union
      // removes duplicates.
      for(Iterator<Principal> i = Sets.union(getSupervisorPrincipals(sigReq), getSignByPrincipals(sigReq)).iterator(); i.hasNext();) {
        Principal principal = i.next();
        principal.refresh(tracker);
      }
    }
  }
  
  
  private static final class PrincipalMigrationHandlerRequestTask implements RequestTask {

    @Override
    public final void execute(Context context) {
      handlePrincipalsMigrated(context);
    }

    @Override
    public final void onError(Exception e) {
      Debug.logError(e, "Unexpected error in running " + getId() + " task");
    }

    @Override
    public final String getId() {
      return "sigreq-principal-migration-handler";
    }
    
    
  }
  
  
  private static final void requestPrincipalMigrationHandler() {
    RequestTaskService.runInSeparateThreadAsUser(new PrincipalMigrationHandlerRequestTask(), Engine.atoms.getSuperUser());
  }
  
  
  /**
   * Requires server admin rights; an authentication failure sends a login prompt and ends the view
   * instead of returning normally.
   */
  public static final void reimportGroups(Context context) {
    Objects.requireNonNull(context, "Context");
    try {
      checkSchemaMutationX(context);
    } catch(AuthenticationException e) {
      TractionSecurityException.sendLoginPrompt(e, context);
      throw new ViewCompleteException();
    }
    Debug.logInfo("SigReq: Re-importing groups for signature requirements.");
    try {
      SdlEvaluator reimportGroupData = context.getSdlFactory().createSdlEvaluator(context, SDL_SPEC_REIMPORT_GROUPS);
      if(reimportGroupData.isValid()) {
        reimportGroupData.evalIgoringOutput();
      } else {
        throw new ConfigurationException("Can't find async principal refresh signature requirements DB update handler");
      }
    } catch(Exception e) {
      Debug.logError(e, "Failed to re-import refreshed principal data for signature requirements");
    }
  }
  
  
  /**
   * Self-induced requests must run as the super user; other requests must also pass the browser ID
   * check unless the server runs in dev mode.
   */
  private static final void checkSchemaMutationX(Context context) throws AuthenticationException {
    context.getSecurityManager().checkServerAdminX();
    if(context.getRequest().isSelfInduced()) {
      User user = context.getUser();
      if(Engine.atoms.getSuperUser().equals(user) == false) {
        Debug.logWarning(context.getUser() + " illegal attempt to re-import signature requirements data from a self-induced request thread.");
        throw(SecurityExceptionUtil.accessDeniedException(user));
      }
    } else if(context.getServer().runningInDevMode() == false) {
      ((TsiServletRequest) context.getRequest()).checkBrowserIdX();
    }
  }
  
  
  private static final void reimportAll(Context context) {
    Debug.logInfo("SigReq: Reimporting all");
    try {
      Importer importer = ConfigurationManager.getImporters().getImporter(IMPORTER_NAME);
      if(importer == null) {
        throw new ConfigurationException("No such Importer " + IMPORTER_NAME);
      } else {
        ImportTaskManager.requestImportTask(context, importer);
      }
    } catch(Exception e) {
      Debug.logError(e, "Failed to request full signature requirements re-import");
    }
  }
  
  
  /**
   * Drops the schema via SDL rather than re-importing; errors are logged and not rethrown.
   */
  private static final void handlePrincipalsMigrated(Context context) {
    try {
      Debug.logImportantInfo("Deleting signature requirements schema following principal migration. Importer will run on next server startup.");
      context.getSdlFactory().createSdlEvaluator(context, SDL_SPEC_PRINCIPALS_MIGRATED).evalIgoringOutput();
    } catch(Exception e) {
      Debug.logError(e, "Failed to drop signature requirements schema");
    }
  }
  
  
  /**
   * Returns an entry iterator over the signature requirement entries for the
   * specified entry, restricted to the given types if any are specified.
   * 
   * @param entry the entry.
   * @param types the requirement types to include, or null or empty for all types.
   * 
   * @return an entry iterator over the signature requirement entries for the
   * specified entry.
   */
  public static final EntryIterator getRequirements(Entry entry, Set<String> types) {
    return getRequirements(entry, types, entry.getContext().createCleanJournalRequest());
  }
  
  
  /**
   * Returns an entry iterator over the signature requirement entries for the
   * specified entry, restricted to the given types if any are specified. Note that
   * not all of these entries might still be visible to the requesting user.
   * 
   * @param entry the entry.
   * @param types the requirement types to include, or null or empty for all types.
   * @param jrequest the journal request.
   * 
   * @return an entry iterator over the signature requirement entries for
   * the specified entry.
   */
  public static final EntryIterator getRequirements(Entry entry, Set<String> types, JournalRequest jrequest) {
    // A null or empty type set means no filtering, so every requirement type is returned.
    if(!CollectionsUtil.isNullOrEmpty(types)) {
      jrequest.addConjunctionOrSetCustomFilter(RequirementTypeEntryFilter.forTypes(types));
    }
    return entry.getReferences().getReferences(REFERENCE_VERB_REQUIRES_SIGNATURE, Reference.DIRECTION_INCOMING).toEntryIterator(jrequest);
  }
  
  
  /**
   * Filter that includes only signature requirement entries whose type is one of the given types.
   */
  private static final class RequirementTypeEntryFilter implements Predicate<Entry> {
    
    private final Set<String> types;
    
    private static final RequirementTypeEntryFilter forTypes(Set<String> types) {
      return new RequirementTypeEntryFilter(types);
    }
    
    private RequirementTypeEntryFilter(Set<String> types) {
      this.types = types;
    }
    
    @Override
    public final boolean test(Entry entry) {
      String type = entry.getProperties().getProperty(ENTRY_PROP_NAME_SIGREQ_TYPE);
      if(type == null) {
        return false;
      }
      // Type names are compared in lower case, so the given set must hold lower-case names to
      // match; entries without a type never match.
      return types.contains(type.toLowerCase());
    }
    
  }
  
  
  /**
   * Returns an entry iterator over all of the signatures for the specified entry's
   * signature requirements of the given types.
   * Note that not all of these entries might still be visible to the requesting user.
   * 
   * @param entry the entry.
   * @param types the requirement types to include, or null or empty for all types.
   * 
   * @return an entry iterator over all of the signatures for the specified entry.
   */
  public static final EntryIterator getSignatures(Entry entry, Set<String> types) {
    EntryIterator requirements = getRequirements(entry, types);
    List<EntryIterator> signatures = new ArrayList<EntryIterator>();
    // One signature iterator per requirement is collected and then joined, so signatures come
    // grouped in requirement order.
    while(requirements.hasNext()) {
      signatures.add(getSignaturesForRequirement(requirements.next()));
    }
    return ConcatenatedEntryIterator.getEntryIterator(signatures);
  }
  
  
  /**
   * Returns an entry iterator over all of the signatures for the specified requirement.
   * 
   * @param requirement the requirement.
   * 
   * @return an entry iterator over all of the signatures for the specified requirement.
   */
  public static final EntryIterator getSignaturesForRequirement(Entry requirement) {
    return requirement.getReferences().getReferences(REFERENCE_VERB_SIGNS, Reference.DIRECTION_INCOMING).toEntryIterator(requirement.getContext().createCleanJournalRequest());
  }
  
  
  public static final EntryClass getRequirementEntryClass() {
    return ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(ENTRY_CLASS_NAME_SIGNATURE_REQUIREMENT);
  }
  
  
  public static final void setPrincipalsEncodingSignByEntryProperty(NewEntry entry, UserSet users) {
    setPrincipalsEncodingEntryProperty(entry, users, ENTRY_PROP_NAME_SIGREQ_SIGN_BY);
  }
  
  
  public static final void setPrincipalsEncodingSupervisorsEntryProperty(NewEntry entry, UserSet users) {
    setPrincipalsEncodingEntryProperty(entry, users, ENTRY_PROP_NAME_SIGREQ_SUPERVISORS);
  }
  
  
  private static final void setPrincipalsEncodingEntryProperty(NewEntry entry, UserSet users, String propName) {
    entry.getProperties().putProperty(propName, getPrincipalsEncodingForEntryProperty(users));
  }
  
  
  /**
   * Returns true if the specified entry is a signature requirement for which signatures
   * are currently being collected, based on the current server date.
   * 
   * @param entry the entry.
   * 
   * @return true if the specified entry is a signature requirement for which signatures
   * are currently being collected, based on the current server date.
   */
  public static final boolean requirementIsCollectingSignatures(Entry entry) {
    UTCDisplayDate startCollecting = getRequirementSignatureCollectionStartDate(entry);
    if(startCollecting == null) {
      return false;
    }
    Date startCollectingRaw = startCollecting.getAdjustedDate();
    Date today = entry.getContext().getTodaysDate();
    // Collection counts as started on the start date itself or any later date; for example, a due
    // date of the 20th with the default 7 reminder days starts collection on the 13th, and it is
    // collecting on the 13th and after.
    if(startCollectingRaw.equals(today) == false && startCollectingRaw.before(today) == false) {
      return(false);
    }
    return(true);
  }
  
  
  public static final UTCDisplayDate getRequirementSignatureCollectionStartDate(Entry entry) {
    if(SdkServiceUtil.checkRequiredEntryClass(entry, ENTRY_CLASS_NAME_SIGNATURE_REQUIREMENT) == false) {
      return(null);
    }
    UTCDisplayDate due = entry.getDueDate();
    if(due == null) {
      return(null);
    }
    // A missing or negative reminder property falls back to 7 days before the due date; 0 means
    // collection starts on the due date itself.
    int reminderDays = SimpleProperties.loadInt(entry.getProperties(), ENTRY_PROP_NAME_SIGREQ_REMIND, -1);
    if(reminderDays < 0) {
      reminderDays = 7;
    }
    // Shifts the due date back by the reminder days in the server's default time zone, keeping the
    // due date's all-day flag on the result.
    Date startCollecting = DateUtil.getTranslateByDays(due.getAdjustedDate(), TimeZone.getDefault(), -reminderDays);
    return(SimplestUTCDisplayDate.createInstance(STANDARD_DATE_SIGREQ_COLLECTION_START, startCollecting, due.isAllDay()));
  }
  
  
  /**
   * Returns a {@link UserSet} containing the set of required signers who haven't yet signed the specified signature requirement.
   * 
   * @param requirement the signature requirement.
   * 
   * @return a {@link UserSet} containing the set of required signers who haven't yet signed the specified signature requirement.
   */
  public static final UserSet getRemainingSignByUsers(Entry requirement) {
    if(SdkServiceUtil.checkRequiredEntryClass(requirement, ENTRY_CLASS_NAME_SIGNATURE_REQUIREMENT) == false) {
      return(AbstractUserSet.empty());
    }
    Set<Principal> requiredSigners = getSignByPrincipals(requirement);
    // With no required signers there is nothing to subtract, so the signatures are not loaded at
    // all.
    if(requiredSigners.isEmpty()) {
      return AbstractUserSet.empty(ENTRY_USER_ROLE_SIGNERS);
    }
    Set<Principal> alreadySigned = new LinkedHashSet<Principal>();
    for(EntryIterator signatures = getSignaturesForRequirement(requirement); signatures.hasNext();) {
      Entry signature = signatures.next();
      // When the signing user ID is absent, Integer.MIN_VALUE is used so the lookup yields an
      // invalid user and the signature's author is counted as the signer instead.
      int signingUserId = signature.getProperties().getIntProperty(ENTRY_PROPERTY_NAME_SIGNING_USER_ID, Integer.MIN_VALUE);
      User_ user = Engine.atoms.getUser(signingUserId);
      if(user.isValid() == false) {
        user = (User_) signature.getAuthor();
      }
      alreadySigned.add(user.getPrincipalImpl());
    }
    // Signers that are recorded on signatures but not in the required set are simply ignored by
    // the set difference.
    return CollectionUserSet.getUserSet(requirement.getContext(), Sets.difference(requiredSigners, alreadySigned), ENTRY_USER_ROLE_SIGNERS);
  }
  
  
  public static final void sync(Context context) {
    // While a principal migration is running, pending re-import flags are left set so they are
    // acted on by a later sync once migration has finished.
    if(Engine.journal.isInPrincipalMigration()) {
      return;
    }
    // A full re-import takes priority and clears any pending groups re-import, since the full
    // import covers the groups too; compareAndSet makes sure only one caller runs each re-import
    // even if sync is called concurrently.
    if(fullReimportRequired.compareAndSet(true, false)) {
      groupsReimportRequired.set(false);
      reimportAll(context);
    } else if(groupsReimportRequired.compareAndSet(true, false)) {
      reimportGroups(context);
    }
  }


  private static final void requestPrincipalCacheFillHandler(Date timeStarted) {
    RequestTaskService.enqueueInSeparateThreadAsUser(Engine.atoms.getSuperUser(), new PrincipalsRefreshTask(timeStarted));
  }
  
}
