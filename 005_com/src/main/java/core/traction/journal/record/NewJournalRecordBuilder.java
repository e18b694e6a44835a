/*
 * Assembles the JournalCreationRecord that describes a brand new journal: an optional first user,
 * a first project with id 0 built from the "people" template, that project's initial entry,
 * license metadata and the journal's own settings map. The public createJournalRecord entry point
 * runs a private instance whose build step calls a chain of getX methods. Each getter calls a
 * matching fillInX, and most of these fill their field once and return early afterwards, so parts
 * used by several records, such as the creating user or the server administrators group, are built
 * once and reused. Some steps read fields filled by earlier steps, so the order inside build
 * matters. shouldPreserveInNewJournal is a separate static filter for properties carried into a
 * new journal.
 */
package core.traction.journal.record;

import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.UserPreferences;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingType;
import com.bralatix.sdk.util.ThreadLocalData;

import core.traction.sdk.admin.NewProject_;
import core.traction.sdk.util.PasswordUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tsi.admin.CLicenseInfo;
import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.config.JournalConfig;
import tsi.sdk.admin.principal.Everyone;
import tsi.sdk.admin.principal.NewProjectPlaceholderGroup;
import tsi.sdk.admin.principal.TractionUser;
import tsi.sdk.admin.principal.Visitor;
import tsi.sdk.props.AclEntryProperty;
import tsi.sdk.props.AclProperty;
import tsi.sdk.props.DefaultProperties;
import tsi.sdk.props.GroupProperty;
import tsi.sdk.props.GroupsProperty;
import tsi.sdk.settings.containers.JournalCreate;

final public class NewJournalRecordBuilder
{
   /**
    * Id and name of the first project; the id is also written as the user default profile, status
    * and liveblog project in the journal settings.
    */
   private static final String INITIAL_PROJECT_NAME = "People";
   private static final int INITIAL_PROJECT_ID = 0;

   // The first user always gets id 1.
   private static final int INITIAL_USER_ID = 1;

   /**
    * Name looked up among the configured project templates; that template supplies the first
    * project's default settings, newspage sections, labels and initial entry.
    */
   private static final String INITIAL_PROJECT_TEMPLATE_NAME = "people";

   private final JournalConfig<?> journalConfig;
   private final GetProperty journalCreationSettingValues;
   /**
    * The "first_user" namespace of the creation settings; a null "name" in it means the journal is
    * created without a named user.
    */
   private final GetProperty firstUserCreationSettingValues;

   private final ProjectTemplate firstProjectTemplate;

   private final String displayName;

   /**
    * Cached parts, each null until its fillIn method first runs; later calls return the same
    * object.
    */
   private ArrayList<AclEntryProperty> serverAcls;
   private GroupProperty serverAdminsGroup;
   private ArrayList<AclEntryProperty> initialProjectAcls;
   private ArrayList<AclEntryProperty> newProjectAcls;
   private GroupProperty invitedGroup;
   private ArrayList<GroupProperty> projectGroups;

   private HashMap<String, String> journalSettings;
   private HashMap<String, String> firstUserSettings;
   private HashMap<String, String> firstProjectSettings;
   
   /**
    * Results of build; journalRecord must exist before the first user record is filled, because
    * that record copies its date.
    */
   private JournalCreationRecord journalRecord;
   private UserField creatingUserField;
   private ProjectField firstProjectField;
   private NewUserRecord firstUserRecord;
   private NewProjectRecord firstProjectRecord;
   private NewContentEntryRecord firstProjectInitialEntryRecord;
   private ArrayList<NewLabelNameRecord> firstProjectLabelNames;

   //
   // Permission letters for the initial server ACL entries.
   //
   private final static String getServerAclsEveryoneAllow()
   {
      // Allow string for Everyone; each server ACL entry pairs a principal encoding with an allow
      // string and a deny string.
      return new String( new char[] { 'l', 'U', 'u', 'v', 'f', 'E', 'P' } );
   }
   
