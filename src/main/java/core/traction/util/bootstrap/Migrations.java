package core.traction.util.bootstrap;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.data.JournalDataInterpreter;
import core.traction.journal.atom.data.ServerDataInterpreter;
import core.traction.sdk.feed.FeedMigrator;
import core.traction.server.checkversion.CheckVersionUtil;
import core.traction.util.shutdown.ShutdownUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tsi.admin.ServerAdmin;
import tsi.admin.TsiDbFileJournalInfo;
import tsi.auth.AuthProvider;
import tsi.sdk.admin.AdminRecord_;
import tsi.sdk.admin.acl.AclPermissionsManager;
import tsi.sdk.props.AclEntryProperty;
import tsi.sdk.props.AclProperty;
import tsi.sdk.props.ConsecutiveFailedAuthenticationAttemptPolicy;
import tsi.sdk.props.GroupProperty;
import tsi.sdk.props.GroupsProperty;
import tsi.sdk.props.MasterPropStore;

/**
 * Applies version-gated upgrades to server and journal configuration at startup, each step keyed
 * off the version recorded as last run. It also records whether the upgrades leave the server
 * needing a restart, and of which kind.
 */
public final class Migrations
{
    /**
     * Allow-permission string given to the Invited group's ACL entry, both in existing spaces and
     * in the new-space ACL template. Used as it stands, with an empty deny string.
     */
    private final static String INVITED_GROUP_DEFAULT_PERMISSIONS_ALLOW_STRING = "0abcdehkortwBCDFLMORW";

    private enum RestartRequired
    {
        NONE,           // NO restart IS required yet
        NORMAL,         // A normal shutdown/restart SHOULD occur soon
        WITH_REBUILD    // A shutdown/restart that "rebuilds" journal data SHOULD occur soon

    }

    private final ArgumentInterpreter argumentInterpreter;
    /**
     * Read once in the constructor, before migrateServerPropertiesOther() overwrites lastrunwith,
     * so every server check in one run compares against the same prior version.
     */
    private final double serverLastRunWith;
    /**
     * Set only when migrateJournal() runs with a current journal. testAndAddEveryoneAclEntries()
     * reads it, so it must be assigned before that call.
     */
    private double journalLastRunWith;

    /**
     * Moves a locally set value from oldPropName to newPropName without overwriting an existing
     * local newPropName. The old name is removed whenever it had a local value, even if the new
     * one was already set. Nothing changes when the old name has no local value.
     */
    private static final void migrateProperty(PropStore props, String oldPropName, String newPropName)
    {
        GetProperty localProps = props.getLocals();

        // get old value
        String value = localProps.getProperty(oldPropName);
        if (value != null)
        {
            // if new property is not already set (then don't overwrite it)
            if (!localProps.hasProperty(newPropName))
            {
                // set new property
                props.putProperty(newPropName, value);
            }

            // in any case, clean up old property
            props.removeProperty(oldPropName);
        }
    }

    /**
     * Commits props and turns a commit result of 1 into CannotInitializeException, so a failed
     * save stops initialization. Any other result code passes silently.
     */
    private static final void save(PropStore props) throws CannotInitializeException
    {
        int code = props.commitChanges(AdminRecord_.createInstance());

        // 1 signals a failed commit
        if (code == 1)
        {
            throw new CannotInitializeException("Failed to save " + props);
        }
    }

    // Tracks what kind of restart is required after the migrations performed
    private RestartRequired restart = RestartRequired.NONE;

    //---------------------------------------------------------------------------------------------
    // INITIALIZATION METHODS
    //---------------------------------------------------------------------------------------------

    public Migrations(ArgumentInterpreter argumentInterpreter)
    {
        this.argumentInterpreter = argumentInterpreter;
        this.serverLastRunWith = ServerAdmin.getServerDataInterpreter().getLastRunWith();
    }

    /**
     * True after any migration asked for a restart, whether a normal one or one with a rebuild.
     */
    public final boolean requiresRestart()
    {
        return (restart == RestartRequired.NONE ? false : true);
    }

    public final boolean requiresRestartWithRebuild()
    {
        return (restart == RestartRequired.WITH_REBUILD ? true : false);
    }

    //---------------------------------------------------------------------------------------------