   private final static String getServerAclsServerAdminsAllow()
   {
      return new String( new char[] { 'l', 'S', 'U', 'p', 's', 'u', 'v', 'f', 'E', 'P' } );
   }

   private final static String getServerAclsVisitorDeny()
   {
      // Used as the deny string for Visitor, paired with an empty allow string, in
      // fillInServerAcls.
      return new String( new char[] { 'l', 'S', 'U', 'p', 's', 'u', 'v', 'f', 'E', 'k', 'K', 'P' } );
   }

   //
   // Permission letters for the initial project ACL entries.
   //
   private final static String getInitialProjectAclsEveryoneAllow()
   {
      // Allow string for Everyone, shared by the first project's ACLs and the ACLs kept for
      // projects created later.
      return new String( new char[] { 'r', 'w', 'C', 'e', 'd', 'R', 'L', 'B', 'O', '0' } );
   }

   private final static String getInitialProjectAclsServerAdminsAllow()
   {
      return new String( new char[] { 'D', 'F', 'C', 'w', 'e', 'd', 'W', 'c', 'M', 'R', 'L', 'b', 'X', 'A' } );
   }

   private final static String getInitialProjectAclsInvitedAllow()
   {
      // Allow string given to the first project's __invited group and to the invited placeholder
      // in the ACLs for later projects.
      return new String( new char[] { 'D', 'F', 'C', 'w', 'e', 'd', 'W', 'c', 'M', 'R', 'L', 'b', '0' } );
   }

   private final static String getInitialProjectAclsVisitorDeny()
   {
      // Deny string for Visitor in both project ACL lists.
      return new String( new char[] { 'D', 'C', 'w', 'e', 'd', 'W', 'c', 'M', 'R', 'L', 'b', 'X', 'A' } );
   }

   // default front page sections, taken from the journal setting's configuration
   private final static String getFrontpageSectionsData()
   {
      // Read when fillInJournalSettings runs, so a change to this setting's configuration affects
      // only journals created after it.
      return SettingType.JOURNAL.getSetting( "frontpagesections" ).getConfiguration().getProperty( "default_data" );
   }

   /**
    * Writes one value into the user-defaults namespace of the given store; the value is a string,
    * so callers turn the int project id into text first, for example 0 becomes "0".
    */
   private final void  saveUserDefaultBasicJournalPropInt(
      PutProperty rawJournalPutProp,
      String propName,
      String propValue 
      )
   {
      SimpleProperties.saveString( 
         rawJournalPutProp.getNamespace( DefaultProperties.NAMESPACE_USER_DEFAULTS ),
         propName,
         propValue
         );
   }

   /**
    * Joins first and last name for the longname setting. When one part is null the other is
    * returned as given, untrimmed and possibly null; otherwise both are trimmed and empty parts
    * dropped, so (" Ann ", "Lee ") gives "Ann Lee", ("  ", "Lee") gives "Lee" and ("", " ") gives
    * the empty string.
    */
   private static final String getFullName( String firstName, String lastName )
   {
      if ( firstName == null )
      {
         return lastName;
      }
      else if ( lastName == null )
      {
         return firstName;
      }
      else
      {
         firstName = firstName.trim();
         lastName = lastName.trim();
         if ( firstName.isEmpty() )
         {
            if ( lastName.isEmpty() )
            {
               return "";
            }
            else
            {
               return lastName;
            }
         }
         else
         {
            if ( lastName.isEmpty() )
            {
               return firstName;
            }
           else
           {
              // typical case
              return ( firstName + " " + lastName );
           }
         }
         
      }
   }

   //
   // Decides which journal properties are carried over from the current
   // journal into a newly created one: the user and project defaults,
   // the user directory properties and the auth provider.
   //
   public final static boolean shouldPreserveInNewJournal(
      String property
   )
   {
      if ( property != null )
      {
         // The two exact exclusions are tested before the prefix rules, so they stay excluded even
         // when a prefix would match them.
         if ( property.equals( "defaults_p_newspagesections_data" ) )
         {
            return false;
         }
         else if ( property.equals( "defaults_p_sidebarid_fqid" ) )
         {
            // explicitly excluded from the preserved defaults
            return false;
         }
         else if ( property.startsWith( DefaultProperties.NAMESPACE_USER_DEFAULTS ) ||
                   property.startsWith( DefaultProperties.NAMESPACE_PROJECT_DEFAULTS ) ||
                   property.startsWith( "userdirectory" ) ||
                   property.equals( "authprovider" )
                )
         {
            return true;
         }
      }

      // Null input and any property that matches no rule are not carried over.
      return false;
   }