    public final void migrateServerPropertiesOnStartup() throws CannotInitializeException
    {
        ServerDataInterpreter serverData = ServerAdmin.getServerDataInterpreter();
        PropStore serverProps = serverData.getPropStoreForReadWriteForMigrations(BootstrapUtil.getSuperUserContext());

        // The same home-directory migration also runs in migrateServerPropertiesOther(). Repeating
        // it is harmless because migrateProperty() does nothing once the old names are gone.
        if (requiresHomeDirectoryServerPropertiesMigration(serverData))
        {
            migrateHomeDirectoryServerProperties(serverProps);
        }

        // make sure new defaults and migrated settings are saved to disk
        save(serverProps);
    }

    /**
     * Runs the remaining server property upgrades, then stamps lastrunwith with the current
     * version. The stamp must come after all the version checks above, since they read
     * serverLastRunWith and serverData.getLastRunWith().
     */
    public final void migrateServerPropertiesOther() throws CannotInitializeException
    {
        Debug.logInfo("Checking for required server configuration data migration or cleanup.");

        ServerDataInterpreter serverData = ServerAdmin.getServerDataInterpreter();
        PropStore serverProps = serverData.getPropStoreForReadWriteForMigrations(BootstrapUtil.getSuperUserContext());
        GetProperty serverLocalProps = serverProps.getLocals();

        if (requiresHomeDirectoryServerPropertiesMigration(serverData))
        {
            migrateHomeDirectoryServerProperties(serverProps);
        }

        if (requiresMaxUploadSizeMigration(serverData))
        {
            final int max;

            // Integer.MIN_VALUE marks "not set locally", and in that case the value is left alone.
            // The setting is in KB: 5 becomes 10, 3000000 becomes 2097152, and 0 or a negative
            // value is removed so the default applies.
            int maxAttachSizeKb = SimpleProperties.loadInt(serverLocalProps, "maxattachsize", Integer.MIN_VALUE);

            if (maxAttachSizeKb != Integer.MIN_VALUE)
            {
                final int min = 10;
                max = 2097152;

                if (maxAttachSizeKb <= 0)
                {
                    // Remove the setting so defaults will apply
                    SimpleProperties.saveString(serverProps, "maxattachsize", null);
                }
                else if (maxAttachSizeKb < min)
                {
                    // Constrain to minimum allowed number of KB (10)
                    SimpleProperties.saveInt(serverProps, "maxattachsize", min);
                }
                else if (maxAttachSizeKb > max)
                {
                    // Constrain to maximum allowed number of KB (2097152)
                    SimpleProperties.saveInt(serverProps, "maxattachsize", max);
                }
            }
        }

        // Upgrade passwords stored in the wrong property
        if (requiresHttpProxyPasswordServerPropertiesServerMigration(serverData))
        {
            // When an encrypted value already exists, any plain http_proxy_password is simply
            // dropped. Otherwise the old value is moved into the encrypted name unchanged.
            String httpProxyPasswordEncrypted = serverLocalProps.getProperty("http_proxy_password_encrypted");
            if (httpProxyPasswordEncrypted != null)
            {
                String oldHttpProxyPasswordEncrypted = serverLocalProps.getProperty("http_proxy_password");
                if (oldHttpProxyPasswordEncrypted != null)
                {
                    serverProps.putProperty("http_proxy_password", null);
                }

            }
            else
            {
                String oldHttpProxyPasswordEncrypted = serverProps.getProperty("http_proxy_password");
                if (oldHttpProxyPasswordEncrypted != null)
                {
                    serverProps.putProperty("http_proxy_password", null);
                    serverProps.putProperty("http_proxy_password_encrypted", oldHttpProxyPasswordEncrypted);
                }
            }
        }

        if (requiresMimeTypesServerMigration(serverData))
        {
            // Remove the previously saved property.
            serverProps.putProperty("gzip_mimetypes", null);
        }

        // Only journals from before 3.0009 get these defaults. Because flushaction changes, the
        // restart must rebuild journal data.
        if (requires30DefaultServerPropertiesServerMigration(serverData))
        {
            Debug.logImportantInfo("Setting Traction.properties settings to 3.0 defaults.");
            SimpleProperties.saveBoolean(serverProps, "ftuseold", true);
            SimpleProperties.saveString(serverProps, "ftparselocale", "ja");

            SimpleProperties.saveInt(serverProps, "flushaction",
                    ServerDataInterpreter.MemoryCleanupAction.META_AND_CACHE.code);

            // A change to flushaction= requires a restart that rebuilds journal data
            restart = RestartRequired.WITH_REBUILD;
        }

        // Normalize the old consecutive_failed_authentication_attempts_policy action names
        if (serverLastRunWith < 6.201)
        {
            String propName = SimplePropertyNameMapper.ns("consecutive_failed_authentication_attempts_policy", "a");

            String actionName = SimpleProperties.loadString(serverProps, propName, null);
            if ("preventfurtherattempts".equalsIgnoreCase(actionName))
            {
                SimpleProperties.saveString(serverProps, propName,
                        ConsecutiveFailedAuthenticationAttemptPolicy.Action.PREVENT_FURTHER_ATTEMPTS.name().toLowerCase());
            }
            else if ("deactivateaccount".equalsIgnoreCase(actionName))
            {
                SimpleProperties.saveString(serverProps, propName,
                        ConsecutiveFailedAuthenticationAttemptPolicy.Action.DEACTIVATE_ACCOUNT.name().toLowerCase());
            }
        }

        // Clear out any previous update properties but only if upgrading to this version (or beyond)
        if (serverLastRunWith < ServerAdmin.TRACTION_SERVER_VERSION_ID)
        {
            CheckVersionUtil.clearUpdateProperties(serverProps);
            SimpleProperties.saveString(serverProps, "bumpedversion", null);
        }

        // Update current lastRunWith=<version>
        if (serverLastRunWith != ServerAdmin.TRACTION_SERVER_VERSION_ID)
        {
            // Remember first running <whatever> version
            SimpleProperties.saveDouble(serverProps, "lastrunwith", ServerAdmin.TRACTION_SERVER_VERSION_ID);
            // Records when this version first ran. It is written only when the stored version
            // differs, so later restarts on the same version keep the original date.
            SimpleProperties.saveDate(serverProps, "current_version_first_run_date", new Date());
        }

        // Save any changes made
        save(serverProps);
    }