   public final static JournalCreationRecord createJournalRecord(
      JournalConfig<?> journalConfig,
      GetProperty journalCreationSettingValues,
      String displayName
      )
   {
      // Each call makes a fresh builder, so no cached part is shared between two journals.
      NewJournalRecordBuilder builder = new NewJournalRecordBuilder( journalConfig, journalCreationSettingValues, displayName );
      builder.build();
      return builder.journalRecord;
   }

   /**
    * Resolves the first_user namespace and the "people" template once; the template lookup happens
    * even when the journal gets no first user.
    */
   private NewJournalRecordBuilder( 
      JournalConfig<?> journalConfig,
      GetProperty journalCreationSettingValues,
      String displayName
      )
   {
      this.journalConfig = journalConfig;
      this.journalCreationSettingValues = journalCreationSettingValues;
      this.firstUserCreationSettingValues = journalCreationSettingValues.getNamespace( "first_user" );
      this.displayName = displayName;
      this.firstProjectTemplate = ConfigurationManager.getProjectTemplates().getTemplate( INITIAL_PROJECT_TEMPLATE_NAME );
   }

   /**
    * The creating user is resolved first, so the project and entry records can reuse it. The first
    * project record is filled before the initial entry because
    * fillInFirstProjectInitialEntryRecord reads firstProjectRecord directly instead of through its
    * getter. Journal settings come last and reuse the cached first user record and server
    * administrators group.
    */
   private final void build()
   {
      this.journalRecord = new JournalCreationRecord();
      this.journalRecord.user = this.getCreatingUserField();
      this.journalRecord.firstNamedUser = this.getFirstUserRecord();
      this.journalRecord.firstNamedProject = this.getFirstProjectRecord();
      this.journalRecord.firstProjectInitialEntryRecord = this.getFirstProjectInitialEntryRecord();
      
      //
      // The license information comes from the server, not the journal.
      //
      CLicenseInfo ci = ServerAdmin.getLicenseInfo();
      // Combines the server license id and owner key with the format version the journal
      // configuration gives for new journals.
      this.journalRecord.tractionMetadata =
         new TractionEnvironmentJournalCreationMetadata(
            ci.getLicenseID(),
            ci.getOwnerMasterKey(),
            this.journalConfig.getNewJournalFormatVersionIdentifier(),
            "7.0" ); // traction product version
      this.journalRecord.displayName = this.displayName;
      this.journalRecord.journalSettings = this.getJournalSettings();
   }

   private final boolean hasFirstUser()
   {
      // Only the presence of "name" counts: an empty string still counts as a first user, and a
      // missing email or password does not change the answer.
      if ( this.firstUserCreationSettingValues.getProperty( "name" ) == null )
      {
         return false;
      }
      else
      {
         return true;
      }
   }

   /**
    * Every getter below follows one pattern: run its fill step, which may do nothing if the field
    * is already set, then return the field.
    */
   private final UserField getCreatingUserField()
   {
      this.fillInCreatingUserField();
      return this.creatingUserField;
   }

   /**
    * fillInFirstProjectField has no cache check, so each call returns a new ProjectField with the
    * same id 0 and name.
    */
   private final ProjectField getFirstProjectField()
   {
      this.fillInFirstProjectField();
      return this.firstProjectField;
   }

   /**
    * Returns null when there is no first user, because the fill step then leaves the field unset;
    * build stores that null as firstNamedUser.
    */
   private final NewUserRecord getFirstUserRecord()
   {
      this.fillInFirstUserRecord();
      return this.firstUserRecord;
   }