    /**
     * Test / perform migration of Journal configuration settings.
     *
     * @throws CannotInitializeException if an unrecoverable error occurs
     */
    public final void migrateJournal() throws CannotInitializeException
    {
        // OK to continue if we have no current journal
        if (!ServerAdmin.getDbList().hasCurrent()) return;

        Debug.logInfo("Checking for required journal configuration data migration or cleanup.");

        final JournalInfo<?> cur = ServerAdmin.getDbList().getCurrent();
        final JournalDataInterpreter journalData = cur.getJournalDataInterpreter();

        journalLastRunWith = journalData.getLastRunWith();
        boolean mustMigrateUsers = journalData.getMustMigrateUsers();

        // Journals from before 3.01 always need the user-file migration plus a rebuild restart.
        // That rebuild later keeps the migration from running in this pass.
        if (journalLastRunWith < 3.01)
        {
            mustMigrateUsers = true;
            restart = RestartRequired.WITH_REBUILD;
        }

        if (journalLastRunWith < 3.1)
        {
            // Pluggable Authentication!
            try
            {
                PropStore newprops = journalData.getPropStoreForReadWrite(BootstrapUtil.getSuperUserContext());

                Debug.logImportantInfo("Migrating this journal to pluggable authentication.");
                Debug.logImportantInfo(" - Previous auth provider was "+journalData.getAuthProvider());
                // Legacy auth providers 3 and 4 map to the visitor user directories. Any other
                // value maps to "acl" unless a user directory is already set. authprovider is then
                // reset to 0, so this switch has no effect on a second pass.
                switch (journalData.getAuthProvider())
                {
                    case 3:
                        SimpleProperties.saveString(newprops, "userdirectory", "journal_visitor_promptlogin");
                        Debug.logImportantInfo(" - Preserving current requirement for visitor to explicitly log in.");
                        break;
                    case 4:
                        SimpleProperties.saveString(newprops, "userdirectory", "journal_visitor_autologin");
                        Debug.logImportantInfo(" - Preserving automatic login for visitor.");
                        break;
                    default:
                        if (!journalData.hasUserDirectory())
                        {
                            // Upgrade default userdirectory to ACLs.
                            SimpleProperties.saveString(newprops, "userdirectory", "acl");
                            Debug.logImportantInfo(" - Migrating to ACL userdirectory.");
                        }
                        else
                        {
                            Debug.logImportantInfo(" - No migration necessary. Perserving user directory.");
                        }
                        break;
                }
                // Reset the legacy auth provider setting
                SimpleProperties.saveInt(newprops, "authprovider", 0);
                save(newprops);
                if (restart != RestartRequired.WITH_REBUILD)
                {
                    restart = RestartRequired.NORMAL;
                }
            }
            catch (Exception e)
            {
                // Any failure here, including a failed save(), is rethrown as a localized
                // CannotInitializeException and the cause is discarded.
                throw new CannotInitializeException(i18n.core("console_message_error_while_upgrading_to_pluggable_authentication"));
            }
        }

        // Migrate user data storage (done unconditionally)
        cur.admin().getUserManager().getUserDataService().performStorageMigrations();

        if (journalLastRunWith < 4.154)
        {
            // Only file-based journals with no attachmentstore get "file" written explicitly. A
            // failure is logged and startup continues, and the commit result is not checked.
            if (!cur.isRdb() && journalData.getFileRepositoryName() == null)
            {
                Debug.logImportantInfo("This journal was last run with a version earlier than" +
                        " 4.154 and has no attachmentstore= property in db.properties." +
                        "  Hardening attachmentstore=file in db.properties");
                try
                {
                    PropStore newprops = journalData.getPropStoreForReadWrite(BootstrapUtil.getSuperUserContext());
                    SimpleProperties.saveString(newprops, "attachmentstore", "file");
                    newprops.commitChanges(AdminRecord_.createInstance());
                }
                catch (Exception e)
                {
                    Debug.logError(e, "Unable to set the default attachment store type for this journal");
                }
            }
        }

        if (journalLastRunWith < 5.248)
        {
            addInvitedGroupToAllProjects(cur);
        }

        if (journalLastRunWith < 6.112)
        {
            Debug.logImportantInfo("Resetting resized profile picture images (last run with " + journalLastRunWith + ").");
            cur.admin().getProfilePictureManager().deleteResizedPictureImages();
            Debug.logImportantInfo("Resized profile picture image reset complete.");
        }

        // Save version before performing migrateAnyJournalProperties(double)
        PropStore newprops = journalData.getPropStoreForReadWrite(BootstrapUtil.getSuperUserContext());
        SimpleProperties.saveDouble(newprops, "lastrunwith", ServerAdmin.TRACTION_SERVER_VERSION_ID);
        newprops.commitChanges(AdminRecord_.createInstance());

        // Save, if we need to migrate users.
        if (mustMigrateUsers)
        {
            // But only do it now if we don't have another requirement
            if (restart != RestartRequired.WITH_REBUILD)
            {
                // The flag is cleared and the restart is set before the migration runs, so a
                // failed migration is only logged and is not retried on a later start.
                if (cur instanceof TsiDbFileJournalInfo curTsiDb)
                {
                    // Migrate user files to ID-based files
                    // Readjust for "normal" shutdown/restart (rather than needing to "rebuild" data dir)
                    mustMigrateUsers = false;
                    restart = RestartRequired.NORMAL;

                    boolean success = curTsiDb.migrateUserFilesToUseIDs();
                    if (!success)
                    {
                        Debug.formatSevere(Debug.err, null, i18n.core("console_message_user_migration_problem"));
                    }
                }
            }

            // Save the new migrateusers= setting
            newprops = cur.getJournalDataInterpreter().getPropStoreForReadWrite(BootstrapUtil.getSuperUserContext());
            SimpleProperties.saveBoolean(newprops, "migrateusers", mustMigrateUsers);
            save(newprops);
        }

        // Clear out old search engine configuration data
        clearOldSearchEngineSetup(cur.getJournalDataInterpreter());

        try
        {
            cur.migrateAnyJournalProperties(journalLastRunWith);
        }
        catch (IOException e)
        {
            throw new CannotInitializeException(e);
        }

        // This must follow the migrations above because it reads journalLastRunWith, which is set
        // at the top of this method.
        testAndAddEveryoneAclEntries();
        verifyTractionUserPrincipals();

        // perform any previous-version data migrations required for user account data
        cur.admin().getUserManager().getUserDataService().performPropertyMigrations(journalLastRunWith);

        // Clean old files and cache data that should have a new location
        cur.files().cleanup(journalLastRunWith);

        // Clean up / migrate any feeds that need to get migrated
        try
        {
            // A feed migration failure is logged as severe and does not stop startup.
            FeedMigrator.doMigrationIfNecessary();
        }
        catch (Exception e)
        {
            Debug.logSevere(e, "An unexpected problem was encountered while attempting to" +
                    " migrate syndication feed data (for TeamPage's FeedReader):");
        }
    }