   private final NewProjectRecord getFirstProjectRecord() 
   {
      this.fillInFirstProjectRecord();
      return this.firstProjectRecord;
   }

   private final HashMap<String, String> getFirstUserSettings() 
   {
      this.fillInFirstUserSettings();
      return this.firstUserSettings;
   }

   private final NewContentEntryRecord getFirstProjectInitialEntryRecord()
   {
      this.fillInFirstProjectInitialEntryRecord();
      return this.firstProjectInitialEntryRecord;
   }

   private final HashMap<String, String> getFirstProjectSettings()
   {
      this.fillInFirstProjectSettings();
      return this.firstProjectSettings;
   }

   /**
    * fillInFirstProjectLabelNames rebuilds the list on every call; it is reached only through
    * fillInFirstProjectRecord, whose body runs once.
    */
   private final ArrayList<NewLabelNameRecord> getFirstProjectLabelNames() 
   {
      this.fillInFirstProjectLabelNames();
      return this.firstProjectLabelNames;
   }

   private final HashMap<String, String> getJournalSettings()
   {
      this.fillInJournalSettings();
      return this.journalSettings;
   }
   
   private final GroupProperty getServerAdminsGroup() 
   {
      this.fillInServerAdminsGroup();
      return this.serverAdminsGroup;
   }
   
   private final List<AclEntryProperty> getServerAcls()
   {
      this.fillInServerAcls();
      return this.serverAcls;
   }

   private final List<AclEntryProperty> getNewProjectAcls()
   {
      this.fillInNewProjectAcls();
      return this.newProjectAcls;
   }

   private final List<AclEntryProperty> getProjectAcls()
   {
      this.fillInProjectAcls();
      return this.initialProjectAcls;
   }

   private final List<GroupProperty> getProjectGroups() 
   {
      this.fillInProjectGroups();
      return this.projectGroups;
   }

   private final GroupProperty getInvitedGroup() 
   {
      this.fillInInvitedGroup();
      return this.invitedGroup;
   }

   private final void fillInCreatingUserField()
   {
      if ( this.creatingUserField != null )
      {
         return;
      }

      // With a first user the creating user is that record's acting UserField; without one it is a
      // Visitor field with id -1, which then also becomes the user of the first project and of its
      // initial entry.
      if ( this.hasFirstUser() )
      {
         // Use the first user creation record as the creating user.
         this.fillInFirstUserRecord();
         this.creatingUserField = this.firstUserRecord.user;
      }
      else
      {
         // Use the visitor
         this.creatingUserField = new UserField( -1, "Visitor", null );
      }
   }

   private final void fillInFirstProjectField()
   {
      this.firstProjectField = new ProjectField( INITIAL_PROJECT_ID, INITIAL_PROJECT_NAME, null );
   }

   private final void fillInFirstUserRecord()
   {
      if ( this.firstUserRecord != null )
      {
         return;
      }

      // No record is built without a name, leaving firstUserRecord null so later getters keep
      // returning null.
      if ( hasFirstUser() == false )
      {
         return;
      }

      this.firstUserRecord = new NewUserRecord();
      this.firstUserRecord.newUser = new UserField();
      // The id is fixed at 1 and the principal encoding below is derived from the same constant,
      // so both change together.
      this.firstUserRecord.newUser.id = INITIAL_USER_ID;
      this.firstUserRecord.newUser.name = SimpleProperties.loadString( 
            this.firstUserCreationSettingValues, 
            "name" );
      // Takes the date from the journal record created at the start of build.
      this.firstUserRecord.date = this.journalRecord.date;
      this.firstUserRecord.active = true;
      this.firstUserRecord.forcePasswordChange = false;
      // The acting user is a copy of the new user field, so the record names the user as both
      // creator and created without sharing one object.
      this.firstUserRecord.user = this.firstUserRecord.newUser.copy();
      this.firstUserRecord.principalEncoding = TractionUser.getEncodingForId( INITIAL_USER_ID );
      // The password is read license-encrypted from the first user settings, with an empty default
      // when none was given, then turned into a password field.
      this.firstUserRecord.password = PasswordUtil.getPasswordField( 
            SimpleProperties.loadLicenseEncrypted(
               this.firstUserCreationSettingValues,
               "password",
               "" 
            ) );
      this.firstUserRecord.settings = this.getFirstUserSettings();
   }