    /**
     * Test whether server properties requires the gzip mime types migration.
     */
    private final boolean requiresMimeTypesServerMigration(ServerDataInterpreter serverData)
    {
        // Upgraded from an old version, and gzip_mimetypes holds the old enumerated value
        if (serverData.getLastRunWith() <= 4.000036
            && "text/javascript,text/plain,text/html,text/xml,text/css,application/xml,application/x.atom+xml"
                    .equals(serverData.getGzipMimeTypes()))
        {
            return true;
        }

        return false;
    }

    private final boolean requires30DefaultServerPropertiesServerMigration(ServerDataInterpreter serverData)
    {
        if (serverData.getLastRunWith() < 3.0009)
        {
            return true;
        }
        return false;
    }

    private final boolean requiresHttpProxyPasswordServerPropertiesServerMigration(ServerDataInterpreter serverData)
    {
        if (serverData.getLastRunWith() < 5.252)
        {
            return true;
        }
        return false;
    }

    private final boolean requiresMaxUploadSizeMigration(ServerDataInterpreter serverData)
    {
        if (serverData.getLastRunWith() < 5.311)
        {
            return true;
        }
        return false;
    }

    private final boolean requiresHomeDirectoryServerPropertiesMigration(ServerDataInterpreter serverData)
    {
        if (serverData.getLastRunWith() < 6.121)
        {
            return true;
        }
        return false;
    }

    /**
     * Renames flat logging and stats keys to namespaced ones. mimetypes is removed only when it is
     * exactly "mime.types", so a custom path survives.
     */
    private final void migrateHomeDirectoryServerProperties(PropStore serverProps)
    {
        migrateProperty(serverProps, "enablelog", SimplePropertyNameMapper.ns("log", "enabled"));
        migrateProperty(serverProps, "logdebug", SimplePropertyNameMapper.ns("debug", "enabled"));
        migrateProperty(serverProps, "logdebugmodes", SimplePropertyNameMapper.ns("debug", "modes"));
        migrateProperty(serverProps, "logfile", SimplePropertyNameMapper.ns("log", "filename"));
        migrateProperty(serverProps, "w3clogfile", SimplePropertyNameMapper.ns("w3c", "filename"));
        migrateProperty(serverProps, "enablew3clog", SimplePropertyNameMapper.ns("w3c", "enabled"));
        migrateProperty(serverProps, "logstatsintervalseconds", SimplePropertyNameMapper.ns("stats", "interval_s"));

        // Clear out old mimetypes= property that contains mime.types
        String mimeTypesFilePath = serverProps.getProperty("mimetypes");
        if ("mime.types".equals(mimeTypesFilePath))
        {
            serverProps.removeProperty("mimetypes");
        }
    }

    /**
     * Adds the "Invited" group to all existing Spaces.
     *
     * @param cur the open journal
     */
    private final void addInvitedGroupToAllProjects(JournalInfo<?> cur)
    {
        // For each (all) Space
        for (Project_ project : Engine.atoms.getProjects(ActiveStatusFilter.EITHER))
        {
            addInvitedGroupToProject(project);
        }

        // Now, also ensure "new Space ACLs" contain the Invited group
        addInvitedGroupToNewProjectAcls(cur.getJournalDataInterpreter());
    }