   private final void fillInFirstUserSettings()
   {
      if ( this.firstUserSettings != null )
      {
         return;
      }

      // Saves go through a property view built over this map, so each value written below ends up
      // in firstUserSettings.
      this.firstUserSettings = new HashMap<String, String>();
      GetPutProperty firstUserSettingsProps = SimpleProperties.asGetPutProperty(
            this.firstUserSettings );

      String firstName = SimpleProperties.loadString( 
            this.firstUserCreationSettingValues, "first_name" );
      String lastName = SimpleProperties.loadString( 
            this.firstUserCreationSettingValues, "last_name" );
      
      SimpleProperties.saveString( 
            firstUserSettingsProps,
            "profile_firstname",
            firstName,
            null );

      SimpleProperties.saveString( 
            firstUserSettingsProps,
            "profile_lastname",
            lastName,
            null );

      // For example first "Ann" and last "Lee" store "Ann Lee"; a missing last name stores the
      // first name alone.
      SimpleProperties.saveString( 
            firstUserSettingsProps,
            "longname",
            getFullName( firstName, lastName ),
            null );

      String preferredEmail = SimpleProperties.loadString(
            this.firstUserCreationSettingValues, "email" );
      // Without an email, neither the preferred address nor the emails list is written.
      if ( preferredEmail != null )
      {
         // the preferred email is also stored as the only entry of the emails list

         ArrayList<String> emails = new ArrayList<String>();
         emails.add( preferredEmail );

         SimpleProperties.saveString(
               firstUserSettingsProps, 
               UserPreferences.USER_ATTR_PREFERRED_EMAIL,
               preferredEmail );

         SimpleProperties.saveList(  
                  firstUserSettingsProps, 
                  "emails",  // properties "bucket" key of the items
                  emails,    // actual list of string items added
                  1,
                  true
                  );
      }

   }

   private final void fillInFirstProjectInitialEntryRecord() 
   {
      if ( this.firstProjectInitialEntryRecord != null )
      {
         return;
      }
      
      // Entry 1 of project 0, written by the creating user, which is the Visitor field when there
      // is no first user.
      this.firstProjectInitialEntryRecord = new NewContentEntryRecord();
      this.firstProjectInitialEntryRecord.user = this.getCreatingUserField();
      this.firstProjectInitialEntryRecord.tractionId = new TractionIdField();
      this.firstProjectInitialEntryRecord.tractionId.project = this.getFirstProjectField();
      this.firstProjectInitialEntryRecord.tractionId.entry = 1;

      RecordUtil.setDefaultExtendedBasicArticleRecordFields( 
         this.firstProjectInitialEntryRecord );

      // the initial entry comes from the first project's template
      final ProjectTemplate.InitialEntry initialEntry = new ProjectTemplate.InitialEntry();
      // Reads firstProjectRecord without its getter, so that record must already be filled; build
      // does this by building the project record before the entry.
      NewProject_.setInitialEntryProperties( 
         this.firstProjectRecord,
         initialEntry );

      this.firstProjectInitialEntryRecord.content = initialEntry.content;

      // only a non-default entry type is recorded
      if ( initialEntry.customEntryType != null && 
           "_default".equals( initialEntry.customEntryType ) == false )
      {
         this.firstProjectInitialEntryRecord.customEntryType = initialEntry.customEntryType;
      }

      // copy the properties of the initial entry:
      this.firstProjectInitialEntryRecord.props = new HashMap<String, String>(
         initialEntry.entryProperties );
   }

   private final void fillInFirstProjectRecord()
   {
      if ( this.firstProjectRecord != null )
      {
         return;
      }

      // The project record is active with drafts disabled, and its acting user is the creating
      // user.
      this.firstProjectRecord = new NewProjectRecord();
      this.firstProjectRecord.user = this.getCreatingUserField();
      this.firstProjectRecord.newProject = this.getFirstProjectField();
      this.firstProjectRecord.active = true;
      this.firstProjectRecord.isDraftEnabled = false;

      this.firstProjectRecord.settings = this.getFirstProjectSettings();
      this.firstProjectRecord.labelNames = this.getFirstProjectLabelNames();
   }

   private final void fillInFirstProjectSettings() 
   {
      if ( this.firstProjectSettings != null )
      {
         return;
      }

      this.firstProjectSettings = new HashMap<String,String>();

      // Saves go through a view over firstProjectSettings, so every namespace write below lands in
      // that one map.
      GetPutProperty projectSettingsPropStore = SimpleProperties.asGetPutProperty( 
         this.firstProjectSettings );

      // The first project's ACLs go into the "acl" namespace and its groups, here only the
      // __invited group, into "groups".
      List<AclEntryProperty> projAcls = this.getProjectAcls();
      AclProperty.saveAclsForProject( projectSettingsPropStore.getNamespace( "acl" ), projAcls );

      // the default groups
      GroupsProperty groupsProp = new GroupsProperty();
      groupsProp.saveGroups(
         projectSettingsPropStore.getNamespace( "groups" ),
         this.getProjectGroups() );

      Map<String,String> settings = this.firstProjectTemplate.getDefaultSettings();
      // putAll runs after the ACL and group writes, so a template default with the same key
      // replaces what they wrote.
      this.firstProjectSettings.putAll( settings );

      Map<?,?> sections = this.firstProjectTemplate.getNewspageSectionProperties();
      // Sections are saved only when the template defines some; they are written after the
      // defaults and so win over a default under the same key.
      if ( sections.isEmpty() == false )
      {
         SimpleProperties.saveMap( 
            projectSettingsPropStore.getNamespace( "newspagesections" ),
            "data", 
            sections, 
            true );
      }
   }

   private final void fillInFirstProjectLabelNames()
   {
      // Every LabelType is walked in enum order and each template label becomes a record with id
      // -1 and null settings; per type, active labels come before inactive ones and a null array
      // is skipped. For example a type with two active labels and one inactive label yields three
      // records, the first two active.
      this.firstProjectLabelNames = new ArrayList<NewLabelNameRecord>();
      ProjectField firstProjectField = this.getFirstProjectField();
      for ( LabelType type : EnumSet.allOf( LabelType.class ) )
      {
         {
            String[] activeArray = this.firstProjectTemplate.getLabels( type, true );
            if ( activeArray != null )
            {
               for ( String ln : activeArray )
               {
                  LabelNameField lnf = new LabelNameField( 
                     firstProjectField,
                     -1, // id not yet known or ok to use
                     null, // no project cache entry yet
                     type.getName(), 
                     ln );
                  this.firstProjectLabelNames.add( new NewLabelNameRecord( lnf, true, null ) );
               }
            }
         }
         {
            String[] inactiveArray = this.firstProjectTemplate.getLabels( type, false );
            if ( inactiveArray != null )
            {
               for ( String ln : inactiveArray )
               {
                  LabelNameField lnf = new LabelNameField( 
                     firstProjectField,
                     -1, // id not yet known or ok to use
                     null, // no project cache entry yet
                     type.getName(), 
                     ln );
                  this.firstProjectLabelNames.add( new NewLabelNameRecord( lnf, false, null ) );
               }
            }
         }
      }
   }