    /**
     * Appends an Invited group and its ACL entry to one space and keeps existing groups and
     * entries. It does not check whether an Invited group is already present, so it relies on the
     * version gate to run only once. A commit result other than 2 is logged as a warning and not
     * thrown.
     */
    private final void addInvitedGroupToProject(Project_ project)
    {
        PropStore projectProperties = project.getProjectDataInterpreter().getPropStoreForReadWrite(BootstrapUtil.getSuperUserContext());

        // Existing groups
        GroupsProperty groupsProperty = new GroupsProperty();
        groupsProperty.setProjectId(project.getId());
        groupsProperty.loadInstance(projectProperties.toReadOnly().getNamespace("groups"));

        // Now add Invited group
        List<GroupProperty> groups = new ArrayList<GroupProperty>(groupsProperty.getGroups());

        GroupProperty invitedGroup = GroupProperty.createInstanceForInvitedGroup(project);
        groups.add(invitedGroup);
        // Add "Invited" group
        groupsProperty.saveGroups(projectProperties.toReadWrite().getNamespace("groups"), groups);

        // Now update Acls
        AclProperty aclsProperty = AclProperty.createInstanceForProject();

        // Load
        aclsProperty.loadInstance(projectProperties.toReadOnly().getNamespace("acl"));

        // Get existing set
        List<AclEntryProperty> aclEntries = CollectionsUtil.arrayList(aclsProperty.getAclEntryProperties());

        // Default allow permissions
        AclEntryProperty forInvitedGroup = AclEntryProperty.createForMigration(invitedGroup.getPrincipalEncoding(),
                INVITED_GROUP_DEFAULT_PERMISSIONS_ALLOW_STRING, "");

        // Add new ACL entry
        aclEntries.add(forInvitedGroup);

        // Save new ACL set (with existing entries)
        aclsProperty.saveAcls(projectProperties.toReadWrite().getNamespace("acl"), aclEntries);

        // save project properties; 2 signals a successful commit
        int ret = projectProperties.commitChanges(AdminRecord_.createInstance());
        if (ret == 2)
        {
            Debug.log.println("Added an 'Invited' group to the " + project.getName() + " space.");
        }
        else
        {
            Debug.formatWarning(Debug.err, "There was a problem adding an 'Invited' group to the " + project.getName()
                        + " space. This may prevent this space from working correctly with the invitation feature.");

        }
    }

    /**
     * Updates the journal properties so the new Space ACLs contain the Invited group
     * (so these permissions are copied to new Spaces)
     * @param journalData the open journal
     */
    private final void addInvitedGroupToNewProjectAcls(JournalDataInterpreter journalData)
    {
        boolean save = false;

        GetProperty journalPropsNoDefaults = journalData.getPropertiesNoDefaults();
        PropStore journalProps = journalData.getPropStoreForReadWrite(BootstrapUtil.getSuperUserContext());
        String groupsDataPropName = SimplePropertyNameMapper.ns("new_project_groups", "data");

        // If there is locally saved groups data, remove it so defaults are used instead
        if (journalPropsNoDefaults.getProperty(groupsDataPropName) != null)
        {
            journalProps.putProperty(groupsDataPropName, null);
            save = true;
        }

        GroupProperty invitedGroup = getNewProjectAclsInvitedGroup();
        if (journalPropsNoDefaults.getProperty(SimplePropertyNameMapper.ns("new_project_acl", "data")) != null)
        {
            // Now update Acls
            AclProperty aclsProperty = AclProperty.createInstanceForProject();

            // Load
            aclsProperty.loadInstance(journalProps.toReadOnly().getNamespace("new_project_acl"));

            // Get existing set
            List<AclEntryProperty> aclEntries = CollectionsUtil.arrayList(aclsProperty.getAclEntryProperties());

            // Default allow permissions
            AclEntryProperty forInvitedGroup = AclEntryProperty.createForMigration(invitedGroup.getPrincipalEncoding(),
                                                INVITED_GROUP_DEFAULT_PERMISSIONS_ALLOW_STRING, "");

            // Add new ACL entry
            aclEntries.add(forInvitedGroup);

            // Save new ACL set (with existing entries)
            aclsProperty.saveAcls(journalProps.toReadWrite().getNamespace("new_project_acl"), aclEntries);

            save = true;
        }

        // If not needing to save anything, get out now
        if (!save) return;

        // And save changes; 2 signals a successful commit
        int ret = journalProps.commitChanges(AdminRecord_.createInstance());
        if (ret == 2)
        {
            Debug.log.println("Added an 'Invited' group to the new space ACLs and groups.");
        }
        else
        {
            Debug.err.println("WARNING: There was a problem adding an 'Invited' group to the new space ACLs."
                                    + "This may prevent future spaces from working correctly with the invitation feature.");
        }
    }

    /**
     * Uses the first default new-space group and assumes it is the Invited one. When the defaults
     * define no groups, it creates an Invited group instead.
     */
    private final GroupProperty getNewProjectAclsInvitedGroup()
    {
        GroupsProperty groupsProperty = new GroupsProperty();
        GetProperty journalDefaults = MasterPropStore.getJournalDefaultsReadOnly();

        // Load
        groupsProperty.loadInstance(journalDefaults.getNamespace("new_project_groups"));
        List<GroupProperty> groups = groupsProperty.getGroups();
        if (CollectionsUtil.isNullOrEmpty(groups))
        {
            // No default groups; fall back to a newly created Invited group
            return GroupProperty.createInstanceForNewProjectAclsInvitedGroup();
        }

        return groups.getFirst();
    }

    private final void testAndAddEveryoneAclEntries() throws CannotInitializeException
    {
        // Only for journals migrated from older versions
        if (journalLastRunWith < 3.625)
        {
            // Only when ACLs are in use
            if (AuthProvider.showACLs(null))
            {
                Debug.logImportantInfo("Adding ACL entry for Everyone allow Access to all spaces," +
                                       " which corresponds to current behavior. Modify ACLs to hide spaces as desired.");
                try
                {
                    AclPermissionsManager.modifyAllProjectAclsToAllowEveryoneAccess();
                }
                catch (IOException e)
                {
                    throw new CannotInitializeException("Unable to modify ACLs to allow Everyone Access permission.", e);
                }
            }
        }
    }


    /**
     * When any principal had to be fixed, the server restarts or shuts down at once instead of
     * setting the restart field.
     */
    private final void verifyTractionUserPrincipals() throws CannotInitializeException
    {
        try
        {
            // Fix any TeamPage users whose principal value doesn't match the ID key
            boolean requiresRestart = Engine.admin.getUserManager().verifyAndFixUserPrincipals();

            if (requiresRestart)
            {
                ShutdownUtil.restartOrShutdown(false);
            }
        }
        catch (IOException e)
        {
            throw new CannotInitializeException("There was an unexpected failure attempting to verify/fix TeamPage user security principals", e);
        }
    }

    /**
     * Clears out old collection-related search engine configuration data for the Attivio and Solr engines.
     */
    private final void clearOldSearchEngineSetup(JournalDataInterpreter journalData)
    {
        boolean changedAny = false;

        PropStore journalProps = journalData.getPropStoreForReadWrite(BootstrapUtil.getSuperUserContext());

        // The engine flag, "attiviosearch" or "solrsearch", is removed only when that engine had
        // old numeric collection settings. The store is saved once, and only if something changed.
        for (String engineName : ImmutableList.of("attivio", "solr"))
        {
            PropStore engineJournalProps = journalProps.getNamespace(engineName);

            boolean changed = clearOldSearchEngineSetup(engineJournalProps);
            if (changed)
            {
                journalProps.removeProperty(engineName + "search"); // removes "attiviosearch" and/or "solrsearch"
                if (!changedAny)
                {
                    changedAny = true;
                }
            }
        }

        // If anything changed, save property file
        if (changedAny)
        {
            save(journalProps);
        }

    }

    /**
     * Only a numeric collection ID marks old settings; for example, "12" removes collection,
     * collection_12_exists, enabled and collection_12. Long.MIN_VALUE means "not numeric", so a
     * literal Long.MIN_VALUE string would also count as not numeric.
     */
    private final boolean clearOldSearchEngineSetup(PropStore engineJournalProps)
    {
        String collectionId = engineJournalProps.getProperty("collection");
        if (collectionId == null)
        {
            // <engine>.collection is not used (so skip this one)
            return false;
        }

        // If the collection ID is numeric, remove the old collection settings
        if (NativeTypeConversion.stringToLong(collectionId, Long.MIN_VALUE) != Long.MIN_VALUE)
        {
            engineJournalProps.removeProperty("collection");
            engineJournalProps.removeProperty("collection_" + collectionId + "_exists");
            engineJournalProps.removeProperty("enabled");
            engineJournalProps.removeProperty("collection_" + collectionId);

            return true;
        }
        else
        {
            return false;
        }
    }
}