   private final void fillInJournalSettings()
   {
      if ( this.journalSettings != null )
      {
         return;
      }

      // Every setting below is written through journalSettingsProps, a view over this map.
      this.journalSettings = new HashMap<String, String>();

      String udConfigName = JournalCreate.getUserDirectoryConfigurationName( this.journalCreationSettingValues );
      // The attachment store falls back to "webdav" when the creation settings name none.
      String asConfigName = SimpleProperties.loadString( 
         this.journalCreationSettingValues, 
         "attachment_store", 
         "webdav" 
         );

      GetPutProperty journalSettingsProps = SimpleProperties.asGetPutProperty( 
         this.journalSettings );
      
      SimpleProperties.saveString( journalSettingsProps, "userdirectory", udConfigName );
      SimpleProperties.saveString( journalSettingsProps, "attachmentstore", asConfigName );
      // Records the running server's version as the version the journal last ran with.
      SimpleProperties.saveDouble( journalSettingsProps, "lastrunwith", ServerAdmin.TRACTION_SERVER_VERSION_ID );
      SimpleProperties.saveBoolean( journalSettingsProps, "status_enabled", true );

      // A null display name is left out of the settings.
      if ( this.displayName != null )
      {
         SimpleProperties.saveString( journalSettingsProps, "displayname", this.displayName );
      }

      // user default profile project:
      this.saveUserDefaultBasicJournalPropInt( journalSettingsProps, "profile_projid", String.valueOf( INITIAL_PROJECT_ID ) );

      // user default status project:
      this.saveUserDefaultBasicJournalPropInt( journalSettingsProps, "status_projid", String.valueOf( INITIAL_PROJECT_ID ) );

      // default project for making "liveblog" updates
      this.saveUserDefaultBasicJournalPropInt( journalSettingsProps, "liveblog_projid", String.valueOf( INITIAL_PROJECT_ID ) );

      // front page sections:
      SimpleProperties.saveString(
         journalSettingsProps.getNamespace( "frontpagesections" ),
         "data",
         getFrontpageSectionsData() );

      // The locale comes from the calling thread's data, so it is the locale active while the
      // journal is being created.
      SimpleProperties.saveString( journalSettingsProps, "locale", ThreadLocalData.getLocale().getName() );

      // groups
      {
         {
            ArrayList<GroupProperty> serverGroups = new ArrayList<GroupProperty>();
            // the server administrators group holds the first user, or everyone if there is none
          
            Set<String> saMembers = new LinkedHashSet<>();
            // Exactly one member is added in either case; the LinkedHashSet keeps it in insertion
            // order.
            if ( this.hasFirstUser() )
            {
               saMembers.add( this.getFirstUserRecord().principalEncoding );
            }
            else
            {
               saMembers.add( Everyone.getInstance().getEncoding() );
            }

            // Members are set on the cached group, the same object whose principal encoding the
            // server and project ACLs name.
            this.getServerAdminsGroup().setMembers( saMembers );
 
            serverGroups.add( this.getServerAdminsGroup() );
         
            GroupsProperty groups = new GroupsProperty();
            // The group property is loaded from the creation settings' "groups" namespace, then
            // saves only the server administrators group into the journal's "groups" namespace.
            groups.loadInstance( this.journalCreationSettingValues.getNamespace( "groups" ) );
            groups.saveGroups( journalSettingsProps.getNamespace( "groups" ), serverGroups );
         }
      }

      // acls
      {
         // server acl
         AclProperty acl = AclProperty.createInstanceForServer();
         // Each ACL property loads the matching namespace of the creation settings before saving
         // the built entries under the same namespace name in the journal settings.
         acl.loadInstance( this.journalCreationSettingValues.getNamespace( "acl" ) );
         acl.saveAcls( journalSettingsProps.getNamespace( "acl" ), this.getServerAcls() );

         // ACL values to be initially used to create projects for the new journal
         // in the future. 
         acl = AclProperty.createInstanceForProject();
         acl.loadInstance( this.journalCreationSettingValues.getNamespace( "new_project_acl" ) );
         acl.saveAcls( journalSettingsProps.getNamespace( "new_project_acl" ), this.getNewProjectAcls() );
      }
   }

   private final void fillInServerAdminsGroup()
   {
      if ( this.serverAdminsGroup != null )
      {
         return;
      }

      // The group name is looked up through i18n.core, so it depends on the active locale; the
      // group is created without members, which fillInJournalSettings sets later.
      this.serverAdminsGroup = GroupProperty.createInstanceForName( 
            i18n.core( "acladmin_migration_group_server_administrators" ), 
            null
         );
   }

   private final void fillInServerAcls()
   {
      if ( this.serverAcls != null )
      {
         return;
      }

      // Three entries in fixed order: Everyone and the server administrators group with allow
      // strings, then Visitor with only a deny string.
      this.serverAcls = new ArrayList<AclEntryProperty>();

      this.serverAcls.add(
         AclEntryProperty.createForMigration(
            Everyone.principalEncoding(),
            getServerAclsEveryoneAllow(),
            ""
         ) );

      this.serverAcls.add( 
         AclEntryProperty.createForMigration( 
            this.getServerAdminsGroup().getPrincipalEncoding(),
            getServerAclsServerAdminsAllow(),
            ""
         ) );

      this.serverAcls.add(
         AclEntryProperty.createForMigration(
            Visitor.principalEncoding(),
            "",
            getServerAclsVisitorDeny()
            ) );
   }

   private final void fillInInvitedGroup()
   {
      if ( this.invitedGroup != null )
      {
         return;
      }

      // Created once under the name __invited; it is both the only project group of the first
      // project and a principal in that project's ACLs.
      this.invitedGroup = GroupProperty.createInstanceForNewJournalInitialProject(
         "__invited" );
   }

   private final void fillInNewProjectAcls()
   {
      if ( this.newProjectAcls != null )
      {
         return;
      }
      
      // Four entries in the same order and with the same strings as fillInProjectAcls; only the
      // third principal differs.
      this.newProjectAcls = new ArrayList<AclEntryProperty>();

      this.newProjectAcls.add( 
         AclEntryProperty.createForMigration(
            Everyone.principalEncoding(),
            getInitialProjectAclsEveryoneAllow(),
            ""
         ) );

      this.newProjectAcls.add( 
         AclEntryProperty.createForMigration( 
            this.getServerAdminsGroup().getPrincipalEncoding(),
            getInitialProjectAclsServerAdminsAllow(),
            ""
         ) );

      // Only the new project ACLs carry this placeholder entry. The first project's ACLs in
      // fillInProjectAcls name its __invited group instead.
      this.newProjectAcls.add( 
         AclEntryProperty.createForMigration( 
            // placeholder for the invited group of each new project
            NewProjectPlaceholderGroup.principalEncoding( 0 ),
            getInitialProjectAclsInvitedAllow(), 
            ""
         ) );

      this.newProjectAcls.add( 
         AclEntryProperty.createForMigration(
            Visitor.principalEncoding(),
            "",
            getInitialProjectAclsVisitorDeny()
            ) );
   }

   private final void fillInProjectAcls()
   {
      if ( this.initialProjectAcls != null )
      {
         return;
      }
      // Four entries in fixed order: Everyone, server administrators and the __invited group with
      // allow strings, then Visitor with only a deny string.
      this.initialProjectAcls = new ArrayList<AclEntryProperty>();

      this.initialProjectAcls.add( 
         AclEntryProperty.createForMigration(
            Everyone.principalEncoding(),
            getInitialProjectAclsEveryoneAllow(),
            ""
         ) );

      this.initialProjectAcls.add( 
         AclEntryProperty.createForMigration( 
            this.getServerAdminsGroup().getPrincipalEncoding(),
            getInitialProjectAclsServerAdminsAllow(),
            ""
         ) );

      this.initialProjectAcls.add( 
         AclEntryProperty.createForMigration( 
            this.getInvitedGroup().getPrincipalEncoding(),
            getInitialProjectAclsInvitedAllow(), 
            ""
         ) );

      this.initialProjectAcls.add(
         AclEntryProperty.createForMigration(
            Visitor.principalEncoding(),
            "",
            getInitialProjectAclsVisitorDeny()
            ) );
   }

   private final void fillInProjectGroups()
   {
      if ( this.projectGroups != null )
      {
         return;
      }
      // The list holds just the cached __invited group, the same object whose encoding
      // fillInProjectAcls uses.
      this.projectGroups= new ArrayList<GroupProperty>();
      this.projectGroups.add( this.getInvitedGroup() );
   }
}
